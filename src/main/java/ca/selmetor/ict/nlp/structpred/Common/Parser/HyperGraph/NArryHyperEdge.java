/*
 * Hyperedge with any number of children, kept in the edge's own list, whose weight is the
 * payload's score. Its signature and printed forms build on the parent's and children's forms. An
 * edge with no children counts as terminal and shows the payload's prettyPrint in place of
 * children.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NArryHyperEdge<T extends IEdgeInfo> implements IHyperEdge<T> {

	int m_index; 
	HyperNode<T> m_parent;
	List<HyperNode<T>> m_children;
	T m_info;
	
	public NArryHyperEdge(int index, 
			HyperNode<T> parent, 
			List<HyperNode<T>> children,
			T info) {
		m_index = index;
		m_parent = parent;
		m_info = info;
		
		// Copies the list, so later changes to the caller's list do not reach the edge.
		m_children = new ArrayList<HyperNode<T>>(children);
	}

	public NArryHyperEdge(int index, 
			HyperNode<T> parent, 
			HyperNode<T> left, HyperNode<T> right,
			T info)
	{
		m_index = index;
		m_parent = parent;
		m_info = info;
		
		// Binary form: the left child is stored first, then the right.
		m_children = new ArrayList<HyperNode<T>>(2);
		m_children.add(left);
		m_children.add(right);
	}
	
	@Override
	public List<HyperNode<T>> children() {
		// Read-only view that still shows reorders done by reverseMyChildren.
		return Collections.unmodifiableList(m_children);
	}

	@Override
	public int childCount() {
		return m_children.size();
	}

	@Override
	public Iterable<HyperNode<T>> reversedChildren() {
		// Returns a new reversed copy; m_children keeps its order.
		ArrayList<HyperNode<T>> rev = new ArrayList<HyperNode<T>>();
		rev.addAll(m_children);
		Collections.reverse(rev);
		return rev;
	}
	
	@Override
	public void reverseMyChildren() {
		Collections.reverse(m_children);
	}

	@Override
	public HyperNode<T> parent() {
		return m_parent;
	}

	@Override
	public boolean isTerminal() {
		return m_children.size() == 0;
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
		// Example: parent symbol "S" with children "NP" and "VP" gives "S NP VP"; a terminal edge
		// gives "S " plus the payload's prettyPrint.
		StringBuffer sb = new StringBuffer();
		sb.append(m_parent.sig());
		sb.append(" ");
		if ( isTerminal()) {
			sb.append(m_info.prettyPrint());
		} else { 
			boolean bFirst = true;
			for ( HyperNode<T> hnChild : children() ) {
				if ( bFirst )
					bFirst = false;
				else
					sb.append(" ");				
				sb.append(hnChild.sig());
			}
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// Uses the nodes' symbol_index forms plus the weight, e.g. "S_0 -> NP_1 VP_2 : 1.5".
		StringBuffer sb = new StringBuffer();
		sb.append(m_parent);
		sb.append(" -> ");
		if ( isTerminal()) {
			sb.append(m_info.prettyPrint());
		} else { 
			boolean bFirst = true;
			for ( HyperNode<T> child : children() ) {
				if ( bFirst )
					bFirst = false;
				else
					sb.append(" ");				
				sb.append(child);
			}
		}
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
		// Codes are looked up in nodeCodes, e.g. "S <- {NP, VP} Edge", then a tab and the weight
		// at four decimals, padded to width 10 by WordUtils.padLeft.
		sb.append(nodeCodes.lookup(parent().code()));
		sb.append(" <- {");
		boolean bFirst = true;
		for ( HyperNode<T> child : children() ) {
			if ( bFirst )
				bFirst = false;
			else
				sb.append(", ");				
			sb.append(nodeCodes.lookup(child.code()));
		}
		sb.append("} ");
		sb.append(m_info.prettyPrint());
		sb.append("\t");
		sb.append(WordUtils.padLeft(String.format("%1.4f", weight()), 10));
		return sb.toString();
	}

}
