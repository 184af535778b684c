package ca.selmetor.ict.nlp.structpred.Piecewise;

import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.ICostFunc;

/**
 * Cost function for PieceExamples.  The cost function takes two values
 * <tt>trueCost</tt> and <tt>falseCost</tt> and assigns each
 * PieceExample a cost according to the label of the example. 
 */
public class PieceCost implements ICostFunc<PieceExample> {

	double m_trueCost, m_falseCost, m_maxCost;
	
	public PieceCost(double trueCost, double falseCost) {
		m_trueCost = trueCost;
		m_falseCost = falseCost;
		// Fixed at construction as the larger cost, e.g. costs 1.0 and 3.0 give 3.0.
		m_maxCost = Math.max(m_trueCost, m_falseCost);
	}
	
	@Override
	public double cost(PieceExample t) {
		if(t.y())
			return m_trueCost;
		else
			return m_falseCost;
	}

	@Override
	public double maxCost() {
		return m_maxCost;
	}

}
