/*
 * Keeps one step size per training example, all starting at the initial eta. Callers divide or
 * multiply an example's step by a factor, with division floored at 1e-4.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners;

import java.util.Arrays;

public class ExpGradEtas {
	double[] m_etas;
	double m_etaInit;

	public ExpGradEtas(double eta, int trainSize) {
		m_etaInit = eta;
		m_etas = new double[trainSize];
		Arrays.fill(m_etas, eta);
	}

	public ExpGradEtas(ExpGradEtas other) {
		m_etas = new double[other.m_etas.length];
		// Every entry restarts at the initial eta; the other object's adjusted values are not
		// copied.
		Arrays.fill(m_etas, other.m_etaInit);	
		m_etaInit = other.m_etaInit;
	}

	public double eta() {
		return m_etaInit;
	}

	public double eta(int index) {
		return m_etas[index];
	}

	public boolean etaReduceBy(int i, double d) {
		// reduce the eta
		double eta = m_etas[i];
		eta /= d;
		// E.g. 0.01 divided by 1000 gives 1e-5, which is clamped to 1e-4, and true reports that
		// the floor was hit.
		if (eta < 1e-4) {
			m_etas[i] = 1e-4;
			return true;
		}
		else {
			m_etas[i] = eta;
			return false;			 
		}
	}

	public void etaIncreaseBy(int i, double d) {
		m_etas[i] *= d;			
	}

	public void setEta(int index, double d) {
		m_etas[index] = d;
	}

	public double avgEta() {
		double totalEta = 0;
		for (double eta : m_etas) {
			totalEta += eta;
		}
		// With zero examples this divides 0 by 0 and returns NaN.
		return totalEta / m_etas.length;
	}

}
