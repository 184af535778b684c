/*
 * An averaged perceptron: update adds the gradient features with step 1 and tick advances the
 * averaging weights by one. complete wraps the averaged weights in an AbstractLearner whose obj
 * defers to this learner. Saved files are folded back in with equal weights to load or combine
 * models.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.AbstractWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.AveragingWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class Perceptron extends AbstractLearner implements IOnlineLearner {

	AveragingWeights m_wv;
	
	/**
	 * Initial weight size for the no-argument constructor and for every loaded or combined model,
	 * whatever size the saved model had.
	 */
	private static final int DEFAULT_SIZE = 100000; 
	
	public Perceptron(int size) {
		m_wv = new AveragingWeights(size);
	}
	public Perceptron() {
		this(DEFAULT_SIZE);
	}
	@Override
	public double obj(int iRight, double dNumExamples, double dTotalLoss) {
		return dTotalLoss / dNumExamples;
	}

	@Override
	public IWeights wv() {
		return m_wv;
	}

	@Override
	public void tick() {
		m_wv.tick(1);
	}

	@Override
	public double update(IFeatures fvGrad, double dCost) {
		((AbstractWeights) m_wv).update(fvGrad, 1);
		// dCost is ignored and each update reports a loss of 1, so summed losses count updates;
		// obj then gives, e.g., 30 over 1000 examples = 0.03.
		return 1;
	}

	@Override
	public ILearner complete() {
		return new AbstractLearner() {
			// The averaged weights are taken once, when complete() is called.
			IWeights m_avg = m_wv.avg();
			@Override
			public IWeights wv() {
				return m_avg;
			}

			@Override
			public double obj(int iRight, double dNumExamples, double dTotalLoss) {
				return Perceptron.this.obj(iRight, dNumExamples, dTotalLoss);
			}
		};

	}
	/**
	 * Each saved learner gets equal weight 1/n, e.g. four files each contribute 0.25.
	 */
	public static Perceptron combineModels(List<String> toCombine) {
		// With an empty list no file is folded in, and the 1/size division is never evaluated.
		Perceptron lrn = new Perceptron(DEFAULT_SIZE);
		for (String sFile : toCombine)
			lrn.m_wv.foldInSavedModel(sFile, 1.0 / toCombine.size());
		return lrn;
	}
	/**
	 * Saves weights, totals and tick count, so a loaded learner goes on averaging.
	 */
	public void saveLearnerToFile(String sModelOut) {
		try {
			m_wv.saveWeightsAndTotalsToFile(sModelOut);
		} catch (IOException e) {
			// Rethrows the IOException unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
	public static Perceptron load(String sModel) {
		// Loading is a combine of a single file, folded in at weight 1.0.
		return combineModels(Collections.singletonList(sModel));
	}
}
