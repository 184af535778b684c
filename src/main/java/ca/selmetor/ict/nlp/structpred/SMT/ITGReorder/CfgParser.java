/*
 * Builds a beam-pruned binary CFG chart over a token list and turns it into either the single best
 * parse tree or a hypergraph of all kept derivations. fillChart fills cells bottom-up by span
 * length, scoring each state as its local score from the score cache plus its children's scores,
 * and then picks the best full-span state. parse and parseToHypergraph share the last chart
 * through m_lastInput and m_lastChart, so parsing the same input again reuses it. extractFeatures
 * re-derives a tree's features, and parse asserts that rescoring the tree with the weights
 * reproduces the chart score.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.NArryHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.TermHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.UnaryHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.CfgEI;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Node;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.NonTerminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Terminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Tree;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CfgParser implements ICfgParser {

	IWeights m_weights;
	ICfgFeatureExtractor m_fex;
	int m_iBeam;
	int m_iMaxPhraseLen;

	public CfgParser(IWeights wv, ICfgFeatureExtractor fex, int iBeam, int iMaxPhrase) {
		m_weights = wv;
		m_fex = fex;
		m_iBeam = iBeam;
		m_iMaxPhraseLen = iMaxPhrase;
	}

	@Override
	public void replaceWeights(IWeights wv) {
		m_weights = wv;
		m_lastInput = null;
	}

	@Override
	public ICfgFeatureExtractor fex() {
		return m_fex;
	}

	// Cache last chart so we don't re-compute if the same
	// input is parsed multiple times
	List<String> m_lastInput;
	Chart m_lastChart;
	
	@Override
	public Tree parse(List<String> input) {
		// The chart is reused whenever the input equals the previous one; replaceWeights clears
		// it, as the weights are not part of this check.
		if (m_lastInput == null || !input.equals(m_lastInput)) {
			ICfgScoreCache cache = m_fex.getScoreCache(input, m_iMaxPhraseLen, m_weights);
			Chart chart = fillChart(input, cache, true);
			m_lastInput = input;
			m_lastChart = chart;
		}
		Tree tree = reconstructTree(input, m_lastChart);
		double dChart = m_lastChart.getFinal().score();
		double dTree = m_weights.score(extractFeatures(tree));
		// Relative tolerance with a denominator of at least 1: chart 2000 vs tree 2000.0000000001
		// gives 1e-10 / 2000 = 5e-14, which passes, while scores near zero are compared
		// absolutely.
		assert Math.abs(dChart - dTree) / Math.max(Math.max(Math.abs(dChart), Math.abs(dTree)), 1) < 1e-12 :
			String.format("%g != %g", dChart, dTree);
		return tree;
	}

	public HyperGraph<CfgEI> parseToHypergraph(List<String> input, IVocab<CfgNodeCode> codes) {
		if (m_lastInput == null || !input.equals(m_lastInput)) {
			ICfgScoreCache cache = m_fex.getScoreCache(input, m_iMaxPhraseLen, m_weights);
			Chart chart = fillChart(input, cache, true);
			m_lastInput = input;
			m_lastChart = chart;
		}
		HypergraphBuilder builder = new HypergraphBuilder(input, codes);
		// Unlike parse, every surviving full-span state becomes a root child, not just the best
		// one.
		HyperGraph<CfgEI> graph = builder.buildGraph(m_lastChart.getFinals());
		return graph;
	}

	/*
	 * Construct a CFG parse chart for the given input
	 */
	private Chart fillChart(List<String> input, ICfgScoreCache cache, boolean bBuildLattice) {
		// With empty input the loops do nothing and setFinal's lookup of cell (0, 0) throws
		// IndexOutOfBoundsException, as the chart has no rows.
		Chart chart = new Chart(input);

		// Populate cells in increasing span order
		for (int iLen = 1; iLen <= input.size(); iLen++) {
			for (int iLeft = 0; iLeft <= input.size() - iLen; iLeft++) {
				int iRight = iLeft + iLen; // right index is non-inclusive
				// Try to generate the terminal categories for this (span, word)
				// combination
				if (iLen <= m_iMaxPhraseLen) {
					for (Symbol s : Symbol.PreTerms(iLeft, iRight, input)) {
						chart.updateTerminal(iLeft, iRight, s, bBuildLattice, cache.scorePreTerminal(iLeft, iRight, s));
					}
				}
				// Populate non-terminal entries
				for (int iMid = iLeft + 1; iMid < iRight; iMid++) {
					for (Symbol symLeft : Symbol.values()) {
						State sLeft = chart.getState(iLeft, iMid, symLeft);
						if (sLeft == null) {
							continue;
						}
						for (Symbol symRight : Symbol.values()) {
							State sRight = chart.getState(iMid, iRight, symRight);
							if (sRight == null) {
								continue;
							}
							for (Symbol symParent : Symbol.values()) {
								if (!Symbol.isValidProduction(symParent, symLeft, symRight)) {
									continue;
								}
								// Try to build this state and possibly update
								// the chart
								chart.updateNonTerm(iLeft, iRight, symParent, sLeft, sRight, bBuildLattice, cache.scoreNonTerminal(iLeft, iMid, iRight, symParent, symLeft, symRight)
										+ sLeft.score() + sRight.score());

							}
						}
					}
				}
				// Prune the cell to the beam size if necessary
				chart.pruneTo(iLeft, iRight, m_iBeam);
			}
		}

		// Select the best-scoring full-span state
		chart.setFinal();
		return chart;
	}

	/*
	 * Reconstruct a parse tree from a parse chart
	 */
	private Tree reconstructTree(List<String> input, Chart chart) {
		Tree t = new Tree(chart.reconstructTree(input, chart.getFinal()));
		assert (t.input().equals(input));
		return t;
	}

	@Override
	public IFeatures extractFeatures(Tree tree) {
		IAccumulator accum = m_fex.getFactory().getAccumulator();
		List<String> input = tree.input();
		// Leaves score as preterminals over their span; inner nodes are read as binary, with the
		// split point taken from the first child's right bound, matching the iMid used in
		// fillChart.
		for (Node node: tree.nodesInPreOrder()) {
			IFeatures fv = null;
			if (node.children().isEmpty()) {
				Terminal term = (Terminal)node;
				fv = m_fex.getPreTermFeats(
						input, 
						term.leftBound(), 
						term.rightBound(), 
						term.symbol());
			}
			else {
				fv = m_fex.getNonTermFeats(
						input, 
						node.leftBound(),
						node.children().get(0).rightBound(), 
						node.rightBound(), 
						node.label(), 
						node.children().get(0).label(), 
						node.children().get(1).label());
			}
			accum.addAll(fv);
		}
		return accum.toFeatures();
	}
	
	/**
	 * One EnumMap per span, holding at most one State per symbol; row iLeft stores spans ending at
	 * iLeft+1 through the input size.
	 */
	private class Chart {

		private int m_size;
		private State m_final;
		private List<List<Map<Symbol, State>>> m_chart;

		public Chart(List<String> input) {
			m_size = input.size();
			m_chart = new ArrayList<List<Map<Symbol, State>>>();
			for (int i = 0; i < m_size; i++) {
				List<Map<Symbol, State>> cur = new ArrayList<Map<Symbol, State>>();
				m_chart.add(cur);
				for (int j = i; j < m_size; j++) {
					cur.add(new EnumMap<Symbol, State>(Symbol.class));
				}
			}
		}

		public State getFinal() {
			return m_final;
		}

		private Map<Symbol, State> getMap(int iLeft, int iRight) {
			// For input size 3, span (1, 3) is row 1, index 3 - 1 - 1 = 1; row 0 holds spans
			// ending at 1, 2 and 3.
			return m_chart.get(iLeft).get(iRight - iLeft - 1);
		}

		public void setFinal() {
			// Stays null if no symbol covers the whole input, for example when a long input cannot
			// be built from phrases within m_iMaxPhraseLen.
			m_final = null;
			for (Symbol sym : Symbol.values()) {
				State s = getState(0, m_size, sym);
				if (s == null) {
					continue;
				}
				if (m_final == null || s.score() > m_final.score()) {
					m_final = s;
				}
			}
		}

		public List<State> getFinals() {
			List<State> toRet = new ArrayList<State>();
			for (Symbol sym : Symbol.values()) {
				State s = getState(0, m_size, sym);
				if (s != null) {
					toRet.add(s);
				}
			}
			return toRet;
		}

		public void pruneTo(int iLeft, int iRight, int iBeam) {
			Map<Symbol, State> entry = getMap(iLeft, iRight);
			if (entry.values().size() > iBeam) {
				List<State> lStates = new ArrayList<State>(entry.values());
				// Ascending sort, so the first size - iBeam states are the lowest scored: with 5
				// states and a beam of 3, the 2 worst symbols are dropped.
				Collections.sort(lStates);
				for (int i = 0; i < lStates.size() - iBeam; i++) {
					entry.remove(lStates.get(i).symbol());
				}
			}
		}

		public State getState(int iLeft, int iRight, Symbol sym) {
			return getMap(iLeft, iRight).get(sym);
		}

		public void updateNonTerm(int iLeft, int iRight, Symbol sym, State sLeft, State sRight, boolean bBuildLattice, double score) {
			State s = getState(iLeft, iRight, sym);
			// The first derivation creates the state; a later one replaces its children and score
			// only if strictly better, so ties keep the earlier one.
			if (s == null) {
				s = new State(sym, sLeft, sRight, iLeft, iRight, score);
				getMap(iLeft, iRight).put(sym, s);
			} else if (score > s.score()) {
				s.updateTo(sym, sLeft, sRight, score);
			}
			// Every nonterminal derivation is recorded as a backpointer, including those that lost
			// the Viterbi comparison, giving the hypergraph its alternatives.
			if (bBuildLattice && Symbol.isNonTerm(sym)) {
				s.updateBack(sym, sLeft, sRight, score);
			}
		}

		public void updateTerminal(int iLeft, int iRight, Symbol sym, boolean bBuildLattice, double score) {
			updateNonTerm(iLeft, iRight, sym, null, null, bBuildLattice, score);
		}
		
		public Node reconstructTree(List<String> input, State root) {
			// A state with both children is binary, and one with neither is a preterminal whose
			// text is its span's tokens joined by spaces: for input [a, b, c] and bounds 1..3 the
			// text is "b c".
			Node toRet = null;
			if (root.left() != null && root.right() != null) {
				// Non-terminal node
				NonTerminal nt = new NonTerminal(root.symbol().toString(), "", null);
				nt.addChild(reconstructTree(input, root.left()));
				nt.addChild(reconstructTree(input, root.right()));
				toRet = nt;
			} else if (root.left() == null && root.right() == null) {
				// Preterminal node
				toRet = new Terminal(
						root.symbol().toString(), 
						"", 
						TokUtils.appendTokens(input.subList(root.leftBound(), root.rightBound()), " "), 
						null);
			} else {
				assert false : "Non-binary, non-preterminal node in CFG chart";
			}
			return toRet;
		}
	}

	/**
	 * Equality and hash use only symbol and bounds, so a state is identified by its chart cell
	 * entry regardless of score or children; compareTo orders by score ascending.
	 */
	private static class State implements Comparable<State> {
		Symbol m_prod;
		State m_left;
		State m_right;
		int m_leftBound;
		int m_rightBound;
		double m_score;
		List<Backpointer> m_backList;
		
		static State s_dummy;

		/**
		 * Lazily created shared root with bounds -1, -1; as real chart states have bounds of at
		 * least 0, it never equals one of them in the state vocabulary.
		 */
		public static State getDummyRoot() {
			if (s_dummy == null) {
				s_dummy = new State(Symbol.A, null, null, -1, -1, 0);
			}
			return s_dummy;
		}
		
		public State(Symbol sym, State sLeft, State sRight, int iLeftBound,
				int iRightBound, double score) {
			m_prod = sym;
			m_left = sLeft;
			m_right = sRight;
			m_score = score;
			m_leftBound = iLeftBound;
			m_rightBound = iRightBound;
			m_backList = new ArrayList<Backpointer>();
		}

		public int leftBound() {
			return m_leftBound;
		}

		public int rightBound() {
			return m_rightBound;
		}

		public State left() {
			return m_left;
		}

		public State right() {
			return m_right;
		}

		public void updateBack(Symbol sym, State sLeft, State sRight,
				double score) {
			m_backList.add(new Backpointer(sLeft, sRight, score));
		}

		public void updateTo(Symbol prod, State sLeft, State sRight, double score) {
			// The symbol is also the cell's map key, so a state never changes symbol; only
			// children and score are replaced.
			assert m_prod == prod;
			m_prod = prod;
			m_left = sLeft;
			m_right = sRight;
			m_score = score;
		}

		public Symbol symbol() {
			return m_prod;
		}

		public double score() {
			return m_score;
		}

		@Override
		public int compareTo(State o) {
			return Double.compare(score(), o.score());
		}

		@Override
		public int hashCode() {
			int hash = m_prod.hashCode();
			// Hash is (symbol hash * 37 + left) * 37 + right.
			hash *= 37;
			hash += m_leftBound;
			hash *= 37;
			hash += m_rightBound;
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof State) {
				State o = (State) other;
				return (m_prod == o.m_prod && m_leftBound == o.m_leftBound && m_rightBound == o.m_rightBound);
			}
			return false;
		}
	}
	
	/**
	 * The score is the cumulative value passed to updateNonTerm: local rule score plus both
	 * children's scores at that time.
	 */
	private static class Backpointer implements Comparable<Backpointer> {
		State m_left;
		State m_right;
		double m_score;

		public Backpointer(State sLeft, State sRight, double score) {
			m_left = sLeft;
			m_right = sRight;
			m_score = score;
		}		

		State left() { return m_left; }

		State right() { return m_right; }

		double score() { return m_score; }

		@Override
		public int compareTo(Backpointer o) {
			return Double.compare(m_score, o.m_score);
		}
	}

	/**
	 * Maps chart states to hypergraph nodes through m_stateMap, so each state becomes exactly one
	 * node, whose index equals its vocabulary index and its position in m_nodes.
	 */
	private class HypergraphBuilder {
		List<HyperNode<CfgEI>> m_nodes = new ArrayList<HyperNode<CfgEI>>();
		List<IHyperEdge<CfgEI>> m_edges = new ArrayList<IHyperEdge<CfgEI>>();
		IVocab<State> m_stateMap = new Vocabulary<State>();
		BitSet m_covered = new BitSet();
		List<String> m_input;
		IVocab<CfgNodeCode> m_codes;

		public HypergraphBuilder(List<String> input, IVocab<CfgNodeCode> codes) {
			m_input = input;
			m_codes = codes;
		}
		
		public HyperGraph<CfgEI> buildGraph(List<State> roots) {
			// The dummy root is labelled "S" and joined to each full-span state by a unary edge
			// with score 0, so a root edge adds nothing to a derivation's score.
			HyperNode<CfgEI> rootNode = getNode(State.getDummyRoot(), "S");
			for (State s : roots) {
				HyperNode<CfgEI> child = buildSubgraph(s);
				int index = m_edges.size();
				IHyperEdge<CfgEI> e = new UnaryHyperEdge<CfgEI>(index, rootNode, child, new CfgEI(0.0));
				rootNode.addEdge(e);
				m_edges.add(e);
			}
			HyperGraph<CfgEI> hg = new HyperGraph<CfgEI>(rootNode, m_nodes, m_edges);
			return hg;
		}

		private HyperNode<CfgEI> buildSubgraph(State s) {
			HyperNode<CfgEI> root = getNode(s);
			// m_covered marks nodes whose edges are already built; states shared by many
			// backpointers are expanded only once, keeping the graph a DAG without duplicate
			// edges.
			if (!m_covered.get(root.index())) {
				m_covered.set(root.index());
				if (Symbol.isNonTerm(s.symbol())) {
					assert(!s.m_backList.isEmpty());
					for (Backpointer bp: s.m_backList) {
						HyperNode<CfgEI> left = buildSubgraph(bp.left());
						HyperNode<CfgEI> right = buildSubgraph(bp.right());
						// Edge indices are taken from m_edges.size() just before adding, so each
						// edge's index equals its position in the list.
						int index = m_edges.size();
						// The edge score is the local rule score only; the children's scores,
						// summed in fillChart, are taken out again.
						IHyperEdge<CfgEI> e = new NArryHyperEdge<CfgEI>(index, root, left, right, new CfgEI(bp.score() - bp.left().score() - bp.right().score()));
						m_edges.add(e);
						root.addEdge(e);
					}
				}
				else {
					assert(s.m_backList.isEmpty());
					int index = m_edges.size();
					// A preterminal gets one leaf edge carrying its full score and the surface
					// string of its span.
					IHyperEdge<CfgEI> e = 
							new TermHyperEdge<CfgEI>(
									index,
									root,
									new CfgEI(
											s.score(),
											TokUtils.appendTokens(
													m_input.subList(s.leftBound(), s.rightBound()),
													" ")));
					m_edges.add(e);
					root.addEdge(e);
				}
			}
			return root;
		}		
		
		private HyperNode<CfgEI> getNode(State s, String str) {
			int index = m_stateMap.lookupIndex(s);
			assert index <= m_nodes.size();
			// An index equal to m_nodes.size() means the state was just added to the vocabulary,
			// so a node is created for it.
			if (index == m_nodes.size()) {
				HyperNode<CfgEI> n = new HyperNode<CfgEI>(index, index, str);
				m_nodes.add(n);
				// The caller's code vocabulary must grow in step with the nodes, empty at the
				// start, for the assert that its index matches the node index to hold.
				int iCodeIndex = m_codes.lookupIndex(new CfgNodeCode(s.leftBound(), str, s.rightBound()));
				assert iCodeIndex == n.index();
			}
			return m_nodes.get(index);
		}

		private HyperNode<CfgEI> getNode(State s) {
			return getNode(s, s.symbol().toString());
		}
	}
}
