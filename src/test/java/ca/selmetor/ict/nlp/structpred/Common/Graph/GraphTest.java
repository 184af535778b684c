package ca.selmetor.ict.nlp.structpred.Common.Graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class GraphTest {

  /** brute force: cheapest choice of one incoming edge per non-root node that forms a tree */
  private static double bestArborescence(int n, List<Edge> edges, int[] choice, int v) {
    if (v == n) {
      double dCost = 0;
      for (int u = 1; u < n; u++) {
        Edge e = edges.get(choice[u]);
        // every node must reach the root 0 by following parents
        int w = u, steps = 0;
        while (w != 0 && steps++ <= n) w = edges.get(choice[w]).from.name();
        if (w != 0) return Double.POSITIVE_INFINITY;
        dCost += e.weight;
      }
      return dCost;
    }
    double dBest = Double.POSITIVE_INFINITY;
    for (int i = 0; i < edges.size(); i++) {
      if (edges.get(i).to.name() != v) continue;
      choice[v] = i;
      dBest = Math.min(dBest, bestArborescence(n, edges, choice, v + 1));
    }
    return dBest;
  }

  @Test
  public void edmondsFindsTheMinimumBranchingOnRandomGraphs() {
    Random rand = new Random(7);
    for (int iTrial = 0; iTrial < 200; iTrial++) {
      int n = 2 + rand.nextInt(4);
      Node[] nodes = new Node[n];
      for (int i = 0; i < n; i++) nodes[i] = new Node(i, i);
      AdjacencyList g = new AdjacencyList();
      List<Edge> edges = new ArrayList<Edge>();
      for (int i = 0; i < n; i++) {
        for (int j = 1; j < n; j++) {
          // the root reaches everything (expensively); other pairs are sparse and cheap
          if (i == j || (i != 0 && rand.nextInt(3) == 0)) continue;
          double w = i == 0 ? 20 : 1 + rand.nextInt(6);
          g.addEdge(nodes[i], nodes[j], w, edges.size());
          edges.add(new Edge(nodes[i], nodes[j], w, edges.size()));
        }
      }
      List<Edge> tree = new Edmonds().getMinBranching(nodes[0], g).getAllEdges();
      assertEquals(n - 1, tree.size());
      Set<Integer> entered = new HashSet<Integer>();
      double dCost = 0;
      for (Edge e : tree) {
        assertTrue("edge not from the graph: " + e, edges.get(e.code).from.equals(e.from)
            && edges.get(e.code).to.equals(e.to));
        assertTrue("two parents for " + e.to, entered.add(e.to.name()));
        dCost += e.weight;
      }
      assertEquals(bestArborescence(n, edges, new int[n], 1), dCost, 1e-9);
    }
  }

  @Test
  public void edmondsBreaksTheCheapCycle() {
    Node r = new Node(0, 0), a = new Node(1, 1), b = new Node(2, 2), c = new Node(3, 3);
    AdjacencyList g = new AdjacencyList();
    g.addEdge(r, a, 10, 0);
    g.addEdge(r, b, 12, 1);
    g.addEdge(r, c, 15, 2);
    // a -> b -> c -> a is the cheapest way into each node, but it is a cycle
    g.addEdge(a, b, 1, 3);
    g.addEdge(b, c, 1, 4);
    g.addEdge(c, a, 1, 5);
    Set<Integer> codes = new HashSet<Integer>();
    for (Edge e : new Edmonds().getMinBranching(r, g).getAllEdges()) codes.add(e.code);
    // enter the cycle at a (10 - 1 extra) and keep b, c: 10 + 1 + 1
    assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 3, 4)), codes);
  }

  @Test
  public void kruskalBuildsTheLightestSpanningTree() {
    Node[] n = new Node[4];
    List<Node> nodes = new ArrayList<Node>();
    for (int i = 0; i < 4; i++) nodes.add(n[i] = new Node(i, i));
    List<Edge> edges = new ArrayList<Edge>();
    // a square 0-1-2-3 with one diagonal; the three cheapest edges 0-1, 1-2, 0-2 form a cycle
    edges.add(new Edge(n[0], n[1], 1, 0));
    edges.add(new Edge(n[1], n[2], 1, 1));
    edges.add(new Edge(n[0], n[2], 1, 2));
    edges.add(new Edge(n[2], n[3], 7, 3));
    edges.add(new Edge(n[3], n[0], 4, 4));
    edges.add(new Edge(n[1], n[0], 0, 5));
    List<Edge> mst = Kruskal.getMST(nodes, edges);
    assertEquals(3, mst.size());
    double dCost = 0;
    Set<Integer> codes = new HashSet<Integer>();
    for (Edge e : mst) {
      dCost += e.weight;
      codes.add(e.code);
    }
    // 1->0 (0), then one of the weight-1 edges out of the cycle, then 3-0 (4)
    assertEquals(5.0, dCost, 0);
    assertTrue(codes.contains(5) && codes.contains(4) && !codes.contains(3));
    assertTrue(codes.contains(1) || codes.contains(2));
  }
}
