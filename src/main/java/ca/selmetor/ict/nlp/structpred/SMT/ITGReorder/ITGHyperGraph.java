/*
 * Wraps a CFG hypergraph of ITG reordering derivations with a vocabulary that maps each
 * hypernode's integer code to a CfgNodeCode, which carries a symbol and a span. Callers can test
 * whether a binary tree is one of the forest's derivations, reverse the children of "B" edges so
 * they read in target order, prune, rescore randomly, take the Viterbi subgraph or tree, and print
 * the word order read off the terminals. The in-target-order flag is shared state:
 * sortIntoTargetOrder sets it once, containsTree reads it, and viterbi passes it on.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IEdgeInfo;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.CfgEI;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Node;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.NonTerminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Terminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Tree;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.Ring;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.RingInfo;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.SMT.PhrDecEI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

public class ITGHyperGraph {

	/**
	 * The forest itself; pruneToKEdges replaces this reference with a new graph instead of editing
	 * the old one.
	 */
	HyperGraph<CfgEI> m_hypergraph;
	
	IVocab<CfgNodeCode> m_codes;
	
	/**
	 * True once the children of every two-or-more-child edge under a "B" node have been reversed;
	 * the two-argument constructor starts it false.
	 */
	boolean m_isInTgtOrder;
	
	public ITGHyperGraph(HyperGraph<CfgEI> hg, IVocab<CfgNodeCode> codes) {
		m_hypergraph = hg;
		m_codes = codes;
		m_isInTgtOrder = false;
	}
	
	public ITGHyperGraph(HyperGraph<CfgEI> hg, IVocab<CfgNodeCode> codes, boolean isInTgtOrder) {
		m_hypergraph = hg;
		m_codes = codes;
		m_isInTgtOrder = isInTgtOrder;
	}
	
	public HyperGraph<? extends IEdgeInfo> hg() {
		return m_hypergraph;
	}
	
	/**
	 * Walks the tree and the forest together on two parallel stacks, so each pop gives a tree node
	 * and the hypernode it was matched to. It starts from the root's unary edge whose child symbol
	 * equals the tree root's symbol. It returns false at the first tree node with no matching
	 * edge, and true only when both stacks empty together.
	 */
	public boolean containsTree(Tree tree) {
		Stack<HyperNode<CfgEI>> hyperStack = new Stack<HyperNode<CfgEI>>();
		Stack<Node> treeStack = new Stack<Node>();
		treeStack.push(tree.root());
		boolean foundChild = false;
		for(IHyperEdge<CfgEI> e : m_hypergraph.root().edges()) {
			if (e.childCount() == 1 && e.children().get(0).symbol().equals(tree.root().symbol())) {
				foundChild = true;
				hyperStack.push(e.children().get(0));
				break;
			}
		}
		
		if (!foundChild) {
			return foundChild;
		}
		
		while(!treeStack.isEmpty() && !hyperStack.isEmpty()) {
			foundChild = false;
			Node n = treeStack.pop();
			HyperNode<CfgEI> hn = hyperStack.pop();
			// "C" nodes are leaves; one matches when some childless edge of the hypernode has the
			// same lex as the terminal.
			if (n.symbol().equals("C")) {
				assert n.children().size() == 0;
				assert(hn.symbol().equals("C"));
				assert(n instanceof Terminal);
				Terminal t = (Terminal)n;
				for(IHyperEdge<CfgEI> e : hn.edges()) {
					if (e.childCount() == 0 && e.info().lex().equals(t.lex())) {
						foundChild = true;
						break;
					}
				}	
			}
			else
			{
				assert n.children().size() == 2;
				Node left = n.children().get(0);
				Node right = n.children().get(1);
				// In target order the forest's "B" edges already have reversed children, so the
				// tree's children are swapped too: tree B(x, y) is compared with edge children (y,
				// x).
				if (isInTargetOrder() && n.symbol().equals("B")) {
					Node tmp = left;
					left = right;
					right = tmp;
				}
				assert(n instanceof NonTerminal);
				assert(getCode(hn).isMatch(n)): "Error: " + getCode(hn) + " does not match " + n.leftBound() + "-"+ n.symbol()+ "-" + n.rightBound();
				for(IHyperEdge<CfgEI> e : hn.edges()) {
					if (e.childCount() == 2) {
						CfgNodeCode eLeft = getCode(e.children().get(0));
						CfgNodeCode eRight = getCode(e.children().get(1));
						// Only the first edge whose two child codes match the two tree nodes is
						// followed; no other edge is tried after that.
						if (eLeft.isMatch(left) && eRight.isMatch(right)) {
							foundChild = true;
							// Both stacks get left then right, so later pops stay paired, with the
							// right pair popped first.
							treeStack.push(left);
							treeStack.push(right);
							hyperStack.push(e.children().get(0));
							hyperStack.push(e.children().get(1));
							break;
						}
					}
				}
			}
			if (!foundChild) {
				return foundChild;
			}
		}
		return treeStack.isEmpty() && hyperStack.isEmpty();
	}

	public boolean isInTargetOrder() {
		return m_isInTgtOrder;
	}

	/**
	 * The flag makes this run at most once; a second reversal would put children back in source
	 * order. Edges are changed in place.
	 */
	public void sortIntoTargetOrder() {
		if (!m_isInTgtOrder) {
			for (HyperNode<CfgEI> n : m_hypergraph.nodes()) {
				if (m_codes.lookup(n.code()).symbol().equals("B")) {
					for (IHyperEdge<CfgEI> e : n.edges())
						if (e.childCount() >= 2)
							e.reverseMyChildren();
				}
			}
			m_isInTgtOrder = true;
		}
	}
	
	private CfgNodeCode getCode(HyperNode<CfgEI> n) {
		return m_codes.lookup(n.code());
	}

	public IVocab<CfgNodeCode> codes() {
		return m_codes;
	}

	/**
	 * When k is at least the current edge count, the graph is left as it is.
	 */
	public void pruneToKEdges(int k) {
		if (k < m_hypergraph.edgeCount()){
			m_hypergraph = m_hypergraph.pruneToKEdges(k);
		}
	}

	/**
	 * Overwrites each edge score with a uniform draw in [0, 1) from r, so a seeded Random gives
	 * repeatable scores.
	 */
	public void assignRandomEdgeScores(Random r) {
		for(IHyperEdge<CfgEI> e : m_hypergraph.edges()) {
			e.info().changeScore(r.nextDouble());
		}
		
	}

	/**
	 * The new wrapper shares this one's code vocabulary and keeps its order flag.
	 */
	public ITGHyperGraph viterbi() {
		HyperGraph<CfgEI> vit = m_hypergraph.viterbiParse();
		return new ITGHyperGraph(vit, m_codes, m_isInTgtOrder);
	}

	public Tree toTree() {
		Tree t =  HyperGraph.toTree(m_hypergraph);
		t.stripRoot();
		return t;
	}

	/**
	 * Collects, in inside order, every hypernode that has an edge with no children (a word).
	 */
	public List<HyperNode<CfgEI>> terminals() {
		List<HyperNode<CfgEI>> toRet = new ArrayList<HyperNode<CfgEI>>();
		for (HyperNode<CfgEI> n : m_hypergraph.nodesInsideOrder()) {
			for (IHyperEdge<CfgEI> e : n.edges()) {
				if (e.childCount() == 0) {
					// The break adds each node at most once, even when it has several childless
					// edges.
					toRet.add(e.parent());
					break;
				}
			}
		}
		return toRet;
	}
	
	/**
	 * On construction, indexes the enclosing graph's edges by their child codes: unary edges by
	 * the one child's code, binary edges by left code and then right code. Edges with any other
	 * child count are left out. getUnary returns a read-only view, while getBinary returns the
	 * stored list itself.
	 */
	private class EdgeIndex {
		// Edges indexed by the codes of their child nodes.
		private Map<Integer, Map<Integer, List<IHyperEdge<CfgEI>>>> m_binaryIndex;
		private Map<Integer, List<IHyperEdge<CfgEI>>> m_unaryIndex;
		
		public List<IHyperEdge<CfgEI>> getUnary(int iNodeIndex) {
			List<IHyperEdge<CfgEI>> edges = Collections.unmodifiableList(m_unaryIndex.get(iNodeIndex));
			return edges;
		}
		
		public List<IHyperEdge<CfgEI>> getBinary(int iLeftIndex, int iRightIndex) {
			List<IHyperEdge<CfgEI>> edges = m_binaryIndex.get(iLeftIndex).get(iRightIndex);
			return edges;
		}
		
		public EdgeIndex() {
			m_binaryIndex = new HashMap<Integer, Map<Integer, List<IHyperEdge<CfgEI>>>>();
			m_unaryIndex = new HashMap<Integer, List<IHyperEdge<CfgEI>>>();
			for (IHyperEdge<CfgEI> e : m_hypergraph.edges()) {
				if (e.childCount() == 1) {
					putUnary(e.children().get(0).code(), e);
				}
				if (e.childCount() == 2) {
					putBinary(e.children().get(0).code(), e.children().get(1).code(), e);
				}	
			}
		}
		
		/**
		 * The inner map and the list are created the first time each key is used; edges are
		 * appended in the order the graph's edges() yields them.
		 */
		private void putBinary(int iLeft, int iRight, IHyperEdge<CfgEI> edge) {
			Map<Integer, List<IHyperEdge<CfgEI>>> rightMap = m_binaryIndex.get(iLeft);
			if (rightMap == null) {
				rightMap = new HashMap<Integer, List<IHyperEdge<CfgEI>>>();
				m_binaryIndex.put(iLeft, rightMap);
			}
			List<IHyperEdge<CfgEI>> edges = rightMap.get(iRight);
			if (edges == null) {
				edges = new ArrayList<IHyperEdge<CfgEI>>();
				rightMap.put(iRight, edges);
			}
			edges.add(edge);
		}
		
		private void putUnary(int iChild, IHyperEdge<CfgEI> edge) {
			List<IHyperEdge<CfgEI>> edges = m_unaryIndex.get(iChild);
			if (edges == null) {
				edges = new ArrayList<IHyperEdge<CfgEI>>();
				m_unaryIndex.put(iChild, edges);
			}
			edges.add(edge);
		}		
	}

	public ITGHyperGraph parse(List<HyperNode<CfgEI>> in) {
		new EdgeIndex();
		return null;
	}

	/**
	 * Runs the inside pass under the Viterbi semiring, prints the elapsed milliseconds to stderr,
	 * and returns the root's entry, the score of the best derivation.
	 */
	public double maxScore() {
		long start = System.currentTimeMillis();
		RingInfo[] inside = m_hypergraph.inside(Ring.Viterbi);
		long end = System.currentTimeMillis();
		System.err.printf("Time to vit: %s%n", end - start);
		return inside[m_hypergraph.root().index()].score();
	}

	/**
	 * Each terminal, taken in inside order, is placed at its span's left position in the input.
	 * The output is the indexes, then a tab, then the words, each list joined by spaces. For
	 * example, input [a, b, c] with terminals at 2, 0 and 1 gives "2 0 1\tc a b".
	 */
	public String printLaderReorder(List<String> input) {
		List<Integer> reorderedIndexes = new ArrayList<Integer>();
		List<String> reorderedWords = new ArrayList<String>();
		for (HyperNode<CfgEI> n : terminals()) {
			int iIndex = codes().lookup(n.code()).left();
			reorderedIndexes.add(iIndex);
			reorderedWords.add(input.get(iIndex));
		}
		return TokUtils.appendTokens(reorderedIndexes, " ") + "\t" +  
				TokUtils.appendTokens(reorderedWords, " ");
	}

	public ITGHyperGraph orderLossParse(IOrderEvaluator eval, Ranks ranks, int iBeam) {
		// Holds a left and a right list of integers; the no-argument form uses two empty lists.
		class LossContext extends Pair<List<Integer>, List<Integer>> {

			public LossContext() {
				super(Collections.<Integer>emptyList(), Collections.<Integer>emptyList());
			}

			public LossContext(List<Integer> left, List<Integer> right) {
				super(left, right);
			}
			
		}

		class LossState {
			// The loss so far
			double loss;
			// The model score so far
			double model;
			// The left and right frontiers.
			LossContext context;
			// Back pointer to update the frontier context.
			IHyperEdge<PhrDecEI> bp;
		}
		
		return null;
	}
}
