package ca.selmetor.ict.nlp.structpred.SMT.DMSmooth;

public interface IDMCount {
	
	/**
	 * Identifies a phrase pair by its whole strings and by its edge tokens.
	 */
	public interface Key {
		/** first (leftmost) token in source phrase*/ 
		String srcLeft();
		/** last (rightmost) token in source phrase*/
		String srcRight();
		/** first (leftmost) token in target phrase*/
		String tgtLeft();
		/** last (rightmost) token in target phrase*/
		String tgtRight();
		/** complete source phrase as a string*/
		String srcStr();
		/** complete target phrase as a string*/
		String tgtStr();
	}

	/** counts describing the previous phrase */
	double[] prev();
	
	/** counts describing the next phrase */
	double[] next();
	
	/**
	 * Total weight of this phrase pair.
	 */
	double count();
	
	Key key();
	
	String srcStr();
	String tgtStr();
}
