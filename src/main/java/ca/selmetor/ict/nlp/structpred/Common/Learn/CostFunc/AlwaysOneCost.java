/*
 * A cost function that charges every item the same cost of one, so its maximum cost is also one.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc;

import java.io.Serializable;

public class AlwaysOneCost<T> implements ICostFunc<T>, Serializable {
	private static final long serialVersionUID = 1L;

	@Override public double cost(T t)   { return 1; }
	@Override public double maxCost() { return 1; }
}
