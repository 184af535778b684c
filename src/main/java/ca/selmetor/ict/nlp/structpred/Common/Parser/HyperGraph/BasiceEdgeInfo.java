/*
 * Edge payload with a fixed score and an optional feature vector; prettyPrint always returns
 * "Edge".
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

public class BasiceEdgeInfo implements IEdgeInfo {

	double m_score;
	IFeatures m_fv;
	String m_comment;
	
	public BasiceEdgeInfo(double score) {
		m_score = score;
		// With this constructor fv() returns null.
		m_fv = null;
	}
	
	public BasiceEdgeInfo(double score, IFeatures fv) {
		m_score = score;
		m_fv = fv;
	}

	@Override
	public double score() {
		return m_score;
	}

	@Override
	public IFeatures fv() {
		return m_fv;
	}

	@Override
	public String prettyPrint() {
		return "Edge";
	}

}
