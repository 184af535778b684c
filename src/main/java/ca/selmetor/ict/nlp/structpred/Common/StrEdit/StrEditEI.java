/*
 * Holds the score and feature set of one hypergraph edge, as produced by the scorer.
 */
package ca.selmetor.ict.nlp.structpred.Common.StrEdit;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IEdgeInfo;

public class StrEditEI implements IEdgeInfo {
	double m_score;
	IFeatures m_fv;
	
	public StrEditEI(double dScore, IFeatures fv) {
		m_score = dScore;
		m_fv = fv;
	}
	
	public IFeatures fv() { return m_fv; }
	public String prettyPrint() { return null; }
	public double score() { return m_score; }
}
