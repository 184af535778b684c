/*
 * Inner node of the parse tree holding an ordered list of children. Its span comes from its
 * children through findBounds, it prints and compares itself recursively, and invert swaps the two
 * children of a binary B node.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.Tree;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NonTerminal extends Node
{
	List<Node>		m_children;
	
	public NonTerminal(String symbol, String function, Node parent)
	{
		m_symbol = symbol;
		m_function = function;
		m_parent = parent;
		m_children = new ArrayList<Node>();
		
		assert(!isEmpty());
	}
	
	public void addChild(Node child)
	{
		m_children.add(child);
	}	
	
	public String printTree()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("(");
		assert(!label().contains(")"));
		sb.append(label());
		
		for(Node child : m_children)
		{
			sb.append(" ");
			sb.append(child.printTree());
		}
		
		sb.append(")");
	
		return sb.toString();
	}
	
	// Includes label and span of NT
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
	
	public int numChildren()
	{
		return m_children.size();
	}
	
	@Override
	public List<Node> children()
	{
		return Collections.unmodifiableList(m_children);
	}

	@Override
	void findBounds(int iLeftBound, Node parent)
	{		
		// Adopt the parent on the first call; later calls must pass the same parent.
		if(m_parent == null)
			m_parent = parent;
		else
			assert(m_parent == parent);
		
		m_left = iLeftBound;
		
		// Each child starts where the previous one ended, so for (NP (DT the) (NN dog)) at 0, DT
		// gets 0 to 1, NN 1 to 2 and NP 0 to 2; with no children right equals left.
		int iLastRight = m_left;
		for(Node n : m_children)
		{
			n.findBounds(iLastRight, this);
			iLastRight = n.rightBound();
		}
		
		m_right = iLastRight;
	}

	@Override
	public boolean equals(Object other)
	{
		if(other instanceof NonTerminal)
		{
			NonTerminal o = (NonTerminal)other;
			
			if(   label().equals(o.label()) &&
				 leftBound() == o.leftBound() && 
				 rightBound() == o.rightBound() )
			{
				boolean bEqual = true;				
				
				// Same label and span are required first, then children are compared pair by pair
				// in order via PairEnum.
				for(Pair<Node, Node> pnn : PairEnum.of(children(), o.children()))
				{
					bEqual = bEqual && pnn.fst.equals(pnn.snd);
				}
				
				return bEqual;
			}
		}
		
		return false;
	}

	@Override
	public void invert()
	{
		if(this.symbol().equals("B"))
		{
			// Only a B node with exactly two children is swapped; spans stay stale until
			// findBounds runs again, as Tree.invertBs does.
			if(m_children.size() == 2)
			{
				Node nl = m_children.get(0);
				Node nr = m_children.get(1);
				
				m_children.clear();
				
				m_children.add(nr);
				m_children.add(nl);
			}
			else
			{
				throw new IllegalArgumentException("Inverting non-binary tree");
			}
		}
	}
}
