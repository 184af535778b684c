/*
 * Holds a sparse real vector as parallel arrays of ascending integer indices and values, and does
 * the arithmetic learners need on it. add, sub, append and logAppend all go through combine, which
 * walks both sorted index arrays at once. So every operand must be an ArrayRealFV whose indices
 * stay ascending. The constructors build wrappers, shifted copies, or vectors indexed through a
 * Vocabulary from a HashRealFV. The arrays may be longer than m_size, and only the first m_size
 * entries count.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Sparse vector over integer feature indices: the first m_size entries of m_feats (ascending) and
 * m_vals. The Feature-keyed methods are not supported, as the indices carry no Feature.
 */
public class ArrayRealFV implements IFeatureVector, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Ascending indices; slots at or past m_size are spare capacity and are ignored.
	 */
	int[] m_feats;
	double[] m_vals;
	int m_size;

	/**
	 * Keeps the given arrays themselves, so the caller must give ascending indices and must not
	 * change the arrays afterwards.
	 */
	public ArrayRealFV(int[] feats, double[] vals, int iSize)
	{
		m_feats = feats;
		m_vals = vals;
		m_size = iSize;
	}

	/**
	 * A copy of fv with every index moved up by iOffset.
	 */
	public ArrayRealFV(ArrayRealFV fv, int iOffset)
	{
		m_size = fv.m_size;
		m_feats = new int[m_size];
		// copyOf trims the values to m_size, dropping any spare capacity the source had.
		m_vals = Arrays.copyOf(fv.m_vals, m_size);
		for (int i=0; i<m_size; i++)
			m_feats[i] = fv.m_feats[i] + iOffset;
	}

	/**
	 * Indices come from fvoc; features it lacks (when not added) are left out.
	 */
	public ArrayRealFV(HashRealFV fv, Vocabulary<Feature> fvoc, boolean addIfNotPresent)
	{
		// Sized for every feature; m_size ends lower when the vocabulary gives a feature a
		// negative index.
		m_feats = new int[fv.size()];
		m_size = 0;
		for (Feature f : fv.m_vals.keySet())
		{
			int i = fvoc.lookupIndex(f, addIfNotPresent);
			if (i >= 0)
				m_feats[m_size++] = i;
		}
		// Sorting after the lookups keeps indices ascending; each value is then fetched back by
		// index, so fvoc.lookup must return a feature equal to the one looked up.
		Arrays.sort(m_feats, 0, m_size);
		m_vals = new double[m_size];
		for (int i=0; i<m_size; i++)
			m_vals[i] = fv.val(fvoc.lookup(m_feats[i]));
	}

	public int[] feats() { return m_feats; }
	public double[] values() { return m_vals; }
	public int size() { return m_size; }

	/**
	 * Merges this with other scaled by dScale. Values of shared indices are summed, or log-added
	 * when bLog is set.
	 */
	private ArrayRealFV combine(IFeatureVector fvOther, double dScale, boolean bLog)
	{
		ArrayRealFV other = (ArrayRealFV) fvOther;
		// Room for the worst case of no shared index; e.g. {1,3} merged with {3,5} fills k=3 of 4
		// slots.
		int[] rgiFeats = new int[m_size + other.m_size];
		double[] rgdVals = new double[m_size + other.m_size];
		int i = 0, j = 0, k = 0;
		while (i < m_size || j < other.m_size)
		{
			// Takes this side when other is used up or this index is smaller; the next branch
			// takes other's entry when this is used up or other's index is smaller; equal indices
			// fall to the last branch and advance both.
			if (j == other.m_size || (i < m_size && m_feats[i] < other.m_feats[j]))
			{
				rgiFeats[k] = m_feats[i];
				rgdVals[k++] = m_vals[i++];
			}
			else if (i == m_size || other.m_feats[j] < m_feats[i])
			{
				rgiFeats[k] = other.m_feats[j];
				rgdVals[k++] = dScale * other.m_vals[j++];
			}
			else
			{
				rgiFeats[k] = m_feats[i];
				// With bLog both values are treated as logs and combined with MathUtils.log_add.
				rgdVals[k++] = bLog ? MathUtils.log_add(m_vals[i++], other.m_vals[j++])
						: m_vals[i++] + dScale * other.m_vals[j++];
			}
		}
		// k counts merged entries, so the spare tail slots fall outside the result's size.
		return new ArrayRealFV(rgiFeats, rgdVals, k);
	}

	public ArrayRealFV add(IFeatureVector other)
	{
		return combine(other, 1.0, false);
	}

	public ArrayRealFV sub(IFeatureVector fvOther)
	{
		return combine(fvOther, -1.0, false);
	}

	public void append(IFeatureVector fvOther)
	{
		// Swaps in new arrays rather than growing the old ones, so arrays obtained earlier from
		// feats() or values() keep the old contents.
		ArrayRealFV fv = combine(fvOther, 1.0, false);
		m_feats = fv.m_feats;
		m_vals = fv.m_vals;
		m_size = fv.m_size;
	}

	public void logAppend(IFeatureVector fvOther)
	{
		ArrayRealFV fv = combine(fvOther, 1.0, true);
		m_feats = fv.m_feats;
		m_vals = fv.m_vals;
		m_size = fv.m_size;
	}

	public ArrayRealFV scale(double d)
	{
		// Works on a copy, leaving this vector unchanged.
		ArrayRealFV fv = new ArrayRealFV(this, 0);
		for (int i=0; i<m_size; i++)
			fv.m_vals[i] *= d;
		return fv;
	}

	public double sqrNorm()
	{
		double d = 0.0;
		for (int i=0; i<m_size; i++)
			d += m_vals[i] * m_vals[i];
		return d;
	}

	public double l2()
	{
		return Math.sqrt(sqrNorm());
	}

	/**
	 * Indices are already array positions: sets darrWeights[feats[i]] to values[i].
	 */
	public void appendToArray(double[] darrWeights, Vocabulary<Feature> vocFeatVocab)
	{
		// No vocabulary lookup here: an index at or past darrWeights.length throws
		// ArrayIndexOutOfBoundsException.
		for (int i=0; i<m_size; i++)
			darrWeights[m_feats[i]] = m_vals[i];
	}

	public IFeatureVector copy()
	{
		return new ArrayRealFV(this, 0);
	}

	public void scalarAdd(double dToAdd)
	{
		for (int i=0; i<m_size; i++)
			m_vals[i] += dToAdd;
	}

	public void exp()
	{
		for (int i=0; i<m_size; i++)
			m_vals[i] = Math.exp(m_vals[i]);
	}

	public void log()
	{
		// Changes values in place; a zero value becomes negative infinity and a negative one NaN.
		for (int i=0; i<m_size; i++)
			m_vals[i] = Math.log(m_vals[i]);
	}

	public IFeatureVector logAndScale(double dScale)
	{
		ArrayRealFV fv = new ArrayRealFV(this, 0);
		for (int i=0; i<m_size; i++)
			fv.m_vals[i] = Math.log(m_vals[i]) * dScale;
		return fv;
	}

	public ArrayRealFV arrayify(IVocab<Feature> voc)
	{
		// Already indexed, so voc is ignored and this same object, not a copy, is returned.
		return this;
	}

	public Iterable<Pair<Feature, Double>> vals()
	{
		throw new UnsupportedOperationException();
	}

	public double val(Feature key)
	{
		throw new UnsupportedOperationException();
	}

	public FeatureMatrix outerProduct(IFeatureVector fvOther)
	{
		throw new UnsupportedOperationException();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<m_size; i++)
		{
			if (sb.length() > 0) sb.append(" ");
			sb.append(m_feats[i]).append(":").append(m_vals[i]);
		}
		return sb.toString();
	}
}
