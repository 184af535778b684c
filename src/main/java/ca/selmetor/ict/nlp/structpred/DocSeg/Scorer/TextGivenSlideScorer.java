/*
 * Scores a subdocument by summing, per token, the log-normalized value of that word in a
 * Dirichlet-smoothed counter built from the label text alone.
 */
package ca.selmetor.ict.nlp.structpred.DocSeg.Scorer;

import ca.selmetor.ict.nlp.structpred.Common.Collections.DblCounter;

import java.util.List;

public class TextGivenSlideScorer implements SegScorer 
{
	double m_dDirichlet;
	int m_iNumTypes;
	
	public TextGivenSlideScorer(double dDir, int iVocSize)
	{
		m_dDirichlet = dDir;
		m_iNumTypes = iVocSize;
	}

	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {

		DblCounter<String> uniProb = new DblCounter<String>();
		for (String sWord:lsLabelText)
			uniProb.increment(sWord);

		uniProb.log_dir_normalize(m_dDirichlet, m_iNumTypes);
		double dScore = 0;
		// Fallback for words absent from the label text is log(alpha / (N + alpha*V)): with alpha
		// 0.1, N 10 label tokens and V 100, log(0.1/20) ≈ -5.3.
		double dDefault = Math.log(m_dDirichlet/(lsLabelText.size()+m_dDirichlet*m_iNumTypes));
		for (String sWord:lsSubdoc)
		{
			// Only words counted from the label text use the counter's normalized value; all
			// others take dDefault.
			if (uniProb.contains(sWord))
				dScore += uniProb.count(sWord);
			else
				dScore += dDefault;
		}
		return dScore;
	}
}
