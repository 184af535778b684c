package ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners;

import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.IFlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.AbstractWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.AveragingWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Passive-aggressive learner over averaging weights. complete() exposes the averaged weights.
 */
public class Mira extends AbstractLearner implements IOnlineLearner {

	AveragingWeights m_wv;
	double m_C;
	/**
	 * Same object as m_wv, returned by wv() under the IWeights type.
	 */
	IWeights m_unmod;
	FlexMultiSVM m_svm;

	// features / cost pairs used for k-best mira update (as well as in the single-datapoint case)
	public static class CostAugFeat {

		IFeatures m_feat;
		double    m_cost;

		public CostAugFeat(IFeatures feat, double cost) {
			m_feat = feat;
			m_cost = cost;
		}

		public IFeatures feat() {
			return m_feat;
		}

		public double cost() {
			return m_cost;
		}
	}

	/**
	 * Allocate a new Mira with the given vector size, using the cost penalty
	 * 1000 and the svm epsilon 1e-8.
	 * @param iSize the initial size of the weight vector
	 */
	public Mira(int iSize) {
		this(iSize, 1000, 1e-8);
	}

	/**
	 * Allocate a new Mira with the given vector size, cost penalty c and
	 * svm epsilon.
	 */
	public Mira(int iSize, double c, double eps) {
		m_C = c;
		// this version of the SVM is only used for the k-best update
		m_svm = new FlexMultiSVM(m_C, eps);
		m_unmod = m_wv = new AveragingWeights(iSize);
	}

	/**
	 * Allocate a new Mira with the given init weights, cost penalty 1000,
	 * and the svm epsilon 1e-8.
	 * @param init the weights to initialize this Mira from
	 */
	public Mira(IWeights init) {
		this(init, 1000, 1e-8);
	}

	/**
	 * Allocate a new Mira with the given init weights, cost penalty c
	 * and svm epsilon.
	 */
	public Mira(IWeights init, double c, double eps) {
		m_C = c;
		// this version of the SVM is only used for the k-best update
		m_svm = new FlexMultiSVM(m_C, eps);
		m_unmod = m_wv = new AveragingWeights(init);
	}
	
	/**
	 * Always throws.
	 */
	public Mira(String sModelInFile, double dC, double dEps) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double obj(int iRight, double dNumExamples, double dTotalLoss) {
		return dTotalLoss / dNumExamples;
	}

	@Override
	public IWeights wv() {
		return m_unmod;
	}

	public void tick() {
		m_wv.tick(1.0);
	}

	@Override
	public double update(IFeatures fvGrad, double dCost) {
		return update(fvGrad, dCost, 1.0);
	}

	/**
	 * Handles the simple one-best update.
	 * @param fvGrad the features for this update
	 * @param dCost the cost for this update
	 * @param dExampleWeight scales the cost penalty that caps the step size
	 * @return the total loss for this update
	 */
	public double update(IFeatures fvGrad, double dCost, double dExampleWeight) {
		double dScore = m_wv.score(fvGrad);
		double dLoss = dCost - dScore;
		if (dLoss > 0)  {
			// The step is loss / |g|^2, capped at dExampleWeight * C. For example, with loss 0.8
			// and |g|^2 4 the step is 0.2. A zero norm gives +Infinity, so the cap applies.
			double dEta = Math.min(dExampleWeight * m_C, dLoss / fvGrad.squaredNorm());
			((AbstractWeights) m_wv).update(fvGrad, dEta);
		}
		else {
			// Ticks even without an update so that the average counts this example.
			m_wv.tick(1.0);
		}
		// Hinge loss, never negative.
		return Math.max(0, dLoss);
  	}

	/**
	 * k-best update: the gold score should beat every entry of kbest
	 * by its cost.
	 *
	 * @param fvGold the features from the gold point
	 * @param kbest the k best cost/features pairs to use for the update
	 * @return the top loss
	 */
	public double update(IFeatures fvGold, List<CostAugFeat> kbest) {
		return update(fvGold, kbest, 1.0);
	}

	/**
	 * k-best update using a small multiclass SVM over the gold point and
	 * all k-best entries with a positive loss.
	 * 
	 * @param fvGold the features from the gold point
	 * @param kbest the k best cost/features pairs to use for the update
	 * @param dExampleWeight scales the cost penalty
	 * @return the top loss
	 */
	public double update(IFeatures fvGold, List<CostAugFeat> kbest, double dExampleWeight) {
		
		// A single entry reduces to the one-best update on gold minus that entry.
		if (kbest.size() == 1) {
			return update(fvGold.sub(kbest.get(0).feat()), kbest.get(0).cost(), dExampleWeight);
		}

		double goldScore = score(fvGold);
		// Gold goes in first with loss 0. Each violating entry follows with its margin loss.
		FlexMultiBundle bundle = new FlexMultiBundle(0);
		bundle.addItem(fvGold, 0);

		boolean bFirst = true;
		double dTopLoss = 0;
		for (CostAugFeat caf : kbest) {
			IFeatures fv = caf.feat();
			// loss = cost + score(wrong) - score(gold). For example, 2 + 1.5 - 3 = 0.5.
			double dLoss = caf.cost() + score(fv) - goldScore;
			// The top loss is taken from the first list entry, whatever its sign. An empty list
			// returns 0.
			if (bFirst)
				{
					dTopLoss = dLoss;
					bFirst = false;
				}
			// only add losses that are meaningful
			if (MathUtils.almostEqual(dLoss, 0) || dLoss <= 0)
				continue;
			bundle.addItem(fv, dLoss);
		}
		// if we could add a bunch of losses, then we will train the small multiclass
		// to get a nicer direction.  Otherwise just increase the times.
		if (bundle.size() >  1) {
			// Each weight of the solution over size() features is passed to m_wv.update after one
			// tick.
			PrimalDual w = PrimalDual.SVM(m_C*dExampleWeight, size());
			m_svm.train(w, new ListExSampler<IFlexMultiBundle>(Arrays.asList((IFlexMultiBundle) bundle)));
			// then update with that step
			m_wv.tick(1.0);
			for (int i = 0; i < w.size(); i++) {
				m_wv.update(i, w.wv().weight(i));
			}
		} else {
			tick();
		}
		return Math.max(0,  dTopLoss);
	}

	public ILearner complete() {
		return new AbstractLearner() {
			// Captured once, when complete() is called.
			IWeights m_avg = m_wv.avg();
			@Override
			public IWeights wv() {
				return m_avg;
			}

			@Override
			public double obj(int iRight, double dNumExamples, double dTotalLoss) {
				return Mira.this.obj(iRight, dNumExamples, dTotalLoss);
			}
		};

	}

	public void saveWeightsAndTotalsToFile(String sModelOutFile) {
		throw new UnsupportedOperationException();
	}
}
