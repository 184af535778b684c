/*
 * Holds a rooted directed hypergraph of nodes and indexed edges, built from a parse tree, by the
 * addEdge methods, or as a subgraph of another hypergraph. It runs dynamic programs over it:
 * semiring inside and outside passes, inside-outside feature expectations, Viterbi best
 * derivation, k-best derivations by A* search or lazy enumeration, pruning by Viterbi
 * max-marginals, and log path counting. Nearly all of these walk nodes through nodesInsideOrder,
 * which is computed once and cached, so edges must be added before its first call. Results are
 * returned as fresh hypergraphs made by subgraph, which renumbers the surviving nodes densely.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph;

import ca.selmetor.ict.nlp.structpred.Common.Collections.BitMask;
import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PairSndComparer;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureMatrix;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.CfgEI;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.Grammar;
import ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG.SplitProd;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Node;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.NonTerminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Terminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Tree;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.ForBackSummary;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.Ring;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.RingInfo;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

public class HyperGraph<T extends IEdgeInfo> {
	
	/**
	 * Entry point for every top-down and bottom-up traversal; nodes unreachable from it are
	 * skipped by the ordered walks.
	 */
	HyperNode<T> m_root;
	List<HyperNode<T>> m_nodes = new ArrayList<HyperNode<T>>();
	/**
	 * Edge indices equal their position here, because every add method uses m_edges.size() as the
	 * new index; BitSet lookups and DerivBackPointer equality depend on this.
	 */
	List<IHyperEdge<T>> m_edges = new ArrayList<IHyperEdge<T>>();
	/**
	 * Lazily filled by nodesInsideOrder and never reset, so adding edges after that call leaves
	 * the order stale.
	 */
	List<HyperNode<T>> m_nodesInsideOrder = null;

	/**
	 * Starts with no edges and skips shrinkToFit, so edges can still be added afterwards, as
	 * subgraph does.
	 */
	public HyperGraph(HyperNode<T> root, List<HyperNode<T>> nodes) {
		m_root = root;
		m_nodes.addAll(nodes);
	}
	
	public HyperGraph(HyperNode<T> root, List<HyperNode<T>> nodes, List<IHyperEdge<T>> edges) {
		m_root = root;
		m_nodes.addAll(nodes);
		m_edges.addAll(edges);
		
		// Edges shouldn't be added to this hypergraph after its constructed (so that we can
		// cache information like the order of nodes here)
		for (HyperNode<T> n : m_nodes)
			n.shrinkToFit();
	};
	
	/**
	 * Recursion gives node indices in pre-order (a parent is added before its children), but edge
	 * indices in post-order, since a parent's edge is built after its children's; every edge gets
	 * weight 0.0, and a leaf's edge carries its word.
	 */
	public static HyperGraph<CfgEI> from(Tree t) {
		List<HyperNode<CfgEI>> nodes = new ArrayList<HyperNode<CfgEI>>();
		
		List<IHyperEdge<CfgEI>> edges = new ArrayList<IHyperEdge<CfgEI>>();
		
		HyperNode<CfgEI> root = buildNodeFromTree(t.root(), nodes, edges);
		return new HyperGraph<CfgEI>(root, nodes, edges);
	}
	
    /**
     * Builds a new hypergraph containing only the given edges and their parent nodes.
     * TODO is there any way we can do this in place?
     */
    public static <T extends IEdgeInfo> HyperGraph<T> subgraph(HyperNode<T> mRoot, List<IHyperEdge<T>> lVitEdges) {
    	// Maps old node indices to new dense ones in order of first appearance as an edge parent;
    	// e.g. edge parents 7, 3, 7 become 0, 1, 0. The assert relies on the vocabulary handing
    	// out consecutive indices, so a new index always equals the current list size.
    	IVocab<Integer> indexMap = new Vocabulary<Integer>();
    	List<HyperNode<T>> lNodes = new ArrayList<HyperNode<T>>();
    	for (IHyperEdge<T> he : lVitEdges) {
    		int index = indexMap.lookupIndex(he.parent().index());
    		assert(index <= lNodes.size());
			if (index == lNodes.size())
				lNodes.add(new HyperNode<T>(lNodes.size(), he.parent().code(), he.parent().symbol()));
    		
    	}
		// The child and root lookups below expect every child and the root to be the parent of
		// some listed edge, so that they already have a slot in lNodes.
		HyperGraph<T> hg = new HyperGraph<T>(lNodes.get(indexMap.lookupIndex(mRoot.index())), lNodes);
		for (IHyperEdge<T> he : lVitEdges) {
			HyperNode<T> nParent = lNodes.get(indexMap.lookupIndex(he.parent().index()));
			List<HyperNode<T>> rgnChildren = new ArrayList<HyperNode<T>>(he.childCount());
			List<HyperNode<T>> heChildren = he.children();
			for (int i = 0; i < heChildren.size(); i++) {
				HyperNode<T> nChild = heChildren.get(i);
				rgnChildren.add(lNodes.get(indexMap.lookupIndex(nChild.index())));
			}
			// Any nonempty child list, even one of length one, becomes an n-ary edge; unary edges
			// are never produced here.
			if (rgnChildren.size() > 0) {
				hg.addEdge(nParent, rgnChildren, he.info());
			} else {
				hg.addEdge(nParent, he.info());
			}
		}
		// Run only after all edges are added, matching the rule that nodes are frozen once the
		// graph is complete.
		for (HyperNode<T> n : hg.m_nodes) {
			n.shrinkToFit();
		}
		return hg;
	}


	private static HyperNode<CfgEI> buildNodeFromTree(Node n, List<HyperNode<CfgEI>> nodes, List<IHyperEdge<CfgEI>> edges) {
		HyperNode<CfgEI> hn = new HyperNode<CfgEI>(nodes.size(), n.symbol());
		nodes.add(hn);

		if (n instanceof NonTerminal) {
			NonTerminal nt = (NonTerminal) n;
			List<HyperNode<CfgEI>> children = new ArrayList<HyperNode<CfgEI>>(nt.numChildren());
			
			for (Node tChild : nt.children())
				children.add(buildNodeFromTree(tChild, nodes, edges));
			
			hn.addEdge(buildEdge(hn, children, new CfgEI(0.0), edges));
		} else {
			Terminal t = (Terminal) n;
			hn.addEdge(buildEdge(hn, new CfgEI(0.0, t.lex()), edges));
		}

		return hn;
	}
	
	private static IHyperEdge<CfgEI> buildEdge(HyperNode<CfgEI> hn, CfgEI info, List<IHyperEdge<CfgEI>> edges) {
		IHyperEdge<CfgEI> e = new TermHyperEdge<CfgEI>(edges.size(), hn, info);
		edges.add(e);
		return e;
	}

	private static IHyperEdge<CfgEI> buildEdge(HyperNode<CfgEI> hn, List<HyperNode<CfgEI>> children, CfgEI info, List<IHyperEdge<CfgEI>> edges) {
		NArryHyperEdge<CfgEI> e = new NArryHyperEdge<CfgEI>(edges.size(), hn, children, info);
		edges.add(e);
		return e;
	}
	
	/**
	 * An empty child list yields a terminal edge, so callers need not choose the overload
	 * themselves.
	 */
	public IHyperEdge<T> addEdge(HyperNode<T> nParent, List<HyperNode<T>> rgnChildren, T info) {
		assert(nParent != null);
		IHyperEdge<T> e = null;
		if (rgnChildren.isEmpty()) {
			e = new TermHyperEdge<T>(m_edges.size(), nParent, info);
		} else {
			for (HyperNode<T> child : rgnChildren) {
				assert(child != null);
			}
			e = new NArryHyperEdge<T>(m_edges.size(), nParent, rgnChildren, info);
		}
		nParent.addEdge(e);
		m_edges.add(e);
		return e;
	}
	
	public IHyperEdge<T> addEdge(HyperNode<T> nParent, HyperNode<T> nChild, T info) {
		assert(nParent != null);
		assert(nChild != null);
		IHyperEdge<T> e = new UnaryHyperEdge<T>(m_edges.size(), nParent, nChild, info);
		nParent.addEdge(e);
		m_edges.add(e);
		return e;
	}
	
	public IHyperEdge<T> addEdge(HyperNode<T> nParent, T info) {
		assert(nParent != null);
		IHyperEdge<T> e = new TermHyperEdge<T>(m_edges.size(), nParent, info);
		nParent.addEdge(e);
		m_edges.add(e);
		return e;
	}

	/**
	 * Returns nodes in order such that all descendants of a node are returned before itself.
	 * Note that this is guaranteed to be equivalent to order by subtree size ONLY if the
	 * grammar and parse chart do not allow unary cycles (otherwise, the parent and child
	 * node will have the same subtree size).
	 */
	public Iterable<HyperNode<T>> nodesInsideOrder() {
		// Iterative post-order depth-first walk: the first time a node reaches the top of the
		// stack it is marked reached and its children are pushed; the second time, all its
		// children are complete, so it is emitted. A node shared by several parents may be pushed
		// more than once, and later copies are simply popped. Example: root R with one edge to
		// leaves A, B gives the stack [R, B, A] and the output A, B, R.
		if (m_nodesInsideOrder == null) {
			List<HyperNode<T>> toRet = new ArrayList<HyperNode<T>>(m_nodes.size());
			BitMask completed = new BitMask(m_nodes.size());
			BitMask reached = new BitMask(m_nodes.size());
			Stack<HyperNode<T>> stack = new Stack<HyperNode<T>>();
			
			stack.push(m_root);
			while (!stack.isEmpty()) {
				HyperNode<T> cur = stack.peek();
				if (completed.get(cur.index())) {
					stack.pop();
				} else if (reached.get(cur.index())) {
					stack.pop();
					completed.set(cur.index(), true);
					toRet.add(cur);
				} else {
					reached.set(cur.index(), true);
					
					for (IHyperEdge<T> edge : cur.edges()) {
						// probably ok to push children in order because they can't rely
						// on each other -- that'd imply a multi-cycle
						for (int i = edge.children().size(); --i >= 0;) {
							HyperNode<T> child = edge.children().get(i);

							// would be a unary cycle otherwise
							if (!completed.get(child.index())) {
								// A child that is reached but not completed is still on the stack
								// below, which could only happen on a cycle.
								assert(!reached.get(child.index()));
								stack.push(child);
							}
						}
					}
				}
			}
			
			m_nodesInsideOrder = toRet;
			
			// Only nodes reachable from the root are emitted, so a shorter list means some nodes
			// hang off nothing.
			if (m_nodesInsideOrder.size() != m_nodes.size()) {
				System.err.println("Warning: hypergraph has dead-end edges.");
			}
		}

		return m_nodesInsideOrder;
	}
	
	

	/**
	 * Reversing the inside order puts every parent before its children, as the outside pass needs;
	 * a new list is built on each call.
	 */
	public Iterable<HyperNode<T>> nodesOutsideOrder() {
		List<HyperNode<T>> l = new ArrayList<HyperNode<T>>();
		for (HyperNode<T> n : nodesInsideOrder())
			l.add(n);
		Collections.reverse(l);
		return l;
	}
	
	/**
	 * Returns nodes in order so that any children are returned after their parent.
	 */
	public Iterable<HyperNode<T>> nodesPreOrder() {
		// There is no visited set, so a node reachable through several edges is emitted once per
		// path, as in an unfolded tree; the reversed push order makes the first child pop first.
		List<HyperNode<T>> toRet = new ArrayList<HyperNode<T>>();
		Stack<HyperNode<T>> stack = new Stack<HyperNode<T>>();
			
		stack.push(m_root);
		while (!stack.isEmpty()) {
			HyperNode<T> cur = stack.pop();

			for (IHyperEdge<T> edge : cur.edges())
				for (HyperNode<T> child : edge.reversedChildren())
						stack.push(child);
			toRet.add(cur);
		}
		
		return toRet;
	}

	public int nodeCount() { return m_nodes.size(); }
	public List<HyperNode<T>> nodes() { return Collections.unmodifiableList(m_nodes); }
	
	public int edgeCount() { return m_edges.size(); }
	public List<IHyperEdge<T>> edges() { return Collections.unmodifiableList(m_edges); }
	
	public HyperNode<T> root() { return m_root; }
	
	/**
	 * Max-sum dynamic program: each node keeps the best score over its edges of weight plus
	 * children's best scores, with a back pointer to that edge. Because nodes come in inside
	 * order, children are scored before their parents.
	 */
	public HyperGraph<T> viterbiParse() {
		class Entry {
			double score;
			IHyperEdge<T> back;
			
			Entry(double s, IHyperEdge<T> he) {
				score = s;
				back = he;
			}
		}
		List<Entry> rgsChart = new ArrayList<Entry>();
		for (int i = 0; i < nodeCount(); i++) {
			rgsChart.add(null);
		}
		
		for (HyperNode<T> hn : nodesInsideOrder()) {
			for (IHyperEdge<T> he : hn.edges()) {
				double dScore = he.weight();
				for (HyperNode<T> child : he.children()) {
					if (rgsChart.get(child.index()) == null) {
						// Makes the edge score negative infinity; it still fills an empty entry,
						// so a node whose only edges have unscored children keeps a
						// negative-infinity entry.
						dScore += Double.NEGATIVE_INFINITY;
					} else {
						dScore += rgsChart.get(child.index()).score;						
					}
				}
				Entry entry = rgsChart.get(hn.index());
				// Strict comparison means that among equal scores the first edge seen is kept.
				if (entry == null || entry.score < dScore) {
					rgsChart.set(hn.index(), new Entry(dScore, he));
				}
			}
		}
		
		List<IHyperEdge<T>> lVitEdges = new ArrayList<IHyperEdge<T>>();
		Stack<IHyperEdge<T>> stack = new Stack<IHyperEdge<T>>();
		// Follows back pointers depth-first from the root, collecting exactly one edge per node on
		// the best derivation.
		stack.push(rgsChart.get(m_root.index()).back);
		while (!stack.isEmpty()) {
			IHyperEdge<T> he = stack.pop();
			lVitEdges.add(he);
			for (HyperNode<T> hn : he.children()) {
				stack.push(rgsChart.get(hn.index()).back);
			}
		}
		return subgraph(m_root, lVitEdges);
	}
	
	
	/**
	 * A partial top-down derivation for A* search: the edges chosen so far, their summed weight,
	 * and a stack of nodes still to expand. The estimate adds the Viterbi inside scores of the
	 * frontier nodes, which is exact for the best completion, so finished states come off the
	 * queue best-first.
	 */
	private class HyperAStarState implements Comparable<HyperAStarState> {
		// state = partially-established trees for each node in the frontier
		// frontier is ordered left-to-right... last derivation added
		
		private double obScore;
		private double estScore;
		private List<IHyperEdge<T>> edges;
		private LinkedList<HyperNode<T>> frontier;

		public HyperAStarState(HyperNode<T> root, double dEst) {
			obScore = 0.0;
			estScore = dEst;
			edges = new ArrayList<IHyperEdge<T>>();
			frontier = new LinkedList<HyperNode<T>>();
			frontier.push(root);
		}
		
		/**
		 * Replaces the frontier head with the edge's children; push adds at the front, so for
		 * children B, C the frontier becomes C, B and the last child is expanded next.
		 */
		public HyperAStarState(HyperAStarState s, IHyperEdge<T> e, double dEdge, double dEst) {
			obScore = s.obScore + dEdge;
			estScore = obScore + dEst;
			edges = new ArrayList<IHyperEdge<T>>(s.edges);
			edges.add(e);
			frontier = new LinkedList<HyperNode<T>>(s.frontier);
			frontier.pop();
			for (HyperNode<T> n : e.children())
				frontier.push(n);
		}

		public double score() { return obScore; }
		
		// Bigger is better
		@Override
		public int compareTo(HyperAStarState o) {
			// PriorityQueue pops the smallest element, so negating makes the highest estimate come
			// out first; near-ties favour states with more edges, which are closer to finishing.
			if (!MathUtils.almostEqual(estScore, o.estScore)) {
				// bigger is better
				return -Double.compare(estScore, o.estScore);
			} else {
				// ties: states with more edges first
				return -Double.compare(edges.size(), o.edges.size());
			}
		}

		public boolean isFinal() {
			return frontier.isEmpty();
		}

		public HyperNode<T> toExpand() {
			return frontier.peek();
		}
	}
	
	/**
	 * Skips the first frontier node because that is the one being expanded and is replaced by the
	 * edge's children. Called only on non-final states, so the frontier is nonempty.
	 */
	private double frontierRestEst(HyperAStarState s, RingInfo[] cIn) {
		double d = 0.0;
		for (HyperNode<T> n : s.frontier.subList(1, s.frontier.size()))
			d += cIn[n.index()].score();
		return d;
	}

	/**
	 * Returns the subgraph made of the edges of the k best derivations.
	 */
    public HyperGraph<T> kbestSubgraph(int k) {
    	// Collects the union of edges from up to k best derivations; the BitSet keyed by edge
    	// index keeps each shared edge once.
    	List<IHyperEdge<T>> subgraph = new ArrayList<IHyperEdge<T>>();
    	BitSet seen = new BitSet(edgeCount());
        int iNumPopped = 0;

        RingInfo[] cIn = inside(Ring.Viterbi);
        PriorityQueue<HyperAStarState> queue = new PriorityQueue<HyperAStarState>();
        HyperNode<T> root = root();
        queue.add(new HyperAStarState(root, cIn[root.index()].score()));
        
        // Ends early when the queue empties, which happens when the graph has fewer than k
        // derivations.
        while (!queue.isEmpty() && iNumPopped < k) {
        	HyperAStarState s = queue.poll();
        	if (s.isFinal()) {
        		for (IHyperEdge<T> e : s.edges) {
        			if (!seen.get(e.index())) {
        				subgraph.add(e);
        				seen.flip(e.index());
        			}
        		}
        		
        		iNumPopped++;

        		continue;
        	}

            for (IHyperEdge<T> e : s.toExpand().edges()) {
            	// New estimate = scores of the untouched frontier nodes plus the inside scores of
            	// this edge's children; the edge weight itself goes into the observed score.
            	double dEst = frontierRestEst(s, cIn);
                for (HyperNode<T> n : e.children()) {
            		dEst += cIn[n.index()].score();                	
                }
                
                queue.add(new HyperAStarState(s, e, e.weight(), dEst));
            }
        }
        
        return subgraph(root, subgraph);
    }
	
    /**
     * Returns n-best derivations
     */
    public List<Pair<HyperGraph<T>, Double>> kbestParse(int k) {
    	List<Pair<HyperGraph<T>, Double>> toRet = new ArrayList<Pair<HyperGraph<T>,Double>>();
    	List<Pair<List<IHyperEdge<T>>, Double>> edgeLists = kbestParseToEdgeLists(k);
    	
		for (Pair<List<IHyperEdge<T>>, Double> pld : edgeLists) {
			toRet.add(Pair.of(subgraph(root(), pld.fst), pld.snd));
        }
        
        return toRet;
    }
	
	
    /**
     * Same A* search as kbestSubgraph, but each finished state gives its own edge list in top-down
     * expansion order along with its summed edge weight.
     */
    public List<Pair<List<IHyperEdge<T>>, Double>> kbestParseToEdgeLists(int k) {
    	List<Pair<List<IHyperEdge<T>>, Double>> toRet = new ArrayList<Pair<List<IHyperEdge<T>>, Double>>();
    	
        RingInfo[] cIn = inside(Ring.Viterbi);
        PriorityQueue<HyperAStarState> queue = new PriorityQueue<HyperAStarState>();
        HyperNode<T> root = root();
        queue.add(new HyperAStarState(root, cIn[root.index()].score()));
        
        while (!queue.isEmpty() && toRet.size() < k) {
        	HyperAStarState s = queue.poll();
        	if (s.isFinal()) {
        		List<IHyperEdge<T>> l = new ArrayList<IHyperEdge<T>>(s.edges);
    			toRet.add(Pair.of(l, s.score()));

        		continue;
        	}

            for (IHyperEdge<T> e : s.toExpand().edges()) {
            	double dEst = frontierRestEst(s, cIn);
                for (HyperNode<T> n : e.children()) {
            		dEst += cIn[n.index()].score();                	
                }
                
                queue.add(new HyperAStarState(s, e, e.weight(), dEst));
            }
        }
        
        return toRet;
    }
	
	/**
	 * Lazy k-best enumeration: asks the root for k derivations, which pulls only as many ranked
	 * derivations from descendants as needed, then expands the root's list into edge lists.
	 */
	public List<Pair<List<IHyperEdge<T>>, Double>> lazyKBestToEdgeList(int k) {
		RingInfo[] cIn = inside(Ring.Viterbi);
		LazyKBester bester = new LazyKBester(this, cIn);
		bester.getKthBest(root().index(), k, k);
		return bester.getBestList(root().index());
	}
	
	private class LazyKBester {
		/**
		 * Per node, derivations found so far in best-first order; null until the node is first
		 * visited.
		 */
		private List<List<DerivBackPointer>> m_derivs;
		private List<PriorityQueue<DerivBackPointer>> m_cands;
		/**
		 * Every candidate ever queued at a node, so the same edge and rank tuple, reachable from
		 * several neighbours, is queued only once.
		 */
		private List<Set<DerivBackPointer>> m_covCands;
		/**
		 * Viterbi inside scores, used to score each incoming edge's best candidate before any
		 * child derivation is ranked.
		 */
		private RingInfo[] m_insides;
		private HyperGraph<T> m_hg;
		
		public LazyKBester(HyperGraph<T> hg, RingInfo[] cIn) {
			m_hg = hg;
			m_derivs = new ArrayList<List<DerivBackPointer>>(hg.nodeCount());
			m_cands = new ArrayList<PriorityQueue<DerivBackPointer>>(hg.nodeCount());
			m_covCands = new ArrayList<Set<DerivBackPointer>>(hg.nodeCount());
			m_insides = cIn;

			for (int i = 0; i < hg.nodeCount(); i++) {
				m_derivs.add(null);
				m_cands.add(null);
				m_covCands.add(null);
			}
		}
		
		
		//
		// function lazykthbest(v,k)
		//       if cand[v] = 0 then
		//              for each e E BS(v)
		//                      cand[v] = cand[v] U ((e,<1,..,1>,Val(e));
		//              D[v] < -(k)
		//       if IIDjOD [v]I < k then
		//              vit<-item with the largest priority from cand[v];
		//              lazynext(vit, k)
		//              put vit onto D[v]
		//       return D[v].
		//
		// procedure lazynext(((e, i), t, p), k)
		//       cnt[e, i]< -cnt[e, i] + 1
		//       for j E 1..\e\
		//              j' <-- t
		//              j' [j] t[j] + 1
		//              kthbest(I( kj), cnt(e, i ]) ;
		//              if Dj/mj] exists then
		//                     p' <--p - Val(Dj [i[j] - 1]) + cj [ij]
		//                     add((e, i', p')) to cand[Vi/)
		//
		
		private void getKthBest(int index, int k, int kGlobal) {
			// On first visit, seeds one candidate per incoming edge with all child ranks 0 and
			// score = weight + children's inside scores, then pops the best. Before a derivation
			// is stored, each child is asked for rank tuple[i] + 1 derivations so later lookups by
			// rank succeed. The loop then adds neighbours of the last stored derivation and pops
			// the next best until k are stored or no candidates remain.
			List<DerivBackPointer> localD = m_derivs.get(index);
			PriorityQueue<DerivBackPointer> localCand = m_cands.get(index);
			if (localD == null) {
				assert(localCand == null);
				localD = new ArrayList<DerivBackPointer>();
				localCand = new PriorityQueue<DerivBackPointer>();
				
				m_derivs.set(index, localD);
				m_cands.set(index, localCand);
				m_covCands.set(index, new HashSet<DerivBackPointer>());
				
				for (IHyperEdge<T> e : m_hg.nodes().get(index).edges()) {
					double score = e.weight();
					for (HyperNode<T> n : e.children()) {
		            	score += m_insides[n.index()].score();
		            }
					localCand.add(new DerivBackPointer(e, getZeroes(e.childCount()), score));
				}
				
				DerivBackPointer d = localCand.poll();
				if (d != null) {
					for (int i = 0; i < d.edge().childCount(); i++) {
						getKthBest(d.edge().children().get(i).index(), d.tuple()[i] + 1, kGlobal);
					}
					localD.add(d);
				}
			}
			
			boolean bInserted = true;
			while (localD.size() < k && bInserted) {
				DerivBackPointer ej = localD.get(localD.size() - 1);
				lazyNext(ej, kGlobal);
				
				DerivBackPointer d = localCand.poll();
				if (d != null) {
					for (int i = 0; i < d.edge().childCount(); i++) {
						getKthBest(d.edge().children().get(i).index(), d.tuple()[i] + 1, kGlobal);
					}
					localD.add(d);
				} else {
					bInserted = false;
				}
			}
		}
		
		/**
		 * Expands each stored root derivation breadth-first through the rank tuples, so each edge
		 * list starts with the root edge, followed by its children's chosen edges level by level.
		 */
		public List<Pair<List<IHyperEdge<T>>, Double>> getBestList(int index) {
			List<Pair<List<IHyperEdge<T>>, Double>> toRet = new ArrayList<Pair<List<IHyperEdge<T>>,Double>>();
			for (DerivBackPointer dbp : m_derivs.get(index)) {
				List<IHyperEdge<T>> edgeList = new ArrayList<IHyperEdge<T>>();
				Queue<DerivBackPointer> queue = new LinkedList<DerivBackPointer>();
				queue.add(dbp);
				while (!queue.isEmpty()) {
					DerivBackPointer next = queue.poll();
					for (int i = 0; i < next.edge().childCount(); i++) {
						int iChildNode = next.edge().children().get(i).index();
						queue.add(m_derivs.get(iChildNode).get(next.tuple()[i]));
					}
					edgeList.add(next.edge());
				}
				toRet.add(Pair.of(edgeList, dbp.score()));
			}
			return toRet;
		}

		/**
		 * For each child position i, builds the tuple with that rank raised by one, e.g. <0,0>
		 * gives <1,0> and <0,1>. The new score swaps the child's old derivation score for the new
		 * one: parent 10, child rank 0 scoring 4 and rank 1 scoring 3 gives 9. This relies on a
		 * child's rank-0 score matching its Viterbi inside score.
		 */
		private void lazyNext(DerivBackPointer ej, int kGlobal) {
			int iParentNode = ej.edge().parent().index();
			Set<DerivBackPointer> localClosed = m_covCands.get(iParentNode);
			PriorityQueue<DerivBackPointer> localCand = m_cands.get(iParentNode);
			
			for (int i = 0; i < ej.edge().childCount(); i++) {
				int[] jBar = increment(ej.tuple(), i);
				int iChildNode = ej.edge().children().get(i).index();
				getKthBest(iChildNode, jBar[i] + 1, kGlobal);
				List<DerivBackPointer> childD = m_derivs.get(iChildNode);
				// false if the child has no further derivations
				if (jBar[i] < childD.size()) {
					double score = ej.score() - childD.get(jBar[i] - 1).score() + childD.get(jBar[i]).score();
					DerivBackPointer dbp = new DerivBackPointer(ej.edge(), jBar, score);
					if (!localClosed.contains(dbp)) {
						localCand.add(dbp);
						localClosed.add(dbp);
					}
				}
			}
			
		}

		/**
		 * One ranked derivation at a node: the edge used, the 0-based rank chosen in each child's
		 * derivation list, and the total score; e.g. tuple <0,1> uses the first child's best and
		 * the second child's second-best.
		 */
		private class DerivBackPointer implements Comparable<DerivBackPointer> {
			private IHyperEdge<T> m_edge; 
			private int[] m_tuple;
			private double m_score; 

			public DerivBackPointer(IHyperEdge<T> e, int[] indexTuple, double score) {
				m_edge = e;
				m_tuple = indexTuple;
				m_score = score;
			}

			@Override
			public int compareTo(DerivBackPointer o) {
				// Negated so the candidate heap yields the highest score first.
				return - Double.compare(m_score, o.m_score);
			}
			
			public IHyperEdge<T> edge() { return m_edge; } 
			public int[] tuple() { return m_tuple; } 
			public double score() { return m_score; } 
			
			@Override
			public boolean equals(Object obj) {
				if (obj instanceof HyperGraph.LazyKBester.DerivBackPointer) {
					DerivBackPointer o = (DerivBackPointer) obj;
					// Identity ignores the score, so two candidates with the same edge and tuple
					// count as duplicates in the closed set.
					return this.edge().index() == o.edge().index() &&
							Arrays.equals(this.tuple(), o.tuple());
				}
				
				return false;
			}
			
			@Override
			public int hashCode() {
				// something imperfect but imperfection should be rare
				int iHash = edge().index();
				iHash *= 37; 
				iHash += Arrays.hashCode(tuple());
				return iHash; 
			}
			
			@Override
			public String toString() {
				return String.format("%s,<%s>", edge().index(), TokUtils.appendTokens(tuple(), ","));
			}
		}
		private int[] getZeroes(int iCount) {
			int[] tup = new int[iCount];
			Arrays.fill(tup, 0);
			return tup;
		}

		private int[] increment(int[] orig, int index) {
			// Works on a copy so the stored tuple of the source derivation stays unchanged.
			int[] tup = Arrays.copyOf(orig, orig.length);
			tup[index]++;
			return tup;
		}
		
	}
	
	/**
	 * Computes edge-feature expectations: each edge's weight k̄e is the outside of its parent
	 * times the insides of its children, combined with the edge's feature vector and accumulated
	 * in log space. For the Exp ring it also accumulates second-order outer-product terms into a
	 * feature matrix; rings other than Sum, Viterbi and Exp throw.
	 */
	public ForBackSummary insideOutside(Ring ring) {
		HashRealFV fvExp = new HashRealFV();
		FeatureMatrix fmExp = null;
		if (ring == Ring.Exp) fmExp = new FeatureMatrix();
		
		RingInfo[] cIn = inside(ring);
		RingInfo[] cOut = outside(cIn, ring);
		
		for (HyperNode<T> hnParent : nodesInsideOrder()) {
			for (IHyperEdge<T> he : hnParent.edges()) {
				RingInfo keBar = new RingInfo(cOut[hnParent.index()]);
				for (HyperNode<T> hnChild : he.children()) {
					keBar.collectProd(cIn[hnChild.index()], ring);
				}
				double pe = he.weight();
				HashRealFV se = new HashRealFV(he.info().fv());
				if (ring == Ring.Sum || ring == Ring.Viterbi) {
					// Adding a scalar to every log-valued entry scales the feature vector by the
					// edge's weight times k̄e before it is log-summed into the total.
					se.scalarAdd(pe + keBar.score());
					fvExp.logAppend(se);
				} else if (ring == Ring.Exp) {
					HashRealFV pese = new HashRealFV(se);
					pese.scalarAdd(pe);
					FeatureMatrix pesese = pese.outerProduct(se);
					
					HashRealFV ps = new HashRealFV(pese);
					ps.scalarAdd(keBar.score());
					fvExp.logAppend(ps);
					
					pesese.scalarAdd(keBar.score());
					
					FeatureMatrix rs = new HashRealFV(keBar.fv()).outerProduct(pese);
					
					fmExp.logAppend(pesese);
					fmExp.logAppend(rs);
				} else throw new UnsupportedOperationException();
			}
		}
		
		if (ring == Ring.Exp) {
			return new ForBackSummary(cIn[m_root.index()].score(), new HashRealFV(cIn[m_root.index()].fv()), fvExp, fmExp);
		} else {
			return new ForBackSummary(cIn[m_root.index()].score(), fvExp);
		}
	}
	
	/**
	 * Bottom-up semiring pass: each node's value is the semiring sum over its edges of the edge
	 * value times its children's inside values. Inside order guarantees children are filled before
	 * parents; nodes not reachable from the root keep null entries.
	 */
	public RingInfo[] inside(Ring ring) {
		RingInfo[] inChart = new RingInfo[nodeCount()];

		for (HyperNode<T> hnParent : nodesInsideOrder()) {
			// leaf nodes
			if (hnParent.edges().isEmpty()) {
				// A node with no edges gets the semiring zero, which, by the semiring's
				// annihilation rule, cancels any edge product that uses it.
				if (inChart[hnParent.index()] == null) inChart[hnParent.index()] = RingInfo.zero(ring);
			} else {
				for (IHyperEdge<T> he : hnParent.edges()) {
					RingInfo riPath = new RingInfo(he.info(), ring);

					for (HyperNode<T> hnChild : he.children()) {
						riPath.collectProd(inChart[hnChild.index()], ring);
					}
					if (inChart[hnParent.index()] == null) {
						inChart[hnParent.index()] = riPath;
					} else {
						inChart[hnParent.index()].collectSum(riPath, ring);
					}
				}
			}
		}
		return inChart;
	}
	
	/**
	 * Top-down pass: the root starts at the semiring one, and each child i of an edge receives
	 * edge value × outside of parent × inside of its siblings, summed over all edges that reach
	 * it. Parents come before children, so a parent's outside value is complete before it is sent
	 * on.
	 */
	public RingInfo[] outside(RingInfo[] inChart, Ring ring) {
		RingInfo[] outChart = new RingInfo[nodeCount()];
		outChart[m_root.index()] = RingInfo.one(ring);
		
		for (HyperNode<T> hnParent : nodesOutsideOrder()) {
			for (IHyperEdge<T> he : hnParent.edges()) {
				if (he.childCount() > 0) {
					// child is the node we are currently sending weight to
					RingInfo riBase = new RingInfo(he.info(), ring);
					riBase.collectProd(outChart[hnParent.index()], ring);
					for (int iChild = 0; iChild < he.childCount(); iChild++) {
						HyperNode<T> hnChild = he.children().get(iChild);
						// Copies the base for each child so one child's sibling products don't
						// leak into the next child's value; e.g. for children A, B, A gets
						// w·out(P)·in(B) and B gets w·out(P)·in(A).
						RingInfo riPath = new RingInfo(riBase);
						
						for (int iSibling = 0; iSibling < he.childCount(); iSibling++) {
							if (iSibling != iChild) riPath.collectProd(inChart[he.children().get(iSibling).index()], ring);
						}

						if (outChart[hnChild.index()] == null) {
							outChart[hnChild.index()] = riPath;
						} else {
							outChart[hnChild.index()].collectSum(riPath, ring);
						}
					}
				}
			}
		}
		return outChart;
	}
	
	/**
	 * Keeps every edge whose best full derivation through it (Viterbi outside of parent + weight +
	 * children's insides) scores within dFactor of the overall best; e.g. best −10 and dFactor 3
	 * keep edges scoring above −13.
	 */
	public HyperGraph<T> prune(double dFactor) {
		RingInfo[] cIn = inside(Ring.Viterbi);
		RingInfo[] cOut = outside(cIn, Ring.Viterbi);
		
		List<IHyperEdge<T>> lKeepEdges = new ArrayList<IHyperEdge<T>>();
		double dBest = cIn[m_root.index()].score();

		for (HyperNode<T> n : this.nodesInsideOrder()) {
			for (IHyperEdge<T> e : n.edges()) {
				double dScore = e.weight();
				dScore += cOut[e.parent().index()].score();
				for (HyperNode<T> child : e.children()) {
					dScore += cIn[child.index()].score();
				}
				if (dScore > dBest - dFactor) {
					lKeepEdges.add(e);
				}
			}
		}
		
		return HyperGraph.<T>subgraph(m_root, lKeepEdges);
	}
	
	public HyperGraph<T> pruneToKEdges(int k) {
		RingInfo[] cIn = inside(Ring.Viterbi);
		RingInfo[] cOut = outside(cIn, Ring.Viterbi);

		// TODO use selection algorithm instead 
		List<Pair<IHyperEdge<T>, Double>> lAllEdges = new ArrayList<Pair<IHyperEdge<T>,Double>>();
		
		for (HyperNode<T> n : this.nodesInsideOrder()) {
			for (IHyperEdge<T> e : n.edges()) {
				double dScore = e.weight();
				dScore += cOut[e.parent().index()].score();
				for (HyperNode<T> child : e.children()) {
					dScore += cIn[child.index()].score();
				}
				lAllEdges.add(Pair.of(e, dScore));
			}
		}
		
		// Sorted best-first by max-marginal score, the same score prune uses.
		Collections.sort(lAllEdges, Collections.reverseOrder(new PairSndComparer()));
		// The threshold is the score at sorted position min(max(k - 1, 0), size - 1).
		int iThresh = Math.min(Math.max(k - 1, 0), lAllEdges.size() - 1);
		double dThresh = lAllEdges.get(iThresh).snd;
		List<IHyperEdge<T>> lKeepEdges = new ArrayList<IHyperEdge<T>>();
		
		for (Pair<IHyperEdge<T>, Double> ped : lAllEdges) {
			// floating point invar
			if (ped.snd + 1.0e-12 >= dThresh) {
				lKeepEdges.add(ped.fst);
			}
		}
		
		return HyperGraph.<T>subgraph(m_root, lKeepEdges);
	}
	
	/**
	 * Lists every edge signature, grouped by node index; when a grammar is given, it also prints
	 * the production's left, right and mid split counts and every split weight to two decimals.
	 */
	public static String prettyPrint(HyperGraph<CfgEI> hg, Grammar g) {
		StringBuilder sb = new StringBuilder();
		for (HyperNode<CfgEI> hn : hg.m_nodes) {
			for (IHyperEdge<CfgEI> he : hn.edges()) {
				sb.append(he.sig());
				if (g != null) {
					SplitProd sp = g.production(he);
					sb.append(String.format(" : %s %s %s%n", sp.leftCnt(), sp.rightCnt(), sp.midCnt()));
					for (int iLeft = 0; iLeft < sp.leftCnt(); iLeft++) {
						for (int iRight = 0; iRight < sp.rightCnt(); iRight++) {
							for (int iMid = 0; iMid < sp.midCnt(); iMid++) {
								sb.append(String.format("%s %s %s : %1.2f%n", iLeft, iRight, iMid, sp.splits()[iLeft][iRight][iMid]));
							}
						}	
					}
					sb.append(String.format("%n"));
				}
				sb.append(String.format("%n"));
			}
		}
		return sb.toString();
	}
	
	/**
	 * One line per edge, in node order then edge order.
	 */
	public String prettyPrint(IVocab<?> nodeCodes) {
		StringBuilder sb = new StringBuilder();
		for (HyperNode<T> hn : m_nodes) {
			for (IHyperEdge<T> he : hn.edges()) {
				sb.append(he.prettyPrint(nodeCodes));
				sb.append(String.format("%n"));
			}
		}
		return sb.toString();
	}

	/**
	 * Counts derivations in log space: an edge's count is the product of its children's counts (a
	 * log sum, 0 for a terminal edge), and a node adds its edges' counts with log_add. E.g. a node
	 * with a terminal edge and an edge to two children each having 2 derivations gets log(1 + 2·2)
	 * = log 5. Nodes with no edges stay at negative infinity, i.e. zero paths.
	 */
	public double logPathCount() {
        double[] counts = new double[nodeCount()];
        Arrays.fill(counts, Double.NEGATIVE_INFINITY);

        for (HyperNode<T> hn : nodesInsideOrder())
	        for (IHyperEdge<T> he : hn.edges()) {
	        	double subPaths = 0.0;

	        	for (HyperNode<T> hnChild : he.children())
	                subPaths += counts[hnChild.index()];
	        	
	        	counts[hn.index()] = MathUtils.log_add(counts[hn.index()], subPaths);
	        }
        
        return counts[root().index()];
	}

	public static Tree toTree(HyperGraph<CfgEI> hg) {
		return new Tree(hgNodeToTreeNode(hg.root(), null));
	}
	
	private static Node hgNodeToTreeNode(HyperNode<CfgEI> root, Node parent) {
		// Only a graph with a single edge per node, such as a Viterbi parse, maps onto a tree.
		if (root.edges().size() > 1)
			throw new IllegalArgumentException("Ambiguous hypergraph converted to tree");
		
		IHyperEdge<CfgEI> e = root.firstEdge();
		
		// A terminal edge becomes a leaf holding the edge's word; otherwise a nonterminal is
		// built, and its children are converted recursively with it as their parent.
		if (e.childCount() == 0) {
			return new Terminal(e.parent().symbol(), "", e.info().lex(), null);
		} else {
			NonTerminal nt = new NonTerminal(e.parent().symbol(), "", parent);
			for (HyperNode<CfgEI> c : e.children())
				nt.addChild(hgNodeToTreeNode(c, nt));
			return nt;
		}
	}
}
