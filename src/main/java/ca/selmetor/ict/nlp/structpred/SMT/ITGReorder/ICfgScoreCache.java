package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

/**
 * <p>
 * Encapsulates a cache of CFG scores to avoid having to recompute them for
 * every candidate cell
 * </p>
 */
public interface ICfgScoreCache {

	public abstract double scorePreTerminal(int i, int j, Symbol tag);

	/**
	 * Uses the same (i, k, j) argument order as ICfgFeatureExtractor.getNonTermFeats.
	 */
	public abstract double scoreNonTerminal(int i, int k, int j, Symbol parent,
			Symbol left, Symbol right);

}
