package ca.selmetor.ict.nlp.structpred.ClinicalTime;

import ca.selmetor.ict.nlp.structpred.Common.Collections.BitMask;
import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Graph.Edge;
import ca.selmetor.ict.nlp.structpred.Common.Graph.Kruskal;
import ca.selmetor.ict.nlp.structpred.Common.Graph.Node;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * A graph which can return the "closure" of temporal relations given TLinks,
 * handling transitive inference when equality is in the mix.
 */
public class SimpleTimeGraph {
  /**
   * isReflexive is used as symmetry. Such relations are written in both directions, and a cycle of
   * them is not a contradiction.
   */
  private enum Rel {
    /** x > y. Reflexive flag NOT set. */
    AFTER(false), 
    
    /** x = y. Reflexive flag set. */
    EQUAL(true);

    public final boolean isReflexive;

    private Rel(boolean argIsRef) {
      isReflexive = argIsRef;
    }

    public static Rel getTransition(Rel a, Rel b) {
      // Returns null for a pair with no Transition constant.
      return trans.get(a).get(b);
    }

    private static final Map<Rel, Map<Rel, Rel>> trans = new EnumMap<Rel, Map<Rel, Rel>>(
        Rel.class);
    static {
      for (Rel r : Rel.values())
        trans.put(r, new EnumMap<Rel, Rel>(Rel.class));
      for (Transition t : Transition.values())
        trans.get(t.ab).put(t.bc, t.ac);
    }

    /**
     * Any step through AFTER gives AFTER; only EQUAL then EQUAL gives EQUAL. Example: a > b and b
     * = c give a > c.
     */
    public enum Transition {
      AA(AFTER, AFTER, AFTER), AE(AFTER, EQUAL, AFTER), EA(EQUAL, AFTER, AFTER), EE(
          EQUAL, EQUAL, EQUAL);

      private Transition(Rel _ab, Rel _bc, Rel _ac) {
        ab = _ab;
        bc = _bc;
        ac = _ac;
      }

      private final Rel ab, bc, ac;
    }
  }

  int m_default;
  int m_size;
  IVocab<String> m_idVoc = new Vocabulary<String>();
  /**
   * next[i][j] is the stated link whose addition last lowered the cost from i to j.
   */
  Link[][] m_next;
  Set<Document.TLink> m_original = new HashSet<Document.TLink>();
  Set<Document.TLink> m_redundant = new HashSet<Document.TLink>();
  Set<Document.TLink> m_contradiction = new HashSet<Document.TLink>();
  private Set<Document.TLink> m_minimumLinks = new HashSet<Document.TLink>();

  /**
   * The accepted or dropped TLink for each relation and ordered pair. EQUAL is stored both ways.
   */
  Map<Rel, Document.TLink[][]> m_linkMap;
  Graph m_closure, m_orig, m_min;

  private class Graph {
    /**
     * Deep copies each row, so closure() leaves the source graph unchanged.
     */
    public Graph(Graph other) {
      m_size = other.size();
      for (Rel r : Rel.values()) {
        m_graph.put(r, new double[m_size][]);
        for (int i = 0; i < m_size; i++) {
          m_graph.get(r)[i] = Arrays.copyOf(other.m_graph.get(r)[i],
              other.m_graph.get(r)[i].length);
        }
      }
    }

    Graph(int size, double dDefault) {
      m_size = size;
      for (Rel r : Rel.values()) {
        m_graph.put(r, new double[m_size][]);
        for (int i = 0; i < m_size; i++) {
          m_graph.get(r)[i] = new double[m_size];
          Arrays.fill(m_graph.get(r)[i], dDefault);
        }
      }
    }

    Map<Rel, double[][]> m_graph = new EnumMap<Rel, double[][]>(Rel.class);
    int m_size;

    /**
     * Instantiate the computed transitive closure as another graph.
     * 
     * @return The transitive closure of this graph.
     */
    public Graph closure() {
      Graph gt = new Graph(this);
      // Floyd-Warshall. The intermediate node k must be the outermost loop for the result to be
      // complete.
      for (int k = 0; k < gt.size(); k++) {
        for (int i = 0; i < gt.size(); i++) {
          for (int j = 0; j < gt.size(); j++) {
            for (Rel.Transition t : Rel.Transition.values()) {
              // Calculate the score of this TLink according to all possible
              // transitions
              double dNewScore = gt.get(t.ab)[i][k] + gt.get(t.bc)[k][j];
              if (dNewScore < gt.get(t.ac)[i][j]) {
                assert i != j || t.ac != Rel.AFTER : "Contradiction inferred by " + t 
                    + " from " + id(i) + "," + id(k) + "," + id(j); 
                gt.get(t.ac)[i][j] = dNewScore;
              }
            }
          }
        }
      }
      return gt;
    }

    /**
     * Assert that two graphs contain the same edges, modulo weights.
     * 
     * @param mt
     *          The other graph to check against.
     * @param bVerbose
     *          True if differences should be reported on standard error.
     * @return True if they are equal.
     */
    public boolean assertEqual(Graph mt, boolean bVerbose) {
      for (int i = 0; i < size(); i++)
        for (int j = 0; j < size(); j++)
          for (Rel r : Rel.values()) {
            // The EQUAL diagonal is 0 in some graphs and unset in others, so it is not compared.
            // Only presence below m_default counts, not weight.
            if (i == j && r == Rel.EQUAL) continue;
            if ((get(r)[i][j] < m_default) != (mt.get(r)[i][j] < m_default)) {
              if (bVerbose) System.err.println("Inequality: graphs disagree "
                  + "on " + id(i) + "-" + r + "-" + id(j) + ", left = "
                  + (get(r)[i][j] < m_default) + ", right = "
                  + (mt.get(r)[i][j] < m_default));
              return false;
            }
          }
      return true;
    }

    public int size() {
      return m_size;
    }

    public double[][] get(Rel r) {
      return m_graph.get(r);
    }
  }

  private class Link {
    private int m_from;
    private int m_to;
    private Rel m_rel;
    private double m_weight;

    public Link(int from, int to, Rel rel, double dWeight) {
      m_from = from;
      m_to = to;
      m_rel = rel;
      m_weight = dWeight;
    }

    public int from() {
      return m_from;
    }

    public int to() {
      return m_to;
    }

    public Rel rel() {
      return m_rel;
    }

    public double weight() {
      return m_weight;
    }

    public String toString() {
      return String.format("%s %s %s", m_idVoc.lookup(m_from), m_rel,
          m_idVoc.lookup(m_to));
    }
  }

  public SimpleTimeGraph(List<Document.TLink> links) {
    // Create the id vocabulary
    for (Document.TLink link : links) {
      m_idVoc.lookupIndex(link.from().id());
      m_idVoc.lookupIndex(link.to().id());
    }
    m_size = m_idVoc.size();
    // m_default marks "no relation". Costs count stated links on a path, so a known relation stays
    // below it, and any sum with an unknown term is at least m_default and stays unknown. Example:
    // 3 ids give m_default 4, and a two-link chain costs 2.
    m_default = m_size + 1;
    m_orig = new Graph(m_size, m_default);
    m_closure = new Graph(m_size, m_default);
    for (int i = 0; i < m_size; i++) {
      m_orig.get(Rel.EQUAL)[i][i] = 0;
      m_closure.get(Rel.EQUAL)[i][i] = 0;
    }
    m_next = new Link[m_size][];
    for (int i = 0; i < m_size; i++)
      m_next[i] = new Link[m_size];
    m_linkMap = new EnumMap<Rel, Document.TLink[][]>(Rel.class);
    for (Rel r : Rel.values()) {
      m_linkMap.put(r, new Document.TLink[m_size][]);
      for (int j = 0; j < m_size; j++)
        m_linkMap.get(r)[j] = new Document.TLink[m_size];
    }

    // Incrementally add each link
    linkloop: for (Document.TLink link : links) {
      Rel rel = null;
      int iFrom = m_idVoc.lookupIndex(link.from().id());
      int iTo = m_idVoc.lookupIndex(link.to().id());
      // Link types other than these three are skipped and recorded nowhere.
      if (link.type().equals("OVERLAP"))
        rel = Rel.EQUAL;
      else if (link.type().equals("BEFORE")) {
        // "a BEFORE b" is stored as b AFTER a, so only AFTER appears in the graphs.
        rel = Rel.AFTER;
        int tmpFrom = iFrom;
        iFrom = iTo;
        iTo = tmpFrom;
      } else if (link.type().equals("AFTER"))
        rel = Rel.AFTER;
      else
        continue linkloop;
      
      m_original.add(link);
      
      // Link map is used to retrieve the Links from m_orig and m_closure later
      m_linkMap.get(rel)[iFrom][iTo] = link;
      if (rel.isReflexive) m_linkMap.get(rel)[iTo][iFrom] = link;
      
      // A link is redundant if it is already known from the closure
      if (m_closure.get(rel)[iFrom][iTo] < m_default)
        m_redundant.add(link);

      // Collect all of the new TLinks for this Link. Store in |toAdd| until
      // the link is known to be consistent.
      List<Link> toAdd = new ArrayList<Link>();
      // The direction the new link was crossed in, for each entry of |toAdd|.
      Map<Link, Link> splitOf = new HashMap<Link, Link>();

      // Is it consistent? Until proven otherwise...
      boolean bConsistent = true;

      for (int i = 0; i < m_size && bConsistent; i++)
        for (int j = 0; j < m_size && bConsistent; j++)
          for (Rel rLeft : Rel.values())
            for (Rel rRight : Rel.values()) {
              // Check for each path ab (new), bc (existing)
              Rel ab = Rel.getTransition(rLeft, rel);
              if (ab == null) continue;
              Rel abc = Rel.getTransition(ab, rRight);
              if (abc == null) continue;

              // Calculate score of ab + bc. Also try inverted if reflexive
              double dScore = m_closure.get(rLeft)[i][iFrom] + 1
                  + m_closure.get(rRight)[iTo][j];
              Link split = new Link(iFrom, iTo, rel, 1);
              // EQUAL can be crossed in either direction.
              if (rel.isReflexive) {
                double dInv = m_closure.get(rLeft)[i][iTo] + 1
                    + m_closure.get(rRight)[iFrom][j];
                if (dInv < dScore) {
                  dScore = dInv;
                  split = new Link(iTo, iFrom, rel, 1);
                }
              }
              // Check for improvements
              if (dScore < m_closure.get(abc)[i][j]) {
                Link added = new Link(i, j, abc, dScore);
                toAdd.add(added);
                splitOf.put(added, split);
              }
              // Detect contradictions
              if (dScore < m_default && i == j && !abc.isReflexive) {
                bConsistent = false;
                System.err
                    .println("Warning: " + link + " induces an " + abc
                        + " cycle from " + id(i) + " to " + id(j) 
                        + "; dropping it.");
                m_contradiction.add(link);
              }
            }

      if (bConsistent) {
        // A stated link always costs 1, even if it was inferred before at a higher cost.
        m_closure.get(rel)[iFrom][iTo] = 1;
        m_orig.get(rel)[iFrom][iTo] = 1;
        if (rel.isReflexive) {
          m_closure.get(rel)[iTo][iFrom] = 1;
          m_orig.get(rel)[iTo][iFrom] = 1;
        }

        // The new link's own cell was just set to 1. The weight is checked again because toAdd can
        // hold several entries for one cell, all scored against the closure before this link.
        for (Link l : toAdd)
          // We just did that edge. That's not interesting for predictions.
          if (l.to() != iTo || l.from() != iFrom)
            if (l.weight() < m_closure.get(l.rel())[l.from()][l.to()]) {
              m_closure.get(l.rel())[l.from()][l.to()] = l.weight();
              // The new link is stored as the split point, in the direction the path crossed it,
              // so path() can rebuild i..split.from, the link, then split.to..j.
              Link split = splitOf.get(l);
              m_next[l.from()][l.to()] = split;
              if (l.rel().isReflexive) {
                m_closure.get(l.rel())[l.to()][l.from()] = l.weight();
                m_next[l.to()][l.from()] = new Link(split.to(), split.from(), rel, 1);
              }
            }
      }
    }
  }

  public boolean isAfter(String sIdFrom, String sIdTo) {
    int iFrom = m_idVoc.lookupIndex(sIdFrom);
    int iTo = m_idVoc.lookupIndex(sIdTo);
    return m_closure.get(Rel.AFTER)[iFrom][iTo] < m_default;
  }

  public boolean isEqual(String sIdFrom, String sIdTo) {
    int iFrom = m_idVoc.lookupIndex(sIdFrom);
    int iTo = m_idVoc.lookupIndex(sIdTo);
    return m_closure.get(Rel.EQUAL)[iFrom][iTo] < m_default;
  }

  /**
   * Queries whether a relation is inferred from transitive closure (i.e. it is
   * 'induced' rather than 'stated') as "After".
   * 
   * @param iFrom
   *          ordered index of the FROM node.
   * @param iTo
   *          ordered index of the TO node.
   * @return Whether it is induced as "After".
   */
  public boolean isInducedAsAfter(int iFrom, int iTo) {
    // True only for relations the closure has and no accepted link states. Dropped links never
    // reach m_orig.
    return m_closure.get(Rel.AFTER)[iFrom][iTo] < m_default
        && m_orig.get(Rel.AFTER)[iFrom][iTo] == m_default;
  }

  /**
   * Queries whether a relation is inferred from transitive closure (i.e. it is
   * 'induced' rather than 'stated') as "Equal".
   * 
   * @param iFrom
   *          ordered index of the FROM node.
   * @param iTo
   *          ordered index of the TO node.
   * @return Whether it is induced as "Equal".
   */
  public boolean isInducedAsEqual(int iFrom, int iTo) {
    return m_closure.get(Rel.EQUAL)[iFrom][iTo] < m_default
        && m_orig.get(Rel.EQUAL)[iFrom][iTo] == m_default;
  }

  /**
   * Queries whether this relation is in the minimal graph (i.e. does not require
   * transitive inference) as "Equal".
   * 
   * @param iFrom
   *          ordered index of the FROM node.
   * @param iTo
   *          ordered index of the TO node.
   * @return Whether it is a minimal "Equal".
   */
  public boolean isMinEqual(int iFrom, int iTo) {
    // m_min is set only by computeMinimalGraph, so this and isMinAfter need that call first.
    return m_min.get(Rel.EQUAL)[iFrom][iTo] < m_default;
  }

  /**
   * Queries whether this relation is in the minimal graph (i.e. does not require
   * transitive inference) as "After".
   * 
   * @param iFrom
   *          ordered index of the FROM node.
   * @param iTo
   *          ordered index of the TO node.
   * @return Whether it is a minimal "After".
   */
  public boolean isMinAfter(int iFrom, int iTo) {
    return m_min.get(Rel.AFTER)[iFrom][iTo] < m_default;
  }

  public int size() {
    return m_size;
  }

  public String id(int index) {
    return m_idVoc.lookup(index);
  }

  /**
   * Recursive helper function to assemble a path from one node to another.
   * 
   * @param iFrom
   *          The internal name of the source node.
   * @param iTo
   *          The internal name of the target node.
   * @param next
   *          The path recovery structure: next[i][j] is the link added when
   *          the lowest-cost path from 'i' to 'j' was found.
   * @return A list of the links included in this path, or null if there is
   *         no relation between the nodes.
   */
  private List<Link> path(int iFrom, int iTo, Link[][] next) {

    // Returns null when the ids are unrelated. When no split link was recorded, the pair adds an
    // empty list.
    boolean noLink = true;
    for (Rel r : Rel.values())
      if (m_closure.get(r)[iFrom][iTo] < m_default) noLink = false;
    if (noLink)
      return null;

    List<Link> toRet = new ArrayList<Link>();
    Link k = next[iFrom][iTo];
    if (k != null)
      if (k.to() != k.from()) {
        toRet.addAll(path(iFrom, k.from(), next));
        toRet.add(k);
        toRet.addAll(path(k.to(), iTo, next));
      }
    return toRet;
  }

  /**
   * Unrelated ids print as "null" between the two ids.
   */
  public String path(String sFromId, String sToId) {
    int iFrom = m_idVoc.lookupIndex(sFromId);
    int iTo = m_idVoc.lookupIndex(sToId);
    List<Link> path = path(iFrom, iTo, m_next);
    return sFromId + " : " + path + " : " + sToId;
  }

  /**
   * @return The set of original TLinks.
   */
  public Set<Document.TLink> original() {
    return Collections.unmodifiableSet(m_original);
  }

  /**
   * @return The set of original TLinks that were already known.
   */
  public Set<Document.TLink> redundant() {
    return Collections.unmodifiableSet(m_redundant);
  }

  /**
   * @return The set of TLinks that were contradictory.
   */
  public Set<Document.TLink> contradictions() {
    return Collections.unmodifiableSet(m_contradiction);
  }

  private List<List<Integer>> findEquivalenceClasses(Graph g) {
    List<List<Integer>> chains = new ArrayList<List<Integer>>();
    BitMask visited = new BitMask(g.size());

    // Find equivalence classes
    for (int i = 0; i < g.size(); i++)
      if (!visited.get(i)) {
        List<Integer> chain = new ArrayList<Integer>();
        Stack<Integer> stack = new Stack<Integer>();
        stack.push(i);
        while (!stack.isEmpty()) {
          // Depth-first search over EQUAL edges. Each id falls in exactly one class, and each
          // class starts with its lowest index.
          int iCur = stack.pop();
          if (visited.get(iCur)) continue;
          visited.set(iCur, true);
          chain.add(iCur);
          for (int j = 0; j < g.size(); j++)
            if (!visited.get(j))
              if (g.get(Rel.EQUAL)[iCur][j] < m_default) stack.push(j);
        }
        chains.add(chain);
      }
    return chains;
  }

  /**
   * Computes the minimal graph generating this closure. If you wish to
   * determine whether a graph would produce this closure, use the graph's
   * closure() method and then assertEqual(closure). This method will NOT throw
   * an exception if the already-computed minimal graph should for some reason
   * imply extra edges. (Such edges will be IGNORED.) You can check what they
   * would be beforehand by calling mg.closure().assertEqual(this.closure(),
   * true).
   * 
   * @param doc
   *          The document used to rank candidate links.
   */
  public void computeMinimalGraph(Document doc) {
    // Find equivalence classes
    List<List<Integer>> chains = findEquivalenceClasses(m_orig);

    // Summarize the graph
    Graph g = new Graph(chains.size(), m_default);
    // Collapses each equivalence class to one node. Edges keep the cheapest stated weight over all
    // member pairs. No EQUAL can cross classes, because classes are the EQUAL components of
    // m_orig.
    for (int i = 0; i < g.size(); i++)
      for (int j = 0; j < g.size(); j++) {
        if (i == j) continue;
        for (Integer iBoxed : chains.get(i)) {
          int iOrig = iBoxed;
          for (Integer jBoxed : chains.get(j)) {
            int jOrig = jBoxed;
            for (Rel r : Rel.values())
              if (m_orig.get(r)[iOrig][jOrig] < m_default) {
                assert r != Rel.EQUAL : "Cross equivalence class equality "
                    + id(iOrig) + " = " + id(jOrig) + " :. " + i + " = " + j;
                if (m_orig.get(r)[iOrig][jOrig] < g.get(r)[i][j])
                    g.get(r)[i][j] = m_orig.get(r)[iOrig][jOrig];
                }
              }
            }
          }
        
    // Calculate the transitive closure of the summary graph
    Graph gt = g.closure();

    // See which inferred TLinks are in the closure of its closure, and
    // remove them.
    Graph q = new Graph(g.size(), m_default);
    // q holds costs of paths of at least two steps: one summary edge, then a closure path. A
    // direct edge that such a path also reaches is implied, and 530 removes it.
    for (int k = 0; k < q.size(); k++) {
      for (int i = 0; i < q.size(); i++)
        for (int j = 0; j < q.size(); j++)
          for (Rel.Transition t : Rel.Transition.values()) {
            // Calculate the score of this TLink according to all possible
            // transitions
            double dNewScore = g.get(t.ab)[i][k] + gt.get(t.bc)[k][j];
            if (dNewScore < q.get(t.ac)[i][j]) {
              q.get(t.ac)[i][j] = dNewScore;
            }
          }
    }
    for (int i = 0; i < q.size(); i++)
      for (int j = 0; j < q.size(); j++)
        for (Rel r : Rel.values())
          if (q.get(r)[i][j] < m_default && g.get(r)[i][j] < m_default)
            g.get(r)[i][j] = m_default;

    // Create a new graph with a single representative from each class
    m_min = new Graph(m_orig.size(), m_default);
    for (int i = 0; i < g.size(); i++) 
      for (int j = 0; j < g.size(); j++)
        for (Rel r : Rel.values())
          if (g.get(r)[i][j] < m_default) {
            assert r != Rel.EQUAL : "Cross equivalence class equality";
            // Find the already-labeled link with minimum cost
            Document.TLink l = null;
            int iMinLeft = -1, iMinRight = -1;
            int iBefore = m_minimumLinks.size();
            for (Integer iBoxed : chains.get(i)) {
              int iLeft = iBoxed;
              for (Integer jBoxed : chains.get(j)) {
                int iRight = jBoxed;
                Document.TLink lbar = m_linkMap.get(r)[iLeft][iRight];
                // A strict comparison against null's cost of 100 means a pair with no link is
                // never chosen. Section time links (cost 0) win over others, and ties keep the
                // first pair found.
                if (mincost(lbar, doc) < mincost(l, doc)) {
                  l = lbar;
                  iMinLeft = iLeft;
                  iMinRight = iRight;
                }
              }
            }
            // Holds because every summary edge comes from an m_orig entry, and each such entry has
            // a m_linkMap link in the same direction and relation.
            assert l != null;
            assert !m_minimumLinks.contains(l);
            m_min.get(r)[iMinLeft][iMinRight] = g.get(r)[i][j];
            m_minimumLinks.add(l);
    // Each kept summary edge adds exactly one new TLink.
    assert m_minimumLinks.size() - 1 == iBefore
        : "Minimum set did not grow from " + iBefore + " to " 
          + m_minimumLinks.size(); 
          }
    // Connect each equivalence class with a minimum spanning tree
    for (List<Integer> chain : chains) {
      // Generate a simple MST
      List<Edge> equiv = new ArrayList<Edge>();
      List<Document.TLink> edgeMap = new ArrayList<Document.TLink>();
      Map<Integer, Node> nodeMap = new HashMap<Integer, Node>();
      for (Integer iBoxed : chain) {
        int i = iBoxed;
        Node iNode = nodeMap.get(i);
        if (iNode == null) {
          iNode = new Node(i, i);
          nodeMap.put(i, iNode);
        }
        for (Integer jBoxed : chain) {
          int j = jBoxed;
          Node jNode = nodeMap.get(j);
          if (jNode == null) {
            jNode = new Node(j, j);
            nodeMap.put(j, jNode);
          }
          if (i == j) continue;
          Document.TLink l = m_linkMap.get(Rel.EQUAL)[i][j];
          // Cost 100 for pairs with no stated EQUAL. The class is connected by stated EQUAL links,
          // so a minimum spanning tree needs none of them.
          equiv.add(new Edge(iNode, jNode, mincost(l, doc), edgeMap.size()));
          edgeMap.add(l);
        }
      }
      List<Edge> mst = Kruskal.getMST(nodeMap.values(), equiv);
      // A class of n ids needs n - 1 EQUAL links. A single id gets none.
      assert mst.size() == chain.size() - 1;
      for (Edge e : mst) {
        // Written in both directions, matching how EQUAL is stored elsewhere.
        m_min.get(Rel.EQUAL)[e.from.name()][e.to.name()] = 1;
        m_min.get(Rel.EQUAL)[e.to.name()][e.from.name()] = 1;
        Document.TLink l = edgeMap.get(e.code);
        if (l != null) m_minimumLinks.add(l);
        else assert false :
          String.format("Error: needed to make up a link %s=%s to complete "
              + "equivalent class %s%n", m_idVoc.lookup(e.from.name()), 
              m_idVoc.lookup(e.to.name()), TokUtils.appendVoc(chain, 
                  ",", m_idVoc));
      }
    }
  }

  /**
   * @param lbar
   *          The candidate link, possibly null.
   * @param doc
   *          The document the link belongs to.
   * @return 100 for a missing link, 0 for a section time link, 1 otherwise.
   */
  private int mincost(Document.TLink lbar, Document doc) {
    if (lbar == null) {
      return 100;
    }
    if (lbar.isSectime(doc)) {
      return 0;
    }
    return 1;
  }

  // Counts the links of the minimal graph and how many of them are in the
  // closure of toClose.
  Pair<Integer, Integer> minInClosure(SimpleTimeGraph toClose) {
    assert m_min != null;
    // Map internal index from this vocabulary to internal index from the
    // toClose vocabulary
    Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
    for (int i = 0; i < m_idVoc.size(); i++) {
      String id = m_idVoc.lookup(i);
      Integer mapped = toClose.m_idVoc.lookupIndex(id);
      if (mapped != null) indexMap.put(i, mapped);
    }
    // Compare the graphs
    int iNumMin = 0, iNumMatch = 0;
    for (Rel r : Rel.values()) 
      for (int i = 0; i < size(); i++) 
        for (int j = 0; j < size(); j++) 
          if (r != Rel.EQUAL || i < j) 
            if (m_min.get(r)[i][j] < m_default) {
              iNumMin++;
              Integer ci = indexMap.get(i), cj = indexMap.get(j);
              // Ids missing from toClose still count in iNumMin but never match.
              if (ci != null && cj != null
                  && ci < toClose.size() && cj < toClose.size() 
                  && toClose.m_closure.get(r)[ci][cj] < toClose.m_default)
                iNumMatch++;
            }
    // Returns the number of minimal links, then how many of them toClose's closure contains.
    return Pair.of(iNumMin, iNumMatch);
  }

  /**
   * @return The set of TLinks in the minimal graph.
   */
  public Set<Document.TLink> minimal() {
    return Collections.unmodifiableSet(m_minimumLinks);
  }

}
