/*
 * Counts subdocument tokens whose word occurs anywhere in the label text. Repeated subdocument
 * tokens each count, while repeated label words do not: label [a, b, a] with subdocument [a, a, c]
 * scores 2.
 */
package ca.selmetor.ict.nlp.structpred.DocSeg.Scorer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MatchScorer implements SegScorer
{

	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {
		Set<String> labelTypes = new HashSet<String>();
		for (String sWord:lsLabelText)
			labelTypes.add(sWord);
		double dScore = 0;
		for (String sWord: lsSubdoc)
			if (labelTypes.contains(sWord))
				dScore++;
		return dScore;
	}

}
