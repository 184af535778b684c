/*
 * Keeps a sparse vector as a LinkedHashMap from Feature to value, so iteration, vals and toString
 * follow first-insertion order. It serves both plain sums (append, add, sub, norms) and vectors of
 * log values (logAppend, outerProduct, logAndScale, exp, log). It converts to the index form
 * through arrayify or appendToArray. Operands of append, add, sub and logAppend are read through
 * vals(), which ArrayRealFV does not support.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sparse vector keyed by Feature. append adds values (a missing feature counts as 0); logAppend
 * log-adds them (a missing feature counts as log 0).
 */
public class HashRealFV implements IFeatureVector, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is kept, and a feature appended again keeps its first position.
	 */
	Map<Feature, Double> m_vals = new LinkedHashMap<Feature, Double>();

	public HashRealFV()
	{
	}

	public HashRealFV(HashRealFV fv)
	{
		m_vals.putAll(fv.m_vals);
	}

	/**
	 * Copies Learn2 features, naming each feature by its integer id.
	 */
	public HashRealFV(IFeatures fv)
	{
		// A feature id that appears twice in the view is summed by append.
		IFeatures.View fvv = fv.view(false, false);
		for (int i=0; i<fvv.size(); i++)
			append(new Feature(Integer.toString(fvv.feat(i))), fvv.val(i));
	}

	public void append(Feature f)
	{
		append(f, 1.0);
	}

	public void append(Feature f, double dVal)
	{
		Double dOld = m_vals.get(f);
		// Sums with any old value; e.g. appending f with 2 and then with -2 leaves f present with
		// value 0, so size() still counts it.
		m_vals.put(f, dOld == null ? dVal : dOld + dVal);
	}

	public void append(IFeatureVector fvOther)
	{
		for (Pair<Feature, Double> pdf : fvOther.vals())
			append(pdf.fst, pdf.snd);
	}

	public void logAppend(IFeatureVector fvOther)
	{
		for (Pair<Feature, Double> pdf : fvOther.vals())
		{
			Double dOld = m_vals.get(pdf.fst);
			// A new feature takes the incoming value unchanged, the same as log-adding it to log
			// 0.
			m_vals.put(pdf.fst, dOld == null ? pdf.snd : MathUtils.log_add(dOld, pdf.snd));
		}
	}

	/**
	 * A new vector holding each feature conjoined with sType.
	 */
	public HashRealFV appendToAll(String sType, FeatureFactory ff)
	{
		Feature fType = ff.build(sType);
		HashRealFV fv = new HashRealFV();
		for (Map.Entry<Feature, Double> efd : m_vals.entrySet())
			fv.append(ff.build(efd.getKey(), fType), efd.getValue());
		return fv;
	}

	public Iterable<Pair<Feature, Double>> vals()
	{
		// Builds a fresh list, so a caller may change this vector while going through the result,
		// as append does when given this vector itself.
		List<Pair<Feature, Double>> l = new ArrayList<Pair<Feature, Double>>(m_vals.size());
		for (Map.Entry<Feature, Double> efd : m_vals.entrySet())
			l.add(Pair.of(efd.getKey(), efd.getValue()));
		return l;
	}

	public double val(Feature key)
	{
		Double d = m_vals.get(key);
		return d == null ? 0.0 : d;
	}

	public IFeatureVector add(IFeatureVector other)
	{
		HashRealFV fv = new HashRealFV(this);
		fv.append(other);
		return fv;
	}

	public IFeatureVector sub(IFeatureVector fvOther)
	{
		HashRealFV fv = new HashRealFV(this);
		for (Pair<Feature, Double> pdf : fvOther.vals())
			fv.append(pdf.fst, -pdf.snd);
		return fv;
	}

	public double l1()
	{
		double d = 0.0;
		for (double dVal : m_vals.values())
			d += Math.abs(dVal);
		return d;
	}

	public double l2()
	{
		double d = 0.0;
		for (double dVal : m_vals.values())
			d += dVal * dVal;
		return Math.sqrt(d);
	}

	/**
	 * Sets darrWeights[i] to the value of the feature at index i of vocFeatVocab; features not in
	 * the vocabulary are skipped.
	 */
	public void appendToArray(double[] darrWeights, Vocabulary<Feature> vocFeatVocab)
	{
		for (Map.Entry<Feature, Double> efd : m_vals.entrySet())
		{
			// Entries outside the vocabulary are skipped; the others overwrite what darrWeights
			// held rather than adding to it.
			int i = vocFeatVocab.lookupIndex(efd.getKey(), false);
			if (i >= 0)
				darrWeights[i] = efd.getValue();
		}
	}

	public int size()
	{
		return m_vals.size();
	}

	public IFeatureVector copy()
	{
		return new HashRealFV(this);
	}

	public void scalarAdd(double dToAdd)
	{
		// Changes values in place while iterating, which the map allows because no key is added or
		// removed.
		for (Map.Entry<Feature, Double> efd : m_vals.entrySet())
			efd.setValue(efd.getValue() + dToAdd);
	}

	/**
	 * Values are logs, so entry (f, g) is this[f] + other[g], the log of the product.
	 */
	public FeatureMatrix outerProduct(IFeatureVector fvOther)
	{
		FeatureMatrix fm = new FeatureMatrix();
		for (Map.Entry<Feature, Double> efd : m_vals.entrySet())
		{
			HashRealFV fvRow = new HashRealFV();
			for (Pair<Feature, Double> pdf : fvOther.vals())
				fvRow.append(pdf.fst, efd.getValue() + pdf.snd);
			// Row keys come from this map and so never repeat, so FeatureMatrix.logAppend stores a
			// copy of each row instead of log-adding into an existing one.
			fm.logAppend(efd.getKey(), fvRow);
		}
		return fm;
	}

	public void exp()
	{
		for (Map.Entry<Feature, Double> efd : m_vals.entrySet())
			efd.setValue(Math.exp(efd.getValue()));
	}

	public void log()
	{
		for (Map.Entry<Feature, Double> efd : m_vals.entrySet())
			efd.setValue(Math.log(efd.getValue()));
	}

	public IFeatureVector logAndScale(double dScale)
	{
		HashRealFV fv = new HashRealFV();
		for (Map.Entry<Feature, Double> efd : m_vals.entrySet())
			fv.m_vals.put(efd.getKey(), Math.log(efd.getValue()) * dScale);
		return fv;
	}

	/**
	 * Indices come from voc (growing it if it may grow); features it lacks are left out. The
	 * result is in ascending index order.
	 */
	public ArrayRealFV arrayify(IVocab<Feature> voc)
	{
		int[] rgiFeats = new int[m_vals.size()];
		int iSize = 0;
		for (Feature f : m_vals.keySet())
		{
			int i = voc.lookupIndex(f);
			if (i >= 0)
				rgiFeats[iSize++] = i;
		}
		// Sorting makes the indices ascending, as the merge in ArrayRealFV needs; values are then
		// read back through voc.lookup, which must return a feature equal to the key.
		Arrays.sort(rgiFeats, 0, iSize);
		double[] rgdVals = new double[iSize];
		for (int i=0; i<iSize; i++)
			rgdVals[i] = m_vals.get(voc.lookup(rgiFeats[i]));
		return new ArrayRealFV(rgiFeats, rgdVals, iSize);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Feature, Double> efd : m_vals.entrySet())
		{
			if (sb.length() > 0) sb.append(" ");
			// Writes space-separated name:value pairs, e.g. "a:1.0 b:2.0"; an empty vector gives
			// the empty string.
			sb.append(efd.getKey()).append(":").append(efd.getValue());
		}
		return sb.toString();
	}
}
