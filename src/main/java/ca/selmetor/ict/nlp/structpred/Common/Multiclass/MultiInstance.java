/*
 * Holds one labelled example in one of two forms: a string label with a hash feature vector, or an
 * integer label with an array vector. An integer label of -1 marks the string form. arrayify
 * converts that form in place, once, using the label and feature vocabularies.
 */
package ca.selmetor.ict.nlp.structpred.Common.Multiclass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ArrayRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.Feature;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IFeatureVector;

public abstract class MultiInstance
{
	String m_sLabel = "";
	int m_iLabel = -1;
	IFeatureVector m_fv;

	public MultiInstance(String label, HashRealFV fv)
	{
		m_sLabel = label;
		m_fv = fv;
	}

	public MultiInstance(int ilabel, String sLabel, ArrayRealFV fv)
	{
		m_iLabel = ilabel;
		m_sLabel = sLabel;
		m_fv = fv;
	}

	public IFeatureVector fv()
	{
		return m_fv;
	}

	public String label()
	{
		return m_sLabel;
	}

	public int ilabel()
	{
		return m_iLabel;
	}

	public boolean labelEquals(MultiInstance other)
	{
		// Compares strings only while this side is unconverted and integer indices otherwise, so
		// both sides must be in the same form.
		if (m_iLabel == -1)
		{
			return m_sLabel.equals(other.m_sLabel);
		}
		return m_iLabel == other.m_iLabel;
	}
	
	public void arrayify(Vocabulary<String> lvoc, Vocabulary<Feature> fvoc)
	{
		arrayify(lvoc, fvoc, true);
	}

	public void arrayify(Vocabulary<String> lvoc, Vocabulary<Feature> fvoc, boolean addIfNotPresent)
	{
		if (m_iLabel == -1)
		{
			HashRealFV fv = (HashRealFV)m_fv;
			m_fv = new ArrayRealFV(fv, fvoc, addIfNotPresent);
			m_iLabel = lvoc.lookupIndex(m_sLabel, addIfNotPresent);
		}
	}	
}
