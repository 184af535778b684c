package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds spans where adjacent spans meet at a shared endpoint (one span's snd equals the next
 * span's fst), as isTopInverted assumes.
 */
public class PermutationStack {
	private int m_maxOrder;
	public PermutationStack(int iMaxOrder) {
		m_maxOrder = iMaxOrder;
	}
	
	List<Point> m_stack = new ArrayList<Point>();
	
	public int size() {
		return m_stack.size();
	}
	
	public void push(Point p) {
		m_stack.add(p);
	}
	
	// Merges the top stack elements into one span once they cover a contiguous range;
	// returns the number of elements merged, or 0 if no reduction was possible
	public int reduce() {
		// Requires a non-empty stack. Example: (0,2),(3,5),(2,3) gives widths 1+2 = 3 over the
		// hull 2..5, so the top two merge into (2,5) and 2 is returned.
		int iOrder = 1;
		int iCur = m_stack.size() - 1;
		int iMin = m_stack.get(iCur).fst;
		int iMax = m_stack.get(iCur).snd;
		int iSize = iMax - iMin;
		// A value of -1 means no limit. The shortest contiguous window from the top wins, and only
		// one merge happens per call.
		while (iCur > 0 && (m_maxOrder == -1 || iOrder < m_maxOrder)) {
			iOrder++;
			iCur--;
			Point pCur = m_stack.get(iCur);
			iMin = Math.min(iMin, pCur.fst);
			iMax = Math.max(iMax, pCur.snd);
			iSize += pCur.snd - pCur.fst;
			if (iSize == iMax - iMin) {
				for (int i = m_stack.size() - 1; i >= iCur; --i)
					m_stack.remove(i);
				m_stack.add(new Point(iMin, iMax));
				return iOrder;
			}
		}
		return 0;
	}
	
	// true if the top span ends where the span below it starts,
	// i.e. the two top elements are in inverted order
	public boolean isTopInverted() {
		if (m_stack.size() > 1) {
			int iTop = m_stack.size() - 1;
			if (m_stack.get(iTop).snd == m_stack.get(iTop - 1).fst)
				return true;
		}
		return false;
	}
	
	public Point top() {
		if (m_stack.size() > 0)
			return m_stack.get(m_stack.size() - 1);
		else
			return null;
	}
	
	public String toString() {
		return m_stack.toString();
	}
}
