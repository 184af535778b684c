/*
 * Node of a hypergraph, named by an index, an optional numeric code and a symbol, that keeps the
 * hyperedges added to it. Edges are appended with addEdge and exposed only as a read-only view;
 * firstEdge returns the earliest added.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HyperNode<T extends IEdgeInfo> {

	int m_index;
	/**
	 * Stays 0 when the two-argument constructor is used.
	 */
	int m_code;
	String m_symbol;
	
	/**
	 * Initial capacity 1; shrinkToFit replaces the list with a copy sized to its contents.
	 */
	List<IHyperEdge<T>> m_edges = new ArrayList<IHyperEdge<T>>(1);
	
	public HyperNode(int index, String symbol) {
		m_index = index;
		m_symbol = symbol;
	}
	
	public HyperNode(int index, int code, String symbol) {
		m_index = index;
		m_code = code;
		m_symbol = symbol;
	}

	public void addEdge(IHyperEdge<T> iHyperEdge) {
		m_edges.add(iHyperEdge);
	}

	public int index() { return m_index; }

	public int code() { return m_code; }

	public List<IHyperEdge<T>> edges() {
		// A view taken before shrinkToFit still wraps the replaced list and sees no later
		// additions.
		return Collections.unmodifiableList(m_edges);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(m_symbol);
		sb.append("_");
		sb.append(m_index);
		return sb.toString();
	}

	public String symbol() { return m_symbol; }

	public IHyperEdge<T> firstEdge() {
		// Throws IndexOutOfBoundsException when no edge has been added.
		return m_edges.get(0);
	}

	/**
	 * The signature is the symbol alone, without the index, so nodes with the same symbol share it
	 * in edge signatures.
	 */
	public String sig() {
		return m_symbol;
	}

	public void shrinkToFit() {
		m_edges = new ArrayList<IHyperEdge<T>>(m_edges);
	}

}
