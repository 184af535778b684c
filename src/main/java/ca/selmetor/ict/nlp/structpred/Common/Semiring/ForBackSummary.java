/*
 * Value holder returned as a unit: a total mass and a vector of expected features, optionally with
 * a second feature vector and a feature co-occurrence matrix; fields are set only by the
 * constructors.
 */
package ca.selmetor.ict.nlp.structpred.Common.Semiring;

import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureMatrix;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IFeatureVector;

public class ForBackSummary
{
	double				m_totalMass;
	IFeatureVector		m_expectedFeatures;	
	/**
	 * These stay null unless the four-argument constructor is used, so callers of secondFeats and
	 * coocurrence must handle null.
	 */
	IFeatureVector		m_secondFeats = null;
	FeatureMatrix		m_coocurrence = null;
	
	
	public ForBackSummary(double dTotalMass, IFeatureVector iFeatureVector)
	{	
		m_totalMass = dTotalMass;
		m_expectedFeatures = iFeatureVector;
	}

	public ForBackSummary(double dTotalMass, IFeatureVector fvExpected,
			              IFeatureVector fvSecond, FeatureMatrix fmCooc)
	{
		m_totalMass = dTotalMass;
		m_expectedFeatures = fvExpected;
		m_secondFeats = fvSecond;
		m_coocurrence = fmCooc;
	}

	public double totalMass()
	{
		return m_totalMass;
	}

	public IFeatureVector expectedFeatures()
	{
		return m_expectedFeatures;
	}

	public IFeatureVector secondFeats()
	{
		return m_secondFeats;
	}

	public FeatureMatrix coocurrence()
	{
		return m_coocurrence;
	}
}
