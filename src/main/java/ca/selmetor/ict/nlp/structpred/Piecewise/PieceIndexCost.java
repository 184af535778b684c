/*
 * Gives each example's cost as the list entry at its index, and maxCost as the largest entry; the
 * assertion checks the index range only when assertions are enabled.
 */
package ca.selmetor.ict.nlp.structpred.Piecewise;

import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class PieceIndexCost implements ICostFunc<PieceExample> {
  List<Double> m_costs = new ArrayList<Double>();

  public PieceIndexCost(List<Double> costs){
    m_costs = costs;
  }

  @Override
  public double cost(PieceExample f) {
    assert (f.index() >= 0) && (f.index() < m_costs.size());
    return m_costs.get(f.index());
  }

  @Override
  public double maxCost() {
    return MathUtils.max(this.m_costs);
  }
}
