package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;

import java.util.List;

/**
 * <p>
 * Evaluates the reordering quality according to a metric
 * </p>
 */
public interface IOrderEvaluator {

	/**
	 * Returns a (right, tried) count pair, as ChunkEvaluator does; tally adds it to the totals
	 * that totalCnts returns.
	 */
	public Pair<Double, Double> evalSentence(List<Integer> liReordered,
			Ranks ranks);

	public String name();

	public void tally(Pair<Double, Double> p);

	public Pair<Double, Double> totalCnts();

}
