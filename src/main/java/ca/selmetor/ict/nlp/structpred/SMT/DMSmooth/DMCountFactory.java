/*
 * Builds DMCount objects, either from one text line or from an existing count plus new values, and
 * hands each the source and target vocabularies fixed at construction.
 */
package ca.selmetor.ict.nlp.structpred.SMT.DMSmooth;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;

public class DMCountFactory implements IDMCountFactory {
	IVocab<String> m_srcVoc;
	IVocab<String> m_tgtVoc;
	
	public DMCountFactory(IVocab<String> srcVoc, IVocab<String> tgtVoc) {
		m_srcVoc = srcVoc;
		m_tgtVoc = tgtVoc;
	}

	@Override
	public DMCount get(String sLine) {
		return new DMCount(sLine,m_srcVoc,m_tgtVoc);
	}

	@Override
	public IDMCount get(IDMCount count, double[] vals) {
		return new DMCount(count.tgtStr(),count.srcStr(),vals,m_srcVoc,m_tgtVoc);
	}
}
