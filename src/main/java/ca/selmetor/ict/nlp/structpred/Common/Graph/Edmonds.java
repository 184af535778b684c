package ca.selmetor.ict.nlp.structpred.Common.Graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chu-Liu/Edmonds: the branching (directed spanning tree) of least total weight rooted at a given
 * node: each node other than the root gets exactly one incoming edge. The root must reach every
 * node (callers add an edge from the root to each node).
 */
public class Edmonds {

  /** An edge over contracted node ids that remembers the original edge it stands for. */
  private static class Arc {
    final int from, to;
    final double weight;
    final Edge orig;

    Arc(int argFrom, int argTo, double argWeight, Edge argOrig) {
      from = argFrom;
      to = argTo;
      weight = argWeight;
      orig = argOrig;
    }
  }

  public AdjacencyList getMinBranching(Node root, AdjacencyList list) {
    Map<Node, Integer> ids = new HashMap<Node, Integer>();
    ids.put(root, 0);
    List<Edge> edges = list.getAllEdges();
    for (Edge e : edges) {
      if (!ids.containsKey(e.from)) ids.put(e.from, ids.size());
      if (!ids.containsKey(e.to)) ids.put(e.to, ids.size());
    }
    List<Arc> arcs = new ArrayList<Arc>();
    for (Edge e : edges) {
      arcs.add(new Arc(ids.get(e.from), ids.get(e.to), e.weight, e));
    }
    AdjacencyList branching = new AdjacencyList();
    for (Arc a : minBranching(ids.size(), 0, arcs)) {
      branching.addEdge(a.orig.from, a.orig.to, a.orig.weight, a.orig.code);
    }
    return branching;
  }

  private List<Arc> minBranching(int iNodes, int iRoot, List<Arc> arcs) {
    // cheapest incoming arc of every node; self loops and arcs into the root never count
    Arc[] best = new Arc[iNodes];
    for (Arc a : arcs) {
      if (a.from == a.to || a.to == iRoot) continue;
      if (best[a.to] == null || a.weight < best[a.to].weight) best[a.to] = a;
    }
    // look for a cycle among the chosen arcs
    int[] cycleId = new int[iNodes];
    Arrays.fill(cycleId, -1);
    int[] visit = new int[iNodes];
    Arrays.fill(visit, -1);
    int iCycles = 0;
    for (int i = 0; i < iNodes; i++) {
      int v = i;
      while (v != iRoot && visit[v] == -1 && best[v] != null) {
        visit[v] = i;
        v = best[v].from;
      }
      if (v != iRoot && visit[v] == i && best[v] != null && cycleId[v] == -1) {
        // v lies on a cycle: mark its members
        for (int u = best[v].from; u != v; u = best[u].from) {
          cycleId[u] = iCycles;
        }
        cycleId[v] = iCycles;
        iCycles++;
      }
    }
    List<Arc> result = new ArrayList<Arc>();
    if (iCycles == 0) {
      for (Arc a : best) {
        if (a != null) result.add(a);
      }
      return result;
    }
    // contract every cycle into one node; the others keep a node of their own
    int[] newId = new int[iNodes];
    int iNewNodes = iCycles;
    for (int v = 0; v < iNodes; v++) {
      newId[v] = cycleId[v] != -1 ? cycleId[v] : iNewNodes++;
    }
    List<Arc> contracted = new ArrayList<Arc>();
    Map<Arc, Arc> underlying = new HashMap<Arc, Arc>();
    for (Arc a : arcs) {
      int u = newId[a.from], v = newId[a.to];
      if (u == v) continue;
      // entering a cycle replaces that node's chosen arc, so it costs only the difference
      double dWeight = cycleId[a.to] != -1 ? a.weight - best[a.to].weight : a.weight;
      Arc c = new Arc(u, v, dWeight, a.orig);
      contracted.add(c);
      underlying.put(c, a);
    }
    boolean[] entered = new boolean[iCycles];
    for (Arc c : minBranching(iNewNodes, newId[iRoot], contracted)) {
      Arc a = underlying.get(c);
      result.add(a);
      if (cycleId[a.to] != -1) {
        entered[cycleId[a.to]] = true;
        // the cycle arc into a.to is the one dropped
        best[a.to] = null;
      }
    }
    // keep the remaining arcs of every cycle the branching reaches
    for (int v = 0; v < iNodes; v++) {
      if (cycleId[v] != -1 && entered[cycleId[v]] && best[v] != null) result.add(best[v]);
    }
    return result;
  }
}
