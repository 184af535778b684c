/*
 * Hyperedge with no children: a parent and a payload whose score is the weight. Both child queries
 * return empty lists, and reverseMyChildren does nothing. Printed forms show the payload's
 * prettyPrint where children would appear.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.util.Collections;
import java.util.List;

public class TermHyperEdge<T extends IEdgeInfo> implements IHyperEdge<T> {

	int m_index; 
	HyperNode<T> m_parent;
	T m_info;
	
	public TermHyperEdge(int index, 
			HyperNode<T> parent, 
			T info) {
		m_index = index;
		m_parent = parent;
		m_info = info;
	}

	@Override
	public int childCount() {
		return 0;
	}

	@Override
	public List<HyperNode<T>> children() {
		// The empty list returned is immutable.
		return Collections.emptyList();
	}

	@Override
	public int index() {
		return m_index;
	}

	@Override
	public T info() {
		return m_info;
	}

	@Override
	public boolean isTerminal() {
		return true;
	}

	@Override
	public HyperNode<T> parent() {
		return m_parent;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(m_parent);
		sb.append(" -> ");
		sb.append(m_info.prettyPrint());
		sb.append(" : ");
		sb.append(weight());
		return sb.toString();
	}

	@Override
	public String prettyPrint(IVocab<?> nodeCodes) {
		StringBuilder sb = new StringBuilder();
		sb.append(nodeCodes.lookup(parent().code()));
		// The empty braces match NArryHyperEdge's layout for an edge with no children.
		sb.append(" <- {} ");
		sb.append(m_info.prettyPrint());
		sb.append("\t");
		sb.append(WordUtils.padLeft(String.format("%1.4f", weight()), 10));
		return sb.toString();
	}

	@Override
	public Iterable<HyperNode<T>> reversedChildren() {
		return Collections.emptyList();
	}

	@Override
	public void reverseMyChildren() {
	}

	@Override
	public String sig() {
		// Builds the same signature as a childless NArryHyperEdge with the same parent and
		// payload.
		StringBuilder sb = new StringBuilder();
		sb.append(m_parent.sig());
		sb.append(" ");
		sb.append(m_info.prettyPrint());
		return sb.toString();
	}

	@Override
	public double weight() {
		return m_info.score();
	}

	
}
