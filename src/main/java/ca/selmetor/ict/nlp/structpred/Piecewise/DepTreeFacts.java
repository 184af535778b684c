/*
 * Copies per-token facts from a DepTree along with a sentence offset: each token's tag, whether
 * that tag is one of four verb tags allowed to head a sentence, and which token has head -1.
 */
package ca.selmetor.ict.nlp.structpred.Piecewise;

import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DepTreeFacts {
	
	static Set<String> possibleRoot = new HashSet<String>(Arrays.asList
														  ("VBD VBZ VBP MD".split
														   (" ")));
	
	
	int m_iOffset;
	String[] m_rgsPos;
	boolean[] m_posRoot;
	int m_iRoot;
	
	
	public DepTreeFacts(DepTree dt, int iOffset) {
		m_iOffset = iOffset;
		m_rgsPos = new String[dt.length()];
		m_posRoot = new boolean[dt.length()];
		for(int i = 0 ; i < dt.length() ; ++i) {
			m_rgsPos[i] = dt.sentence().tag(i);
			m_posRoot[i] = possibleRoot.contains(dt.sentence().tag(i));			
			// If several tokens have head -1 the last one wins; if none does, m_iRoot stays 0.
			if(dt.head(i) == -1) m_iRoot = i;
		}
	}

	public int length() {
		return m_rgsPos.length;
	}
	
	public int offset() {
		return m_iOffset;
	}

	public String[] tags() {
		return m_rgsPos;
	}

	public boolean posRoot(int i) { 
		return m_posRoot[i];
	}

	public int root() { return m_iRoot; }
}
