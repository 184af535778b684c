/*
 * Pegasos stochastic-gradient weight vector. Each true weight is the stored value times the shared
 * factor m_dScale, so shrinking every weight costs a single multiply. Each update shrinks, adds
 * the step-size-scaled gold-minus-response difference, and keeps the squared norm current. It then
 * projects onto the ball of radius 1/sqrt(lambda). No averaging is kept, so average returns this.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PegasosWV implements IWeightVector, Serializable {
	private static final long serialVersionUID = 1L;

	double m_dLambda;
	/**
	 * Values here are unscaled; weight() multiplies by m_dScale.
	 */
	Map<Feature, Double> m_weights = new HashMap<Feature, Double>();
	double m_dScale = 1.0;

	/**
	 * Squared norm of the true weights, updated incrementally instead of by a full pass.
	 */
	double m_dNormSquared = 0.0;

	/**
	 * Step count t, giving step size eta_t = 1/(lambda t).
	 */
	int m_iTime = 0;
	
	public PegasosWV(double dLambda) {
		m_dLambda = dLambda;
	}
	
	/**
	 * Create a new Pegasos weight vector, initialized to wvInit at iteration
	 * initTime.
	 * 
	 * @param dLambda
	 * @param wvInit
	 */
	public PegasosWV(double dLambda, SimpleWV wvInit, int initTime) {
		m_dLambda = dLambda;
		m_dNormSquared = wvInit.squaredNorm();
		// With scale 1, the stored values equal wvInit's weights, so its squared norm carries over
		// unchanged.
		m_dScale = 1.0;
		for (Feature f : wvInit.feats()) {
			m_weights.put(f, wvInit.weight(f));
		}
		m_iTime = initTime;		
	}
	
	@Override
	/**
	 * Note: unnecessary for Pegasos, cause no averaging is done.
	 */
	public IWeightVector average() {
		return this;
	}

	@Override
	public void saveToFile(String sFileName) {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sFileName));
			for (Feature key : m_weights.keySet()) {
				pw.printf("%s\t%s%n", key, weight(key));
			}
			// PrintWriter does not throw on write failures, so checkError is the only way they
			// surface here.
			if (pw.checkError()) {
				throw new IOException("Could not write " + sFileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (pw != null)
				pw.close();
		}
	}

	@Override
	public double score(IFeatureVector fv) {
		double dScore = 0;
		for (Pair<Feature, Double> pdf : fv.vals()) {
			dScore += pdf.snd * weight(pdf.fst);
		}
		return dScore;
	}

	@Override
	public int size() {
		return m_weights.size();
	}
	
	@Override
	/**
	 * The Pegasos version of tick.
	 */
	public void tick() {
		m_iTime++;
		// The shrink factor is 1 - eta_t * lambda = 1 - 1/t; t = 4 gives 0.75. At t = 1 shrinking
		// is skipped, as in update.
		double eta_t = 1.0/(m_dLambda * m_iTime);
		double dScale = 1;
		if (m_iTime > 1) {
			dScale = 1 - eta_t * m_dLambda;
		}
		
		m_dScale *= dScale;
		m_dNormSquared *= dScale * dScale;
	}	
	
	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		// The same shrink as tick is applied before the gradient step is added.
		m_iTime++;
		double eta_t = 1.0/(m_dLambda * m_iTime);
		double dScale = 1;
		if (m_iTime > 1) {
			dScale = 1 - eta_t * m_dLambda;
		}
		m_dScale *= dScale;
		m_dNormSquared *= (dScale * dScale);
		IFeatureVector fvDiff = fvGold.sub(fvResp);
		for (Pair<Feature, Double> pdf : fvDiff.vals()) {
			// just add according to Pegasos rules.
			double dScaledUpdate = (eta_t / m_dScale) * pdf.snd;
			double dOldUnscaled = getOrMakeEntry(pdf.fst);
			double dNewWeight = m_dScale * (dOldUnscaled + dScaledUpdate);
			m_weights.put(pdf.fst, dOldUnscaled + dScaledUpdate);

			double dOldWeight = dOldUnscaled * m_dScale;

			// The norm is kept current by removing the feature's old true square and adding its
			// new one.
			m_dNormSquared = m_dNormSquared - (dOldWeight * dOldWeight);
			m_dNormSquared = m_dNormSquared + (dNewWeight * dNewWeight);
		}
		
		// When the norm is zero this is infinite and no projection happens. With lambda 0.01 the
		// radius is 10, so a squared norm of 400 gives 0.5 and halves every weight.
		double dBall = (1.0/Math.sqrt(m_dLambda))/Math.sqrt(m_dNormSquared);
		if (dBall < 1) {
			m_dScale *= dBall;
			m_dNormSquared *= (dBall * dBall);
		}
		
		// fix scale if close to under.
		if (m_dScale < 1e-20) {
			for (Map.Entry<Feature, Double> efd : m_weights.entrySet()) {
				efd.setValue(efd.getValue() * m_dScale);
			}
			m_dScale = 1f;
		}
	}
	
	private Double getOrMakeEntry(Feature key) {
		Double entry = m_weights.get(key);
		if (entry == null) {
			entry = new Double(0);
			m_weights.put(key, entry);
		}
		return entry;
	}

	@Override
	public double weight(Feature key) {
		Double weight = null;
		if ((weight = m_weights.get(key)) == null) {
			return 0f;
		}
		return weight * m_dScale;
	}
	
	@Override
	public double squaredNorm() {
		return m_dNormSquared;
	}

	public double lambda() {
		return m_dLambda;
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss) {
		// Average loss plus lambda/2 times the squared norm.
		return (dLoss/iTried)+(m_dLambda/2.0)*m_dNormSquared;
	}

	@Override
	public double weight(int i) {
		throw new UnsupportedOperationException();
	}
	@Override
	public IWeightVector getEmpty() {
		return new PegasosWV(m_dLambda);
	}
}
