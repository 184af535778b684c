/*
 * Reads a bracketed string such as (S (NP (DT the)) (VB ran)) into Node objects with a recursive
 * one-character-lookahead reader, then assigns every span by calling findBounds on the root. After
 * that it offers pre-order traversal, the terminals and their words in order, structural equality,
 * swapping of binary B nodes with span recomputation, and removal of a unary root.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.Tree;

import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class Tree
{
	/**
	 * Static, so changing them affects every Tree parsed afterwards; by default function tags are
	 * dropped and -NONE- children left out.
	 */
	public static boolean IGNORE_FUNC = true;
	public static boolean IGNORE_EMPTY = true;	
	
	protected Node m_root;
	
	public Tree(String input)
	{
		try
		{
			StringReader sr = new StringReader(input);
			m_root = readNode(sr, null);
			assert(m_root != null);
			assert(sr.read() == -1);
		}
		catch(IOException e)
		{
			System.err.println("Error reading tree");
			e.printStackTrace();
		}
		
		m_root.findBounds(0, null);
	}
	
	public Tree(Node root)
	{
		m_root = root;
		m_root.findBounds(0, null);
	}
	
	public Iterable<Node> nodesInPreOrder()
	{
		return new Iterable<Node>()
		{	
			@Override
			public Iterator<Node> iterator()
			{
				return new Iterator<Node>()
				{
					Stack<Node> m_stack = new Stack<Node>();
					
					{
						m_stack.push(m_root);
					}
					
					@Override
					public boolean hasNext()
					{
						return ! m_stack.isEmpty();
					}

					@Override
					public Node next()
					{
						Node cur = m_stack.pop();
						if(cur instanceof NonTerminal)
						{
							// Children are pushed right to left from a copy of the list, so the
							// leftmost child is popped next and m_children keeps its order.
							List<Node> lChildren = new ArrayList<Node>(((NonTerminal)cur).m_children);
							Collections.reverse(lChildren);
							for(Node child : lChildren)
							{
								m_stack.push(child);
							}
						}
						return cur;
					}

					@Override
					public void remove()
					{
						throw new UnsupportedOperationException("Don't remove from trees, okay?");						
					}					
				};
			}
		};
	}
	
	public List<Terminal> terminals()
	{
		List<Terminal> lnt = new ArrayList<Terminal>();
		
		for(Node n : nodesInPreOrder())
		{
			if(n instanceof Terminal)
			{
				lnt.add((Terminal)n);
			}
		}
		
		return lnt;
	}
	
	public String toString()
	{
		return m_root.printTree();
	}
	
	private Node readNode(StringReader input, Node parent) throws IOException
	{
		consumeWhitespace(input);		
		
		// mark(1) with reset lets each reader peek one character: if it is not '(' the stream is
		// rewound so the caller still sees its ')'.
		input.mark(1);
		char c = (char) input.read();
		if(c != '(')
		{
			input.reset();
			return null;
		}
		
		String sSymbol = readSymbol(input);
		String sFunction = readFunction(input);
		if(IGNORE_FUNC)
			sFunction = "";
		
		String sToken = readToken(input);
		
		Node toRet = null;
		// Text after the label makes a leaf: (DT the) gives token "the", while in (NP (DT the))
		// the next character is '(' so the token is empty and children are read.
		if(!sToken.isEmpty())
		{
			toRet = new Terminal(sSymbol, sFunction, sToken, parent);
		}
		else
		{			
			NonTerminal nt = new NonTerminal(sSymbol, sFunction, parent);
			toRet = nt;
			
			Node child;
			// Children are read until readNode meets something other than '(' after whitespace,
			// normally this node's ')', which is consumed just below.
			while((child = readNode(input, toRet)) != null)
			{
				if(IGNORE_EMPTY && child.isEmpty())
				{
					continue;
				}
				
				nt.addChild(child);
			}
		}
		
		int iTest = input.read();
		assert((char) iTest == ')');
		
		return toRet;
	}
	
	private void consumeWhitespace(StringReader input) throws IOException
	{	
		input.mark(1);
		char c = (char) input.read();
		while(Character.isWhitespace(c))
		{
			input.mark(1);
			c = (char) input.read();						
		}
		
		input.reset();
	}
	
	private String readSymbol(StringReader input) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		
		input.mark(1);
		char c = (char) input.read();
		
		// Edge case
		if(c == '-')
		{
			// A symbol starting with '-' runs through the next '-', so (-NONE- *) yields -NONE-
			// and readFunction then sees a space and returns empty.
			sb.append(c);
			
			input.mark(1);
			c = (char) input.read();
			
			while(c != '-')
			{
				sb.append(c);
				
				input.mark(1);
				c = (char) input.read();
			}
			
			sb.append(c);
		}
		else
		{
			// Otherwise the symbol stops at a space, bracket or '-', which is pushed back: NP-SBJ
			// gives NP and leaves -SBJ for readFunction.
			while(c != ')' && c != '(' && c != '-' && c != ' ')
			{
				sb.append(c);
				
				input.mark(1);
				c = (char) input.read();
			}
			
			input.reset();
		}
		
		return sb.toString();
	}
	
	private String readFunction(StringReader input) throws IOException
	{
		input.mark(1);
		
		char c = (char) input.read();
		if(c != '-')
		{
			input.reset();
			return "";
		}

		
		StringBuilder sb = new StringBuilder();
		
		input.mark(1);
		c = (char) input.read();
		
		while(c != ')' && c != '(' && c != ' ')
		{
			sb.append(c);
			
			input.mark(1);
			c = (char) input.read();
		}
		
		input.reset();
		
		return sb.toString();
	}	
	
	private String readToken(StringReader input) throws IOException
	{
		consumeWhitespace(input);
		StringBuilder sb = new StringBuilder();
		
		input.mark(1);
		char c = (char) input.read();
		while(c != ')' && c != '(')
		{
			sb.append(c);
			
			input.mark(1);
			c = (char) input.read();
		}
		
		input.reset();
		
		return sb.toString();
	}

	public Node root()
	{
		return m_root;
	}
	
	public List<String> input()
	{
		List<String> toRet = new ArrayList<String>();
		
		for(Terminal t : terminals())
		{
			for(String w : TokUtils.whiteSpaceTokenize(t.lex()))
			{
				toRet.add(w);
			}
		}
		
		return toRet;
	}	
	
	@Override
	public boolean equals(Object other)
	{
		if(other instanceof Tree)
		{
			Tree o = (Tree) other;
			return root().equals(o.root());
		}
		
		return false;
	}

	public void invertBs()
	{
		for(Node n: nodesInPreOrder())
		{
			// Every node is still visited once, because the iterator pushes a node's children when
			// returning it, before invert reorders them; spans are then refreshed.
			n.invert();
		}
		
		m_root.findBounds(0, null);
		
	}

	public void stripRoot()
	{
		if(m_root instanceof Terminal)
			throw new IllegalArgumentException("Root must be unary non-terminal");
		
		NonTerminal r = (NonTerminal)m_root;
		if(r.children().size() != 1)
			throw new IllegalArgumentException("Root must be unary non-terminal");
		
		// The single child keeps its bounds, which already start at 0, and becomes a root without
		// a parent.
		m_root = m_root.children().get(0);
		m_root.m_parent = null;
	}
	
}
