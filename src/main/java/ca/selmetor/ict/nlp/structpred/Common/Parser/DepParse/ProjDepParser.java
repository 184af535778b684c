/*
 * Finds the highest-scoring projective dependency tree for a sentence using split-head chart
 * parsing. Arc scores go into a head-by-modifier matrix, and fillChart combines them bottom-up
 * into M, L and R items for every span, then chooses the best root. The split points stored in the
 * chart are then walked back into a head array, or into a labelled split-head tree. The same chart
 * code serves learned weights (parse), grammar rule scores (grammarParse) and gold-tree scores
 * (oracleParse and the tree conversion), which differ only in how the matrix is filled. Index 0 is
 * the root position, and chart spans cover only indices 1 to length-1.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse;

import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IWeightVector;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.CfgEI;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.Grammar;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Node;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.NonTerminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Terminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Tree;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.Arrays;
import java.util.Iterator;

public class ProjDepParser implements IDepParser {
	/**
	 * L[i][j] is headed at j and holds j's left dependents inside i..j. R[i][j] is headed at i and
	 * holds its right dependents. M[i][j] joins R[i][k] with L[k+1][j] and is the piece consumed
	 * when an arc between i and j is added.
	 */
	private enum NT	{ M, L, R }
	
	/**
	 * Weights score the feature vectors from m_pf. getAverage hands the same extractor to the
	 * averaged copy.
	 */
	IWeightVector	m_weights;
	PairFeatureExtractor	m_pf;
	
	/**
	 * Any derivation that uses an arc marked with this value keeps a score of negative infinity,
	 * so it loses to every finite derivation.
	 */
	private static final double dSMALL = Double.NEGATIVE_INFINITY;

	public ProjDepParser(IWeightVector weights, PairFeatureExtractor pf) {
		m_weights = weights;
		m_pf = pf;
	}
	
	@Override
	public DepTree parse(Sentence input) {
		double[][] rgdScores = buildScoreMatrix(input);
		Chart c = fillChart(rgdScores, input.length());
		DepTree dt = recoverDepTree(c, input);
		// Some parse sanity issues
		if (Double.isInfinite(c.eTop.score)) {
			System.err.println("Used a -inf prod");
			System.err.println(TokUtils.appendTokens(input.words(), " "));
			System.err.println(TokUtils.appendTokens(input.tags(), " "));
		}
		return dt;
	}

	/**
	 * Scores are indexed [head][mod], with row 0 holding root arcs. Column 0 is never filled
	 * because the root takes no head. Self-arcs are skipped because an unfiltered head list
	 * includes the modifier itself.
	 */
	private double[][] buildScoreMatrix(Sentence input) {
		int iLen = input.length();
		double[][] rgdScores = new double[iLen][iLen];
		// Non-existent combinations stay at negative infinity
		for(int i = 0; i < iLen; i++) {
			Arrays.fill(rgdScores[i], dSMALL);
		}

		for(int iMod = 1; iMod < input.length(); iMod++) {
			for(int iHead : input.filteredHeads(iMod)) {
				if (iHead == iMod)	continue;
				rgdScores[iHead][iMod] = score(iHead, iMod, input);
			}
		}
		
		return rgdScores;
	}

	private Chart fillChart(double[][] rgdScores, int inputLength) {
		// Spans are processed in order of increasing length, so every shorter item a combination
		// reads already exists.
		Chart c = new Chart(inputLength, NT.values().length);

		// Base case -- single word spans
		for(int iLeft = 1; iLeft < inputLength; iLeft++) {
			// The split of -1 is never read, because collectHeads and collectSplitHeadCFG stop at
			// single-word L and R spans.
			c.rgeChart[iLeft][iLeft][NT.L.ordinal()] = new Entry(0,-1);
			c.rgeChart[iLeft][iLeft][NT.R.ordinal()] = new Entry(0,-1);
		}
		
		for(int iLen = 1; iLen < inputLength; iLen++) {
			for(int iLeft = 1; iLeft < inputLength-iLen; iLeft++) {
				int iRight = iLeft+iLen;
				// M
				for(int iMid = iLeft; iMid < iRight; iMid++) {
					c.rgeChart[iLeft][iRight][NT.M.ordinal()] = getBest(
							c.rgeChart[iLeft][iRight][NT.M.ordinal()], 
							c.rgeChart[iLeft][iMid][NT.R.ordinal()], 
							c.rgeChart[iMid+1][iRight][NT.L.ordinal()],
							0, iMid);
				}
				// L and R
				for(int iMid = iLeft; iMid <= iRight; iMid++) {
					// Absorbing head on the right
					if (iMid != iRight)
					c.rgeChart[iLeft][iRight][NT.L.ordinal()] = getBest(
							c.rgeChart[iLeft][iRight][NT.L.ordinal()], 
							c.rgeChart[iLeft][iMid][NT.L.ordinal()], 
							c.rgeChart[iMid][iRight][NT.M.ordinal()],
							rgdScores[iRight][iMid], iMid);
					// Absorbing head on the left
					if (iLeft != iMid)
					c.rgeChart[iLeft][iRight][NT.R.ordinal()] = getBest(
							c.rgeChart[iLeft][iRight][NT.R.ordinal()], 
							c.rgeChart[iLeft][iMid][NT.M.ordinal()], 
							c.rgeChart[iMid][iRight][NT.R.ordinal()],
							rgdScores[iLeft][iMid], iMid);
				}
			}
		}
		// Root symbol
		for(int iRoot = 1; iRoot < inputLength; iRoot++) {
			// For length 3, iRoot=1 scores L[1][1]+R[1][2]+score[0][1], where R[1][2] already
			// includes arc 1→2. iRoot=2 scores L[1][2]+R[2][2]+score[0][2].
			c.eTop = getBest(c.eTop, 
					c.rgeChart[1][iRoot][NT.L.ordinal()], 
					c.rgeChart[iRoot][inputLength-1][NT.R.ordinal()],
					rgdScores[0][iRoot],
					iRoot);
		}
		return c;
	}

	/**
	 * A null current means no candidate yet. The strict comparison keeps the earliest split on
	 * ties, so later equal-scoring splits never replace it.
	 */
	private Entry getBest(Entry current, Entry left, Entry right, double prodScore, int iMid) {
		// Combine both halves and compute the new score
		double dNewScore = left.score + right.score + prodScore;
		// Check if current is better, otherwise returns the product just made
		if (current == null || current.score < dNewScore) return new Entry(dNewScore, iMid);
		return current;
	}

	private double score(int iHead, int iMod, Sentence input) {
		assert iHead != -1;
		assert iMod != -1;
		return m_weights.score(m_pf.extractFeatures(iHead, iMod, input));
	}

	/**
	 * Only the chosen root word gets head 0, and index 0 itself stays at -1. Every word from 1 up
	 * must receive exactly one head, which the assertions check.
	 */
	private DepTree recoverDepTree(Chart c, Sentence input) {
		int[] rgiHeads = new int[input.length()];
		Arrays.fill(rgiHeads, -1);
		rgiHeads[c.eTop.split] = 0;
		// Top-level: <*L> + <R*>
		collectHeads(c, 1, c.eTop.split, NT.L, rgiHeads);
		collectHeads(c, c.eTop.split, input.length()-1, NT.R, rgiHeads);
		// Sanity check
		assert rgiHeads[0] == -1;
		for (int i = 1; i < input.length(); i++) {
			assert rgiHeads[i] != -1;
		}
		return new DepTree(input, rgiHeads);
	}

	/**
	 * Mirrors the combinations in fillChart. An L span's split is attached to iRight, an R span's
	 * split is attached to iLeft, and an M span only recurses into its two halves.
	 */
	private void collectHeads(Chart c, int iLeft, int iRight, NT nt, int[] rgiHeads) {
		Entry e = c.rgeChart[iLeft][iRight][nt.ordinal()];
		if (nt == NT.L) {
			if (iLeft == iRight)	return;
			// L + M
			assert rgiHeads[e.split] == -1;
			rgiHeads[e.split] = iRight;
			collectHeads(c, iLeft, e.split, NT.L, rgiHeads);
			collectHeads(c, e.split, iRight, NT.M, rgiHeads);
		} else if (nt == NT.R) {
			if (iLeft == iRight)	return;
			// M + R
			assert rgiHeads[e.split] == -1;
			rgiHeads[e.split] = iLeft;
			collectHeads(c, iLeft, e.split, NT.M, rgiHeads);
			collectHeads(c, e.split, iRight, NT.R, rgiHeads);
		} else if (nt == NT.M) {
			assert iLeft != iRight;
			// R + L
			collectHeads(c, iLeft, e.split, NT.R, rgiHeads);
			collectHeads(c, e.split+1, iRight, NT.L, rgiHeads);
		} else {
			assert false;
		}
	}
	
	/**
	 * Unlike parse, this does not report a derivation of negative infinity.
	 */
	public DepTree grammarParse(Sentence input, Grammar g) {
		int iLen = input.length();
		double[][] rgdScores = buildScoreMatrix(input, g);
		Chart c = fillChart(rgdScores, iLen);
		DepTree dt = recoverDepTree(c, input);
		return dt;
	}

	private double[][] buildScoreMatrix(Sentence input, Grammar g) {
		int iLen = input.length();
		double[][] rgdScores = new double[iLen][iLen];
		// Non-existent combinations stay at negative infinity
		for(int i = 0; i < iLen; i++) {
			Arrays.fill(rgdScores[i], dSMALL);
		}

		for(int iMod = 1; iMod < input.length(); iMod++) {
			for(int iHead : input.filteredHeads(iMod)) {
				if (iHead == iMod)	continue;
				// Each arc is scored by the grammar according to its direction: from the root,
				// head to the right of the modifier, or head to the left.
				if (iHead == 0) {
					// Root for the dependency parser
					rgdScores[iHead][iMod] = g.score("S", "L", "R", "", input.tag(iMod), "");
				} else if (iHead > iMod) {
					// Left
					rgdScores[iHead][iMod] = g.score("L", "L", "M", "", input.tag(iMod), input.tag(iHead));
				} else {
					// Right 
					rgdScores[iHead][iMod] = g.score("R", "M", "R", input.tag(iHead), input.tag(iMod), "");
				}
			}
		}
		return rgdScores;
	}
	
	/**
	 * A tree's score is minus the number of its arcs that are not in dt. The top score is
	 * therefore 0 only when dt itself can be built, that is, when it is projective. Filters are
	 * ignored here, so every arc is allowed.
	 */
	public Tree convertDepTreeToSplitHeadCFG(DepTree dt, boolean bMaskPos) {
		Sentence input = dt.sentence();
		int iLen = input.length();
		double[][] rgdScores = new double[iLen][iLen];
		// Non-existent combinations are penalized with -1
		for(int i = 0; i < iLen; i++) {
			Arrays.fill(rgdScores[i], -1.0);
		}

		// Arcs of the given tree cost nothing
		for(int i = 1; i < iLen; i++) {
			rgdScores[dt.head(i)][i] = 0;
		}
		
		Chart c = fillChart(rgdScores, input.length());
		assert c.eTop.score == 0;
		return recoverSplitHeadCFG(c, input, bMaskPos); 
	}

	/**
	 * The root node joins the L half ending at the chosen root word with the R half starting
	 * there, just as in recoverDepTree.
	 */
	private Tree recoverSplitHeadCFG(Chart c, Sentence input, boolean bMaskPos) {
		NonTerminal root = new NonTerminal("~S~", "", null);
		root.addChild(collectSplitHeadCFG(c, 1, c.eTop.split, NT.L, root, input, bMaskPos));
		root.addChild(collectSplitHeadCFG(c, c.eTop.split, input.length()-1, NT.R, root, input, bMaskPos));
		return new Tree(root);
	}

	/**
	 * Labels carry the tag of the span's head side: ~L~ + right tag, left tag + ~R~, and left tag
	 * ~M~ right tag. bMaskPos replaces every tag with X. Single-word spans become a preterminal
	 * over the word.
	 */
	private Node collectSplitHeadCFG(Chart c, int iLeft, int iRight, NT nt, Node parent, Sentence input, boolean bMaskPos) {
		Entry e = c.rgeChart[iLeft][iRight][nt.ordinal()];
		
		String sTagLeft = stripDashes(input.tag(iLeft));
		String sTagRight= stripDashes(input.tag(iRight));
		if (bMaskPos) {
			sTagRight = "X";
			sTagLeft = "X";
		}
		
		if (nt == NT.L) {
			if (iLeft != iRight) {
				NonTerminal toRet = new NonTerminal("~L~" + sTagRight, "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.L, toRet, input, bMaskPos));
				toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.M, toRet, input, bMaskPos));
				return toRet;
			} else {
				NonTerminal toRet = new NonTerminal("~L~"+sTagRight, "", parent);
				toRet.addChild(new Terminal("~LT~"+sTagRight, "", fixLex(input.word(iLeft)), toRet));
				return toRet;
			} 
		} else if (nt == NT.R) {
			if (iLeft != iRight) {
				NonTerminal toRet = new NonTerminal(sTagLeft + "~R~", "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.M, toRet, input, bMaskPos));
				toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.R, toRet, input, bMaskPos));
				return toRet;
			} else {
				NonTerminal toRet = new NonTerminal(sTagLeft + "~R~", "", parent);
				toRet.addChild(new Terminal(sTagLeft + "~RT~", "", fixLex(input.word(iLeft)), toRet));
				return toRet;
			} 
		} else if (nt == NT.M) {
			assert iLeft != iRight;
			NonTerminal toRet = new NonTerminal(sTagLeft + "~M~" + sTagRight, "", parent);
			toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.R, toRet, input, bMaskPos));
			toRet.addChild(collectSplitHeadCFG(c, e.split+1, iRight, NT.L, toRet, input, bMaskPos));
			return toRet;
		} else {
			assert false;
		}
		return null;
	}

	private String stripDashes(String sTag) {
		return sTag;
	}

	private String fixLex(String sLex) {
		return sLex;
	}


	/**
	 * Conversion is lazy. Each iterator() call reopens the file and reads one tree ahead, hasNext
	 * treats a null look-ahead as the end, and next advances the look-ahead before converting the
	 * current tree.
	 */
	public Iterable<HyperGraph<CfgEI>> read_SplitHeadHG_From_MST(final String sFileName,
			final boolean bMaskPos) {
		return new Iterable<HyperGraph<CfgEI>>(){
			@Override
			public Iterator<HyperGraph<CfgEI>> iterator() {
				return new Iterator<HyperGraph<CfgEI>>() {
					Iterator<DepTree> m_dtit = DepTree.ReadFromMST(sFileName).iterator();
					DepTree m_dt = m_dtit.next();
					@Override
					public boolean hasNext() {
						return m_dt != null;
					}

					@Override
					public HyperGraph<CfgEI> next() {
						DepTree result =  m_dt;
						if (m_dt != null) {
							m_dt = m_dtit.next();
							Tree t = convertDepTreeToSplitHeadCFG(result, bMaskPos);
							return HyperGraph.from(t);
						} else {
							return null;
						}
					}
					
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}
	
	
	private void checkScores(Chart c, int iLeft, int iRight, NT nt, double[][] rgdScores) {
		Entry e = c.rgeChart[iLeft][iRight][nt.ordinal()];
		if (nt == NT.L) {
			if (iLeft == iRight)	return;
			double dScore = rgdScores[iRight][e.split] + 
					c.rgeChart[iLeft][e.split][NT.L.ordinal()].score + 
					c.rgeChart[e.split][iRight][NT.M.ordinal()].score;
			if (Math.abs(dScore - e.score) > 1e-5)
				System.err.format("%s[%s,%s] : %s ?= %s+%s+%s=%s, split=%s%n", nt, iLeft, iRight, e.score, rgdScores[iRight][e.split], 
						c.rgeChart[iLeft][e.split][NT.L.ordinal()].score, c.rgeChart[e.split][iRight][NT.M.ordinal()].score, dScore, e.split);
			checkScores(c, iLeft, e.split, NT.L, rgdScores);
			checkScores(c, e.split, iRight, NT.M, rgdScores);
		} else if (nt == NT.R) {
			if (iLeft == iRight)	return;
			double dScore = rgdScores[iLeft][e.split] + 
					c.rgeChart[iLeft][e.split][NT.M.ordinal()].score + 
					c.rgeChart[e.split][iRight][NT.R.ordinal()].score;
			if (Math.abs(dScore - e.score) > 1e-5)
				System.err.format("%s[%s,%s] : %s ?= %s%n", nt, iLeft, iRight, e.score, dScore);
			checkScores(c, iLeft, e.split, NT.M, rgdScores);
			checkScores(c, e.split, iRight, NT.R, rgdScores);
		} else if (nt == NT.M) {
			double dScore = 
					c.rgeChart[iLeft][e.split][NT.R.ordinal()].score + 
					c.rgeChart[e.split+1][iRight][NT.L.ordinal()].score;
			if (Math.abs(dScore - e.score) > 1e-5)
				System.err.format("%s[%s,%s] : %s ?= %s%n", nt, iLeft, iRight, e.score, dScore);
			checkScores(c, iLeft, e.split, NT.R, rgdScores);
			checkScores(c, e.split+1, iRight, NT.L, rgdScores);
		} else {
			assert false;
		}
	}

	/**
	 * Gold arcs cost 0 and other allowed arcs cost -1, so this picks the projective tree within
	 * the filters with the fewest wrong heads. Negative infinity means no tree can be formed from
	 * the allowed arcs.
	 */
	public DepTree oracleParse(DepTree tree, Sentence input) {
		double[][] rgdScores = buildScoreMatrix(tree, input);
		Chart c = fillChart(rgdScores, input.length());
		DepTree dt = recoverDepTree(c, input);
		if (Double.isInfinite(c.eTop.score)) {
			System.err.println("Used a -inf prod");
		}
		return dt;
	}

	private double[][] buildScoreMatrix(DepTree tree, Sentence input) {
		int iLen = input.length();
		double[][] rgdScores = new double[iLen][iLen];
		// Non-existent combinations stay at negative infinity; allowed wrong arcs cost -1
		for(int i = 0; i < iLen; i++) {
			Arrays.fill(rgdScores[i], dSMALL);
		}

		for(int iMod = 1; iMod < input.length(); iMod++) {
			for(int iHead : input.filteredHeads(iMod)) {
				if (iHead == iMod)	continue;
				rgdScores[iHead][iMod] = (tree.head(iMod) == iHead) ? 0 : -1;
			}
		}
		return rgdScores;
	}

	@Override
	public HashRealFV extractFeatures(DepTree tree) {
		HashRealFV fv = new HashRealFV();
		for(int iMod = 1; iMod < tree.length(); iMod++) {
			fv.append(m_pf.extractFeatures(tree.head(iMod), iMod, tree.sentence()));
		}
		return fv;
	}

	@Override
	public IDepParser getAverage() {
		return new ProjDepParser(m_weights.average(), m_pf);
	}

	@Override
	public IWeightVector weights() {
		return m_weights;
	}
}
