package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IHyperEdge;

import java.util.ArrayList;
import java.util.List;

/**
 * Inside-outside over a split-head CFG hypergraph with a split grammar: every node carries the
 * splits of its left and right tags, and every edge sums (or maximizes) over the split of the
 * middle tag it introduces. Edges without a grammar production score negative infinity.
 */
public class SplitInsideOutside {
	HyperGraph<CfgEI> m_hg;
	Grammar m_gram;
	SplitNodeEntry[] m_inChart;
	SplitNodeEntry[] m_outChart;
	
	public SplitInsideOutside(HyperGraph<CfgEI> hg, Grammar gram) {
		m_hg = hg;
		m_gram = gram;
	}
	
	private SplitNodeEntry newEntry(HyperNode<CfgEI> hn, double dInit) {
		NonTerm nt = new NonTerm(hn);
		return new SplitNodeEntry(m_gram.splitCount(nt.leftTag), m_gram.splitCount(nt.rightTag), dInit);
	}
	
	/**
	 * Production score of the edge for the given splits plus the inside scores of its children:
	 * a binary edge's children hold (left, mid) and (mid, right), a unary child (left, right).
	 */
	private double edgeScore(SplitNodeEntry[] inChart, IHyperEdge<CfgEI> he, SplitProd sp, int iLeft, int iRight, int iMid) {
		double dScore = sp.m_splits[iLeft][iRight][iMid];
		if (he.childCount() == 1) {
			dScore += inChart[he.children().get(0).index()].get(iLeft, iRight);
		} else if (he.childCount() == 2) {
			dScore += inChart[he.children().get(0).index()].get(iLeft, iMid);
			dScore += inChart[he.children().get(1).index()].get(iMid, iRight);
		}
		return dScore;
	}
	
	private SplitNodeEntry[] inside(boolean bMax) {
		SplitNodeEntry[] inChart = new SplitNodeEntry[m_hg.nodeCount()];
		for (HyperNode<CfgEI> hn : m_hg.nodesInsideOrder()) {
			SplitNodeEntry entry = newEntry(hn, Double.NEGATIVE_INFINITY);
			for (IHyperEdge<CfgEI> he : hn.edges()) {
				SplitProd sp = m_gram.production(he);
				if (sp == null)	continue;
				for (int iLeft = 0; iLeft < sp.leftCnt(); iLeft++) {
					for (int iRight = 0; iRight < sp.rightCnt(); iRight++) {
						for (int iMid = 0; iMid < sp.midCnt(); iMid++) {
							double dScore = edgeScore(inChart, he, sp, iLeft, iRight, iMid);
							double dCur = entry.get(iLeft, iRight);
							entry.set(iLeft, iRight, bMax ? Math.max(dCur, dScore) : MathUtils.log_add(dCur, dScore));
						}
					}
				}
			}
			inChart[hn.index()] = entry;
		}
		return inChart;
	}
	
	private SplitNodeEntry[] outside(SplitNodeEntry[] inChart) {
		SplitNodeEntry[] outChart = new SplitNodeEntry[m_hg.nodeCount()];
		for (HyperNode<CfgEI> hn : m_hg.nodesInsideOrder()) {
			outChart[hn.index()] = newEntry(hn, Double.NEGATIVE_INFINITY);
		}
		outChart[m_hg.root().index()] = newEntry(m_hg.root(), 0.0);
		
		for (HyperNode<CfgEI> hn : m_hg.nodesOutsideOrder()) {
			SplitNodeEntry out = outChart[hn.index()];
			for (IHyperEdge<CfgEI> he : hn.edges()) {
				SplitProd sp = m_gram.production(he);
				if (sp == null || he.childCount() == 0)	continue;
				for (int iLeft = 0; iLeft < sp.leftCnt(); iLeft++) {
					for (int iRight = 0; iRight < sp.rightCnt(); iRight++) {
						for (int iMid = 0; iMid < sp.midCnt(); iMid++) {
							double dBase = out.get(iLeft, iRight) + sp.m_splits[iLeft][iRight][iMid];
							if (he.childCount() == 1) {
								SplitNodeEntry child = outChart[he.children().get(0).index()];
								child.set(iLeft, iRight, MathUtils.log_add(child.get(iLeft, iRight), dBase));
							} else if (he.childCount() == 2) {
								SplitNodeEntry left = outChart[he.children().get(0).index()];
								SplitNodeEntry right = outChart[he.children().get(1).index()];
								double dLeftIn = inChart[he.children().get(0).index()].get(iLeft, iMid);
								double dRightIn = inChart[he.children().get(1).index()].get(iMid, iRight);
								left.set(iLeft, iMid, MathUtils.log_add(left.get(iLeft, iMid), dBase + dRightIn));
								right.set(iMid, iRight, MathUtils.log_add(right.get(iMid, iRight), dBase + dLeftIn));
							}
						}
					}
				}
			}
		}
		return outChart;
	}
	
	/**
	 * Runs inside-outside and returns the charts with, for every edge, its expected split counts
	 * (log posteriors) as a production of the grammar.
	 */
	public InOutSummary scoreEdges() {
		m_inChart = inside(false);
		m_outChart = outside(m_inChart);
		InOutSummary summary = new InOutSummary(m_hg, m_inChart, m_outChart);
		double dTotal = summary.insideProb();
		
		for (HyperNode<CfgEI> hn : m_hg.nodesInsideOrder()) {
			SplitNodeEntry out = m_outChart[hn.index()];
			for (IHyperEdge<CfgEI> he : hn.edges()) {
				SplitProd sp = m_gram.production(he);
				if (sp == null)	continue;
				SplitProd spCnt = new SplitProd(sp, Double.NEGATIVE_INFINITY);
				if (!Double.isInfinite(dTotal)) {
					for (int iLeft = 0; iLeft < sp.leftCnt(); iLeft++)
						for (int iRight = 0; iRight < sp.rightCnt(); iRight++)
							for (int iMid = 0; iMid < sp.midCnt(); iMid++)
								spCnt.m_splits[iLeft][iRight][iMid] = out.get(iLeft, iRight) 
										+ edgeScore(m_inChart, he, sp, iLeft, iRight, iMid) - dTotal;
				}
				summary.add(spCnt);
			}
		}
		return summary;
	}
	
	/**
	 * For each word (the terminal below its left half, in sentence order) prints
	 * "word_tag TAB tag_split TAB posterior", with the split of highest posterior.
	 */
	public void printSplitTags() {
		scoreEdges();
		double dTotal = m_inChart[m_hg.root().index()].splits()[0][0];
		for (HyperNode<CfgEI> hn : m_hg.nodesPreOrder()) {
			if (hn.edges().isEmpty() || !hn.firstEdge().isTerminal())	continue;
			NonTerm nt = new NonTerm(hn);
			if (nt.rightTag.isEmpty())	continue;
			double[] rgdIn = m_inChart[hn.index()].splits()[0];
			double[] rgdOut = m_outChart[hn.index()].splits()[0];
			int iBest = 0;
			for (int i = 1; i < rgdIn.length; i++) {
				if (rgdIn[i] + rgdOut[i] > rgdIn[iBest] + rgdOut[iBest])
					iBest = i;
			}
			System.out.printf("%s_%s\t%s_%s\t%1.4f%n", hn.firstEdge().info().lex(), nt.rightTag, 
					nt.rightTag, iBest, Math.exp(rgdIn[iBest] + rgdOut[iBest] - dTotal));
		}
	}
	
	/**
	 * The splits of the best derivation: "tag_split" for every terminal in sentence order, so
	 * two per word (its left then its right half).
	 */
	public List<String> vitSplitTags() {
		SplitNodeEntry[] vitChart = inside(true);
		List<String> lsTags = new ArrayList<String>();
		collectVitTags(vitChart, m_hg.root(), 0, 0, lsTags);
		return lsTags;
	}
	
	private void collectVitTags(SplitNodeEntry[] vitChart, HyperNode<CfgEI> hn, int iLeft, int iRight, List<String> lsTags) {
		IHyperEdge<CfgEI> heBest = null;
		int iBestMid = 0;
		double dBest = Double.NEGATIVE_INFINITY;
		SplitNodeEntry entry = vitChart[hn.index()];
		int iL = entry.leftCnt() > 1 ? iLeft : 0;
		int iR = entry.rightCnt() > 1 ? iRight : 0;
		for (IHyperEdge<CfgEI> he : hn.edges()) {
			SplitProd sp = m_gram.production(he);
			if (sp == null)	continue;
			for (int iMid = 0; iMid < sp.midCnt(); iMid++) {
				double dScore = edgeScore(vitChart, he, sp, Math.min(iL, sp.leftCnt()-1), Math.min(iR, sp.rightCnt()-1), iMid);
				if (heBest == null || dScore > dBest) {
					heBest = he;
					iBestMid = iMid;
					dBest = dScore;
				}
			}
		}
		if (heBest == null)	return;
		
		if (heBest.isTerminal()) {
			NonTerm nt = new NonTerm(hn);
			if (!nt.rightTag.isEmpty())
				lsTags.add(nt.rightTag + "_" + iR);
			else
				lsTags.add(nt.leftTag + "_" + iL);
		} else if (heBest.childCount() == 1) {
			collectVitTags(vitChart, heBest.children().get(0), iL, iR, lsTags);
		} else {
			collectVitTags(vitChart, heBest.children().get(0), iL, iBestMid, lsTags);
			collectVitTags(vitChart, heBest.children().get(1), iBestMid, iR, lsTags);
		}
	}
}
