/*
 * Records which of a fixed number of source positions are covered, keeping the length separately
 * because a BitSet does not; strings of 0 and 1 characters convert both ways.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import java.util.BitSet;

public class CoverageVector
{
	private int m_len;
	private BitSet m_bits;
	
	public CoverageVector(int len)
	{
		m_len = len;
		m_bits = new BitSet();
	}	
	
	public CoverageVector(BitSet cov, int len)
	{
		m_bits = new BitSet();
		// Copies cov, so later changes to cov do not reach this vector.
		m_bits.or(cov);
		m_len = len;
	}
	
	public CoverageVector(String sLine)
	{
		m_bits = new BitSet();
		int iIndex = 0;
		for (char c : sLine.toCharArray())
		{
			if (c == '1')
				m_bits.set(iIndex);
			++iIndex;
		}		
		m_len = iIndex;
	}
	
	public BitSet bits()
	{
		return (m_bits);
	}
	
	public int size()
	{
		return (m_len);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < m_len; ++i)
		{
			sb.append(m_bits.get(i) ? 1 : 0);
		}
		
		return (sb.toString());
	}
}
