/*
 * Contract for a hyperedge from child nodes to one parent node, carrying an IEdgeInfo payload. It
 * is implemented by terminal, unary and n-ary edges.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;

import java.util.List;

public interface IHyperEdge<T extends IEdgeInfo> {

	public abstract List<HyperNode<T>> children();
	
	public abstract int childCount();
	
	/**
	 * reversedChildren gives the children in reverse order without changing the edge;
	 * reverseMyChildren reorders them in place.
	 */
	public Iterable<HyperNode<T>> reversedChildren();
	
	public void reverseMyChildren();

	public abstract HyperNode<T> parent();

	public abstract boolean isTerminal();

	public abstract int index();

	public abstract double weight();

	public abstract String sig();

	@Override
	public abstract String toString();

	public abstract T info();

	public abstract String prettyPrint(IVocab<?> nodeCodes);

}
