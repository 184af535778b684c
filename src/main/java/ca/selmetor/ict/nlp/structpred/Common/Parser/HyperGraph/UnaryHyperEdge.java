/*
 * Hyperedge with exactly one child node, always non-terminal, whose weight is the payload's score.
 * Both child queries return a one-element immutable list, so reversal leaves the order unchanged.
 * Signatures and printed forms follow the n-ary edge's layout with a single child.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.util.Collections;
import java.util.List;

public class UnaryHyperEdge<T extends IEdgeInfo> implements IHyperEdge<T> {

	int m_index; 
	HyperNode<T> m_parent;
	HyperNode<T> m_child;
	
	T m_info;
	
	public UnaryHyperEdge(int index, 
			HyperNode<T> parent, 
			HyperNode<T> child,
			T info) {
		m_index = index;
		m_parent = parent;
		m_info = info;
		
		m_child = child;
	}

	@Override
	public List<HyperNode<T>> children() {
		// The one-element list is immutable.
		return Collections.singletonList(m_child);
	}

	@Override
	public int childCount() {
		return 1;
	}

	@Override
	public Iterable<HyperNode<T>> reversedChildren() {
		return Collections.singletonList(m_child);
	}

	/**
	 * With one child, reversing in place changes nothing.
	 */
	@Override
	public void reverseMyChildren() {
		// Do nothing.
	}

	@Override
	public HyperNode<T> parent() {
		return m_parent;
	}

	@Override
	public boolean isTerminal() {
		// False even when the child is absent, unlike NArryHyperEdge, which checks its child
		// count.
		return false;
	}

	@Override
	public int index() {
		return m_index;
	}

	@Override
	public double weight() {
		return m_info.score();
	}
	
	@Override
	public String sig() {
		// Example: parent "S" and child "NP" give "S NP", the same as an n-ary edge with that
		// single child.
		StringBuffer sb = new StringBuffer();
		sb.append(m_parent.sig());
		sb.append(" ");
		sb.append(m_child.sig());
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// Example: "S_0 -> NP_1 : 0.5"; the payload's prettyPrint is not shown here.
		StringBuffer sb = new StringBuffer();
		sb.append(m_parent);
		sb.append(" -> ");
		sb.append(m_child);
		
		sb.append(" : ");
		sb.append(weight());
		return sb.toString();
	}

	@Override
	public T info() {
		return m_info;
	}

	@Override
	public String prettyPrint(IVocab<?> nodeCodes) {
		StringBuilder sb = new StringBuilder();
		// Gives e.g. "S <- {NP} Edge", then a tab and the weight at four decimals, padded to width
		// 10.
		sb.append(nodeCodes.lookup(parent().code()));
		sb.append(" <- {");
		sb.append(nodeCodes.lookup(m_child.code()));
		sb.append("} ");
		sb.append(m_info.prettyPrint());
		sb.append("\t");
		sb.append(WordUtils.padLeft(String.format("%1.4f", weight()), 10));
		return sb.toString();
	}

}
