package ca.selmetor.ict.nlp.structpred.Common.Learn;

import java.io.Serializable;

/**
 * Builds features from name pieces, joined with "~" as TradFF joins them. A conjunction of two
 * features is the feature named by both names joined the same way.
 */
public class FeatureFactory implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final String SEP = "~";

	public Feature build(String... rgsPieces)
	{
		return new Feature(String.join(SEP, rgsPieces));
	}

	public Feature build(Feature f1, Feature f2)
	{
		return new Feature(f1.m_sName + SEP + f2.m_sName);
	}
}
