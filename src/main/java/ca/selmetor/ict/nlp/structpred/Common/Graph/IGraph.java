/*
 * A graph of size() nodes whose weight is looked up by an ordered pair of integer indices.
 */
package ca.selmetor.ict.nlp.structpred.Common.Graph;

public interface IGraph {
  double edgeWeight(int iFrom, int iTo);
  int size();
}
