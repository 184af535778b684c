/*
 * A graph node identified by its integer name. Its code plays no part in equality, hashing or
 * ordering.
 */
package ca.selmetor.ict.nlp.structpred.Common.Graph;

public class Node implements Comparable<Node> {
  final int name;
  final int code;

  public Node(int argName, int argCode) {
    name = argName;
    code = argCode;
  }

  public int name() { return name; }

  public int compareTo(Node o) {
    return name - o.name;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Node) {
      Node o = (Node) obj;
      return name == o.name;
    } else {
      return false;
    }
  }
  
  @Override
  public int hashCode() {
    // Hashing by name alone keeps the hash consistent with equals.
    return name;
  }

  @Override
  public String toString() {
    return String.format("%s", name);
  }
}
