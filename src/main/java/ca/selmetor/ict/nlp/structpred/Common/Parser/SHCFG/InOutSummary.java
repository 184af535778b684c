/*
 * Bundles the inside and outside charts of a hypergraph with a list of split productions that is
 * filled through the package-private add. The getters return read-only list views.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InOutSummary {
	List<SplitProd> m_edges;
	SplitNodeEntry[] m_inChart;
	SplitNodeEntry[] m_outChart;
	double m_insideProb = 0;
	
	public InOutSummary(HyperGraph<CfgEI> hg, 
			SplitNodeEntry[] inChart, SplitNodeEntry[] outChart) {
		m_edges = new ArrayList<SplitProd>(hg.edgeCount());
		m_inChart = inChart;
		m_outChart = outChart;
		// The root's inside entry must already be filled, because split [0][0] is read only once,
		// here. The charts are indexed by node index.
		m_insideProb = m_inChart[hg.root().index()].splits()[0][0];
	}
	public List<SplitProd> edges() {
		return Collections.unmodifiableList(m_edges);
	}
	public double insideProb() {
		return m_insideProb;
	}
	void add(SplitProd spCnt) {
		m_edges.add(spCnt);
	}
	public List<SplitNodeEntry> inChart() {
		// Arrays.asList is backed by the array, so later writes to the chart show through this
		// view.
		return Collections.unmodifiableList(Arrays.asList(m_inChart));
	}
	public Iterable<SplitNodeEntry> outChart() {
		return Collections.unmodifiableList(Arrays.asList(m_outChart));
	}	
}
