package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sparse matrix keyed by pairs of features, one HashRealFV row per first feature. Like the
 * vectors it is built from, its values are logs until exp() is called.
 */
public class FeatureMatrix implements Serializable
{
	private static final long serialVersionUID = 1L;

	Map<Feature, HashRealFV> m_rows = new LinkedHashMap<Feature, HashRealFV>();

	void logAppend(Feature fRow, HashRealFV fvRow)
	{
		HashRealFV fv = m_rows.get(fRow);
		if (fv == null)
			m_rows.put(fRow, new HashRealFV(fvRow));
		else
			fv.logAppend(fvRow);
	}

	public void logAppend(FeatureMatrix fmOther)
	{
		for (Map.Entry<Feature, HashRealFV> efv : fmOther.m_rows.entrySet())
			logAppend(efv.getKey(), efv.getValue());
	}

	public void scalarAdd(double dToAdd)
	{
		for (HashRealFV fv : m_rows.values())
			fv.scalarAdd(dToAdd);
	}

	public void exp()
	{
		for (HashRealFV fv : m_rows.values())
			fv.exp();
	}

	/**
	 * Sets rgdArr[i][j] for the features at indices i and j of voc; pairs outside it are skipped.
	 */
	public void appendToArray(double[][] rgdArr, Vocabulary<Feature> voc)
	{
		for (Map.Entry<Feature, HashRealFV> efv : m_rows.entrySet())
		{
			int i = voc.lookupIndex(efv.getKey(), false);
			if (i >= 0)
				efv.getValue().appendToArray(rgdArr[i], voc);
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Feature, HashRealFV> efv : m_rows.entrySet())
			sb.append(efv.getKey()).append("\t").append(efv.getValue()).append("\n");
		return sb.toString();
	}
}
