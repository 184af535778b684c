/*
 * Holds a weight vector for a primal-dual structured learner and tracks dual quantities for it
 * incrementally, with hinge-loss (SVM) or log-loss (Maxent) behaviour chosen by the factory
 * methods. calculateOptimalAlpha turns one example's current scores and dual values ui into
 * per-class step coefficients. update and reverse then move the weights along a feature vector
 * while keeping the squared norm of (weights − w0) and a running dual loss in step, and dualObj
 * combines the two. SVMView wraps existing weights with m_weights left null, so only the scoring,
 * norm and objective queries work on such an instance.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.AbstractWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.util.Arrays;

public class PrimalDual implements ILearner {
	
	protected SimpleWeights m_weights;
	protected double m_C;
	protected double m_squaredNorm;
	protected double m_runningLoss;
	protected Loss m_loss;
	protected IWeights m_w0;
	
	/**
	 * Vector read by size, score and wv; the normal constructors make it the same object as
	 * m_weights, while SVMView points it at the wrapped vector.
	 */
	protected IWeights m_unmod;
	
	private interface Loss {
		double getPrimalLoss(double oracle, double[] costAugmented);
		boolean addCost();
		double gradient(double dU, double dError);
		double dualLoss(double oProb, double nProb, double error);
	};
	
	/**
	 * Primal loss is the best cost-augmented score minus the oracle score; the gradient ignores u
	 * and is just the error.
	 */
	private static class HingeLoss implements Loss {

		@Override
		public double getPrimalLoss(double oracle, double[] costAugmented) {
			double resp = MathUtils.max(costAugmented);
			return resp - oracle;
		}

		@Override
		public boolean addCost() {
			return true;
		}
		
		@Override
		public double gradient(double dU, double dError) {
			return dError;
		}
		
		public double dualLoss(double oProb, double nProb, double error) {
			return (nProb - oProb) * -error;
		}
	};
	
	/**
	 * Primal loss is the log-sum-exp of the log scores minus the oracle, e.g. two scores of ln 1
	 * give ln 2 − oracle; the gradient is −log u and the dual loss is the change in u·log u.
	 */
	private static class LogitLoss implements Loss {

		@Override
		public double getPrimalLoss(double oracle, double[] logProbs) {
			double dLogSum = Double.NEGATIVE_INFINITY;
			for(double dLogProb : logProbs) {
				dLogSum = MathUtils.log_add(dLogSum, dLogProb);
			}
			return dLogSum - oracle;
		}

		@Override
		public boolean addCost() {
			return false;
		}
		
		@Override
		public double gradient(double dU, double dError) {
			return -MathUtils.safelog(dU);
		}
		
		public double dualLoss(double oProb, double nProb, double error) {
			return nProb * MathUtils.safelog(nProb)
				- oProb * MathUtils.safelog(oProb);
		}
	};
	
	private PrimalDual(){}
	
	private PrimalDual(double c, int size) {
		m_C = c;
		m_unmod = m_weights = new SimpleWeights(size);
		m_squaredNorm = 0;
		m_runningLoss = 0;
		m_w0 = EmptyWeights.getInstance();
	}
	
	private PrimalDual(double c, int size, IWeights w0) {
		m_C = c;
		m_unmod = m_weights = new SimpleWeights(w0, size);
		m_squaredNorm = 0;
		m_runningLoss = 0;
		m_w0 = w0;
	}
	
	/**
	 * Takes the norm straight from wv because w0 is empty, so the offset from w0 is wv itself.
	 */
	public static PrimalDual SVMView(double dC, IWeights wv) {
		PrimalDual pd = new PrimalDual();
		pd.m_squaredNorm = wv.squaredNorm();
		pd.m_runningLoss = 0;
		pd.m_C = dC;
		pd.m_unmod = wv;
		pd.m_weights = null;
		pd.m_w0 = EmptyWeights.getInstance();
		pd.m_loss = new HingeLoss();
		return pd;
	}
	
	public static PrimalDual SVM(double c, int size) {
		PrimalDual pd =  new PrimalDual(c, size);
		pd.m_loss = new HingeLoss();
		return pd;
	}
	
	public static PrimalDual SVM(double c, int size, IWeights w0) {
		PrimalDual pd = new PrimalDual(c, size, w0);
		pd.m_loss = new HingeLoss();
		return pd;
	}
	
	public static PrimalDual Maxent(double c, int size) {
		PrimalDual pd = new PrimalDual(c, size);
		pd.m_loss = new LogitLoss();
		return pd;
	}
	
	public static PrimalDual Maxent(double c, int size, IWeights w0) {
		PrimalDual pd = new PrimalDual(c, size, w0);
		pd.m_loss = new LogitLoss();
		return pd;
	}
	
	public double c() {
		return m_C;
	}
	
	public int size() {
		return m_unmod.size();
	}

	public double score(IFeatures fv) {
		return m_unmod.score(fv);
	}

	public double squaredNorm() {
		return m_squaredNorm;
	}

	/**
	 * Depends only on dLoss and the tracked norm.
	 */
	public double obj(int iRight, double iTried, double dLoss) {
		return m_C * dLoss + .5 * squaredNorm();
	}
	
	/**
	 * Moves the weights by ci = cost·C·(oProb−nProb) along fv; the norm change expands ||v +
	 * ci·f||² − ||v||² with v = w − w0, so dDotProd must be fv·w before the step, e.g. fvSqNorm 2,
	 * ci 0.5, dDotProd 1, empty w0 gives 0.5 + 1 = 1.5.
	 */
	public void update(double cost, double oProb, double nProb, IFeatures fv,
			double error, double fvSqNorm, double dDotProd) {
		
		double diff = oProb - nProb;
		double ci = cost * m_C * diff;
		((AbstractWeights)m_weights).update(fv, ci);
		double w0Delta = ci * m_w0.score(fv);
		
		double dNewNormDelta = fvSqNorm * ci * ci + 2 * ci * dDotProd - 2 * w0Delta;
		m_squaredNorm += dNewNormDelta;
		
		m_runningLoss += cost * m_C * m_loss.dualLoss(oProb, nProb, error) + w0Delta;

		assert (!Double.isNaN(m_runningLoss));
	}
	
	/**
	 * Called with the same arguments as a matching update, it subtracts the same deltas and so
	 * restores the weights, norm and running loss.
	 */
	public void reverse(double cost, double oProb, double nProb, IFeatures fv,
			double error, double fvSqNorm, double dDotProd) {
			
		double diff = oProb - nProb;
		double ci = cost * m_C * diff;
		((AbstractWeights)m_weights).update(fv, -ci);
		double w0Delta = ci * m_w0.score(fv);
		
		double dNewNormDelta = fvSqNorm * ci * ci + 2 * ci * dDotProd - 2 * w0Delta;
		m_squaredNorm -= dNewNormDelta;
		
		m_runningLoss -= cost * m_C * m_loss.dualLoss(oProb, nProb, error) + w0Delta;
		assert (!Double.isNaN(m_runningLoss));
	}
	
	public double dualObj() {
		return m_runningLoss + .5 * m_squaredNorm;
	}
	
	/**
	 * Sums w0·(w − w0) over every index.
	 */
	private double simToW0() {
		double w0DotW = 0;
		for( int i = 0; i < size(); i++ ) {
			w0DotW += m_w0.weight(i) * (m_weights.weight(i) - m_w0.weight(i));
		}
		return w0DotW;
	}
	
	/**
	 * Recomputes ||w − w0||² in O(size), giving a direct value to compare with the incrementally
	 * tracked m_squaredNorm.
	 */
	public double slowSquaredNorm() {
		double dNorm = 0;
		for( int i = 0; i < size(); i++ ) {
			dNorm += (m_weights.weight(i) - m_w0.weight(i)) *
					 (m_weights.weight(i) - m_w0.weight(i));
		}
		return dNorm;
	}
	
	/**
	 * Calculates alpha_{i,.} for the optimal update of U within example i
	 */
	public double[] calculateOptimalAlpha(double costi, double[] ui,
			IFeatures[] feats, double[] norms, double[] losses) {
		
		// Inverse step is (costi·C)² times the summed norms, e.g. costi 1, C 2, norms {1, 3} gives
		// 4·4 = 16.
		double cost = costi * m_C;
		double stepSize = 0;
		for( double v : norms ) 
			stepSize += v;
		stepSize *= cost*cost;
		
		return calculateOptimalAlpha(costi, ui, feats, stepSize, losses);
	}
	
	/**
	 * Calculates alpha_{i,.} for the optimal update of U within example i
	 */
	public double[] calculateOptimalAlpha(double costi, double[] ui,
			IFeatures[] feats, double invStep, double[] losses) {
		
		// With one class there is nowhere to move mass, and a zero inverse step would divide by
		// zero, so both give all-zero alpha.
		int iNumClasses = feats.length;
		if( iNumClasses == 1 || invStep == 0 )
			return new double[iNumClasses];	// Don't do any update
		
		PrimalDual w = this;

		double cost = costi * m_C;
		double[] alpha = new double[iNumClasses];
		for( int i = 0; i < iNumClasses; i++ ) { 
			// Raw direction per class is cost·C times the loss gradient at ui plus the current
			// score.
			alpha[i] = cost * (m_loss.gradient(ui[i], losses[i]) + w.score(feats[i]));
			assert(!Double.isNaN(alpha[i]));
		}
		
		// The following code iteratively does two things (and repeats):
		//   1. It forces sum(alpha_i) to be 0
		//   2. It zeroes each element whose u is zero and whose alpha is negative
		int[] zeros = new int[iNumClasses]; Arrays.fill(zeros, 1);
		// zeros[i] is 1 for a free class and 0 for one pinned at u = 0; zeroU never unpins, so the
		// loop adds pins until none are new and ends within iNumClasses passes.
		int iNumZeros = 0, iNewZeros = 0;
		sumToZero(alpha, zeros, iNumZeros);
		while( (iNewZeros = zeroU(ui, alpha, zeros)) > iNumZeros ) {
			iNumZeros = iNewZeros;
			sumToZero(alpha, zeros, iNumZeros);
		}
		for( int i = 0; i < iNumClasses; i++ ) {
			// Scales the projected direction by the inverse step to get the unclipped step.
			alpha[i] /= invStep;
			assert(!Double.isNaN(alpha[i])) : "NaN alpha[i]";
		}
		
		// At least two free classes are needed to move mass; dAdjust = min(1, −u_i/alpha_i) over
		// negative alpha keeps every u + alpha non-negative, e.g. u {0.5, 0.5}, alpha {1, −2}
		// gives 0.25 and alpha {0.25, −0.5}.
		if( iNumZeros < iNumClasses - 1 ) {
			double dAdjust = 1.f;
			for( int i = 0; i < iNumClasses; i++ ) {
				if( alpha[i] < 0 ) {
					double dStepAlpha = -ui[i] / alpha[i];
					if( dStepAlpha < dAdjust )
						dAdjust = dStepAlpha;
				}
			}
			
			for( int i = 0; i < iNumClasses; i++ ) {
				alpha[i] *= dAdjust;
				assert(!Double.isNaN(alpha[i]));
			}
			
		} else
			Arrays.fill(alpha, 0);
		
		return alpha;
	}
	
	/**
	 * Counts both earlier pins and new ones, so the caller compares this total with the previous
	 * count.
	 */
	private int zeroU(double[] u, double[] alpha, int[] zeros) {
		int iNumZeros = 0;
		for( int i = 0; i < u.length; i++ ) {
			if( zeros[i] == 0 || 
					MathUtils.almostEqual(u[i],0) && alpha[i] < 0 ) {
				iNumZeros++;
				zeros[i] = 0;
			}
		}
		return iNumZeros;
	}
	
	/**
	 * Subtracts the mean of the free entries from each free entry and sets pinned ones to 0, e.g.
	 * {3, 1, −1} all free gives mean 1 and {2, 0, −2}.
	 */
	private void sumToZero(double[] alpha, int[] zeros, int iNumZeros) {
		double dAvg = 0;
		int iLen = zeros.length - iNumZeros;
		for( int i = 0; i < alpha.length; i++ ) {
			if( zeros[i] > 0 )
				dAvg += alpha[i];
		}
		dAvg /= iLen;
		for( int i = 0; i < alpha.length; i++ )
			alpha[i] = zeros[i]*(alpha[i] - dAvg);
	}
	
	public double getPrimalLoss( double oracle, double[] costAugmented ) {
		return m_loss.getPrimalLoss(oracle, costAugmented);
	}
	
	public boolean addCost() {
		return m_loss.addCost();
	}
	
	/**
	 * Reports untrained while the tracked offset norm is near zero.
	 */
	public boolean isUntrained() {
		return MathUtils.almostEqual(m_squaredNorm, 0);
	}
	
	/**
	 * Adds the dual loss for moving from 0 to nProb, seeding the running loss for starting dual
	 * values.
	 */
	public void initDualLoss(double cost, double nProb, double error) {
		m_runningLoss += cost * m_C * m_loss.dualLoss(0, nProb, error);
	}

	@Override
	public IWeights wv() {
		return m_unmod;
	}
}
