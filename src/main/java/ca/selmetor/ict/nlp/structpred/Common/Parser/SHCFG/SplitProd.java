package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A grammar production (a hyperedge signature) with log scores for every combination of splits of
 * the tags at the left, right and middle of its span: splits()[iLeft][iRight][iMid]. A position
 * whose tag the production does not carry has a single split. The left and right splits belong
 * to the parent; the middle split is the one the production introduces.
 */
public class SplitProd implements Serializable {
	private static final long serialVersionUID = 1L;
	String m_sig;
	String m_parent;
	String m_leftTag;
	String m_midTag;
	String m_rightTag;
	double[][][] m_splits;
	boolean m_terminal = false;
	
	SplitProd(String sSig, String sLeftTag, String sMidTag, String sRightTag, 
			int iLeftCnt, int iRightCnt, int iMidCnt, double dInit) {
		m_sig = sSig;
		m_parent = sSig.split(" ")[0];
		m_leftTag = sLeftTag;
		m_midTag = sMidTag;
		m_rightTag = sRightTag;
		m_splits = new double[iLeftCnt][iRightCnt][iMidCnt];
		fill(dInit);
	}
	
	/**
	 * Same production and shape as other, every entry set to dInit.
	 */
	SplitProd(SplitProd other, double dInit) {
		this(other.m_sig, other.m_leftTag, other.m_midTag, other.m_rightTag, 
				other.leftCnt(), other.rightCnt(), other.midCnt(), dInit);
		m_terminal = other.m_terminal;
	}
	
	void fill(double d) {
		for (double[][] rgd2 : m_splits)
			for (double[] rgd : rgd2)
				Arrays.fill(rgd, d);
	}
	
	public String sig() { return m_sig; }
	public String parent() { return m_parent; }
	public String leftTag() { return m_leftTag; }
	public String midTag() { return m_midTag; }
	public String rightTag() { return m_rightTag; }
	
	public int leftCnt() { return m_splits.length; }
	public int rightCnt() { return m_splits[0].length; }
	public int midCnt() { return m_splits[0][0].length; }
	
	public double[][][] splits() { return m_splits; }
	
	/**
	 * Log of the summed (exponentiated) entries.
	 */
	double logTotal() {
		double dTotal = Double.NEGATIVE_INFINITY;
		for (double[][] rgd2 : m_splits)
			for (double[] rgd : rgd2)
				for (double d : rgd)
					dTotal = MathUtils.log_add(dTotal, d);
		return dTotal;
	}
	
	/**
	 * Adds (in log space) other's entries to this one's; the shapes must match.
	 */
	void logAppend(SplitProd other) {
		for (int iLeft = 0; iLeft < leftCnt(); iLeft++)
			for (int iRight = 0; iRight < rightCnt(); iRight++)
				for (int iMid = 0; iMid < midCnt(); iMid++)
					m_splits[iLeft][iRight][iMid] = MathUtils.log_add(m_splits[iLeft][iRight][iMid], 
							other.m_splits[iLeft][iRight][iMid]);
	}
	
	@Override
	public String toString() {
		return String.format("%s : %s %s %s", m_sig, leftCnt(), rightCnt(), midCnt());
	}
}
