/*
 * Loads integer-indexed weights from text files into a growable list and scores ArrayRealFV
 * vectors against them. Combiner folds several saved files into one vector by calling load with a
 * scale, so weights at the same index add up across files. saveToFile writes the same
 * one-line-per-weight format that load reads, and the training calls throw.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fixed weights by index, as saved by the array weight vectors: one "index weight" line per
 * non-zero weight. Indices past the end weigh 0. It cannot be trained.
 */
public class ArraySimpleWV implements IWeightVector, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adds saved models, each multiplied by dScale.
	 */
	public static class Combiner implements IWVCombiner
	{
		/**
		 * One vector accumulates across every foldInSavedModel call, and doneFolding returns that
		 * same object.
		 */
		ArraySimpleWV wv = new ArraySimpleWV(1.0, new ArrayList<Double>());

		public void foldInSavedModel(String sLoadFile, double dScale)
		{
			wv.load(sLoadFile, dScale);
		}

		public IWeightVector doneFolding()
		{
			return wv;
		}
	}

	double m_C;
	List<Double> m_weights;

	public ArraySimpleWV(double c, List<Double> weights)
	{
		m_C = c;
		m_weights = weights;
	}

	public ArraySimpleWV(String sModelFile)
	{
		this(1.0, new ArrayList<Double>());
		load(sModelFile, 1.0);
	}

	private void load(String sModelFile, double dScale)
	{
		for (String sLine : new FileEnum(sModelFile))
		{
			// Splitting on whitespace reads both the tab that saveToFile writes and spaces; e.g.
			// "3 0.5" with dScale 2 adds 1.0 at index 3. A blank or one-token line throws.
			String[] rgsToks = sLine.trim().split("\\s+");
			int i = Integer.parseInt(rgsToks[0]);
			// Pads with zeros so that index i exists; a repeated index adds to the weight already
			// there.
			while (m_weights.size() <= i)
				m_weights.add(0.0);
			m_weights.set(i, m_weights.get(i) + dScale * Double.parseDouble(rgsToks[1]));
		}
	}

	public IWeightVector getEmpty()
	{
		return new EmptyWV();
	}

	public void update(IFeatureVector fvGold, IFeatureVector fvResp)
	{
		throw new UnsupportedOperationException();
	}

	public void tick() { throw new UnsupportedOperationException(); }

	public IWeightVector average() { return this; }

	public double score(IFeatureVector fv1)
	{
		// Only ArrayRealFV is accepted, and any other vector throws ClassCastException; indices
		// past the list score 0 through weight(int).
		ArrayRealFV fv = (ArrayRealFV) fv1;
		double dScore = 0.0;
		for (int i=0; i<fv.size(); i++)
			dScore += fv.values()[i] * weight(fv.feats()[i]);
		return dScore;
	}

	public void saveToFile(String sFileName)
	{
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileWriter(sFileName));
			for (int i=0; i<m_weights.size(); i++)
				if (Math.abs(m_weights.get(i)) > 1e-12)
					pw.printf("%s\t%s%n", i, m_weights.get(i));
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

	public double weight(Feature key)
	{
		throw new UnsupportedOperationException();
	}

	public double weight(int i)
	{
		// A negative index is not caught here and throws from List.get.
		if (i < m_weights.size())
			return m_weights.get(i);
		return 0.0;
	}

	public int size()
	{
		return m_weights.size();
	}

	public double squaredNorm()
	{
		double dNormSquared = 0.0;
		for (double dWt : m_weights)
			dNormSquared += dWt * dWt;
		return dNormSquared;
	}

	/**
	 * The primal SVM objective, to be minimized, as for the PrimalDual this may come from.
	 */
	public double obj(int iRight, double iTried, double dLoss)
	{
		// iRight and iTried play no part; e.g. m_C 1, dLoss 2 and squared norm 4 give 1·2 + 0.5·4
		// = 4.
		return m_C * dLoss + .5 * squaredNorm();
	}
}
