/*
 * Leaf of the parse tree carrying its word text; it has no children, and its span covers as many
 * words as its text splits into.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.Tree;

import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.Collections;
import java.util.List;

public class Terminal extends Node
{
	String		m_lex;
		
	public Terminal(String symbol, String function, String lex, Node parent)
	{
		m_symbol = symbol;
		m_function = function;
		m_lex = lex;
		m_parent = parent;
	}	
	
	public String lex()
	{
		return m_lex;
	}
	
	// Includes label and span of T
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(leftBound());
		sb.append("_");
		sb.append(label());
		sb.append("_");
		sb.append(rightBound());
		
		return sb.toString();
	}
	
	public String printTree()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("(");
		assert(!label().contains(")"));
		sb.append(label());
		sb.append(" ");
		// Neither label nor text may contain ')', since Tree's reader ends a token at ')' and
		// would read the printed form back differently.
		assert(!m_lex.contains(")"));
		sb.append(m_lex);
		sb.append(")");
	
		return sb.toString();
	}
	
	@Override
	void findBounds(int iLeftBound, Node parent)
	{
		if(m_parent == null)
			m_parent = parent;
		else
			assert(m_parent == parent);		
		
		m_left = iLeftBound;
		// Span width is the count of pieces TokUtils.whiteSpaceTokenize returns; if it splits "New
		// York" into two words, a leaf starting at 3 gets bounds 3 and 5.
		m_right = m_left + TokUtils.whiteSpaceTokenize(m_lex).length;
	}

	@Override
	public List<Node> children()
	{
		return Collections.emptyList();
	}

	@Override
	public boolean equals(Object other)
	{
		if(other instanceof Terminal)
		{
			Terminal o = (Terminal) other;
			
			if(label().equals(o.label()) &&
				 leftBound() == o.leftBound() &&
				 rightBound() == o.rightBound() &&
				 lex().equals(o.lex()))
			{
				return true;
			}
		}
		
		return false;		
	}

	public Node parent()
	{
		return m_parent;
	}
	
	@Override
	public void invert()
	{
		// DO NOTHING
	}
}
