/*
 * Stores dictionary phrases made of match atoms in a GeneralizedTrie and maps the end-node index
 * that insert returns to the phrase's value. Lookups run the trie on whitespace-split text or on a
 * token list. longestMatch asks the trie for the longest phrase starting at one token. allMatches
 * scans left to right and keeps those matches.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recognizes dictionary phrases that may include wildcards.
 * Will use longest first maximal munch matching.
 *
 * @param <T> dictionary entry value type to store in matcher
 */
public class GeneralizedPhraseMatcher<T> {
    GeneralizedTrie<String> m_dict;
    Map<Integer,T> m_values;

    public GeneralizedPhraseMatcher() {
        m_dict = new GeneralizedTrie<String>();
        m_values = new HashMap<Integer,T>();
    }

    public void addRule(List<MatchAtom<String>> atoms, T value) {
        int iNode = m_dict.insert(atoms);
        // Re-adding an equal atom sequence reaches the same end node, so the new value replaces
        // the old one.
        m_values.put(iNode, value);
    }
    
    public T findPhrase(String sKey) {
    	int iNode = m_dict.find(Arrays.asList(TokUtils.whiteSpaceTokenize(sKey)));
    	// A result of -1 means no complete phrase matched the whole token list.
    	if (iNode == -1) {
    		return null;
    	}
    	return m_values.get(iNode);
    }
    
    public T findPhrase(List<String> list) {
    	int iNode = m_dict.find(list);
    	if (iNode == -1) {
    		return null;
    	}
    	return m_values.get(iNode);
    }

	public SpanLabel<T> longestMatch(int i, List<String> lsToks) {
		Step step = m_dict.findLongestMatchingPrefix(lsToks.subList(i, lsToks.size()));
		// -1 means no dictionary phrase is a prefix of the tokens from position i onward.
		if (step.index == -1) return null;
		else return new SpanLabel<T>(i, i+step.consume-1, TokUtils.appendTokens(lsToks.subList(i, i+step.consume)," "), m_values.get(step.index));
	}
    
    /**
     * Split token list by non-overlapping maximal-munch matches
     * @param toks
     * @return list of matched spans
     */
    public List<SpanLabel<T>> allMatches(List<String> toks) {
        List<SpanLabel<T>> spans = new ArrayList<SpanLabel<T>>();
        
        int i = 0;
        while (i < toks.size()) {
        	SpanLabel<T> match;
            if ((match = longestMatch(i, toks)) != null) {
                spans.add(match);
                i += match.size();
            } else {
                // No phrase starts at i, so the scan tries the next token.
                i++;
            }
        }
        return spans;
    }
}
