package ca.selmetor.ict.nlp.structpred.Common.Learn;

import java.io.Serializable;

/**
 * A named feature. Two features are equal when their names are, so a feature written out by
 * toString and built again by FeatureFactory.build is the same feature.
 */
public class Feature implements Serializable
{
	private static final long serialVersionUID = 1L;

	String m_sName;

	Feature(String sName)
	{
		m_sName = sName;
	}

	@Override
	public boolean equals(Object other)
	{
		return (other instanceof Feature) && m_sName.equals(((Feature) other).m_sName);
	}

	@Override
	public int hashCode()
	{
		return m_sName.hashCode();
	}

	@Override
	public String toString()
	{
		return m_sName;
	}
}
