/*
 * A growable array of booleans. Reads past the end return false, and writes past the end extend
 * the array to fit.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.Arrays;

/**
 * Resizable bit vector
 */
public class BitMask {
	private boolean[] m_bools;
	
	public BitMask(int iCount) {
		m_bools = new boolean[iCount];
		Arrays.fill(m_bools, false);
	}
	
	public boolean get(int i) {
		if(i < m_bools.length)
			return m_bools[i];
		else
			return false;
	}

	public void set(int i, boolean b) {
		if(i >= m_bools.length)
			m_bools = Arrays.copyOf(m_bools, i+1);
		m_bools[i] = b;
	}
	
	public int size() {
		return m_bools.length;
	}
}
