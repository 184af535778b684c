/*
 * Supplies each bundle's own cost as its example weight to the learner, with a fixed maximum cost
 * set at construction.
 */
package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.ICostFunc;

public class BundleCoster implements ICostFunc<IFlexMultiBundle> {

	double m_maxCost;
	
	public BundleCoster(double maxCost) {
		m_maxCost = maxCost;
	}
	
	@Override
	public double cost(IFlexMultiBundle t) {
		return t.cost();
	}

	@Override
	public double maxCost() {
		return m_maxCost;
	}

}
