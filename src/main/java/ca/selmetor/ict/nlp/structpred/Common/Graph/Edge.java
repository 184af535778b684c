/*
 * An immutable directed edge between two nodes, with a weight and an extra integer code. Edges
 * order by weight alone.
 */
package ca.selmetor.ict.nlp.structpred.Common.Graph;

public class Edge implements Comparable<Edge> {

  public final Node from;
  public final Node to;
  public final double weight;
  public final int code;

  public Edge(Node argFrom, Node argTo, double argWeight, int argCode) {
    from = argFrom;
    to = argTo;
    weight = argWeight;
    code = argCode;
  }
  public Edge(Edge other) {
    this(other.from, other.to, other.weight, other.code);
  }

  /**
   * Endpoints and code are ignored, so two different edges of equal weight compare as 0.
   */
  public int compareTo(Edge argEdge) {
    return Double.compare(weight, argEdge.weight);
  }

  public String toString() {
    return String.format("%s->%s:%s:%s", from, to, weight, code);
  }

}
