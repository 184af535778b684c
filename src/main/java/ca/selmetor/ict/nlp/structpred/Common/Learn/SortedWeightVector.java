/*
 * Weights are indexed through a Feature vocabulary and used in two phases. Before lock, looking up
 * an unseen feature adds it to the vocabulary, and reading an index pads the weight list with
 * zeros, so reads grow the vector. lock stops vocabulary growth, copies the list into an array and
 * drops the list. The array methods and perturbe assert that lock has run, and after it unknown
 * features score zero.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SortedWeightVector implements IWeightVector, Serializable
{
	private static final long serialVersionUID = 1L;
	Vocabulary<Feature> m_voc = new Vocabulary<Feature>();
	List<Double> m_weights;
	double[] m_wtArray = null;
	boolean m_bLocked;

	public SortedWeightVector()
	{
		m_weights = new ArrayList<Double>();
		m_bLocked = false;
	}

	public double weight(Feature key)
	{
		// Adds the feature to the vocabulary only while unlocked; once locked, an unknown feature
		// yields index -1.
		int index = m_voc.lookupIndex(key, !m_bLocked);
		return weight(index);
	}

	public double weight(int index)
	{
		if (m_bLocked)
		{
			if (index == -1)
				return 0.0;
			return m_wtArray[index];
		}
		while (m_weights.size() <= index)
			m_weights.add(0.0);
		return m_weights.get(index);
	}

	public double score(IFeatureVector fv1)
	{
		double dScore = 0.0;
		// Hash vectors are scored by Feature through the vocabulary; any other vector is cast to
		// ArrayRealFV, whose entries are taken as vocabulary indices.
		if (fv1 instanceof HashRealFV)
		{
			for (Pair<Feature, Double> pdf : fv1.vals())
				dScore += pdf.snd * weight(pdf.fst);
		}
		else
		{
			ArrayRealFV fv = (ArrayRealFV) fv1;
			int[] feats = fv.feats();
			double[] vals = fv.values();
			for (int i=0; i<fv.size(); i++)
				dScore += vals[i] * weight(feats[i]);
		}
		return dScore;
	}

	public void saveToFile(String sFileName)
	{
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileWriter(sFileName));
			for (int i=0; i<size(); i++)
			{
				// Writes one "feature<TAB>weight" line per vocabulary entry, zero weights
				// included.
				pw.printf("%s\t%s%n", m_voc.lookup(i).toString(), weight(i));
			}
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

	public void lock()
	{
		m_bLocked = true;
		m_voc.stopGrowth();
		m_wtArray = new double[m_weights.size()];
		for (int i=0; i<m_weights.size(); i++)
			m_wtArray[i] = m_weights.get(i);
		// From here on m_wtArray is the only weight storage.
		m_weights = null;
	}

	public int size() {
		return m_voc.size();
	}

	public double[] wtArray()
	{
		assert m_bLocked : "Array operations supported only for locked vector";
		return m_wtArray;
	}

	public void setFromArray(double[] rgdNewWeights)
	{
		assert m_bLocked : "Array operations supported only for locked vector";
		assert rgdNewWeights.length == m_wtArray.length;
		for (int i=0; i<m_wtArray.length; i++)
			m_wtArray[i] = rgdNewWeights[i];
	}

	public void setFromArrayWV(IWeightVector newWeights)
	{
		assert m_bLocked : "Array operations supported only for locked vector";
		assert newWeights.size() == m_wtArray.length;
		for (int i=0; i<m_wtArray.length; i++)
			m_wtArray[i] = newWeights.weight(i);
	}

	public Vocabulary<Feature> voc() { return m_voc; }

	public void tick() { throw new UnsupportedOperationException(); }
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		throw new UnsupportedOperationException();
	}
	public IWeightVector average() { throw new UnsupportedOperationException(); }

	public double squaredNorm()
	{
		double dNormSquared = 0.;
		for (int i=0; i<size(); i++)
		{
			double dWt = weight(i);
			dNormSquared += dWt * dWt;
		}
		return dNormSquared;
	}

	public double obj(int iRight, double iTried, double dLoss)
	{
		return iRight / iTried;
	}

	public double[] weights() {
		return wtArray();
	}

	public IWeightVector getEmpty() {
		return new EmptyWV();
	}

	public void perturbe(Random r) {
		assert m_bLocked;
		double dNorm = squaredNorm();
		// Noise amplitude scales with the squared norm: a norm of 200 gives 0.002, and each weight
		// moves by a uniform amount in [-0.002, 0.002). A zero vector is left unchanged.
		double dNoise = dNorm / 100000;
		for (int i=0; i<m_wtArray.length; i++)
		{
			double dDiff = r.nextDouble() * 2 - 1;
			m_wtArray[i] += dDiff * dNoise;
		}
	}
}
