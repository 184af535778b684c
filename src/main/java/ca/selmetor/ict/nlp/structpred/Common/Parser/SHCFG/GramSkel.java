/*
 * Parses a compact text grammar into Production objects and interns each nonterminal name in one
 * shared vocabulary. It then sorts the productions into exclusive buckets that callers fetch by
 * kind. Each rule has three symbol tokens (parent, then two children, with "_" meaning none)
 * followed by a three-character mask of 0s and 1s. The name helpers pass a production's vocabulary
 * name and the sentence tags at the given positions to Production's own naming methods. Two
 * factory methods build fixed grammars.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GramSkel {
	List<Production> m_prods = new ArrayList<Production>();
	List<Production> m_termProds = new ArrayList<Production>();
	List<Production> m_unaProds = new ArrayList<Production>();
	List<Production> m_firstBinProds = new ArrayList<Production>();
	List<Production> m_secondBinProds = new ArrayList<Production>();
	List<Production> m_starProds = new ArrayList<Production>();
	IVocab<String> m_voc = new Vocabulary<String>();
	int m_startIndex = -1;
	
	public GramSkel(String sStart, String[] rgsProds) {
		// The start symbol is interned before any rule, so rules whose parent is the start symbol
		// can be recognised in the loop below.
		m_startIndex = m_voc.lookupIndex(sStart);
		for (String sProd : rgsProds) {
			String[] rgsToks = sProd.split(" ");
			// Assertions run only with -ea. Without them, a rule with fewer than four
			// space-separated tokens fails with ArrayIndexOutOfBoundsException.
			assert rgsToks.length == 4;
			int[] rgiNTs = new int[3];
			for (int i=0; i < 3; i++){
				// An underscore becomes -1, which leftName and rightName assert against.
				if (rgsToks[i].equals("_")) {
					rgiNTs[i] = -1;
				} else {
					rgiNTs[i] = m_voc.lookupIndex(rgsToks[i]);
				}
			}
			char[] rgcMask = rgsToks[3].toCharArray();
			assert rgcMask.length == 3;
			boolean[] rgbMask = new boolean[3];
			// Any mask character other than '1' counts as false.
			for (int i=0; i < 3; i++) {
				rgbMask[i] = rgcMask[i] == '1';
			}
			// Each production's index is its position in m_prods, so getProduction(i) returns it.
			int iIndex = m_prods.size();
			Production p = new Production(iIndex, rgiNTs[0], rgiNTs[1], 
					rgiNTs[2], rgbMask[0], rgbMask[1], rgbMask[2]);
			m_prods.add(p);
			// The buckets are checked in this order and a production lands in only one. For
			// example, "R M R 110" has both children, so it falls through to the mask test and
			// goes to secondBinProds. "M R L 101" goes to firstBinProds.
			if (p.parent() == m_startIndex) {
				m_starProds.add(p);
			} else if (p.isTerminal()) {
				m_termProds.add(p);
			} else if (p.isUnary()) {
				m_unaProds.add(p);
			} else if (rgsToks[3].equals("011") || rgsToks[3].equals("110")) {
				m_secondBinProds.add(p);
			} else {
				m_firstBinProds.add(p);
			}
		}
	}
	
	public int numNT() {
		return m_voc.size();
	}
	
	public Collection<Production> termProds() {
		return m_termProds;
	}
	
	public Collection<Production> unaProds() {
		return m_unaProds;
	}
	
	public Collection<Production> firstBinProds() {
		return m_firstBinProds;
	}
	
	public Collection<Production> secondBinProds() {
		return m_secondBinProds;
	}
	
	public Collection<Production> startProds() {
		return m_starProds;
	}
	
	public Production getProduction(int iIndex) {
		return m_prods.get(iIndex);
	}
	
	public IVocab<String> voc() {
		return m_voc;
	}

	public String parentName(Production p, Sentence input, int iLeft, int iRight) {
		return p.parentName(m_voc.lookup(p.parent()), 
				input.tag(iLeft), input.tag(iRight));
	}
	
	public String leftName(Production p, Sentence input, int iLeft, int iMid) {
		assert p.left() != -1;
		return p.leftName(m_voc.lookup(p.left()), 
				input.tag(iLeft), input.tag(iMid));
	}
	
	public String rightName(Production p, Sentence input, int iMid, int iRight) {
		assert p.right() != -1;
		return p.rightName(m_voc.lookup(p.right()), 
				input.tag(iMid), input.tag(iRight));
	}

	/**
	 * A unary child may sit on either side, and both tag arguments use the same position iPos.
	 */
	public String childName(Production p, Sentence input, int iPos) {
		assert p.isUnary();
		if (p.left() == -1) {
			return p.rightName(m_voc.lookup(p.right()), 
				input.tag(iPos), input.tag(iPos));
		} else {
			return p.leftName(m_voc.lookup(p.left()), 
				input.tag(iPos), input.tag(iPos));
		}
	}

	public static GramSkel firstOrder() {
		return new GramSkel("S", new String[] {
				"S L R 010",
				"LT _ _ 001",
				"RT _ _ 100",
				"L _ LT 001",
				"L L M 011",
				"R RT _ 100",
				"R M R 110",
				"M R L 101"
			}
		);		
	}

	/**
	 * Same as firstOrder, except that L and R take ML and MR as second children, and ML and MR
	 * have rules of their own.
	 */
	public static GramSkel secondOrder() {
		return new GramSkel("S", new String[] {
				"S L R 010",
				"LT _ _ 001",
				"RT _ _ 100",
				"L _ LT 001",
				"L L ML 011",
				"R RT _ 100",
				"R MR R 110",
				"M R L 101",
				"ML R LT 101",
				"ML M ML 111",
				"MR RT L 101",
				"MR MR M 111",
				}
		);
	}

	/**
	 * Unary is tested before terminal, and anything else is printed as a binary rule with both
	 * children.
	 */
	public String printProd(Production p) {
		if (p.isUnary()) {
			return String.format("%s -> %s", 
					m_voc.lookup(p.parent()), m_voc.lookup(p.child()));
		} else if (p.isTerminal()) {
			return String.format("%s", 
					m_voc.lookup(p.parent()));
		} else {
			return String.format("%s -> %s %s", m_voc.lookup(p.parent()), 
					m_voc.lookup(p.left()), m_voc.lookup(p.right()));
		}
	}
}
