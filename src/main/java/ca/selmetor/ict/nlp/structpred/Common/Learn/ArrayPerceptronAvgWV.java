/*
 * Wraps a training ArrayPerceptronWV and computes averaged weights on every call, so scores, norms
 * and saved files follow the wrapped vector's totals as they change. Only the reading methods
 * work; tick, update and lookup by Feature throw. obj defers to the wrapped vector. getEmpty
 * returns a fresh, trainable ArrayPerceptronWV of the same size, not another averaged view.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Read-only averaged view of an ArrayPerceptronWV: weight = total / numIt. Like PerceptronAvgWV it
 * reads totals as they stand. It saves in the ArraySimpleWV form.
 */
public class ArrayPerceptronAvgWV implements IWeightVector, Serializable
{
	private static final long serialVersionUID = 1L;

	ArrayPerceptronWV m_pwv;

	public ArrayPerceptronAvgWV(ArrayPerceptronWV pwv)
	{
		m_pwv = pwv;
	}

	public IWeightVector average() { return this; }

	public double score(IFeatureVector fv1)
	{
		ArrayRealFV fv = (ArrayRealFV) fv1;
		double dScore = 0.0;
		for (int i=0; i<fv.size(); i++)
			dScore += fv.values()[i] * weight(fv.feats()[i]);
		return dScore;
	}

	public double weight(int i)
	{
		// With zero iterations there is nothing to average, so the live weight stands in;
		// otherwise, for example, a total of 6.0 after 3 iterations gives 2.0.
		if (m_pwv.numIt() == 0) return m_pwv.weight(i);
		return m_pwv.total(i) / m_pwv.numIt();
	}

	public double weight(Feature key)
	{
		throw new UnsupportedOperationException();
	}

	public void tick() { throw new UnsupportedOperationException(); }

	public void update(IFeatureVector fvGold, IFeatureVector fvResp)
	{
		throw new UnsupportedOperationException();
	}

	public void saveToFile(String sFileName)
	{
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileWriter(sFileName));
			// Averages within 1e-12 of zero are skipped, so only indices with a nonzero average
			// get an index-tab-weight line, and each weight(i) is recomputed from the totals.
			for (int i=0; i<size(); i++)
				if (Math.abs(weight(i)) > 1e-12)
					pw.printf("%s\t%s%n", i, weight(i));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			if (pw != null)
				pw.close();
		}
	}

	public int size() { return m_pwv.size(); }

	public double squaredNorm()
	{
		double dNormSquared = 0.0;
		for (int i=0; i<size(); i++)
			dNormSquared += weight(i) * weight(i);
		return dNormSquared;
	}

	public double obj(int iRight, double iTried, double dLoss)
	{
		return m_pwv.obj(iRight, iTried, dLoss);
	}

	public IWeightVector getEmpty()
	{
		return new ArrayPerceptronWV(m_pwv.size());
	}
}
