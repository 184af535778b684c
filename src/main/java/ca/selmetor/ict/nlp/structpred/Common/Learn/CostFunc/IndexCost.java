/*
 * Looks up each item's cost by its index in a list of costs, and reports the largest entry as the
 * maximum cost.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc;

import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class IndexCost<T extends IIndexed> implements ICostFunc<T> {
	List<Double> m_costs = new ArrayList<Double>();
	
	public IndexCost(List<Double> costs) {
		m_costs = costs;
	}

	@Override
	public double cost(T f) {
		// The index must fall within the cost list, for example 0 to 4 for five costs.
		assert f.index() >= 0 && f.index() < m_costs.size();
		return m_costs.get(f.index());
	}

	@Override
	public double maxCost() {
		return MathUtils.max(m_costs);
	}
	
}
