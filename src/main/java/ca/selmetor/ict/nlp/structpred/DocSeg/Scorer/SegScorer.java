/*
 * Common contract for these scorers, each mapping a label token list and a candidate subdocument
 * token list to a real-valued score.
 */
package ca.selmetor.ict.nlp.structpred.DocSeg.Scorer;

import java.util.List;

public interface SegScorer {
	public double score(List<String> lsLabelText, List<String> lsSubdoc);
}
