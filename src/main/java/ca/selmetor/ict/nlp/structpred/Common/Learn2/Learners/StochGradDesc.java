/*
 * Runs stochastic gradient steps on L2Weights with rate eta0/(1 + eta0·λ·t), where t is advanced
 * by both tick and update. The static train driver does one restart for a convex func and five
 * otherwise. Each restart fixes the example order, searches for eta0 with findLearningRate, and
 * makes passes until iMaxIter is reached or no gain is seen for a while. It keeps the best weights
 * in memory or in sOutFile, and the next restart starts from them.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners;

import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.AbstractWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.L2Weights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;

import java.io.IOException;

public class StochGradDesc extends AbstractLearner implements IOnlineLearner {

	L2Weights m_wv;
	int m_time = 0;
	double m_lambda, m_eta0;
	int m_featureSize;
	
	public StochGradDesc(int iFeatSize, double dLambda, double dEta0, IWeights wvi) {
		m_featureSize = iFeatSize;
		m_lambda = dLambda;
		m_eta0 = dEta0;
		m_wv = new L2Weights(iFeatSize, dLambda, wvi);
	}
	
	public StochGradDesc(StochGradDesc other, double dEta0) {
		m_featureSize = other.m_featureSize;
		m_lambda = other.m_lambda;
		m_eta0 = dEta0;
		m_wv = new L2Weights(other.m_wv);
	}

	/**
	 * Rate decays with time, e.g. eta0 0.1, λ 0.01, t 100 gives 0.1/1.1 ≈ 0.091.
	 */
	private double eta() {
		return m_eta0 / (1 + m_eta0 * m_lambda * m_time);
	}
	
	@Override
	public ILearner complete() {
		return this;
	}

	@Override
	public void tick() {
		// Applies the regularization step at the current rate before advancing the time.
		m_wv.tick(eta());
		m_time++;
	}

	/**
	 * Scales the gradient features by the current rate; the cost argument does not enter and the
	 * return is always 0.
	 */
	@Override
	public double update(IFeatures fvGrad, double dCost) {
		((AbstractWeights)m_wv).update(fvGrad, eta());
		m_time++;
		return 0;
	}

	@Override
	public double obj(int iRight, double dNumExamples, double dTotalLoss) {
		// Average loss minus half λ times the squared norm.
		return	dTotalLoss / dNumExamples - .5 * m_lambda * squaredNorm();
	}

	@Override
	public IWeights wv() {
		return m_wv;
	}
	
	public void setEtaZero(double n0) {
		m_eta0 = n0;
	}
	
	public double etaZero() {
		return m_eta0;
	}
	
	/**
	 * Trains weights for func, regularized by dLambda,
	 * using stochastic gradient steps.
	 * @param sOutFile filename to use as temporary storage for weights for
	 *  big models
	 * @throws IOException 
	 */
	public static <T> IEvalResult train(IWeights init, double dLambda, double dEta0, double dEpsilon, int iMaxIter,
			IExSampler<T> train, IDiffFunc<T> func, String sOutFile) throws IOException {
		
		final int MAX_BEST_INMEMORY_SIZE = 100000;
		int iInnerMax = iMaxIter;
		int iOuterMax = func.isConvex() ? 1 : 5;
		int iWait = 10;
		
		IEvalResult best = null;
		IWeights initial = init;
		for( int iOuter = 0; iOuter < iOuterMax; iOuter++ ) {
			IWeights wvi = initial;
			// Divides lambda by the example count so each per-example step carries its share, e.g.
			// λ 1 over 1000 examples gives 0.001.
			StochGradDesc learner = new StochGradDesc(wvi.size(), dLambda / train.size(), dEta0, wvi);

			// Fix the ordering of the examples, in case of random sampling
			// since constancy across evaluations is essential for correctly
			// finding the best learning rate
			IExSampler<T> trainFixed = new ListExSampler<T>(train);

			double n0 = findLearningRate(func, learner, trainFixed, dLambda);
			System.err.println("n0 = " + n0);
			learner.setEtaZero(n0);
			
			// Store the best results and restore to them when all are done
			best = evalFunc(func, trainFixed, learner.wv(), dLambda, -1);
			SimpleWeights bestWeights = null;
			System.err.println(best);
			boolean bSaved = false;
			// Ends after iMaxIter passes or once iWait passes have gone by since the pass recorded
			// in best.it().
			for (int iIt = 0; iIt < iInnerMax && iIt - best.it() < iWait; iIt++) {
				for (T t : trainFixed)
					learner.update(func.grad(t, learner.wv()), 0);
				
				IEvalResult res = evalFunc(func, trainFixed, learner.wv(), dLambda, iIt);
				if( iIt % iWait == 0 )
					System.err.println(res);
				
				// Higher obj is better: a pass wins when its relative rise exceeds dEpsilon, e.g.
				// best −100 and res −98 give 0.02.
				if (best == null ||
						(res.obj() - best.obj())/Math.abs(best.obj()) > dEpsilon) {
					best = res;
					
					// Small vectors are copied in memory; larger ones go to sOutFile and are
					// reloaded after the inner loop.
					if (learner.wv().size() <= MAX_BEST_INMEMORY_SIZE)
						bestWeights = new SimpleWeights(learner.wv());
					else {
						learner.wv().saveToFile(sOutFile);
						bestWeights = null;
						bSaved = true;
					}
				}
			}
			System.err.println("Best");
			System.err.println(best);
			System.err.println("---");
						
			// The best weights become the starting point of the next restart.
			if (bestWeights != null) {
				bestWeights.saveToFile(sOutFile);
				initial = bestWeights;
			} else if( bSaved ) {
				initial = new SimpleWeights(sOutFile);
			}
		}
		
		return best;
	}
	
	/**
	 * Each trial rate runs one pass on a fresh copy of learner, so the learner passed in is not
	 * changed. While both rates end below the starting objective, both are cut tenfold until the
	 * low rate reaches 1e-5. The rate then halves or doubles in whichever direction improves,
	 * returning the last one that beat its neighbour.
	 */
	private static <T> double findLearningRate(IDiffFunc<T> func, 
			StochGradDesc learner, IExSampler<T> train, double dLambda) {
		System.err.println("Finding best learning rate");
		double dFactor = 2.f;
		
		double dHighEta = learner.etaZero();
		double dLowEta = dHighEta / dFactor;
		
		double dStart = 
			evalFunc(func, train, learner.wv(), dLambda, -1).obj();
		double dLowEval = evalLearner(func, new StochGradDesc(learner, dLowEta), train, dLambda);
		double dHighEval = evalLearner(func, new StochGradDesc(learner, dHighEta), train, dLambda);
		
		while( dLowEta > 1e-5 && dLowEval < dStart && dHighEval < dStart ) {
			dLowEta /= 10;
			dHighEta /= 10;
			dLowEval = evalLearner(func, new StochGradDesc(learner, dLowEta), train, dLambda);
			dHighEval = evalLearner(func, new StochGradDesc(learner, dHighEta), train, dLambda);
		}
		
		double dEta = dLowEta;
		if( dLowEval > dHighEval ) {
			while( dLowEval > dHighEval ) {
				dEta = dLowEta;			
				dHighEta = dLowEta;
				dHighEval = dLowEval;
				
				dLowEta /= dFactor;
				dLowEval = evalLearner(func, new StochGradDesc(learner, dLowEta), train, dLambda);
			}
		} else {
			while( dHighEval > dLowEval ) {
				dEta = dHighEta;				
				dLowEta = dHighEta;
				dLowEval = dHighEval;
				
				dHighEta *= dFactor;
				dHighEval = evalLearner(func, new StochGradDesc(learner, dHighEta), train, dLambda);
			}
		}
		
		return dEta;
	}
	
	private static <T> IEvalResult evalFunc(IDiffFunc<T> func, IExSampler<T> train, 
			IWeights wv, double dLambda, int iIter) {
		IEvalResult res = func.val(train, wv, iIter);
		// Removes half λ times the squared norm from the function value.
		return res.subtractReg(.5 * dLambda * wv.squaredNorm());
	}
	
	/**
	 * Changes the given learner: one full pass of updates, then it logs and returns the objective.
	 */
	private static <T> double evalLearner(IDiffFunc<T> func, StochGradDesc learner, 
			IExSampler<T> train, double dLambda) {
		for (T t : train)
			learner.update(func.grad(t, learner.wv()), 0);
		IEvalResult res = evalFunc(func, train, learner.wv(), dLambda, -1);
		System.err.println(learner.etaZero() + " : " + res.obj());
		return res.obj();
	}
	
	/**
	 * grad's result goes straight to update, scaled by the current rate.
	 */
	public interface IDiffFunc<T> {
		IFeatures grad(T x, IWeights wv);
		IEvalResult val(IExSampler<T> data, IWeights wv, int iIter);
		boolean isConvex();
	}
	
	public interface IEvalResult {
		double obj();
		int it();
		IEvalResult subtractReg(double reg);
		String toString();
	}
}
