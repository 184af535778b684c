/*
 * All-pairs shortest paths over an IGraph, computed eagerly in the constructor by the k-i-j triple
 * loop. For each pair it keeps the best weight and one intermediate node used to rebuild the path.
 * edgeWeight therefore returns shortest distances, not the source graph's direct edges.
 */
package ca.selmetor.ict.nlp.structpred.Common.Graph;

import java.util.ArrayList;
import java.util.List;

/** a.k.a - Floyd-Warshall */
public class TransitiveClosure implements IGraph {
    double[][] m_weights;
    int[][] m_next;
    int m_size;

    public TransitiveClosure(IGraph g) {
        m_size = g.size();
        m_weights = new double[g.size()][g.size()];
        m_next = new int[g.size()][g.size()];

        for (int i = 0; i < g.size(); i++) {
            for (int j = 0; j < g.size(); j++) {
                m_weights[i][j] = g.edgeWeight(i, j);
                // -1 means no intermediate node, so the best route is the direct edge.
                m_next[i][j] = -1;
            }
        }

        // O(n^3)
        for (int k = 0; k < g.size(); k++) {
            for (int i = 0; i < g.size(); i++) {
                for (int j = 0; j < g.size(); j++) {
                    // Example: w[0][1]=2, w[1][2]=3, w[0][2]=10; at k=1 the sum 5 beats 10, so
                    // w[0][2]=5 and next[0][2]=1.
                    double dNewWeight = m_weights[i][k] + m_weights[k][j];
                    if (dNewWeight < m_weights[i][j]) {
                        m_weights[i][j] = dNewWeight;
                        m_next[i][j] = k;
                    }
                }
            }
        }
    }

    @Override
    public double edgeWeight(int iFrom, int iTo) {
        return m_weights[iFrom][iTo];
    }

    @Override
    public int size() {
        return m_size;
    }

    public List<Integer> path(int iFrom, int iTo) {
        // A positive-infinite distance means the pair is unreachable, and null is returned.
        if (m_weights[iFrom][iTo] > 0
                && Double.isInfinite(m_weights[iFrom][iTo])) {
            return null;
        }

        List<Integer> toRet = new ArrayList<Integer>();
        int k = m_next[iFrom][iTo];
        if (k != -1) {
            // Only intermediate nodes are listed, without endpoints: a direct edge gives an empty
            // list, and 0 to 2 through 1 gives [1].
            toRet.addAll(path(iFrom, k));
            toRet.add(k);
            toRet.addAll(path(k, iTo));
        }
        return toRet;
    }
}
