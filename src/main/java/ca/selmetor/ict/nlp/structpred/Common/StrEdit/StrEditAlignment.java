/*
 * Stores a sequence of scored edit operations with their running total score, and prints the
 * source and target sides as two space-separated rows.
 */
package ca.selmetor.ict.nlp.structpred.Common.StrEdit;

import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StrEditAlignment
{
	public class StrEditOp
	{
		String src;
		String tgt;
		int    maxLen;
		double score;
		
		StrEditOp(String s, String t, double scr)
		{
			src = s; 
			tgt = t; 
			// Both sides of an operation are padded to this width, so matching source and target
			// entries line up in the two rows.
			maxLen = Math.max(s.length(), t.length());
			score = scr;
		}
		
		public String src() { return src; }
		public String tgt() { return tgt; }
		public double score() { return score; }
		
		String printSrc() {
			return WordUtils.padLeft(src, maxLen);
		}
		
		String printTgt() {
			return WordUtils.padLeft(tgt, maxLen);
		}
	}
	List<StrEditOp> m_ops = new ArrayList<StrEditOp>();
	double m_score = 0;
	
	public void addOp(String sSrc, String sTgt, double score) {
		m_ops.add(new StrEditOp(sSrc, sTgt, score));
		m_score += score;
	}
	
	/**
	 * A read-only view; operations can be added only through addOp, which keeps m_score equal to
	 * the sum of the operation scores.
	 */
	public List<StrEditOp> ops() { return Collections.unmodifiableList(m_ops); }
	
	/**
	 * The first row holds the padded source sides and the second the padded target sides,
	 * separated by a platform line break.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean bFirst = true;
		for (StrEditOp op : m_ops) {
			if (bFirst) { 
				bFirst = false;
			} else {
				sb.append(" ");
			}
			sb.append(op.printSrc());
		}
		sb.append(String.format("%n"));
		bFirst = true;
		for (StrEditOp op : m_ops) {
			if (bFirst) { 
				bFirst = false;
			} else {
				sb.append(" ");
			}
			sb.append(op.printTgt());
		}
		return sb.toString();
	}
	
	public double score() { return m_score; }
}
