/*
 * Scores a segment only by its length, as the negated squared gap from the given average; the
 * label text is not used.
 */
package ca.selmetor.ict.nlp.structpred.DocSeg.Scorer;

import java.util.List;

public class LenScorer implements SegScorer 
{
	int m_iAvgLen;
	
	LenScorer(int iAvgLen)
	{
		System.err.println("Building scorer with average len = "+iAvgLen);
		m_iAvgLen = iAvgLen;
	}
	
	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc)
	{
		// Example: with average 10, a 7-token or a 13-token subdocument both score -9.
		return -Math.pow(lsSubdoc.size()-m_iAvgLen,2);
	}
}
