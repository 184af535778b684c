/*
 * A dense square matrix of directed edge weights, indexed [from][to]. Every entry starts at one
 * default value and can then be set one at a time.
 */
package ca.selmetor.ict.nlp.structpred.Common.Graph;

import java.util.Arrays;

public class AdjacencyMatrix implements IGraph {
  double[][] m_weights;
  int m_size;

  @Override
  public double edgeWeight(int iFrom, int iTo) {
    return m_weights[iFrom][iTo];
  }

  public AdjacencyMatrix(int size, double defaultWeight) {
    m_size = size;
    m_weights = new double[size][size];
    for (int i = 0; i < size; i++) {
      Arrays.fill(m_weights[i], defaultWeight);
    }
  }

  /**
   * Copies each row, so later setEdgeWeight calls on either matrix do not affect the other.
   */
  public AdjacencyMatrix(AdjacencyMatrix other) {
    m_size = other.m_size;
    m_weights = new double[m_size][];
    for (int i = 0; i < m_size; i++) {
      m_weights[i] = Arrays.copyOf(other.m_weights[i], m_size);
    }
  }

  public void setEdgeWeight(int iFrom, int iTo, double dVal) {
    m_weights[iFrom][iTo] = dVal;
  }

  @Override
  public int size() {
    return m_size;
  }
}
