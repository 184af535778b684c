/*
 * Scores a subdocument by the negated number of distinct words in it, ignoring the label text; for
 * example, [a, b, a] scores -2.
 */
package ca.selmetor.ict.nlp.structpred.DocSeg.Scorer;

import ca.selmetor.ict.nlp.structpred.Common.Collections.DblCounter;

import java.util.List;

public class TypeCountScorer implements SegScorer 
{

	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {
		DblCounter<String> uniProb = new DblCounter<String>();
		for (String sWord:lsSubdoc)
			uniProb.increment(sWord);
		return -uniProb.keySet().size();
	}
	
}
