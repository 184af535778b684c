/*
 * Abstract node of a bracketed parse tree: a symbol, an optional function tag, a parent link and a
 * word span that subclasses fill in through findBounds.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.Tree;

import java.util.List;

public abstract class Node
{
	String		m_symbol;
	String		m_function;	
	
	Node		m_parent;
	
	/**
	 * Word span, start inclusive and end exclusive, set only by findBounds.
	 */
	int			m_left;
	int			m_right;
	
	// Label includes the function
	public String label()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(m_symbol);
		
		if(!m_function.isEmpty())
		{
			sb.append("-");
			sb.append(m_function);
		}
		
		return sb.toString();
	}
	
	public boolean isEmpty()
	{
		// True only for the whole label -NONE-, which Tree leaves out while parsing when
		// IGNORE_EMPTY is set.
		return label().equals("-NONE-");
	}
	
	public String symbol()
	{
		return m_symbol;
	}
	
	public int leftBound()
	{
		return m_left;
	}
	
	public int rightBound()
	{
		return m_right;
	}
		
	public abstract List<Node> children();
	
	abstract void findBounds(int iLeftBound, Node parent);
	
	public abstract boolean equals(Object other);
	
	public abstract void invert();
	
	public abstract String printTree();
}
