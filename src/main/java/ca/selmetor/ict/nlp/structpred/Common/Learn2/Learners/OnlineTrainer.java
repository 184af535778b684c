package ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;

import java.io.IOException;
import java.util.List;
import java.util.Random;

public class OnlineTrainer {

	public interface IInferencer<T> {

		/**
		 * When doUpdate() is false, the trainer ticks instead of updating.
		 */
		public static class Gradient {
			boolean m_bDoUpdate;
			IFeatures m_fv;
			double m_dStepSize;
			public Gradient(boolean bDoUpdate, IFeatures fv, double dStepSize) {
				m_bDoUpdate = bDoUpdate;
				m_fv = fv;
				m_dStepSize = dStepSize;
			}
			public boolean doUpdate() {
				return m_bDoUpdate;
			}
			public IFeatures fv() {
				return m_fv;
			}
			public double step() {
				return m_dStepSize;
			}
		}

		/**
		 * Note that for L2 regularization, all implementations are responsible for one of:
		 *  1) advancing the weight vector, decrementing the value of every weight by eta * lambda for the feature indexes that will experience nonzero change
		 *  2) calling the "tick" function which advances time for the entire weight vector
		 *  3) train on every single example using the features from 0..size
		 */
		Gradient grad(T gold, IWeights wv);

		Eval eval(Iterable<T> examples, IWeights wv);
		void saveWeights(IWeights wv, String sModelOut) throws IOException;
		public interface Eval {
			double obj();
			String reportStr();
		}
	}

	public static <T> Pair<Integer, Double> train(
			IInferencer<T> inf,
			IOnlineLearner learner,
			List<T> lTrain,
			List<T> lDev,
			int iPercepIt,
			String sModelOut) throws IOException {
		// Fixed seed 0 gives the same shuffle order on every run. Dev examples are visited in list
		// order.
		Random r = new Random(0);
		IExSampler<T> train = new ShuffleListExSampler<T>(lTrain, r);
		IExSampler<T> dev = new ListExSampler<T>(lDev);
		return train(inf, learner, train, dev, iPercepIt, sModelOut);

	}

	public static <T> Pair<Integer, Double> train(
			IInferencer<T> inf,
			IOnlineLearner learner,
			IExSampler<T> lTrain,
			IExSampler<T> lDev,
			int iPercepIt,
			String sModelOut) throws IOException {

		double dBestObj = Double.POSITIVE_INFINITY;
		int iBestIt = -1;
		// stop early once 5 iterations pass without improvement
		for (int i = 0; i < iPercepIt && i - iBestIt < 5; i++) {
			long start = System.currentTimeMillis();
			int iNumExamples = 0;
			int iNumErrors = 0;
			for (T gold : lTrain) {
				IInferencer.Gradient grad = inf.grad(gold, learner.wv());
				// Non-updating examples still tick, so step schedules and averaging see every
				// example.
				if (grad.doUpdate()) {
					learner.update(grad.fv(), grad.step());
					iNumErrors ++;
				}
				else
					learner.tick();
				iNumExamples++;
				if (iNumExamples % 1000 == 0) {
					// Progress is printed in thousands of examples.
					System.err.printf("%s ", iNumExamples / 1000);
				}
			}
			long end = System.currentTimeMillis();
			System.err.printf(": %s updates in %1.1f : ", iNumErrors, (end-start)/1000.0);
			// Each epoch evaluates the complete() weights on dev. They are saved only when the dev
			// objective is strictly lower.
			IWeights avg = learner.complete().wv();
			IInferencer.Eval eval = inf.eval(lDev, avg);
			System.err.format("iteration %s: %s%n", 
					i, 
					eval.reportStr());
			if (eval.obj() < dBestObj) {
				inf.saveWeights(avg, sModelOut);
				dBestObj = eval.obj();
				iBestIt = i;
			}
		}
		// Returns (best iteration, best objective), or (-1, +Infinity) if no iteration ran.
		return Pair.of(iBestIt, dBestObj);
	}
}
