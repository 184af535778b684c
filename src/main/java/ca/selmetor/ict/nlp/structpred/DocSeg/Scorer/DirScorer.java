/*
 * Scores a candidate segment by building one word counter from the label text and the subdocument
 * together and normalizing it with log_dir_normalize, using the stored Dirichlet value and
 * vocabulary size. Each token of both lists then adds its normalized value for that word, so a
 * word seen k times is added k times.
 */
package ca.selmetor.ict.nlp.structpred.DocSeg.Scorer;

import ca.selmetor.ict.nlp.structpred.Common.Collections.DblCounter;

import java.util.List;

public class DirScorer implements SegScorer 
{
	double m_dDirichlet;
	int m_iNumTypes;
	
	public DirScorer(double dDir, int iVocSize)
	{
		m_dDirichlet = dDir;
		m_iNumTypes = iVocSize;
	}

	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {

		DblCounter<String> uniProb = new DblCounter<String>();
		for (String sWord:lsLabelText)
			uniProb.increment(sWord);
		for (String sWord:lsSubdoc)
			uniProb.increment(sWord);

		uniProb.log_dir_normalize(m_dDirichlet, m_iNumTypes);
		double dScore = 0;
		for (String sWord:lsLabelText)
			dScore += uniProb.count(sWord);
		for (String sWord:lsSubdoc)
			dScore += uniProb.count(sWord);
		return dScore;
	}
}
