/*
 * Holds a dense weight vector indexed by int feature ids for dual-style training, with hinge loss
 * for the SVM factories or log loss for the Maxent factories, and can be anchored at a prior
 * vector w0. It keeps two running values: the squared distance of the weights from w0 and an
 * accumulated dual loss, which dualObj combines. update applies a step along one feature vector
 * and reverse undoes it. calculateOptimalAlpha computes a zero-sum step over the classes of one
 * example that keeps each class score ui non-negative. The Feature-keyed methods tick,
 * update(IFeatureVector, IFeatureVector) and weight(Feature) throw.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

public class PrimalDualWeightVector implements IWeightVector
{
	/**
	 * Picked by the factories; the vector delegates getPrimalLoss and addCost to it, and uses
	 * gradient and dualLoss inside calculateOptimalAlpha, update, reverse and initDualLoss.
	 */
	private static interface Loss
	{
		double getPrimalLoss(double oracle, double[] losses);
		boolean addCost();
		/**
		 * Gradient component is function of binary-loss update and ui score of
		 * current class.
		 * @param dU score of current class
		 * @param dError binary loss of update
		 * @return gradient component
		 */
		double gradient(double dU, double dError);

		/**
		 * Dual loss is function of binary-loss update and probabilities of the
		 * two options being swapped.
		 * @param oProb old incorrect answer
		 * @param nProb new correct answer
		 * @param error binary loss of update
		 * @return dual loss
		 */
		double dualLoss(double oProb, double nProb, double error);
	}

	private static class HingeLoss implements Loss
	{
		public double getPrimalLoss(double oracle, double[] costAugmented)
		{
			// The best cost-augmented score minus the oracle's score, e.g. scores {1.5, 3.0} with
			// oracle 2.0 give 1.0.
			double resp = MathUtils.max(costAugmented);
			return resp - oracle;
		}
		public boolean addCost() { return true; }
		public double gradient(double dU, double dError) { return dError; }
		public double dualLoss(double oProb, double nProb, double error)
		{
			// Moving probability from the old answer to the new one with error 1, e.g. oProb 0.5
			// to nProb 0.7, gives 0.2 * -1 = -0.2.
			return (nProb - oProb) * -error;
		}
	}

	private static class LogitLoss implements Loss
	{
		public double getPrimalLoss(double oracle, double[] logProbs)
		{
			// log of the summed probabilities
			double dLogSum = Double.NEGATIVE_INFINITY;
			// Starts at negative infinity, the log of zero, so the first log_add simply yields the
			// first term.
			for (double dLogProb : logProbs)
				dLogSum = MathUtils.log_add(dLogSum, dLogProb);
			return dLogSum - oracle;
		}
		public boolean addCost() { return false; }
		public double gradient(double dU, double dError)
		{
			// dError is ignored; the gradient depends only on the class score, as -log(dU).
			return -MathUtils.safelog(dU);
		}
		public double dualLoss(double oProb, double nProb, double error)
		{
			// Difference of the u*log(u) terms of the new and the old probability.
			return (nProb * MathUtils.safelog(nProb))
				-  (oProb * MathUtils.safelog(oProb));
		}
	}

	protected int m_size;
	protected double[] m_weights;
	/**
	 * Anchor the weights are measured against; m_squaredNorm and slowSquaredNorm are distances
	 * from it.
	 */
	protected IWeightVector m_w0 = new EmptyWV();
	protected double m_C;
	/**
	 * Squared distance of m_weights from m_w0, adjusted by update and reverse rather than
	 * recomputed.
	 */
	protected double m_squaredNorm;
	/**
	 * Dual loss part of the objective, changed by initDualLoss, update and reverse and read by
	 * dualObj.
	 */
	protected double m_runningLoss;
	protected Loss m_loss;

	public PrimalDualWeightVector()
	{
		m_squaredNorm = 0;
		m_runningLoss = 0;
	}

	public static PrimalDualWeightVector SVM(double c, int size)
	{
		PrimalDualWeightVector wv = new PrimalDualWeightVector();
		wv.m_C = c;
		wv.m_size = size;
		wv.m_weights = new double[size];
		wv.m_loss = new HingeLoss();
		return wv;
	}

	public static PrimalDualWeightVector Maxent(double c, int size)
	{
		PrimalDualWeightVector wv = new PrimalDualWeightVector();
		wv.m_C = c;
		wv.m_size = size;
		wv.m_weights = new double[size];
		wv.m_loss = new LogitLoss();
		return wv;
	}

	public static PrimalDualWeightVector SVM(
			double c, int size, IWeightVector w0)
	{
		assert w0.size() == size;
		PrimalDualWeightVector wv = SVM(c, size);
		wv.m_w0 = w0;
		// The weights start as a copy of w0, so their distance from w0 is zero.
		wv.m_squaredNorm = 0;
		for (int i=0; i<wv.size(); i++)
			wv.m_weights[i] = w0.weight(i);
		return wv;
	}

	public static PrimalDualWeightVector Maxent(
			double c, int size, IWeightVector w0)
	{
		PrimalDualWeightVector wv = Maxent(c, size);
		wv.m_w0 = w0;
		wv.m_squaredNorm = 0;
		for (int i=0; i<wv.size(); i++)
			wv.m_weights[i] = w0.weight(i);
		return wv;
	}

	public double c() { return m_C; }

	public int size() { return m_size; }
	public double weight(Feature key)
	{
		throw new UnsupportedOperationException();
	}
	public void tick()
	{
		throw new UnsupportedOperationException();
	}
	public void update(IFeatureVector fvGold, IFeatureVector fvResp)
	{
		throw new UnsupportedOperationException();
	}
	public double weight(int i) { return m_weights[i]; }

	public IWeightVector average() { return this; }

	public IWeightVector getEmpty()
	{
		// Zero weights with the same C, size and loss object; m_w0 stays the EmptyWV default and
		// both running totals start at zero.
		PrimalDualWeightVector wv = new PrimalDualWeightVector();
		wv.m_C = m_C;
		wv.m_size = m_size;
		wv.m_weights = new double[m_size];
		wv.m_loss = m_loss;
		return wv;
	}

	public IWeightVector scaleBy(double dScale)
	{
		// Returns an ArraySimpleWV built from the scaled values, with the same C.
		List<Double> l = ArrayUtils.makeDoubleList(m_weights);
		for (int i=0; i<l.size(); i++)
			l.set(i, l.get(i) * dScale);
		return new ArraySimpleWV(m_C, l);
	}

	public double score(IFeatureVector fv)
	{
		assert fv instanceof ArrayRealFV;
		return dotProduct((ArrayRealFV) fv);
	}

	public double dotProduct(ArrayRealFV fv)
	{
		double dProd = 0.0;
		for( int i=0; i<fv.size(); i++)
		{
			// Feature ids at or past the end of the weight array add nothing, so vectors from a
			// larger feature space can still be scored.
			if (fv.feats()[i] < m_weights.length)
			{
				dProd += m_weights[fv.feats()[i]] * fv.values()[i];
			}
		}
		return dProd;
	}
	public double squaredNorm()
	{
		return m_squaredNorm;
	}
	public double getPrimalLoss(double oracle, double[] costAugmented)
	{
		return m_loss.getPrimalLoss(oracle, costAugmented);
	}
	public boolean addCost()
	{
		return m_loss.addCost();
	}
	public double obj(int iRight, double iTried, double dLoss)
	{
		// iRight and iTried are ignored: C times the given loss plus half the tracked norm, e.g. C
		// 2, loss 1.5, norm 4 give 5.
		return m_C * dLoss + 0.5 * squaredNorm();
	}

	public boolean isUntrained()
	{
		// A vector built from w0 also counts as untrained until an update moves it away from w0,
		// since the tracked norm is a distance from w0.
		return MathUtils.almostEqual(m_squaredNorm, 0.0);
	}

	public void initDualLoss(double cost, double nProb, double error)
	{
		// Counts the starting dual term as if probability moved from zero to nProb; with hinge
		// loss this adds -cost*C*nProb*error.
		m_runningLoss += cost * m_C * m_loss.dualLoss(
				0.0, nProb, error);
	}
	public void update(double cost, double oProb, double nProb,
			ArrayRealFV fv, double error, double fvSqNorm, double dDotProd)
	{
		// Step size example: cost 1, C 2, oProb 0.5, nProb 0.3 give ci = 0.4, so each listed
		// weight grows by 0.4 times its feature value. Unlike dotProduct, these ids must lie
		// inside the weight array.
		double diff = oProb - nProb;
		double ci = cost * m_C * diff;
		for (int i=0; i<fv.size(); i++)
			m_weights[fv.feats()[i]] += ci * fv.values()[i];

		double w0Delta = ci * m_w0.score(fv);
		// Equals the change in ||w - w0||^2, that is ci^2*||f||^2 + 2ci f.w - 2ci f.w0, provided
		// fvSqNorm is fv's squared norm and dDotProd is fv's score under the weights before this
		// step.
		double dNewNormDelta = fvSqNorm * ci * ci + 2.0 * ci * dDotProd
			- 2.0 * w0Delta;
		m_squaredNorm += dNewNormDelta;

		m_runningLoss += cost * m_C * m_loss.dualLoss(oProb, nProb, error)
			+ w0Delta;
		assert !Double.isNaN(m_runningLoss);
	}
	public void reverse(double cost, double oProb, double nProb,
			ArrayRealFV fv, double error, double fvSqNorm, double dDotProd)
	{
		// Subtracts exactly what update added for the same arguments, to weights, norm and loss
		// alike, so passing the values given to update restores the earlier state up to rounding.
		double diff = oProb - nProb;
		double ci = cost * m_C * diff;
		for (int i=0; i<fv.size(); i++)
			m_weights[fv.feats()[i]] -= ci * fv.values()[i];

		double w0Delta = ci * m_w0.score(fv);
		double dNewNormDelta = fvSqNorm * ci * ci + 2.0 * ci * dDotProd
			- 2.0 * w0Delta;
		m_squaredNorm -= dNewNormDelta;

		m_runningLoss -= cost * m_C * m_loss.dualLoss(oProb, nProb, error)
			+ w0Delta;
		assert !Double.isNaN(m_runningLoss);
	}
	public double dualObj() 
	{
		return m_runningLoss + .5 * m_squaredNorm;
	}
	private double simToW0()
	{
		// Dot product of w0 with the offset w - w0.
		double w0DotW = 0.0;
		for (int i=0; i<m_size; i++)
			w0DotW += m_w0.weight(i) * (m_weights[i] - m_w0.weight(i));
		return w0DotW;
	}

	public void saveToFile(String sFileName)
	{
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileWriter(sFileName));
			int i=0;
			for (double val : m_weights)
			{
				// Only weights not almost zero are written, one "index<TAB>value" line each; the
				// index counts all positions, skipped ones included.
				if ( ! MathUtils.almostEqual(val, 0.0))
					pw.printf("%s\t%s%n", i, val);
				i++;
			}
		}
		catch (IOException e)
		{
			// I/O failures surface as an unchecked RuntimeException, and the finally block still
			// closes the writer.
			throw new RuntimeException(e);
		}
		finally
		{
			if (pw != null)
				pw.close();
		}
	}

	/**
	 * Avoids incremental errors. Appropriate uses include validation and
	 * post-app checks.
	 * @return squared distance of the weights from w0
	 */
	public double slowSquaredNorm()
	{
		double dNorm = 0.;
		for (int i=0; i<m_weights.length; i++)
		{
			// Recomputes from scratch the value m_squaredNorm tracks, so the two can be compared.
			dNorm += (m_weights[i] - m_w0.weight(i))
				* (m_weights[i] - m_w0.weight(i));
		}
		return dNorm;
	}

	public double[] calculateOptimalAlpha(double costi, double[] ui,
			ArrayRealFV[] feats, double[] norms, double[] losses)
	{
		// Turns the per-class norms into the inverse step (costi*C)^2 times their sum, e.g. costi
		// 1, C 0.5, norms {2, 3} give 0.25*5 = 1.25.
		double cost = costi * m_C;
		double stepSize = 0.0;
		for (double v : norms) stepSize += v;
		stepSize *= cost * cost;
		return calculateOptimalAlpha(costi, ui, feats, stepSize, losses);
	}

	public double[] calculateOptimalAlpha(double costi, double[] ui,
			ArrayRealFV[] feats, double invStep, double[] losses)
	{
		int iNumClasses = feats.length;
		// With one class nothing can move between classes, and a zero inverse step would divide by
		// zero below, so an all-zero step is returned.
		if (iNumClasses == 1 || invStep == 0.0)
			return new double[iNumClasses];
		PrimalDualWeightVector w = this;
		double cost = costi * m_C;
		double[] alpha = new double[iNumClasses];
		for (int i=0; i<iNumClasses; i++)
		{
			// Raw direction per class: cost times the loss gradient plus the class's score under
			// the current weights.
			alpha[i] = cost * (m_loss.gradient(ui[i], losses[i])
				+ w.dotProduct(feats[i]));
			assert !Double.isNaN(alpha[i]);
		}
		// zeros holds 1 for a free class and 0 for one fixed at zero. sumToZero makes the free
		// entries sum to zero, then zeroU fixes classes whose ui is already zero but whose alpha
		// is negative. The loop repeats until no new class is fixed, and it ends within
		// iNumClasses rounds because the count must grow each time.
		int[] zeros = new int[iNumClasses];
		Arrays.fill(zeros, 1);
		int iNumZeros = 0, iNewZeros=0;
		sumToZero(alpha, zeros, iNumZeros);
		while ((iNewZeros = zeroU(ui, alpha, zeros)) > iNumZeros)
		{
			iNumZeros = iNewZeros;
			sumToZero(alpha, zeros, iNumZeros);
		}
		for (int i=0; i<iNumClasses; i++)
		{
			// Dividing by the inverse step turns the direction into a step.
			alpha[i] /= invStep;
			assert !Double.isNaN(alpha[i]) : "NaN alpha[i]";
		}
		// scale alpha s.t. ui+delta*alpha >= 0
		if (iNumZeros < iNumClasses-1)
		{
			// dAdjust starts at 1, so the step is only ever shortened: ui {0.2, 0.8} with alpha
			// {-0.5, 0.5} give -0.2/-0.5 = 0.4, alpha becomes {-0.2, 0.2}, and the first ui lands
			// on zero. Scaling every entry by one factor keeps the sum at zero.
			double dAdjust = 1.0;
			for (int i=0; i<iNumClasses; i++)
			{
				if (alpha[i] < 0.0)
				{
					double dStepAlpha = -ui[i]/alpha[i];
					if (dStepAlpha < dAdjust)
						dAdjust = dStepAlpha;
				}
			}
			for (int i=0; i<iNumClasses; i++)
			{
				alpha[i] *= dAdjust;
				assert !Double.isNaN(alpha[i]);
			}
		}
		else
		{
			// With at most one free class, a direction that sums to zero can only be zero.
			Arrays.fill(alpha, 0.0);
		}
		return alpha;
	}

	private int zeroU(double[] u, double[] alpha, int[] zeros)
	{
		// The count includes classes fixed in earlier rounds, since an entry of zeros never goes
		// back to 1.
		int iNumZeros = 0;
		for (int i=0; i<u.length; i++)
		{
			if (zeros[i] == 0 
					|| (MathUtils.almostEqual(u[i], 0.0) && alpha [i] < 0.0))
			{
				iNumZeros++;
				zeros[i] = 0;
			}
		}
		return iNumZeros;
	}

	private void sumToZero(double[] alpha, int[] zeros, int iNumZeros)
	{
		double dAvg = 0.0;
		// Mean over the free entries only, and fixed entries become zero through the multiply by
		// zeros[i]; e.g. alpha {3, x, 1} with zeros {1, 0, 1} and iNumZeros 1 give mean 2 and
		// result {1, 0, -1}.
		int iLen = zeros.length-iNumZeros;
		for (int i=0; i<alpha.length; i++)
		{
			if (zeros[i]>0)
				dAvg += alpha[i];
		}
		dAvg /= iLen;
		for (int i=0; i<alpha.length; i++)
			alpha[i] = zeros[i] * (alpha[i] - dAvg);
	}
}
