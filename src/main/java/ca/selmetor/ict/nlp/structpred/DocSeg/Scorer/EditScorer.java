/*
 * Scores a segment as the negated edit distance between the label and subdocument token lists, so
 * closer sequences score higher.
 */
package ca.selmetor.ict.nlp.structpred.DocSeg.Scorer;

import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;

import java.util.List;

public class EditScorer implements SegScorer
{

	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {
		return -ArrayUtils.editDistance(lsLabelText, lsSubdoc);
	}
}
