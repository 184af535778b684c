/*
 * Finds the highest-scoring second-order projective dependency tree with a split-head chart, where
 * each arc is scored together with the previous sibling on the same side of its head. parse builds
 * a head/sibling/modifier score cube from the weight vector and the triple feature extractor,
 * fills the chart bottom-up by span length keeping the best entry per cell, nonterminal and span,
 * then follows each entry's split and isAdjacent back-pointers to assign heads. grammarParse runs
 * the same chart on Grammar rule scores instead. Filling the chart with gold-only scores turns a
 * known tree into a split-head CFG tree or hypergraph, and extractFeatures scores a given tree
 * under the same sibling convention.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse;

import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IWeightVector;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.CfgEI;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.Grammar;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Node;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.NonTerminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Terminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of second order projective dependency parsing.
 */
public class SOProjDepParser implements IDepParser {
	/**
	 * Dot-product scorer applied to every feature vector the extractor builds; getAverage swaps in
	 * its averaged form.
	 */
	IWeightVector m_weights;
	TripleFeatureExtractor m_pf;
	
	/**
	 * Chart cell labels. L and R hold a head's finished left and right halves, M joins two
	 * adjacent heads' halves, and ML and MR are partial spans with a head at the right or left end
	 * and a modifier at the other end; LT and RT are the one-word halves.
	 */
	private enum NT {
		// split-head chart nonterminals
		M, L, R, ML, MR, LT, RT
	}
	
	public SOProjDepParser(IWeightVector weights, TripleFeatureExtractor pf) {
		m_weights = weights;
		m_pf = pf;
	}
	
	/**
	 * The chart's top entry is the root attachment, so an infinite top score means some chosen arc
	 * was only reachable through a negative-infinity cube entry.
	 */
	public DepTree parse(Sentence input) {
		double[][][] rgdScores = buildScoreMatrix(input);
		Chart c = fillChart(rgdScores, input, null);
		DepTree dt = recoverDepTree(c, input);
		if(Double.isInfinite(c.eTop.score)) {
			System.err.println("Used a -inf prod");
		}
		return dt;
	}
	
	/**
	 * Parse with grammar rules
	 */
	public DepTree grammarParse(Sentence input, Grammar g) {
		// The assert in fillChart requires exactly one score source, so the cube is passed as null
		// here.
		Chart c = fillChart((double[][][])null, input, g);
		DepTree dt = recoverDepTree(c, input);
		return dt;
	}
	
	/**
	 * Cube layout is [head][sibling][modifier], where sibling equal to head means the modifier is
	 * the first one on that side. Every cell starts at negative infinity, so pairs not produced by
	 * filteredHeads can never appear in a finite-scored parse.
	 */
	private double[][][] buildScoreMatrix(Sentence input) {
		int iLen = input.length();
		double[][][] rgdScores = 
			new double[iLen][iLen][iLen];
		// initialize
		for( int i = 0; i < iLen; i++ ) {
			for( int j = 0; j < iLen; j++ ) {
				Arrays.fill(rgdScores[i][j], Double.NEGATIVE_INFINITY);
			}
		}
		// add fake score for root word
		int[] fake = new int[iLen];
		for( int i = 0; i < iLen; i++ ) {
			fake[i] = i;
		}
		// build first order scores
		double[][] rgdPairs = new double[iLen][iLen];
		for( int i = 0; i < iLen; i++ ) {
			Arrays.fill(rgdPairs[i], Double.NEGATIVE_INFINITY);
		}
		// First-order arc scores are computed once per pair here so the triple loop below can add
		// them to each sibling variant without extracting pair features again.
		for( int iMod = 1; iMod < input.length(); iMod++ ) {
			for( int iHead : input.filteredHeads(iMod) ) {
				if( iHead == iMod ) {
					continue;
				}
				rgdPairs[iHead][iMod] = score(iHead, iMod, input);
			}
		}
		List<List<Integer>> llMods = filteredMods(input);
		// build scores
		for( int iMod = 1; iMod < input.length(); iMod++ ) {
			for( int iHead : input.filteredHeads(iMod) ) {
				if( iHead == iMod ) {
					continue;
				}
				rgdScores[iHead][iHead][iMod] = 
					rgdPairs[iHead][iMod] +
					score(iHead, iHead, iMod, input);
				// The root (index 0) never gets a sibling entry, so it can only take the
				// [0][0][mod] score used when the root word is attached.
				if(iHead != 0) {
					// Any candidate modifier on the same side counts as a sibling, even one
					// further from the head than iMod. For example, with head 3 and mod 6,
					// candidates 5 and 8 qualify, while 1 is on the other side and is skipped.
					for( int iBtw : llMods.get(iHead) ) {
						if( iBtw != iMod &&
								MathUtils.sign(iBtw - iHead) ==
								MathUtils.sign(iMod - iHead) ) {
							rgdScores[iHead][iBtw][iMod] =
								rgdPairs[iHead][iMod] +
								score(iHead, iBtw, iMod, input);
						}
					}
				}
			}
		}
		return rgdScores;
	}

	/**
	 * Inverts filteredHeads into per-head candidate modifier lists. Slot 0 stays null because the
	 * root never takes siblings, so callers must not look up head 0.
	 */
	private List<List<Integer>> filteredMods(Sentence input) {
		List<List<Integer>> llMods = new ArrayList<List<Integer>>(input.length());
		llMods.add(null);
		for(int i = 1; i < input.length(); i++) {
			llMods.add(new ArrayList<Integer>());
		}
		for( int iMod = 1; iMod < input.length(); iMod++ ) {
			for( int iHead : input.filteredHeads(iMod) ) {
				if( iHead == iMod ) {
					continue;
				}
				if(iHead != 0) {
					llMods.get(iHead).add(iMod);
				}
			}
		}
		return llMods;
	}

	/**
	 * Word positions run from 1 to length-1, and position 0 is the root, kept out of every span
	 * and joined only in the final loop. Because the outer loop grows span length, every shorter
	 * sub-span a combination reads is already final.
	 */
	private Chart fillChart(double[][][] rgdScores, Sentence input, Grammar gram) {
		assert(gram == null || rgdScores == null);
		int inputLength = input.length();
		Chart c = new Chart(inputLength, NT.values().length);
		// Initialize diagonal
		for( int iLeft = 1; iLeft < inputLength; iLeft++ ) {
			// Terminals cost nothing. Without a grammar, single-word L and R halves are also free,
			// so a word with no modifiers adds nothing.
			c.rgeChart[iLeft][iLeft][NT.LT.ordinal()] = new Entry(0.0, -1);
			c.rgeChart[iLeft][iLeft][NT.RT.ordinal()] = new Entry(0.0, -1);
			if(gram == null) {
				c.rgeChart[iLeft][iLeft][NT.L.ordinal()] = new Entry(0.0, -1);
				c.rgeChart[iLeft][iLeft][NT.R.ordinal()] = new Entry(0.0, -1);				
			}
			else {
				c.rgeChart[iLeft][iLeft][NT.L.ordinal()] = new Entry(gram.score("L", "", "LT", "", "", input.tag(iLeft)), -1);
				c.rgeChart[iLeft][iLeft][NT.R.ordinal()] = new Entry(gram.score("R", "RT", "", input.tag(iLeft), "", ""), -1);
			}
		}
		// step through diagonals
		for( int iLen = 1; iLen < inputLength; iLen++ ) {
			// The bound keeps iRight at most length-1. For example, with length 5 and iLen 2,
			// iLeft takes 1 and 2, giving spans 1–3 and 2–4.
			for( int iLeft = 1; iLeft < inputLength - iLen; iLeft++ ) {
				int iRight = iLeft + iLen;
				// M
				for( int iMid = iLeft; iMid < iRight; iMid++ ) {
					// M comes from R's and L's
					c.rgeChart[iLeft][iRight][NT.M.ordinal()] =
						getBest(c.rgeChart[iLeft][iRight][NT.M.ordinal()], // old Entry
								c.rgeChart[iLeft][iMid][NT.R.ordinal()], // new beginning
								c.rgeChart[iMid+1][iRight][NT.L.ordinal()], // new end
								0.0, // we split the product into individual terms for each M
								iMid, false);
					// ML from R's and LT's (or as we like to call them, m_w's)
					if( iMid + 1 == iRight ) {
						// The first left modifier of iRight is iLeft, so the cube is read with
						// sibling equal to head. This case is stored with isAdjacent false, which
						// collectHeads uses to tell it from the sibling case.
						double dScore;
						if(gram == null) {
							dScore = rgdScores[iRight][iRight][iLeft];
						}
						else {
							dScore = gram.score("ML", "R", "LT", input.tag(iLeft), "", input.tag(iRight));
						}
						c.rgeChart[iLeft][iRight][NT.ML.ordinal()] =
							getBest(c.rgeChart[iLeft][iRight][NT.ML.ordinal()], // old Entry
									c.rgeChart[iLeft][iMid][NT.R.ordinal()], // new beginning
									c.rgeChart[iMid+1][iRight][NT.LT.ordinal()], // new end
									dScore, // no multiplication here
									iMid, false);
					}
					// MR from RT's and L's
					// ala ML
					if( iLeft == iMid ) {
						double dScore;
						if(gram == null) {
							dScore = rgdScores[iLeft][iLeft][iRight];
						}
						else {
							dScore = gram.score("MR", "RT", "L", input.tag(iLeft), "", input.tag(iRight));
						}
						c.rgeChart[iLeft][iRight][NT.MR.ordinal()] =
							getBest(c.rgeChart[iLeft][iRight][NT.MR.ordinal()], // old Entry
									c.rgeChart[iLeft][iMid][NT.RT.ordinal()],
									c.rgeChart[iMid+1][iRight][NT.L.ordinal()],
									dScore,
									iMid, false);
					}
					// Sibling case: in ML, iMid is the previous left modifier of head iRight, so
					// the entry scores head iRight, sibling iMid and modifier iLeft. MR is the
					// mirror image, with head iLeft, sibling iMid and modifier iRight. Both share
					// the iMid cell, unlike M, which splits at iMid and iMid+1.
					if(iLeft != iMid && iMid != iRight) {
						// ML from M and ML
						{
							// built ML
							double dScore;
							if(gram == null) {
								dScore = rgdScores[iRight][iMid][iLeft];
							}
							else {
								dScore = gram.score("ML", "M", "ML", input.tag(iLeft), input.tag(iMid), input.tag(iRight));
							}
							c.rgeChart[iLeft][iRight][NT.ML.ordinal()] =
								getBest(c.rgeChart[iLeft][iRight][NT.ML.ordinal()],
										c.rgeChart[iLeft][iMid][NT.M.ordinal()],
										c.rgeChart[iMid][iRight][NT.ML.ordinal()],
										dScore,
										iMid, true);
						}
						// built MR
						{
							// ala ML
							double dScore;
							if(gram == null) {
								dScore = rgdScores[iLeft][iMid][iRight];
							}
							else {
								dScore = gram.score("MR", "MR", "M", input.tag(iLeft), input.tag(iMid), input.tag(iRight));
							}
							c.rgeChart[iLeft][iRight][NT.MR.ordinal()] =
								getBest(c.rgeChart[iLeft][iRight][NT.MR.ordinal()],
										c.rgeChart[iLeft][iMid][NT.MR.ordinal()],
										c.rgeChart[iMid][iRight][NT.M.ordinal()],
										dScore,
										iMid, true);
						}
					}
				}
				// L
				for( int iMid = iLeft; iMid <= iRight; iMid++ ) {
					if(iMid != iRight) {
						// L from L and ML
						double dScore = 0.0;
						if(gram != null) {
							dScore = gram.score("L", "L", "ML", "", input.tag(iMid), input.tag(iRight));
						}
						c.rgeChart[iLeft][iRight][NT.L.ordinal()] =
							getBest(c.rgeChart[iLeft][iRight][NT.L.ordinal()],
									c.rgeChart[iLeft][iMid][NT.L.ordinal()],
									c.rgeChart[iMid][iRight][NT.ML.ordinal()],
									dScore,
									iMid, true);
					}
					// For each split, iMid becomes the outermost right modifier of iLeft. Splits
					// start at iLeft+1 because MR[iLeft][iLeft] is never filled.
					if(iLeft != iMid) {
						// R from MR and R
						// ala L
						double dScore = 0.0;
						if(gram != null) {
							dScore = gram.score("R", "MR", "R", input.tag(iLeft), input.tag(iMid), "");
						}
						c.rgeChart[iLeft][iRight][NT.R.ordinal()] =
							getBest(c.rgeChart[iLeft][iRight][NT.R.ordinal()], // old entry 
									c.rgeChart[iLeft][iMid][NT.MR.ordinal()], // old beginning
									c.rgeChart[iMid][iRight][NT.R.ordinal()], // old end
									dScore,
									iMid, true);
					}
				}
			}
		}
		// attach the root word
		for( int iRoot = 1; iRoot < inputLength; iRoot++ ) {
			double dScore;
			if(gram == null) {
				dScore = rgdScores[0][0][iRoot];
			}
			else {
				dScore = gram.score("S", "L", "R", "", input.tag(iRoot), "");
			}
			c.eTop = getBest(c.eTop,
					c.rgeChart[1][iRoot][NT.L.ordinal()],
					c.rgeChart[iRoot][inputLength - 1][NT.R.ordinal()],
					dScore,
					iRoot, true);
		}
		return c;
	}
		
	/**
	 * Viterbi max with strict comparison, so on a tie the earlier split is kept. Scores are added,
	 * so one negative-infinity part makes the whole candidate negative infinity.
	 */
	private Entry getBest(Entry current, Entry left, Entry right, 
			double prodScore, int iMid, boolean isAdjacent) {
		double dNewScore = left.score + right.score + prodScore;
		if((current == null) || (current.score < dNewScore)) {
			return new Entry(dNewScore, iMid, isAdjacent);
		}
		return current;
	}
	
	private static final double dSMALL = 
		Double.NEGATIVE_INFINITY;
	
	/**
	 * iBtw is passed through unchecked; when it equals iHead, the modifier has no earlier sibling
	 * on that side.
	 */
	private double score(int iHead, int iBtw, int iMod, Sentence input) {
		assert(iHead != -1);
		assert(iMod != -1);
		return m_weights.score(
				m_pf.extractTripleFeatures(iHead, iBtw, iMod, input));
	}
	
	private double score(int iHead, int iMod, Sentence input) {
		assert(iHead != -1);
		assert(iMod != -1);
		return m_weights.score(
				m_pf.extractPairFeatures(iHead, iMod, input));
	}
	
	/**
	 * Every slot starts at -1 so the asserts can confirm each word other than the root received
	 * exactly one head from the traversal.
	 */
	private DepTree recoverDepTree(Chart c, Sentence input) {
		int[] rgiHeads = new int[input.length()];
		Arrays.fill(rgiHeads, -1);
		rgiHeads[c.eTop.split] = 0;
		collectHeads(c, 1, c.eTop.split, NT.L, rgiHeads);
		collectHeads(c, c.eTop.split, input.length() - 1, NT.R, rgiHeads);
		assert(rgiHeads[0] == -1);
		for( int i = 1; i < input.length(); i++ ) {
			assert(rgiHeads[i] != -1);
		}
		return new DepTree(input, rgiHeads);		
	}
	
	/**
	 * Mirrors fillChart: every split it follows was recorded by the rule that built that entry.
	 * Some heads are written twice, once by a parent entry and again by its ML or MR child, so the
	 * asserts accept a repeat of the same value.
	 */
	private void collectHeads(Chart c, int iLeft, int iRight, NT nt, int[] rgiHeads) {
		Entry e = c.rgeChart[iLeft][iRight][nt.ordinal()];
		if(nt == NT.L) {
			if(iLeft == iRight) {
				// do nothing
			}
			else {
				assert(rgiHeads[e.split] == -1 || rgiHeads[e.split] == iRight);
				rgiHeads[e.split] = iRight;
				collectHeads(c, iLeft, e.split, NT.L, rgiHeads);
				collectHeads(c, e.split, iRight, NT.ML, rgiHeads);
			}
		}
		else if(nt == NT.R) {
			if(iLeft == iRight) {
				// do nothing
			}
			else {
				assert(rgiHeads[e.split] == -1 || rgiHeads[e.split] == iLeft);
				rgiHeads[e.split] = iLeft;
				collectHeads(c, iLeft, e.split, NT.MR, rgiHeads);
				collectHeads(c, e.split, iRight, NT.R, rgiHeads);
			}
		}
		// M
		else if( nt == NT.M ) {
			assert(iLeft != iRight);
			collectHeads(c, iLeft, e.split, NT.R, rgiHeads);
			collectHeads(c, e.split + 1, iRight, NT.L, rgiHeads);
		}
		// ML
		else if( nt == NT.ML ) {
			// case where MR had no children attached
			if( e.split + 1 == iRight && !e.isAdjacent ) {
				assert(rgiHeads[iLeft] == -1 || rgiHeads[iLeft] == iRight);
				rgiHeads[iLeft] = iRight;
				collectHeads(c, iLeft, e.split, NT.R, rgiHeads);
				collectHeads(c, e.split + 1, iRight, NT.LT, rgiHeads);
			}
			// case where M's were included
			else {
				assert(e.isAdjacent);
				assert(iLeft != e.split && iRight != e.split);
				assert(rgiHeads[e.split] == -1 || rgiHeads[e.split] == iRight);
				assert(rgiHeads[iLeft] == -1 || rgiHeads[iLeft] == iRight);
				// Both the sibling at the split and the outer modifier iLeft hang from iRight, and
				// the recursive ML call handles what lies between them.
				rgiHeads[e.split] = iRight;
				rgiHeads[iLeft] = iRight;
				collectHeads(c, iLeft, e.split, NT.M, rgiHeads);
				// next operation will kick split and right it into LT
				collectHeads(c, e.split, iRight, NT.ML, rgiHeads);
			}
		}
		// MR
		else if( nt == NT.MR ) {
			// MR case where L was not next to MR
			if( e.split == iLeft && !e.isAdjacent ) {
				assert(rgiHeads[iRight] == -1 || rgiHeads[iRight] == iLeft);
				rgiHeads[iRight] = iLeft;
				collectHeads(c, iLeft, e.split, NT.RT, rgiHeads);
				collectHeads(c, e.split + 1, iRight, NT.L, rgiHeads);
			}
			// MR case with M's
			else {
				assert(e.isAdjacent);
				assert(iLeft != e.split && iRight != e.split);
				assert(rgiHeads[e.split] == -1 || rgiHeads[e.split] == iLeft);
				assert(rgiHeads[iRight] == -1 || rgiHeads[iRight] == iLeft);
				rgiHeads[e.split] = iLeft;
				rgiHeads[iRight] = iLeft;
				collectHeads(c, iLeft, e.split, NT.MR, rgiHeads);
				collectHeads(c, e.split, iRight, NT.M, rgiHeads);
			}
		}
		// LT and RT: nothing to collect
		else if( nt == NT.LT ) {
		}
		else if( nt == NT.RT ) {
		}
		// base?
		else {
			assert(false);
		}
	}

	/**
	 * Gold arcs cost 0 for any sibling and all other cube entries cost -1. The best parse reaches
	 * 0 only by using every gold arc, so the asserted top score forces the chart to reproduce dt,
	 * which is then read out as a labelled tree.
	 */
	public Tree convertDepTreeToSplitHeadCFG(DepTree dt) {
		Sentence input = dt.sentence();
		int iLen = input.length();
		double[][][] rgdScores = 
			new double[iLen][iLen][iLen];
		// initialize
		for( int i = 0; i < iLen; i++ ) {
			for( int j = 0; j < iLen; j++ ) {
				Arrays.fill(rgdScores[i][j], -1.0);
			}
		}
		for( int i = 1; i < iLen; i++ ) {
			for( int j = 0; j < iLen; j++ ) {
				rgdScores[dt.head(i)][j][i] = 0.0;
			}
		}
		Chart c = fillChart(rgdScores, input, null);
		assert(c.eTop.score == 0.0);
		return recoverSplitHeadCFG(c, input);
	}
	
	/**
	 * Test method for dep tree recovery
	 */
	public void checkDTRecovery(DepTree dt) {
		Sentence input = dt.sentence();
		int iLen = input.length();
		double[][][] rgdScores = 
			new double[iLen][iLen][iLen];
		// initialize
		for( int i = 0; i < iLen; i++ ) {
			for( int j = 0; j < iLen; j++ ) {
				Arrays.fill(rgdScores[i][j], -1.0);
			}
		}
		for( int i = 1; i < iLen; i++ ) {
			for( int j = 0; j < iLen; j++ ) {
				rgdScores[dt.head(i)][j][i] = 0.0;
			}
		}
		Chart c = fillChart(rgdScores, input, null);
		assert(c.eTop.score == 0.0);
		DepTree dtTest = recoverDepTree(c, input);
		assert(dtTest.equals(dt));
	}
	
	/**
	 * The root node gets the left half ending at the root word and the right half starting there,
	 * in the same order fillChart joined them.
	 */
	private Tree recoverSplitHeadCFG(Chart c, Sentence input) {
		NonTerminal root = new NonTerminal("~S~", "", null);
		root.addChild(collectSplitHeadCFG(c, 1, c.eTop.split, NT.L, root, input));
		root.addChild(collectSplitHeadCFG(c, c.eTop.split, input.length() - 1, 
				NT.R, root, input));
		return new Tree(root);
	}

	/**
	 * Labels put each tag on the side of its head. Halves headed at the right end are "~L~" plus
	 * the right tag, while halves headed at the left are the left tag plus "~R~". Two-sided labels
	 * carry both end tags.
	 */
	private Node collectSplitHeadCFG(Chart c, int iLeft, int iRight, 
			NT nt, Node parent, Sentence input) {
		Entry e = c.rgeChart[iLeft][iRight][nt.ordinal()];
		String sTagLeft = input.tag(iLeft);
		String sTagRight = input.tag(iRight);
		if(nt == NT.L) {
			// A word with no left modifiers still gets an L node over its LT terminal, so every
			// word keeps both halves in the tree.
			if(iLeft == iRight) {
				// change the NT to NT~word/Tag~
				NonTerminal toRet = new NonTerminal(
						"~L~" + sTagRight, "", parent);
				toRet.addChild(
					collectSplitHeadCFG(c, iLeft, iRight, NT.LT, toRet, input));
				return toRet;
			}
			else {
				NonTerminal toRet = new NonTerminal("~L~" + sTagRight, "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.L, toRet, input));
				toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.ML, toRet, input));
				return toRet;
			}
		}
		else if(nt == NT.R) {
			if(iLeft == iRight) {
				NonTerminal toRet = new NonTerminal(
						sTagLeft + "~R~", "", parent);
				toRet.addChild(
					collectSplitHeadCFG(c, iLeft, iRight, NT.RT, toRet, input));
				return toRet;
			}
			else {
				NonTerminal toRet = new NonTerminal(sTagLeft + "~R~", "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.MR, toRet, input));
				toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.R, toRet, input));
				return toRet;
			}
		}
		// M
		else if( nt == NT.M ) {
			assert(iLeft != iRight);
			NonTerminal toRet = new NonTerminal(
					sTagLeft + "~M~" + sTagRight, "", parent);
			toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.R, toRet, input));
			toRet.addChild(collectSplitHeadCFG(c, e.split + 1, iRight, NT.L, toRet, input));
			return toRet;
		}
		// ML
		else if( nt == NT.ML ) {
			// case where MR had no children attached
			if( e.split + 1 == iRight && !e.isAdjacent ) {
				NonTerminal toRet = new NonTerminal(
						sTagLeft + "~ML~" + sTagRight, "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.R, toRet, input));
				toRet.addChild(collectSplitHeadCFG(c, e.split + 1, iRight, NT.LT, toRet, input));
				return toRet;				
			}
			// case where M was included
			else {
				assert(e.isAdjacent);
				NonTerminal toRet = new NonTerminal(
						sTagLeft + "~ML~" + sTagRight, "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.M, toRet, input));
				// this cell will necessarily be a singular LT, so ML will
				// handle it without creating another level
				toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.ML, toRet, input));
				return toRet;				
			}
		}
		// MR
		else if( nt == NT.MR ) {
			// MR case where L or R was not next to MR
			if( e.split == iLeft && !e.isAdjacent ) {
				NonTerminal toRet = new NonTerminal(
						sTagLeft + "~MR~" + sTagRight, "", parent);
				// here if both are the same, it's perfectly valid to have an
				// RT here because then we know this RT is our head
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.RT, toRet, input));
				// we can absorb the singular RT here
				toRet.addChild(collectSplitHeadCFG(c, e.split + 1, iRight, NT.L, toRet, input));
				return toRet;
			}
			// MR case with M's
			else {
				assert(e.isAdjacent);
				NonTerminal toRet = new NonTerminal(
						sTagLeft + "~MR~" + sTagRight, "", parent);
				toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, NT.MR, toRet, input));
				toRet.addChild(collectSplitHeadCFG(c, e.split, iRight, NT.M, toRet, input));
				return toRet;				
			}
		}
		// LT and RT
		else if( nt == NT.LT ) {
			assert(iLeft == iRight);
			return new Terminal("~LT~" + sTagRight, "", input.word(iLeft), parent);
		}
		else if( nt == NT.RT ) {
			assert(iLeft == iRight);
			return new Terminal(sTagLeft + "~RT~", "", input.word(iRight), parent);
		}
		// base?
		else {
			assert(false);
			return null;
		}
	}
	
	/**
	 * Reads dependency trees in MST format and converts each into a
	 * split-head hypergraph.
	 */
	public Iterable<HyperGraph<CfgEI>> read_SplitHeadHG_From_MST(final String sFileName) {
		return new Iterable<HyperGraph<CfgEI>>() {
			public Iterator<HyperGraph<CfgEI>> iterator() {
				return new Iterator<HyperGraph<CfgEI>>() {
					Iterator<DepTree> m_dtit = DepTree.ReadFromMST(sFileName).iterator();
					DepTree m_dt = m_dtit.next();
					public boolean hasNext() {
						return(m_dt != null);
					}

					public HyperGraph<CfgEI> next() {
						// The next tree is fetched before the current one is converted, so hasNext
						// stays one tree ahead.
						DepTree result = m_dt;
						if(m_dt != null) {
							m_dt = m_dtit.next();
							Tree t = convertDepTreeToSplitHeadCFG(result);
							return HyperGraph.from(t);
						}
						return null;
					}

					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	/**
	 * Picks each arc's sibling the same way the cube is built. For example, if head 2 has
	 * modifiers 4 and 6, then mod 6 scans 5 and 4 and stops at 4, while mod 4 scans 3, finds
	 * nothing and ends at 2 (the head itself). A root head keeps 0, which matches the [0][0][mod]
	 * entry.
	 */
	public HashRealFV extractFeatures(DepTree tree) {
		HashRealFV fv = new HashRealFV();
		for( int iMod = 1; iMod < tree.length(); iMod++ ) {
			int iHead = tree.head(iMod);
			// find lowest bound that's between head and mod
			int iBtw = 0;
			// search left
			if(iHead == 0) {
				// leave btw to head value of zero
				assert(iBtw == 0);
			}
			else if(iMod > iHead) {
				for( iBtw = iMod - 1; iBtw > iHead; iBtw-- ) {
					if(tree.head(iBtw) == iHead) {
						// break when value found
						break;
					}
				}
			}
			// search right
			else if(iMod < iHead) {
				for( iBtw = iMod + 1; iBtw < iHead; iBtw++ ) {
					if(tree.head(iBtw) == iHead) {
						// break when value found
						break;
					}
				}
			}
			else {
				iBtw = -1;
				assert(false);
			}
			fv.append(m_pf.extractAllFeatures(iHead, iBtw, iMod, tree.sentence()));
		}
		return fv;
	}

	/**
	 * Only the weights are averaged. The feature extractor instance is shared with this parser.
	 */
	public IDepParser getAverage() {
		return new SOProjDepParser(m_weights.average(), m_pf);
	}

	public IWeightVector weights() {
		return m_weights;
	}
}
