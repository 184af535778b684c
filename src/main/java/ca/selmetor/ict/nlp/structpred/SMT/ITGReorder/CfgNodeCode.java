/*
 * Identifies a parse-tree node by its left bound, symbol and right bound, so two codes built from
 * the same node compare equal and can serve as map keys. isMatch checks a code against a live Node
 * on the same three fields.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Node;

/**Uniquely encode a node in a CFG parse tree*/
public class CfgNodeCode {
	int m_left;
	int m_right;
	String m_symbol;
	public CfgNodeCode(int leftBound, String symbol, int rightBound) {
		m_left = leftBound;
		m_symbol = symbol;
		m_right = rightBound;
	}
	public boolean isMatch(Node n) {
		return (m_left == n.leftBound() 
			 && m_right == n.rightBound()
			 && m_symbol.equals(n.symbol()));
	}
	public int left() { return m_left; }
	public int right() { return m_right; }
	public String symbol() { return m_symbol; }
	public String toString() { return m_left+"_"+m_symbol+"_"+m_right;}
	public boolean equals(Object other) { // must override hashCode also
		if (other instanceof CfgNodeCode) {
			CfgNodeCode o = (CfgNodeCode) other;
			return o.left() == left() 
				&& o.right() == right() 
				&& o.symbol().equals(symbol());
		} else return false;
	}
	/**
	 * Mixes the three fields that equals compares, so equal codes always hash alike; for left 2
	 * and right 5 this gives (2*37+5)*37 = 2923 plus the symbol's hash.
	 */
	public int hashCode() {
		int hash = m_left;
		hash *= 37;
		hash += m_right;
		hash *= 37;
		hash += symbol().hashCode();
		return hash;
	}
}
