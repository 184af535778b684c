/*
 * Holds the data for one hypergraph edge: a score that can be changed and an optional word string.
 * Its feature vector is always empty.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IEdgeInfo;

public class CfgEI implements IEdgeInfo {
	double m_score;
	String m_lex;
	
	/**
	 * Edges built without a word keep m_lex null, so prettyPrint returns "" and lex() returns
	 * null.
	 */
	public CfgEI(double score) {
		m_score = score;
		m_lex = null;
	}
	
	public CfgEI(double score, String lex) {
		m_score = score;
		m_lex = lex;
	}
	
	@Override
	public IFeatures fv() {
		return EmptyFeatures.getInstance();
	}

	@Override
	public String prettyPrint() {
		return (m_lex == null) ? "" : m_lex;
	}

	@Override
	public double score() {
		return m_score;
	}
	
	public String lex() {
		return m_lex;
	}

	/**
	 * Overwrites the value that score() reports.
	 */
	public void changeScore(double score) {
		m_score = score;
	}
}
