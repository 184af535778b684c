package ca.selmetor.ict.nlp.structpred.Common.Graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kruskal's minimum spanning tree (a forest when the graph is not connected). Edges are taken as
 * undirected; among equal weights the earlier edge in the list wins.
 */
public class Kruskal {

  public static List<Edge> getMST(Collection<Node> nodes, List<Edge> edges) {
    // union-find over the nodes
    Map<Node, Node> parent = new HashMap<Node, Node>();
    for (Node n : nodes) {
      parent.put(n, n);
    }
    List<Edge> sorted = new ArrayList<Edge>(edges);
    Collections.sort(sorted);
    List<Edge> mst = new ArrayList<Edge>();
    for (Edge e : sorted) {
      Node a = find(parent, e.from), b = find(parent, e.to);
      if (!a.equals(b)) {
        parent.put(a, b);
        mst.add(e);
      }
    }
    return mst;
  }

  private static Node find(Map<Node, Node> parent, Node n) {
    Node p = parent.get(n);
    if (p == null) {
      parent.put(n, n);
      return n;
    }
    if (p.equals(n)) return n;
    Node r = find(parent, p);
    parent.put(n, r);
    return r;
  }
}
