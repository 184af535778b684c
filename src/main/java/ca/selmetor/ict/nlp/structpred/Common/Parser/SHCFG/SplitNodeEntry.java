package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import java.util.Arrays;

/**
 * Log scores of a hypernode for every combination of splits of its left and right tags:
 * splits()[iLeft][iRight]. A node without a tag on one side has a single split there.
 */
public class SplitNodeEntry {
	double[][] m_splits;
	
	public SplitNodeEntry(int iLeftCnt, int iRightCnt, double dInit) {
		m_splits = new double[iLeftCnt][iRightCnt];
		for (double[] rgd : m_splits)
			Arrays.fill(rgd, dInit);
	}
	
	public double[][] splits() { return m_splits; }
	
	public int leftCnt() { return m_splits.length; }
	
	public int rightCnt() { return m_splits[0].length; }
	
	/**
	 * The entry of a node seen from a hyperedge whose split indices are iLeft and iRight; a side
	 * with a single split always reads index 0.
	 */
	double get(int iLeft, int iRight) {
		return m_splits[leftCnt() > 1 ? iLeft : 0][rightCnt() > 1 ? iRight : 0];
	}
	
	void set(int iLeft, int iRight, double d) {
		m_splits[leftCnt() > 1 ? iLeft : 0][rightCnt() > 1 ? iRight : 0] = d;
	}
}
