package ca.selmetor.ict.nlp.structpred.Common.Graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sparse list form of a directed graph beside AdjacencyMatrix: each source node keeps the list of
 * its outgoing edges, in the order they were added.
 */
public class AdjacencyList {
  private Map<Node, List<Edge>> m_adjacencies = new LinkedHashMap<Node, List<Edge>>();

  public void addEdge(Node from, Node to, double weight, int code) {
    List<Edge> list = m_adjacencies.get(from);
    if (list == null) {
      list = new ArrayList<Edge>();
      m_adjacencies.put(from, list);
    }
    list.add(new Edge(from, to, weight, code));
  }

  /**
   * @return every edge, grouped by source node in the order the sources first appeared
   */
  public List<Edge> getAllEdges() {
    List<Edge> edges = new ArrayList<Edge>();
    for (List<Edge> list : m_adjacencies.values()) {
      edges.addAll(list);
    }
    return edges;
  }
}
