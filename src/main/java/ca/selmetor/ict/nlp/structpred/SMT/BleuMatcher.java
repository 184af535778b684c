/*
 * Counts clipped n-gram matches between a test token sequence and one or more references, the
 * per-order figures a BLEU score is computed from. Constructors map reference tokens to integers
 * through a vocabulary that is then frozen. They insert every n-gram up to the maximum order into
 * an integer trie and store each n-gram's count by trie index, taking the maximum over references.
 * match looks the test n-grams up in the same trie and sums, per order, each n-gram's count capped
 * by its reference count; closestRefLen and shortestLen report reference lengths. match rewrites
 * the count arrays held in fields, so calls on one instance must not overlap.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IntTrie;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.ListEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class BleuMatcher {

    private Vocabulary<String> m_voc = new Vocabulary<String>();
    private int m_maxGram;
    private int m_shortest;
    /**
     * Token count of each reference, in input order.
     */
    private int[] m_refLen;
    private IntTrie m_refTrie;
    /**
     * All indexed by trie node: m_counts holds reference counts, m_matchCounts the test counts of
     * the current call, m_foundIndexes the indexes first seen in the current order (ended by -1),
     * and m_testRet the result of match.
     */
    private int[] m_counts, m_matchCounts, m_foundIndexes, m_testRet;
    
    public BleuMatcher(String[] reference, int k) {
        m_maxGram = k;
        m_refLen = new int[]{reference.length};
        m_shortest = m_refLen[0];
        List<Integer> ref = new ArrayList<Integer>(reference.length);
        for(String s : reference) {
            assert(s != null && !s.isEmpty());
            ref.add(m_voc.lookupIndex(s));
        }
        m_voc.stopGrowth();
        // Order n adds at most len − n + 1 n-grams, so order times length bounds the distinct
        // n-grams and sizes the trie and count arrays.
        int iStore = m_maxGram * m_refLen[0];
        m_counts = new int[iStore];
        m_matchCounts = new int[iStore];
        m_foundIndexes = new int[iStore];
        m_refTrie = new IntTrie(m_voc.size(), iStore);
        m_testRet = new int[m_maxGram+2];
        // With a single reference the counts go straight into m_counts, with no maximum to take.
        for(int iLen = 1;iLen <= k;iLen++)    {
            countAllNgrams(ref, iLen, m_refTrie, m_counts, true,
                new int[ref.size()]);
        }

    }

    /**
     * Each string is one reference, split on whitespace.
     */
    public BleuMatcher(List<String> references, int k) 
    {
    	
    	String [][] refs = new String [references.size()][];
	    int i = 0;
	    for ( String ref : references)
	    {
	    	refs[i] = TokUtils.whiteSpaceTokenize(ref);
	    	i++;
	    }
	    
	    init( refs, k ) ;
    }
    
    
    public BleuMatcher(String[][] reference, int k) 
    {
    	init( reference, k ) ;
    }
    
    private void init(String[][] reference, int k) 
    {
        m_maxGram = k;
        m_refLen = new int[reference.length];
        // Starts at MAX_VALUE so the first reference sets it; with no references it stays there.
        m_shortest = Integer.MAX_VALUE;
        int iCntTot = 0;
        for(int i = 0; i < reference.length; i++)
        {
        	m_refLen[i] = reference[i].length;
            iCntTot += reference[i].length;
            if(reference[i].length < m_shortest) {
                m_shortest = reference[i].length;
            }
        }
        
        
        List<List<Integer>> llRefs = new ArrayList<List<Integer>>();
         
        for(int i = 0; i < reference.length; i++)
        {
        	List<Integer> ref = new ArrayList<Integer>(reference.length);
	        for(String s : reference[i]) 
	        {
	            assert(s != null && !s.isEmpty());
	            ref.add(m_voc.lookupIndex(s));
	        }
	        llRefs.add(ref);
        }
        m_voc.stopGrowth();

        // Sized from the token total of all references, because every reference inserts into the
        // same trie.
        int iStore = m_maxGram * iCntTot + 1;
        m_counts = new int[iStore];
        m_matchCounts = new int[iStore];
        m_foundIndexes = new int[iStore];
        m_refTrie = new IntTrie(m_voc.size(), iStore);
        m_testRet = new int[m_maxGram+2];
        
        // Each reference counts into its own array over the shared trie indexes, so counts are
        // never summed across references; for example "the" twice in one reference and once in
        // another gives a ceiling of 2.
        int[][] counts = new int[llRefs.size()][];
        for(int i = 0; i < llRefs.size(); i++)
        {
        	List<Integer> ref = llRefs.get(i);
        	counts[i] = new int[iStore];
	        for(int iLen = 1;iLen <= k;iLen++)
	        {
	            countAllNgrams(ref, iLen, m_refTrie, counts[i], true,
	                new int[ref.size()]);
	        }
        }
        

        // Keep the maximum count of each n-gram over all references
        for(int i = 0; i < llRefs.size(); i++)        
        	for(int j = 0; j < iStore; j++)
            	if(counts[i][j] > m_counts[j])
            		m_counts[j] = counts[i][j];
    }

    @SuppressWarnings("unchecked")
    private void countAllNgrams(
            List<Integer> ref
            , int iLen
            , IntTrie mRefGrams
            , int [] mCounts
            , boolean addNew
            , int[] foundIndexes) 
    {
        // iMax counts the trie indexes recorded in this call; an index is recorded only when its
        // count is still zero.
        int iMax = 0;
        for(int iStart = 0;iStart <= (ref.size() - iLen);iStart++) 
        {
            List<Integer> sublist = ref.subList(iStart,iStart+iLen);
            int index;
            // References insert new n-grams; matching only looks them up, and a negative index,
            // meaning the n-gram is not in the trie, is skipped.
            if (addNew) {
           index = mRefGrams.insert(sublist);
            } else {
           index = mRefGrams.find(sublist);
            }
            if (index>=0) {
            if (mCounts[index] == 0) {
                foundIndexes[iMax++] = index;
            }
            mCounts[index] += 1;
            }
        }
        // The -1 ends the list for readers; a completely filled array needs no terminator.
        if(iMax < foundIndexes.length) {
            foundIndexes[iMax] = -1;
        }
    }

    public int[] match(String[] context, String[] test) {

        LinkedList<Integer> lTest = new LinkedList<Integer>();
        for(String s : test) {
            // Test tokens are looked up against the vocabulary built from the references.
            lTest.add(m_voc.lookupIndex(s, false));
        }
        LinkedList<Integer> lContext = new LinkedList<Integer>();
        for(String s : context) {
            // Empty context strings are dropped and not counted in the context length.
            if(!s.isEmpty()) {
                lContext.add(m_voc.lookupIndex(s, false));
            }
        }
        // Result layout: slot 0 is the test length, slots 1 to maxGram hold the clipped matches of
        // each order, and the last slot the number of non-empty context tokens.
        Arrays.fill(m_testRet, 0);
        m_testRet[0] = test.length;
        m_testRet[m_maxGram+1] = lContext.size();
        // Match counts are cleared once per call, not once per order.
        Arrays.fill(m_matchCounts, 0);
        for(int iLen = 1;iLen <= m_maxGram;iLen++) {

            // Before order n, n − 1 trailing context tokens have been moved to the front of the
            // test, so every counted n-gram includes a test token; with context [x, y] and test
            // [a, b], order 3 sees x y a and y a b.
            if(iLen > 1 && !lContext.isEmpty()) {
                lTest.addFirst(lContext.removeLast());
            }

            countAllNgrams(lTest, iLen, m_refTrie, m_matchCounts, false,
                m_foundIndexes);

            for(int i = 0;i < m_foundIndexes.length && m_foundIndexes[i] != -1; i++) {
                int iIndex = m_foundIndexes[i];
                // Clipping: a test n-gram seen three times against a reference ceiling of 2 adds
                // 2.
                m_testRet[iLen] += Math.min(
                    m_matchCounts[iIndex],
                    m_counts[iIndex]);
            }
        }
        // A copy is returned because m_testRet is overwritten by the next call.
        return Arrays.copyOf(m_testRet, m_testRet.length);
    }
    
    /**
     * One-off helper with a single whitespace-tokenised reference and no context.
     */
    public static int[] match(String sRef, String sResp, int iBleuGrams){
        String[] rgsRefToks = TokUtils.whiteSpaceTokenize(sRef);
        String[] rgsRespToks = TokUtils.whiteSpaceTokenize(sResp);
        return new BleuMatcher(rgsRefToks, iBleuGrams).match(new String[0], rgsRespToks);
    }
    
    /**
     * Picks the reference length nearest iLen, taking the shorter reference on a tie: references
     * of 8 and 12 tokens with iLen 10 give 8.
     */
    public int closestRefLen(int iLen) {

        
        int iBestDiff = Integer.MAX_VALUE;
        int iBest = -1;
        int iBestLen = -1;
       
        for(int i = 0; i < m_refLen.length; i++) {
            int diff = Math.abs(iLen - m_refLen[i]);
            if(diff < iBestDiff || (diff == iBestDiff && m_refLen[i] < iBestLen)) {
                iBestDiff = diff;
                iBestLen = m_refLen[i];
                iBest = i;
            }
        }

        return m_refLen[iBest];
    }

    /**
     * Defaults to order 4; the string is a comma-separated list of reference file names.
     */
    public static List<BleuMatcher> getMatchers(String sRefList) {
        return getMatchers(sRefList, 4);
    }
    
    public static List<BleuMatcher> getMatchers(String sRefList
                                                    , int iBleuOrder) {
        return getMatchers(sRefList.split(","), iBleuOrder);
}
    
    public static List<BleuMatcher> getMatchers(String[] refList) {
        return getMatchers(refList, 4);
    }
    
    /**
     * Opens every file as UTF-8 and walks them together through ListEnum; each list it yields is
     * whitespace-tokenised into the references of one matcher.
     */
    public static List<BleuMatcher> getMatchers(
            String[] refList
            , int iBleuOrder) 
    {
        List<BleuMatcher> matchers = new ArrayList<BleuMatcher>();
        
        List<FileEnum> paraFile = new ArrayList<FileEnum>();
        for(String sRefFile : refList)
            paraFile.add(new FileEnum(sRefFile, "UTF8"));
        
        for(List<String> paraRefs : new ListEnum<String>(paraFile)) {
        	String [][] toMatcher = new String[paraRefs.size()][];
        	for(int i = 0; i < paraRefs.size(); i ++)
        		toMatcher[i] = TokUtils.whiteSpaceTokenize(paraRefs.get(i));
            matchers.add(new BleuMatcher(toMatcher, iBleuOrder));
	}
        
        return matchers;
    }
    
    /**
     * Length of the shortest reference; with the single-reference constructor, that reference's
     * own length.
     */
    public int shortestLen()
    {
    	return m_shortest;
    }

    public int maxGram() {
        return m_maxGram;
    }

}
