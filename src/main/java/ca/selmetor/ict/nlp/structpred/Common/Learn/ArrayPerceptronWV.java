package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;

/**
 * PerceptronWV over feature indices. m_totals sums each weight over all iterations, brought up to
 * date only when the weight changes or fixAllTotals runs. The saved form is the iteration count on
 * the first line, then index, weight and total separated by tabs.
 */
public class ArrayPerceptronWV implements IWeightVector, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adds saved models, each multiplied by dScale, as PerceptronWV.Combiner does.
	 */
	public static class Combiner implements IWVCombiner
	{
		ArrayPerceptronWV wv = new ArrayPerceptronWV(0);

		public void foldInSavedModel(String sLoadFile, double dScale)
		{
			wv.load(sLoadFile, dScale);
		}

		public ArrayPerceptronWV doneFolding()
		{
			// Loaded totals are current, so every index counts as updated now.
			Arrays.fill(wv.m_lastUpdated, wv.m_numIt);
			return wv;
		}
	}

	double[] m_weights;
	double[] m_totals;
	int[] m_lastUpdated;
	int m_numIt = 0;

	public ArrayPerceptronWV(int iSize)
	{
		m_weights = new double[iSize];
		m_totals = new double[iSize];
		m_lastUpdated = new int[iSize];
	}

	public ArrayPerceptronWV(String sLoadFile)
	{
		this(0);
		load(sLoadFile, 1.0);
		Arrays.fill(m_lastUpdated, m_numIt);
	}

	private void load(String sLoadFile, double dScale)
	{
		boolean bFirst = true;
		for (String sLine : new FileEnum(sLoadFile))
		{
			if (bFirst)
			{
				m_numIt += (int) (dScale * Integer.parseInt(sLine.trim()));
				bFirst = false;
				continue;
			}
			String[] rgsToks = sLine.split("\t");
			int i = Integer.parseInt(rgsToks[0]);
			if (i >= m_weights.length)
				grow(i+1);
			m_weights[i] += dScale * Double.parseDouble(rgsToks[1]);
			m_totals[i] += dScale * Double.parseDouble(rgsToks[2]);
		}
	}

	private void grow(int iSize)
	{
		m_weights = Arrays.copyOf(m_weights, iSize);
		m_totals = Arrays.copyOf(m_totals, iSize);
		m_lastUpdated = Arrays.copyOf(m_lastUpdated, iSize);
	}

	/**
	 * Credits the old weight for each iteration since its last change, then adds dDelta for
	 * iteration iNumIt, as PerceptronWV.WeightInfo.update does.
	 */
	public void update(int iFeat, int iNumIt, double dDelta)
	{
		m_totals[iFeat] += (iNumIt - m_lastUpdated[iFeat]) * m_weights[iFeat] + dDelta;
		m_weights[iFeat] += dDelta;
		m_lastUpdated[iFeat] = iNumIt;
	}

	public void update(IFeatureVector fvGold, IFeatureVector fvResp)
	{
		ArrayRealFV fvDiff = (ArrayRealFV) fvGold.sub(fvResp);
		m_numIt++;
		for (int i=0; i<fvDiff.size(); i++)
			update(fvDiff.feats()[i], m_numIt, fvDiff.values()[i]);
	}

	public void tick()
	{
		m_numIt++;
	}

	public IWeightVector average()
	{
		// ArrayPerceptronAvgWV reads raw totals, so they must be current first.
		fixAllTotals();
		return new ArrayPerceptronAvgWV(this);
	}

	private void fixAllTotals()
	{
		for (int i=0; i<m_weights.length; i++)
			update(i, m_numIt, 0.0);
	}

	public double score(IFeatureVector fv1)
	{
		ArrayRealFV fv = (ArrayRealFV) fv1;
		double dScore = 0.0;
		for (int i=0; i<fv.size(); i++)
			dScore += fv.values()[i] * m_weights[fv.feats()[i]];
		return dScore;
	}

	public double weight(Feature key)
	{
		throw new UnsupportedOperationException();
	}

	public double weight(int i)
	{
		return m_weights[i];
	}

	public double total(int i)
	{
		return m_totals[i];
	}

	public int numIt()
	{
		return m_numIt;
	}

	public int size()
	{
		return m_weights.length;
	}

	public double squaredNorm()
	{
		double dNormSquared = 0.0;
		for (double dWt : m_weights)
			dNormSquared += dWt * dWt;
		return dNormSquared;
	}

	public double obj(int iRight, double iTried, double dLoss)
	{
		// by default, accuracy
		return iRight / iTried;
	}

	public void saveToFile(String sFileName)
	{
		fixAllTotals();
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileWriter(sFileName));
			pw.println(m_numIt);
			for (int i=0; i<m_weights.length; i++)
				pw.printf("%s\t%s\t%s%n", i, m_weights[i], m_totals[i]);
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

	public IWeightVector getEmpty()
	{
		return new ArrayPerceptronWV(m_weights.length);
	}
}
