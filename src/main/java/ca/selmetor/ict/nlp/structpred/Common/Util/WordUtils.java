/*
 * String helpers for word features, formatting and file names. getWordShape and getWordClass
 * reduce a word to a coarse shape or a class label through getCharShape and the regex constants.
 * The other methods stand alone: padding, extension handling, URL composition, number formatting
 * and a byte-wise XOR.
 */
package ca.selmetor.ict.nlp.structpred.Common.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class WordUtils {

	/**
	 * The first three shape characters are always appended, and after that a character is added
	 * only when it differs from the previous one. Example: "McDonalds99" gives "AaAa0".
	 */
	public static String getWordShape(String sWord){
		StringBuilder sb = new StringBuilder();
		char cCollecting='~';
		
		for(char ch: sWord.toCharArray()){
			char chBack = getCharShape(ch);
			if(sb.length() < 3 || cCollecting != chBack){
				cCollecting = chBack;
				sb.append(chBack);
			}
		}
		return sb.toString();
	}
	
	private static char getCharShape(char ch) {
		if(Character.isLowerCase(ch)){ 
			return 'a';
		} else if(Character.isUpperCase(ch)){
			return 'A';
		} else if(Character.isDigit(ch)){
			return '0';
		} else {
			return ch;
		}
	}
	/**
	 * Checks run in order and the first hit wins; the patterns are ASCII only. Examples: "USA"
	 * gives "%%CALLCAP%" but "A" gives "%%CFSTCAP%", "-5-" is caught as "%%CPUNC%" before the
	 * number test, and "élan" gives "%%COTHER%".
	 */
	public static String getWordClass(String sWord){
		if(sWord.length()>1 && pAllCap.matcher(sWord).find()){
			return "%%CALLCAP%";
		} else if(pFirstCap.matcher(sWord).find()){
			return "%%CFSTCAP%";
		} else if(pLower.matcher(sWord).find()){
			if(sWord.endsWith("ing")){
				return "%%CLING%";
			} else if(sWord.endsWith("ed")){
				return "%%CLED%";
			} else if(sWord.endsWith("s")){
				return "%%CLS%";
			} else {
				return "%%CLOWER%";
			}
		} else if(pPunc.matcher(sWord).find()){
			return "%%CPUNC%";
		} else if(sWord.startsWith("-") && sWord.endsWith("-")){
			return "%%CPUNC%";
		} else if(pDigit.matcher(sWord).find()){
			return "%%CNUM%";
		} else {
			return "%%COTHER%";
		}
	}

	private static Pattern pAllCap = Pattern.compile("^[A-Z]+$");
	private static Pattern pFirstCap = Pattern.compile("^[A-Z]");
	private static Pattern pLower = Pattern.compile("^[a-z]+$");
	private static Pattern pDigit = Pattern.compile("^[0-9,.-]+$");
	private static Pattern pPunc = Pattern.compile("^[.,!@#$%^&*+=\\/'\";:`(){}\\[\\]~-]+$");
	
	public static String padRight(String s, int n) {
		return String.format("%1$-" + n + "s", s);
	}

	public static String padLeft(String s, int n) {
		return String.format("%1$" + n + "s", s);
	}
	
	/**
	 * With no dot, lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
	 */
	public static String changeExtension(String sFileName, String sNewExt) {
		int iDot = sFileName.lastIndexOf('.');
		return sFileName.substring(0,iDot)+'.'+sNewExt;
	} 
	
	public static String stripExtension(String sFileName) {
		int iDot = sFileName.lastIndexOf('.');
		return sFileName.substring(0,iDot);
	}
	
	/**
	 * A malformed URL prints the trace and ends the process with status 1, so the null return is
	 * not reached.
	 */
	public static String composeFile(URL filePrefix, String sFile) {
		if(filePrefix == null)
		{
			return sFile;
		}
		try {
			return new URL(filePrefix, sFile).toString();
						
		} catch (MalformedURLException e) {
			e.printStackTrace();
			System.exit(1);
			
		} 
		return null;
	}
	
	static Pattern pETrail = Pattern.compile("\\.?0*e");
	static Pattern pZTrail = Pattern.compile("\\.?0*$");
	
	/**
	 * Examples: "1.500" gives "1.5", "2.000" gives "2" and "1.50e5" gives "1.5e5"; text without a
	 * dot keeps its zeros.
	 */
	public static String trimTrailingZeros(String number) {
	    if(!number.contains(".")) return number;
	    if(number.contains("e")){
	    	return pETrail.matcher(number).replaceAll("e");
	    }
	    return pZTrail.matcher(number).replaceAll("");
	}

	static DecimalFormat formatExp=new DecimalFormat("0.######E00");
	static DecimalFormat formatNrm=new DecimalFormat("0.#######");
	/**
	 * Magnitudes from 1e6 up use an explicit plus, so 1234567 gives "1.234567e+06"; nonzero
	 * magnitudes below 1e-4 give forms such as "5e-05".
	 */
	public static String cPlusPlusHashG(double d) {
		if(Double.isNaN(d))
			return "NaN";
		if(Math.abs(d)>=1000000)
			return formatExp.format(d).replace("E", "e+");
		else if (d != 0 && Math.abs(d)<0.0001){
			return formatExp.format(d).replace("E", "e");
		} else {
			return formatNrm.format(d);
		}
	}
	
	/**
	 * The bytes use the default charset. Past the shorter string, the longer one's bytes are
	 * copied unchanged.
	 */
	public static String xor(String s1, String s2) {
		byte[] b= s1.getBytes();
		byte[] b1= s2.getBytes();

		int len=b.length>b1.length ? b.length : b1.length;
		byte[] res=new byte[len];

		for(int i=0; i<len; i++) {
			if(i<b.length)
				if(i<b1.length)
					res[i]=(byte)(b[i] ^ b1[i]); //xor the overlapping
				else
					res[i]=(byte)(b[i] ^ 0); //xor the last in larger array
			else
				res[i]=(byte)(0 ^ b1[i]); //xor the last in larger array
		}

		return new String(res);
	}
}
