package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;

/**
 * A production of a grammar skeleton: parent, left and right symbol indices (-1 for none) and a
 * mask telling which of the tags at the left, middle and right of the span its symbols carry.
 * Symbol names have the form "leftTag~SYM~rightTag", with masked tags left empty.
 */
public class Production {
	int m_index;
	int m_parent;
	int m_left;
	int m_right;
	boolean m_bLeft;
	boolean m_bMid;
	boolean m_bRight;

	public Production(int iIndex, int iParent, int iLeft, int iRight, 
			boolean bLeft, boolean bMid, boolean bRight) {
		m_index = iIndex;
		m_parent = iParent;
		m_left = iLeft;
		m_right = iRight;
		m_bLeft = bLeft;
		m_bMid = bMid;
		m_bRight = bRight;
	}

	public int index() { return m_index; }
	public int parent() { return m_parent; }
	public int left() { return m_left; }
	public int right() { return m_right; }
	
	public boolean isTerminal() {
		return m_left == -1 && m_right == -1;
	}
	
	public boolean isUnary() {
		return (m_left == -1) != (m_right == -1);
	}
	
	/**
	 * The only child of a unary production.
	 */
	public int child() {
		return (m_left == -1) ? m_right : m_left;
	}
	
	/**
	 * Children share the middle word when the middle tag is carried; otherwise the right child
	 * starts one word past the split.
	 */
	public int getMid(int iMid) {
		return m_bMid ? iMid : iMid + 1;
	}
	
	public boolean isValid(int iLeft, int iMid, int iRight) {
		return iLeft <= iMid && getMid(iMid) <= iRight;
	}
	
	private static String symbol(String sName, boolean bLeft, String sLeftTag, boolean bRight, String sRightTag) {
		return (bLeft ? sLeftTag : "") + "~" + sName + "~" + (bRight ? sRightTag : "");
	}
	
	public String parentName(String sName, String sLeftTag, String sRightTag) {
		return symbol(sName, m_bLeft, sLeftTag, m_bRight, sRightTag);
	}

	public String leftName(String sName, String sLeftTag, String sMidTag) {
		return symbol(sName, m_bLeft, sLeftTag, m_bMid, sMidTag);
	}

	public String rightName(String sName, String sMidTag, String sRightTag) {
		return symbol(sName, m_bMid, sMidTag, m_bRight, sRightTag);
	}
	
	/**
	 * The signature of the hyperedge this production builds over the span, as IHyperEdge.sig()
	 * writes it: parent, then children (or the word for a terminal).
	 */
	public String name(Sentence input, int iLeft, int iMid, int iRight, IVocab<String> voc) {
		String sParent = parentName(voc.lookup(m_parent), input.tag(iLeft), input.tag(iRight));
		if (isTerminal()) {
			return sParent + " " + input.word(iLeft);
		} else if (isUnary()) {
			if (m_left == -1)
				return sParent + " " + rightName(voc.lookup(m_right), input.tag(iLeft), input.tag(iRight));
			return sParent + " " + leftName(voc.lookup(m_left), input.tag(iLeft), input.tag(iRight));
		}
		return sParent + " " + leftName(voc.lookup(m_left), input.tag(iLeft), input.tag(iMid)) 
				+ " " + rightName(voc.lookup(m_right), input.tag(iMid), input.tag(iRight));
	}
}
