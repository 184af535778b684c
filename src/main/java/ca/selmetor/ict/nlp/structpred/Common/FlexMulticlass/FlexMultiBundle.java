/*
 * Holds one training example as a list of candidate feature vectors, each with a loss. Either
 * candidate 0 is the target and later candidates carry nonzero margins, added through addItem, or
 * a probability distribution over candidates defines a soft target, given all at once to the
 * four-argument constructor. That constructor also caches the expected feature vector.
 * scoreAndAugment scores every candidate under given weights and returns the target's score beside
 * them, which the trainer uses for primal loss.
 */
package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.IIndexed;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlexMultiBundle implements IIndexed, IFlexMultiBundle {
	
	/**
	 * Pairs the target score with the per-candidate scores; the array is kept as passed, not
	 * copied.
	 */
	public static class LossSum {
		double m_oracle;
		double[] m_responses;
		public LossSum(double o, double[] r) { m_oracle = o; m_responses = r; }
		public double oracle() { return m_oracle; }
		public double[] resps() { return m_responses; }
	}
	
	private static class Item {
		IFeatures fv;
		double loss;
		Item(IFeatures _fv, double _loss) { fv = _fv; loss = _loss; }
		@Override public String toString() {
			return String.format("%1.6f : %s", loss, "fv");
		}
	}
	
	double m_cost = 1.0;
	List<Item> m_bundle;
	int m_index;
	/**
	 * Null means candidate 0 is the sole target; only the distribution constructor sets it.
	 */
	double[] m_ptilde = null;
	IFeatures m_expFv = null;
		
	public FlexMultiBundle() {
		m_bundle = new ArrayList<Item>();
		m_index = 0;
	}
	
	public FlexMultiBundle(int i) {
		this();
		m_index = i;
	}

	public FlexMultiBundle(int i, double cost) {
		this(i);
		m_cost = cost;
	}
	
	public FlexMultiBundle(int index, double cost, IFeatures[] fv, double[] ptilde) {
		this(index, cost);
		assert(fv.length == ptilde.length);
		double dSum = 0;
		for(double dProb : ptilde) {
			assert(dProb >= 0);
			dSum += dProb;
		}
		assert(MathUtils.almostEqual(dSum, 1));
		m_ptilde = Arrays.copyOf(ptilde, ptilde.length);
		
		// Expected fv .
		m_expFv = EmptyFeatures.getInstance();
		for(int i = 0; i < fv.length; ++i) {
			// Accumulates the sum of p_i * f_i; e.g. probabilities 0.25 and 0.75 give 0.25*f0 +
			// 0.75*f1. In this mode every item gets zero loss.
			m_expFv = m_expFv.add(fv[i].scalarMultiply(ptilde[i]));
			m_bundle.add(new Item(fv[i], 0.0));
		}
	}
	
	public int size() { return m_bundle.size(); }
	public int index() { return m_index; }
	public double cost() { return m_cost; }
	public IFeatures getFeatures(int i) { return m_bundle.get(i).fv; }
	public double getLoss(int i) { return m_bundle.get(i).loss; }
	public double getProb(int i) {
		// Without a distribution, all probability mass sits on the first item.
		if(m_ptilde == null) {
			if(i == 0) return 1.0;
			else return 0.0;
		}
		return m_ptilde[i];
	}
	
	@Override
	public void reindex(int newIndex) {
		m_index = newIndex;
	}
	
	public void addItem(IFeatures fv, double margin) {
		// First item must be the target with zero margin, and every later item needs a nonzero
		// margin; checked only when assertions are enabled.
		assert(!m_bundle.isEmpty() || MathUtils.almostEqual(margin, 0.0))
		: "First item must have zero cost";
		assert(m_bundle.isEmpty() || !MathUtils.almostEqual(margin, 0.0))
		: "Cannot give zero cost to a non-oracle item";
		
		m_bundle.add(new Item(fv, margin));
	}
	
	public LossSum scoreAndAugment(IWeights w, boolean bAddLoss) {
		double[] lossAugmented = new double[this.size()];
		for(int i = 0; i < this.size(); ++i) {
			lossAugmented[i] = w.score(this.getFeatures(i));
			if(bAddLoss) {
				lossAugmented[i] += this.getLoss(i);
			}
		}
		
		// Return correct answer.
		if(m_ptilde == null) {
			// Margin mode: the target score is candidate 0's score, loss-augmented if requested.
			return new LossSum(lossAugmented[0], lossAugmented);
		}
		else {
			assert(!bAddLoss) : "No cost-augmented maxent yet please";
			// Distribution mode: the target is the score of the cached expected feature vector.
			return new LossSum(w.score(m_expFv), lossAugmented);
		}
	}
}
