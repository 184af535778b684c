/*
 * Read-only view of a PerceptronWV, held by reference, that reports each weight as the feature's
 * accumulated total divided by the iteration count. The totals are only current once PerceptronWV
 * has caught them up, as average() does before building this. tick and update throw.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

public class PerceptronAvgWV implements IWeightVector, Serializable {
	private static final long serialVersionUID = 1L;

	PerceptronWV m_pwv;

	public PerceptronAvgWV(PerceptronWV pwv) {
		m_pwv = pwv;
	}

	@Override
	public IWeightVector average() {
		return this;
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
	public double weight(Feature key) {
		// Before any iteration there is no average, so the current weight is used and division by
		// zero is avoided.
		if (m_pwv.numIt() == 0) return m_pwv.weight(key);
		// A total of 6 after 3 iterations averages to 2.
		return m_pwv.total(key) / m_pwv.numIt();
	}

	@Override
	public void tick() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveToFile(String sFileName) {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sFileName));
			// Writes only feature and averaged weight per line, with no leading iteration count,
			// so PerceptronWV's loading constructor cannot read this file.
			for (Feature key : m_pwv.keys()) {
				pw.printf("%s\t%s%n", key, weight(key));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (pw != null)
				pw.close();
		}
	}

	@Override
	public int size() {
		return m_pwv.size();
	}
	@Override
	public double squaredNorm() {
		// Sums squares of the averaged weights, not the current ones.
		double dNormSquared = 0f;
		for (Feature f : m_pwv.keys()) {
			double dWt = weight(f);
			dNormSquared += (dWt * dWt);
		}
		return dNormSquared;
	}
	@Override
	public double obj(int iRight, double iTried, double dLoss) {
		return m_pwv.obj(iRight, iTried, dLoss);
	}
	@Override
	public double weight(int i) {
		throw new UnsupportedOperationException();
	}
	@Override
	public IWeightVector getEmpty() {
		// Returns an empty PerceptronWV rather than another averaged view.
		return new PerceptronWV();
	}	
}
