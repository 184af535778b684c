package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Chart;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Entry;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.NArryHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.TermHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.UnaryHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Node;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.NonTerminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Terminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses input with a GramSkel and IProdScorer to produce either the
 * maximum probability entry or a hypergraph
 */
public class Parser {

	// algebraic ring over which we run the inside algorithm
	public enum Ring {
		vit,
		sum
	}
	
	GramSkel m_skeleton;
	IProdScorer m_scorer;
	Ring m_ring;
	
	public Parser(GramSkel gs, IProdScorer scorer) {
		m_skeleton = gs;
		m_scorer = scorer;
	}

	/**
	 * The scorer is initialised per sentence before any chart is filled, because every fill reads
	 * production scores from it.
	 */
	public DepTree max_parse(Sentence input) {
		//Intialize potential functions
		m_scorer.initialize(input);
	
		//Compute Viterbi inside chart
		Chart c = fillInsideChart(input, Ring.vit);
		
		HyperGraph<CfgEI> hg = recoverMaxHG(c, input);
		
		return HGConverter.ShHgToDepTree(hg);
	}
	
	public HyperGraph<CfgEI> max_hg(Sentence input){
		// initialize potential functions
		m_scorer.initialize(input);

		//Compute Viterbi inside chart
		Chart c = fillInsideChart(input, Ring.vit);
		
		System.err.println("Max parse score " + c.eTop.score);
		
		HyperGraph<CfgEI> hg = recoverMaxHG(c, input);
		
		return hg;
	}
	
	/**
	 * Returns the log of the summed scores of all derivations, since the sum ring combines
	 * alternatives with log_add.
	 */
	public double inside_parse(Sentence input) {
		//Intialize potential functions
		m_scorer.initialize(input);
	
		//Compute inside algorithm
		Chart cInside = fillInsideChart(input, Ring.sum);
	
		return cInside.eTop.score;
	}
	
	/**
	 * Keeps only edges whose best derivation scores within dLogRatio of the best parse. Edges on
	 * the best parse score 0 after normalisation and the test is strict, so dLogRatio must be
	 * positive for anything to survive.
	 */
	public HyperGraph<CfgEI> extractHypergraph(Sentence input, double dLogRatio) {
		//Intialize potential functions
		m_scorer.initialize(input);
		
		//Compute inside algorithm
		Chart cInside = fillInsideChart(input, Ring.vit);
		
		//Compute outside algorithm
		Chart cOutside = fillOutsideChart(input, cInside, Ring.vit);
		
		// Runs only with assertions enabled. The LT and RT cells hold terminal-level entries with
		// inside score 0, so their outside score alone must equal the top score.
		for(int i=1; i < input.length(); i++)
			for(int iNT : Arrays.asList(m_skeleton.voc().lookupIndex("LT"), m_skeleton.voc().lookupIndex("RT")))
				assert Math.abs(cOutside.rgeChart[i][i][iNT].score - cInside.eTop.score) < 1e-10 : "Inside and outside do not agree";
		
		
		//Based on posteriors, prune the hypergraph 
		return buildFilteredHypergraph(input, cInside, cOutside, -dLogRatio);
	}
	
	/**
	 * Compute inside chart over sentence
	 * @param input An input sentence
	 * @param ring An algebraic ring defining multiplication and addition of derivations scores during recursion 
	 * @return the filled inside chart
	 */
	private Chart fillInsideChart(Sentence input, Ring ring) {
		// Scores are in log space: 0.0 is the multiplicative identity and adding scores multiplies
		// them.
		int inputLength = input.length();
		
		//Initialize chart
		Chart c = new Chart(inputLength, m_skeleton.numNT());
		
		//Initialize terminal entries (Score 0 = multiplicative identity)
		for(int iLeft=1; iLeft < inputLength; iLeft++) {
			// Plain assignment, so when two terminal productions share a parent at one position,
			// the later one in termProds overwrites the earlier.
			for(Production p : m_skeleton.termProds())
				c.rgeChart[iLeft][iLeft][p.parent()]  = new Entry(0.0, -1, p.index());
		}
		
		//Initialize unary entries
		for(int iLeft=1; iLeft < inputLength; iLeft++) {
			// Productions run in list order, so a unary whose child is another unary's parent sees
			// that entry only if that unary comes earlier in unaProds.
			for(Production p : m_skeleton.unaProds())			
				c.rgeChart[iLeft][iLeft][p.parent()] = completeEntry(c.rgeChart[iLeft][iLeft][p.parent()], p.index(), c.rgeChart[iLeft][iLeft][p.child()], m_scorer.score(p, iLeft, -1, iLeft), ring);
		}

		//Compute remaining entries
		for(int iLen=1; iLen < inputLength; iLen++) {
			// Keeps iRight below inputLength. For example, inputLength 5 and iLen 2 give iLeft 1
			// and 2, so iRight is 3 and 4.
			for(int iLeft=1; iLeft < inputLength - iLen; iLeft++) {
				int iRight = iLeft + iLen;
			
				//First order binary rules
				for(int iMid = iLeft; iMid <= iRight; iMid++) {
					for(Production p : m_skeleton.firstBinProds()) {
						if(p.isValid(iLeft, iMid, iRight))
							c.rgeChart[iLeft][iRight][p.parent()] = completeEntry(
									c.rgeChart[iLeft][iRight][p.parent()], p.index(), 
									c.rgeChart[iLeft][iMid][p.left()], 
									c.rgeChart[p.getMid(iMid)][iRight][p.right()],
									m_scorer.score(p, iLeft, iMid, iRight), iMid, ring);
					}
				}

				//Second order binary rules
				for(int iMid = iLeft; iMid <= iRight; iMid++) {
					// Runs after the first-order pass so that second-order rules can use
					// first-order entries already completed for this same span.
					for(Production p : m_skeleton.secondBinProds()) {
						if(p.isValid(iLeft, iMid, iRight))
							c.rgeChart[iLeft][iRight][p.parent()] = completeEntry(
									c.rgeChart[iLeft][iRight][p.parent()], p.index(), 
									c.rgeChart[iLeft][iMid][p.left()], 
									c.rgeChart[p.getMid(iMid)][iRight][p.right()],
									m_scorer.score(p, iLeft, iMid, iRight), iMid, ring);
					}
				}
			}
		}
		
		//Put entry in top cell
		for(Production p : m_skeleton.startProds()) {
			// Both halves include iRoot, which acts as the shared head of the whole sentence.
			for(int iRoot=1; iRoot < inputLength; iRoot++)
				c.eTop = completeEntry(c.eTop, p.index(), c.rgeChart[1][iRoot][p.left()], c.rgeChart[iRoot][inputLength-1][p.right()], m_scorer.score(p, 1, iRoot, inputLength-1),
						iRoot, ring);
		}
		
		return c;
	}
	
	/**
	 * Computes outside algorithm 
	 * @param input An input sentence
	 * @param cInside Inside chart over the same sentence
	 * @param ring Algebraic ring
	 * @return the filled outside chart
	 */
	private Chart fillOutsideChart(Sentence input, Chart cInside, Ring ring) {
		int inputLength = input.length();
		
		//Initialize no-score entry for top
		Chart c = new Chart(inputLength, m_skeleton.numNT());
		// The top's outside score is 0, the log-space identity, so start productions pass on only
		// their own score.
		c.eTop = new Entry(0.0, -1);
		
		for(Production p : m_skeleton.startProds()) {
			for(int iRoot=1; iRoot < inputLength; iRoot++) {
				double dScore = m_scorer.score(p, 1, iRoot, inputLength-1);
				// The outside score of one child is the parent's outside plus the sibling's inside
				// plus the production score.
				c.rgeChart[1][iRoot][p.left()] = completeEntry(c.rgeChart[1][iRoot][p.left()], p.index(), c.eTop, cInside.rgeChart[iRoot][inputLength-1][p.right()], dScore, iRoot, ring);
				c.rgeChart[iRoot][inputLength-1][p.right()] = completeEntry(c.rgeChart[iRoot][inputLength-1][p.right()], p.index(), c.eTop, cInside.rgeChart[1][iRoot][p.left()], dScore, iRoot, ring);
			}
		}

		//Compute outside entries, start with largest length to smallest
		for(int iLen = input.length(); iLen >= 1; iLen--) {
			for(int iLeft=1; iLeft < inputLength - iLen; iLeft++) {
				int iRight = iLeft + iLen;

				//Second binary rule fills in outside entries for the left and right child
				for(int iMid = iLeft; iMid <= iRight; iMid++) {					
					for(Production p : m_skeleton.secondBinProds()) {
						//Skip productions not valid for this split
						if(! p.isValid(iLeft, iMid, iRight)) continue;
						
						double dScore = m_scorer.score(p, iLeft, iMid, iRight); 
						c.rgeChart[iLeft][iMid][p.left()] = completeEntry(c.rgeChart[iLeft][iMid][p.left()], p.index(), c.rgeChart[iLeft][iRight][p.parent()], 
								cInside.rgeChart[p.getMid(iMid)][iRight][p.right()], dScore, iMid, ring);
						c.rgeChart[p.getMid(iMid)][iRight][p.right()] = completeEntry(c.rgeChart[p.getMid(iMid)][iRight][p.right()], p.index(), c.rgeChart[iLeft][iRight][p.parent()], 
								cInside.rgeChart[iLeft][iMid][p.left()], dScore, iMid, ring);
					}
				}

				//First binary rule fills in outside entries for the left and right child
				for(int iMid = iLeft; iMid <= iRight; iMid++) {					
					for(Production p : m_skeleton.firstBinProds()) {
						//Skip productions not valid for this split
						if(! p.isValid(iLeft, iMid, iRight)) continue;
						
						double dScore = m_scorer.score(p, iLeft, iMid, iRight); 
						c.rgeChart[iLeft][iMid][p.left()] = completeEntry(c.rgeChart[iLeft][iMid][p.left()], p.index(), c.rgeChart[iLeft][iRight][p.parent()], 
								cInside.rgeChart[p.getMid(iMid)][iRight][p.right()], dScore, iMid, ring);
						c.rgeChart[p.getMid(iMid)][iRight][p.right()] = completeEntry(c.rgeChart[p.getMid(iMid)][iRight][p.right()], p.index(), c.rgeChart[iLeft][iRight][p.parent()], 
								cInside.rgeChart[iLeft][iMid][p.left()], dScore, iMid, ring);
					}
				}
			}
		}
				
		//Unary rules (Combine parent outside score with unary production score)
		for(int iLeft=1; iLeft < inputLength; iLeft++) {
			// Reverse of the inside order, so a parent's outside entry is complete before its child
			// reads it.
			List<Production> unaProds = new ArrayList<Production>();
			for(Production p : m_skeleton.unaProds())
				unaProds.add(p);
			for(int iProd = unaProds.size() - 1; iProd >= 0; iProd--) {
				Production p = unaProds.get(iProd);
				c.rgeChart[iLeft][iLeft][p.child()] = completeEntry(c.rgeChart[iLeft][iLeft][p.child()], p.index(), c.rgeChart[iLeft][iLeft][p.parent()], m_scorer.score(p, iLeft, -1, iLeft), ring);
			}
		}
		
		//Terminal productions get no outside entry and are ignored
		
		return c;
	}
	
	/**
	 * Holds one hypernode per (left, right, nonterminal) cell, created only when a kept edge first
	 * touches it. Node and edge ids equal their positions in the lists.
	 */
	private class NodeChart {
		
		HyperNode<CfgEI>[][][] nodeChart;
		GramSkel skeleton;
		Sentence input;
		List<HyperNode<CfgEI>> nodes;
		List<IHyperEdge<CfgEI>> edges;
		
		@SuppressWarnings("unchecked")
		NodeChart(GramSkel skel, Sentence in) {
			nodes = new ArrayList<HyperNode<CfgEI>>();
			edges = new ArrayList<IHyperEdge<CfgEI>>();
			skeleton = skel;
			input = in;
			int iLen = in.length();
			int iNumNT = skel.numNT(); 
			nodeChart = new HyperNode[iLen][iLen][iNumNT];
		}
		
		public void addBinaryEdge(Production p, int iLeft, int iMid, int iRight, double score) {

			//See if the parent node was previously seen
			HyperNode<CfgEI> parent = nodeChart[iLeft][iRight][p.parent()];
			if(parent == null) {
				//Not seen, update chart
				parent = nodeChart[iLeft][iRight][p.parent()] = new HyperNode<CfgEI>(nodes.size(), skeleton.parentName(p, input, iLeft, iRight));
				nodes.add(parent);
			}
			
			//See if the left node was previously seen
			HyperNode<CfgEI> left = nodeChart[iLeft][iMid][p.left()];
			if(left==null) {
				//Not seen, update chart
				left = nodeChart[iLeft][iMid][p.left()] = new HyperNode<CfgEI>(nodes.size(), skeleton.leftName(p, input, iLeft, iMid));
				nodes.add(left);
			}
				
			//See if the right node was previously seen
			HyperNode<CfgEI> right = nodeChart[p.getMid(iMid)][iRight][p.right()];
			if(right==null) {
				//Not seen, update chart
				right = nodeChart[p.getMid(iMid)][iRight][p.right()] = new HyperNode<CfgEI>(nodes.size(), skeleton.rightName(p, input, iMid, iRight));
				nodes.add(right);
			}
			
			//Add hyperedge
			List<HyperNode<CfgEI>> children = new ArrayList<HyperNode<CfgEI>>();
			children.add(left);
			children.add(right);
			
			// Children are stored left then right, matching the production's left and right
			// symbols.
			NArryHyperEdge<CfgEI> e = new NArryHyperEdge<CfgEI>(edges.size(), parent, children, new CfgEI(score));
			parent.addEdge(e);
			edges.add(e);
		}
		
		public void addUnaryEdge(Production p, int iPos, double score) {
			HyperNode<CfgEI> parent = nodeChart[iPos][iPos][p.parent()];
			if(parent == null) {
				parent = nodeChart[iPos][iPos][p.parent()] = new HyperNode<CfgEI>(nodes.size(), skeleton.parentName(p, input, iPos, iPos));
				nodes.add(parent);
			}
			
			HyperNode<CfgEI> child = nodeChart[iPos][iPos][p.child()];
			if(child == null) {
				child = nodeChart[iPos][iPos][p.child()] = new HyperNode<CfgEI>(nodes.size(), skeleton.childName(p, input, iPos));
				nodes.add(child);
			}
			
			IHyperEdge<CfgEI> e;
			e = new UnaryHyperEdge<CfgEI>(edges.size(), parent, child, new CfgEI(score)); 
			parent.addEdge(e);
			edges.add(e);
		}
		
		public void addTerminalEdge(Production p, int iPos, double score) {
			HyperNode<CfgEI> parent = nodeChart[iPos][iPos][p.parent()];
			if(parent == null) {
				parent = nodeChart[iPos][iPos][p.parent()] = new HyperNode<CfgEI>(nodes.size(), skeleton.parentName(p, input, iPos, iPos));
				nodes.add(parent);
			}
			
			IHyperEdge<CfgEI> e;
			// Terminal edges carry the word at iPos and have no child nodes.
			e = new TermHyperEdge<CfgEI>(edges.size(), parent, new CfgEI(score, input.word(iPos)));
			parent.addEdge(e);
			edges.add(e);
		}	
	}
	
	/**
	 * Build hypergraph of derivations whose posteriors (relative to the max) are above a threshold
	 * @param cInside Inside chart computed using the viterbi semiring
	 * @param cOutside Outside chart computed using the viterbi semiring
	 * @return the pruned hypergraph
	 */
	private HyperGraph<CfgEI> buildFilteredHypergraph(Sentence input, Chart cInside, Chart cOutside, double dThresh) {
		NodeChart nc = new NodeChart(m_skeleton, input);
		int inputLength = input.length();
		double dTop = cInside.eTop.score;
		
		//Add start hyperedges
		for(Production p : m_skeleton.startProds()) {
			for(int iRoot=1; iRoot < inputLength; iRoot++) {
				// A missing inside entry means that child has no derivation, so no edge can use
				// it.
				if(cInside.rgeChart[1][iRoot][p.left()] != null && cInside.rgeChart[iRoot][input.length()-1][p.right()] != null) {
					// Subtracting the top score makes each edge's score relative to the best
					// parse: 0 on it, negative elsewhere. For example, with a top score of -11, an
					// edge whose best derivation scores -12.5 gets -1.5 and is kept when dLogRatio
					// is 2.
					double dScore = m_scorer.score(p, 1, iRoot, inputLength-1) - dTop;
					dScore += cOutside.eTop.score;
					dScore += cInside.rgeChart[1][iRoot][p.left()].score;
					dScore += cInside.rgeChart[iRoot][inputLength-1][p.right()].score;
					
					//If the current entry is large enough guarantees some minimum posterior probability to the derivation, add it to the hypergraph
					if(dScore > dThresh) {
						nc.addBinaryEdge(p, 1, iRoot, inputLength-1, dScore);
					}
				}
			}
		}
		
		//Add binary hyperedges, start with largest length to smallest
		for(int iLen = input.length(); iLen >= 1; iLen--) {
			for(int iLeft=1; iLeft < inputLength - iLen; iLeft++) {
				int iRight = iLeft + iLen;

				//Second order binary rules
				for(int iMid = iLeft; iMid <= iRight; iMid++) {					
					for(Production p : m_skeleton.secondBinProds()) {
						//Skip productions not valid for this split
						if(! p.isValid(iLeft, iMid, iRight)) continue;
						
						if(cOutside.rgeChart[iLeft][iRight][p.parent()] == null) continue;
						if(cInside.rgeChart[iLeft][iMid][p.left()] == null) continue;
						if(cInside.rgeChart[p.getMid(iMid)][iRight][p.right()] == null) continue;
						
						double dScore = m_scorer.score(p, iLeft, iMid, iRight) - dTop;
						dScore += cOutside.rgeChart[iLeft][iRight][p.parent()].score;
						dScore += cInside.rgeChart[iLeft][iMid][p.left()].score;	
						dScore += cInside.rgeChart[p.getMid(iMid)][iRight][p.right()].score;
						
						//If the current entry is large enough guarantees some minimum posterior probability to the derivation, add it to the hypergraph
						if(dScore > dThresh) {
							nc.addBinaryEdge(p, iLeft, iMid, iRight, dScore);
						}
					}
				}

				//First order binary rules
				for(int iMid = iLeft; iMid <= iRight; iMid++) {					
					for(Production p : m_skeleton.firstBinProds()) {
						//Skip productions not valid for this split
						if(! p.isValid(iLeft, iMid, iRight)) continue;
						
						if(cOutside.rgeChart[iLeft][iRight][p.parent()] == null) continue;
						if(cInside.rgeChart[iLeft][iMid][p.left()] == null) continue;
						if(cInside.rgeChart[p.getMid(iMid)][iRight][p.right()] == null) continue;
						
						double dScore = m_scorer.score(p, iLeft, iMid, iRight) - dTop;
						dScore += cOutside.rgeChart[iLeft][iRight][p.parent()].score;
						dScore += cInside.rgeChart[iLeft][iMid][p.left()].score;
						dScore += cInside.rgeChart[p.getMid(iMid)][iRight][p.right()].score;
						
						//If the current entry is large enough guarantees some minimum posterior probability to the derivation, add it to the hypergraph
						if(dScore > dThresh) {
							nc.addBinaryEdge(p, iLeft, iMid, iRight, dScore);
						}
					}
				}
			}
		}
				
		//Unary rules (Combine parent outside score with unary production score)
		for(int iLeft=1; iLeft < inputLength; iLeft++) {
			for(Production p : m_skeleton.unaProds()) {
				if(cOutside.rgeChart[iLeft][iLeft][p.parent()] == null) continue;
				if(cInside.rgeChart[iLeft][iLeft][p.child()] == null) continue;
				
				double dScore = m_scorer.score(p, iLeft, -1, iLeft) - dTop;
				dScore += cOutside.rgeChart[iLeft][iLeft][p.parent()].score;
				dScore += cInside.rgeChart[iLeft][iLeft][p.child()].score;
				
				//If the current entry is large enough guarantees some minimum posterior probability to the derivation, add it to the hypergraph
				if(dScore > dThresh)
					nc.addUnaryEdge(p, iLeft, dScore);
			}
		}		
		
		//Terminal productions: scored by the outside entry of their parent
		for(int iLeft=1; iLeft < inputLength; iLeft++) {
			for(Production p : m_skeleton.termProds()) {
				// A terminal has inside score 0 and no production score, so only the outside score
				// of its parent cell counts.
				double dScore = -dTop;
				dScore += cOutside.rgeChart[iLeft][iLeft][p.parent()].score;
				
				if(dScore > dThresh) {
					nc.addTerminalEdge(p, iLeft, dScore);
				}
			}
		}
		
		// The root is null when no start edge passed the threshold.
		return new HyperGraph<CfgEI>(nc.nodeChart[1][inputLength-1][m_skeleton.m_startIndex], nc.nodes, nc.edges);
	}
	
	/**
	 * Works only on a Viterbi chart: sum-ring entries store -1 for both production and split, so
	 * there is nothing to backtrack.
	 */
	private HyperGraph<CfgEI> recoverMaxHG(Chart c, Sentence input) {
		Production p = m_skeleton.getProduction(c.eTop.prod);
		int iSplit = c.eTop.split;
		
		NonTerminal root = new NonTerminal(m_skeleton.parentName(p, input, 1, input.length()-1), "", null);
				
		root.addChild(collectSplitHeadCFG(c, 1, iSplit, p.left(), root, input));
		root.addChild(collectSplitHeadCFG(c, iSplit, input.length()-1, p.right(), root, input));
		
		return HyperGraph.from(new Tree(root));
	}
	
	/**
	 * Rebuilds the best subtree for a cell by following the stored production and split. Unary
	 * entries store split -1, which is never used.
	 */
	private Node collectSplitHeadCFG(Chart c, int iLeft, int iRight, int iNT, NonTerminal parent, Sentence input) {
		Entry e = c.rgeChart[iLeft][iRight][iNT];
		Production p = m_skeleton.getProduction(e.prod);
		int iSplit = e.split;
		
		//Base case terminal rule
		if(p.isTerminal()) {
			assert iLeft == iRight;
			return new Terminal(m_skeleton.parentName(p, input, iLeft, iRight), "", input.word(iLeft), parent);
		}
		
		//Base case unary rule
		if(p.isUnary()) {
			assert iLeft == iRight;
			NonTerminal toRet = new NonTerminal(m_skeleton.parentName(p, input, iLeft, iRight), "", parent);
			toRet.addChild(collectSplitHeadCFG(c, iLeft, iRight, p.child(), toRet, input));
			return toRet;
		}
		
		//Binary rules
		assert p.isValid(iLeft, iSplit, iRight);
		
		NonTerminal toRet = new NonTerminal(m_skeleton.parentName(p, input, iLeft, iRight), "", parent);
		toRet.addChild(collectSplitHeadCFG(c, iLeft, e.split, p.left(), toRet, input));
		// The right child starts at p.getMid(split), not at the split itself, mirroring how the
		// inside pass indexed it.
		toRet.addChild(collectSplitHeadCFG(c, p.getMid(e.split), iRight, p.right(), toRet, input));
		
		return toRet;
	}
	
	/**
	 * Complete a binary rule
	 * @param current Current score for the entry being completed
	 * @param iProdIndex Index of the production rule being completed
	 * @param left Score of the left child
	 * @param right Score of the right child
	 * @param prodScore Score of the production
	 * @param iMid Split point stored in a new Viterbi entry
	 * @param r Algebraic Ring
	 * @return the updated entry
	 */
	private Entry completeEntry(Entry current, int iProdIndex, Entry left, Entry right, double prodScore, int iMid, Ring r) {
		//Check if a child is actually present, if not do nothing
		if(left == null || right == null)
			return current;
		
		// Multiplying the children and the production in log space is addition.
		double dNewScore = left.score + right.score + prodScore;
		if(r == Ring.vit) {
			//Carry out Viterbi semiring -- Max-product
			if(current == null || current.score < dNewScore)
				return new Entry(dNewScore, iMid, iProdIndex);
			
			return current;
		}
		else if(r == Ring.sum) {
			//Carry out Inside semiring -- Sum-product
			if(current == null)
				return new Entry(dNewScore, -1, -1);
			
			// Updates the chart's entry in place, giving log(exp(a) + exp(b)).
			current.score = MathUtils.log_add(dNewScore, current.score);
			return current;
		}
		else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Complete a unary rule
	 * @param current Current score for the entry being completed
	 * @param iProdIndex Index of the production rule being completed
	 * @param child Score of the child
	 * @param prodScore Score of the production
	 * @param r Algebraic Ring
	 * @return the updated entry
	 */	
	private Entry completeEntry(Entry current, int iProdIndex, Entry child, double prodScore, Ring r) {
		//Check if a child is actually present, if not do nothing
		if(child == null)
			return current;
		
		double dNewScore = child.score + prodScore;
		if(r == Ring.vit) {
			//Carry out Viterbi semiring -- Max-product
			if(current == null || current.score < dNewScore)
				return new Entry(dNewScore, -1, iProdIndex);
			
			return current;
		}
		else if(r == Ring.sum) {
			//Carry out Inside semiring -- Sum-product
			if(current == null)
				return new Entry(dNewScore, -1, -1);
			current.score = MathUtils.log_add(dNewScore, current.score);
			return current;
		}
		else {
			throw new UnsupportedOperationException();
		}
	}
}
