/*
 * Scores a subdocument against itself: the counter is built only from the subdocument, normalized
 * with the stored Dirichlet value and vocabulary size, and each token's value is summed. The label
 * text is not used.
 */
package ca.selmetor.ict.nlp.structpred.DocSeg.Scorer;

import ca.selmetor.ict.nlp.structpred.Common.Collections.DblCounter;

import java.util.List;

public class TranscriptOnlyScorer implements SegScorer 
{
	double m_dDirichlet;
	int m_iNumTypes;
	
	public TranscriptOnlyScorer(double dDir, int iVocSize)
	{
		m_dDirichlet = dDir;
		m_iNumTypes = iVocSize;
	}

	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {

		DblCounter<String> uniProb = new DblCounter<String>();
		for (String sWord:lsSubdoc)
			uniProb.increment(sWord);

		uniProb.log_dir_normalize(m_dDirichlet, m_iNumTypes);
		double dScore = 0;
		for (String sWord:lsSubdoc)
			dScore += uniProb.count(sWord);
		return dScore;
	}
}
