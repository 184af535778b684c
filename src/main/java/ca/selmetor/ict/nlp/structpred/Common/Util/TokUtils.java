/*
 * String helpers for tokenizing and joining. The split methods break text on whitespace, newlines,
 * a caller regex or an inline-tag pattern, and toBag builds underscore-joined n-grams from those
 * tokens through appendTokens. The appendTokens and appendVoc families share one joining loop:
 * they count past the first iOffSet elements, then put the separator only between emitted items,
 * and the object and vocabulary variants also drop items whose text is empty.
 */
package ca.selmetor.ict.nlp.structpred.Common.Util;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TokUtils {
	
    /**
     * Returns every contiguous n-gram from length 1 to maxn (capped at the token count), shortest
     * first, with duplicates kept. Example: "a b c" with maxn 2 gives [a, b, c, a_b, b_c], and
     * blank input gives an empty list.
     */
    public static List<String> toBag(String s, int maxn){
        List<String> fromBag = new ArrayList<String>();
        List<String> fromToks = Arrays.asList(whiteSpaceTokenize(s));
        for(int n=0; n<Math.min(maxn,fromToks.size());n++){
            for(int i=0;i<fromToks.size()-n;i++){
                fromBag.add(appendTokens(fromToks.subList(i, i+n+1),"_"));
            }
        }
        return fromBag;
    }
    
    /**
     * Splits on the regex sSplit and starts at length minn, with tokens not trimmed. Example:
     * "a,b,c" split on "," with minn 2 and maxn 3 gives [a_b, b_c, a_b_c].
     */
    public static List<String> toBag(String s, String sSplit, int minn, int maxn){
        List<String> fromBag = new ArrayList<String>();
        List<String> fromToks = Arrays.asList(s.split(sSplit));
        for(int n=(minn-1); n<Math.min(maxn,fromToks.size());n++){
            for(int i=0;i<fromToks.size()-n;i++){
                fromBag.add(appendTokens(fromToks.subList(i, i+n+1),"_"));
            }
        }
        return fromBag;
    }
    
    /**
     * Blank input makes split return one empty piece, which is dropped here, so the result is a
     * zero-length array.
     */
    public static String[] whiteSpaceTokenize(String str){
        List<String> lStr = new ArrayList<String>();
        for(String s: str.trim().split("\\s+")){
            if(s==null || s.isEmpty()){
                continue;
            }
            lStr.add(s);
        }
        return lStr.toArray(new String[0]);
    }
    
    /**
     * Counts spaces and tabs before each token, plus one final entry for trailing blanks, so the
     * list has one more entry than there are tokens. Example: "a  b" gives [0, 2, 0], "a " gives
     * [0, 1] and "" gives [0].
     */
    public static List<Integer> whiteSpacesBeforeToks(String sLine)
    {
    	int iCur=0; int iCnt=0;
    	List<Integer> toRet = new ArrayList<Integer>();
    	while(iCur<sLine.length())
    	{
    		while(iCur < sLine.length() && (sLine.charAt(iCur) == ' ' || sLine.charAt(iCur) == '\t'))
    		{
    			iCur++;
    			iCnt++;
    		}
    		toRet.add(iCnt);iCnt=0;
    		while(iCur<sLine.length() && ((sLine.charAt(iCur) != ' ') && (sLine.charAt(iCur) != '\t')))
    			iCur++;
    	}
    	// The loop records trailing blanks only when the line ends in a space or tab; otherwise
    	// the closing 0 is added here.
    	if(sLine.isEmpty() ||
    			!((sLine.charAt(sLine.length()-1) == ' ' ||sLine.charAt(sLine.length()-1) == '\t')))
    	{
    		toRet.add(0);
    	}
    	return toRet;
    }
    
    public static List<String> newlineTokenize(String str){
        List<String> lStr = new ArrayList<String>();
        // Runs of CR and LF collapse into one break, and only empty pieces are dropped, so a line
        // holding just spaces is kept.
        for(String s: str.trim().split("[\\r\\n]+")){
            if(s==null || s.isEmpty()){
                continue;
            }
            lStr.add(s);
        }
        return lStr;
    }
    
    public static String makeOneLine(String str){
        return str.replaceAll("[\\r\\n]+", " ");
    }

    public static int[] whiteSpaceTokenize(String str, IVocab<String> voc){
        String[] rgsToks = whiteSpaceTokenize(str);
        int[] toRet = new int[rgsToks.length];
        for(int i=0;i<rgsToks.length;i++){
            toRet[i] = voc.lookupIndex(rgsToks[i]);
        }
        return toRet;
    }

    /**
     * The first alternative matches an inline element such as <ne type="x"> New York </ne>, with
     * one space around inner text that has no angle brackets, and captures only that text; the
     * second takes any other non-whitespace run.
     */
    static Pattern word = Pattern.compile("(?:[<][^/\\s][^\\s]*(?: [^\\s]+=\"[^\"]+\")*[>] ([^\\<\\>]+) [<]/[^\\s]+[>])|([^\\s]+)");
    public static String[] whiteSpaceRuleTokenize(String str){
        List<String> toRet = new ArrayList<String>();
        Matcher matcher = word.matcher(str);
        while(matcher.find()){
            // Inner text is re-split on whitespace and the tags are discarded, so the example
            // yields New and York; markup that does not fit the first alternative is kept as
            // ordinary tokens.
            if(matcher.group(1)!=null){
                toRet.addAll(Arrays.asList(whiteSpaceTokenize(matcher.group(1))));
            }
            else if(matcher.group(2)!=null){
                toRet.add(matcher.group(2));
            }
        }
        return toRet.toArray(new String[toRet.size()]);
    }

    /**
     * Example: [a, "", b, c] with ", " and offset 1 gives "b, c". A null item throws
     * NullPointerException at toString.
     */
    public static <T> String appendTokens(Iterable<T> list, String sSeparator, int iOffSet){
        StringBuffer sb = new StringBuffer();
        boolean bFirst=true;
        int iPrinted = 0;
        for(T item: list){
            if(iPrinted>=iOffSet){ 
                if(!item.toString().isEmpty()) { 
                    if(bFirst){bFirst=false;} else {sb.append(sSeparator);}
                    sb.append(item);
                }
            }
            iPrinted++;
        }
        return sb.toString();
    }
    
    public static <T> String appendTokens(T[] array, String sSeparator, int iOffSet){
        StringBuffer sb = new StringBuffer();
        boolean bFirst=true;
        int iPrinted = 0;
        for(T item: array){
            if(iPrinted>=iOffSet){ 
                if(!item.toString().isEmpty()) { 
                    if(bFirst){bFirst=false;} else {sb.append(sSeparator);}
                    sb.append(item);
                }
            }
            iPrinted++;
        }
        return sb.toString();
    }
    
    /**
     * Unlike the object versions, every int past the offset is emitted, since none can be empty.
     */
    public static String appendTokens(int[] array, String sSeparator, int iOffSet){
        StringBuffer sb = new StringBuffer();
        boolean bFirst=true;
        int iPrinted = 0;
        for(int item: array){
            if(iPrinted>=iOffSet){
            	if(bFirst){bFirst=false;} else {sb.append(sSeparator);}
	            sb.append(item);
            }
            iPrinted++;
        }
        return sb.toString();
    }

    public static <T> String appendTokens(Iterable<T> list, String sSeparator){
        return appendTokens(list, sSeparator, 0);
    }
    
    public static <T> String appendTokens(T[] array, String sSeparator){
        return appendTokens(array, sSeparator, 0);
    }

    public static String appendTokens(int[] array, String sSeparator){
        return appendTokens(array, sSeparator, 0);
    }

    public static String appendTokens(double[] array, String sSeparator, int iOffSet, String format){
        StringBuffer sb = new StringBuffer();
        boolean bFirst=true;
        int iPrinted = 0;
        for(double item: array){
            if(iPrinted>=iOffSet){
	            if(bFirst){bFirst=false;} else {sb.append(sSeparator);}
	            // String.format uses the default locale, so the decimal separator can vary.
	            sb.append(String.format(format, item));
            }
            iPrinted++;
        }
        return sb.toString();
    }
    
    public static String appendTokens(double[] array, String sSeparator, int iOffSet){
        // The default format keeps one decimal place, so 1.04 prints as "1.0".
        return appendTokens(array, sSeparator, iOffSet, "%1.1f");
    }
    
    public static String appendTokens(double[] array, String sSeparator){
        return appendTokens(array, sSeparator, 0);
    }
    
    /**
     * Throws NumberFormatException on the first token that is not a number; blank input gives an
     * empty array.
     */
    public static double[] parseToDoubleArray(String string){
        String[] rgsToks = whiteSpaceTokenize(string);
        double[] toRet = new double[rgsToks.length];
        for(int i=0;i<rgsToks.length;i++){
            toRet[i] = Double.parseDouble(rgsToks[i]);
        }
        return toRet;
    }

    public static int[] parseToIntArray(String string) {
        String[] rgsToks = whiteSpaceTokenize(string);
        int[] toRet = new int[rgsToks.length];
        for(int i=0;i<rgsToks.length;i++){
            toRet[i] = Integer.parseInt(rgsToks[i]);
        }
        return toRet;
    }

    /**
     * Each id is looked up before the offset test, so skipped ids are still looked up.
     */
    public static <T> String appendVoc(int[] toks, String sep, IVocab<T> voc, int iOffset){
        StringBuffer sb = new StringBuffer();
        boolean bFirst=true;
        int iPrinted = 0;
        for(int tok: toks){
            T item = voc.lookup(tok);
            if(iPrinted>=iOffset) {
	            if(!item.toString().isEmpty()){
		            if(bFirst){bFirst=false;} else {sb.append(sep);}
		            sb.append(item);
		        }
        	}
            iPrinted++;
        }
        return sb.toString();
    }

    public static <T> String appendVoc(int[] toks, String sep, IVocab<T> voc){
        return appendVoc(toks,sep,voc,0);
    }
    
    public static <T> String appendVoc(List<Integer> toks, String sep, IVocab<T> voc, int iOffset){
        StringBuffer sb = new StringBuffer();
        boolean bFirst=true;
        int iPrinted = 0;
        for(int tok: toks){
            T item = voc.lookup(tok);
            if(iPrinted>=iOffset) {
	            if(!item.toString().isEmpty()){
		            if(bFirst){bFirst=false;} else {sb.append(sep);}
		            sb.append(item);
		        }
        	}
            iPrinted++;
        }
        return sb.toString();
    }

    public static <T> String appendVoc(List<Integer> toks, String sep, IVocab<T> voc){
        return appendVoc(toks,sep,voc,0);
    }

	/**
	 * Uses the same offset rule as the other double joins, with each value rendered by
	 * MathUtils.format at precision iPrec.
	 */
	public static String appendTokens(double[] array, String sSeparator,
			int iOffSet, int iPrec) {
        StringBuffer sb = new StringBuffer();
        boolean bFirst=true;
        int iPrinted = 0;
        for(double item: array){
            if(iPrinted>=iOffSet){
	            if(bFirst){bFirst=false;} else {sb.append(sSeparator);}
	            sb.append(MathUtils.format(item,iPrec));
            }
            iPrinted++;
        }
        return sb.toString();
	}

}
// vim:et:sw=4
