/*
 * Stores one utterance as its characters without spaces plus two boundary masks, the gold one read
 * from a spaced string and the current one changed by the samplers. For a gap, a MarkovBlanket
 * gives the word containing it, its two halves, and for the bigram sampler the neighbouring words,
 * all read from the current mask. Printing, word lists and span sets are all derived from a mask.
 */
package ca.selmetor.ict.nlp.structpred.WordSeg;

import ca.selmetor.ict.nlp.structpred.Common.Collections.BitMask;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;

import java.util.HashSet;
import java.util.Set;

public class Utterance
{
	/**
	 * Bit i of either mask stands for the gap between characters i and i+1, so n characters give a
	 * mask of n-1 bits.
	 */
	private char[] m_data;
	private BitMask m_goldSeg; // set bit means split
	private BitMask m_curSeg; // set bit means split
	
	/**
	 * Marks the start and end of an utterance as context; MarkovBlanket and ProbEosWrapper compare
	 * it by reference.
	 */
	public static final String END = "$";
	
	public class MarkovBlanket
	{
		public String noSplit;
		public String left;
		public String right;
		public String leftCon;
		public String rightCon;
		public boolean uttFinal;
		
		MarkovBlanket(String sNoSplit, String sLeft, String sRight, boolean bUttFinal)
		{
			this.noSplit = sNoSplit;
			this.left = sLeft;
			this.right = sRight;
			
			this.leftCon = null;
			this.rightCon = null;
			
			this.uttFinal = bUttFinal;
		}
		
		MarkovBlanket(String sNoSplit, String sLeft, String sRight, String sLeftCon, String sRightCon)
		{
			this.noSplit = sNoSplit;
			this.left = sLeft;
			this.right = sRight;
			
			this.leftCon = sLeftCon;
			this.rightCon = sRightCon;
			
			this.uttFinal = this.rightCon == END;
		}
	}
	
	
	public BitMask goldSeg()
	{
		return m_goldSeg;
	}
	
	public BitMask curSeg()
	{
		return m_curSeg;
	}
	
	public char[] data()
	{
		return m_data;
	}
	
	public Utterance(String sGoldStr)
	{
		int iNonSpaces = 0;
		for (int i = 0; i < sGoldStr.length(); i++)
			if (sGoldStr.charAt(i) != ' ') iNonSpaces++;
		
		m_data = new char[iNonSpaces];
		
		m_curSeg = new BitMask(iNonSpaces-1);
		// Each space sets the bit of the character before it: "ab cd" gives data abcd with bit 1
		// set.
		m_goldSeg = new BitMask(iNonSpaces-1);
		
		int iCurPos = -1;
		for (int i = 0; i < sGoldStr.length(); i++)
		{
			if (sGoldStr.charAt(i) != ' ')
			{
				m_data[++iCurPos] = sGoldStr.charAt(i);
			}
			else
			{
				m_goldSeg.set(iCurPos, true);
			}
		}
	}
	
	
	public Utterance(String sGoldStr, String sCurStr)
	{
		this(sGoldStr);
		readCurSeg(sCurStr);
	}
	
	
	
	public void readCurSeg(String sCurStr)
	{
		// Only sets bits, so any bit already set in the current mask stays set.
		assert !sCurStr.startsWith(" ");
		
		int iPos = -1;
		for (int i = 0; i < sCurStr.length(); i++)
		{
			char c = sCurStr.charAt(i);
			if (c == ' ')
				m_curSeg.set(iPos, true);
			else
			{
				iPos++;
				assert c == m_data[iPos];
			}
		}
	}

	
	public String printSeg(BitMask seg)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m_data.length; i++)
		{
			sb.append(m_data[i]);
			if (seg.get(i))
				sb.append(' ');
		}
		return sb.toString();
	}
	
	
	public Set<Pair<Integer, Integer>> getWordIndices(BitMask seg)
	{
		Set<Pair<Integer, Integer>> toRet = new HashSet<Pair<Integer,Integer>>();
		
		int iLeft = 0;
		
		for (int i = 0; i < m_data.length-1; i++)
		{
			// Each pair holds the inclusive start and end of a word; "ab cd" with bit 1 set gives
			// (0,1) and (2,3).
			if (seg.get(i))
			{
				toRet.add(Pair.of(iLeft, i));
				iLeft = i+1;
			}
		}
		toRet.add(Pair.of(iLeft, m_data.length-1));
		
		return toRet;
	}
	
	
	public MarkovBlanket getBlanket(int iSplitPos)
	{
		assert(iSplitPos < m_curSeg.size());
	
		// Both walks skip the bit at iSplitPos itself, so the strings do not depend on the current
		// reading. With abcde, only bit 0 set and iSplitPos 2, the word is bcde, split into bc and
		// de, and it is utterance-final.
		int iLeft = iSplitPos; 
		while (iLeft > 0 && !m_curSeg.get(iLeft-1) )
			iLeft--;

		int iRight = iSplitPos+1; 
		while (iRight < m_curSeg.size() && !m_curSeg.get(iRight) )
			iRight++;
		
		String sNoSplit = new String(m_data, iLeft, iRight-iLeft+1);
		String sLeft = new String(m_data, iLeft, iSplitPos-iLeft+1);
		String sRight = new String(m_data, iSplitPos+1, iRight-iSplitPos);
		
		boolean bUttFinal = iRight == m_curSeg.size();
		
		return new MarkovBlanket(sNoSplit, sLeft, sRight, bUttFinal);
	}
	
	public MarkovBlanket getBlanketInContext(int iSplitPos)
	{
		assert(iSplitPos < m_curSeg.size());
	
		int iLeft = iSplitPos; 
		while (iLeft > 0 && !m_curSeg.get(iLeft-1) )
			iLeft--;

		int iRight = iSplitPos+1; 
		while (iRight < m_curSeg.size() && !m_curSeg.get(iRight) )
			iRight++;
		
		String sNoSplit = new String(m_data, iLeft, iRight-iLeft+1);
		String sLeft = new String(m_data, iLeft, iSplitPos-iLeft+1);
		String sRight = new String(m_data, iSplitPos+1, iRight-iSplitPos);
		
		// With abcde, bits 0 and 3 set and iSplitPos 2, the word is bcd with halves bc and d,
		// leftCon is a and rightCon is e; at either edge of the utterance the context is END.
		int iFurtherLeft = iLeft-1;
		while (iFurtherLeft > 0 && !m_curSeg.get(iFurtherLeft-1))
			iFurtherLeft--;
		
		String sLeftCon = END;
		if (iFurtherLeft >= 0)
		{
			sLeftCon = new String(m_data, iFurtherLeft, iLeft-iFurtherLeft);
		}
		
		String sRightCon = END;
		
		if (iRight < m_curSeg.size())
		{
			int iFurtherRight = iRight+1;
			while (iFurtherRight < m_curSeg.size() && !m_curSeg.get(iFurtherRight))
				iFurtherRight++;
			
			sRightCon = new String(m_data, iRight+1, iFurtherRight-iRight);
		}
		
		return new MarkovBlanket(sNoSplit, sLeft, sRight, sLeftCon, sRightCon);
	}
	
	public String[] getWords(BitMask seg)
	{
		return printSeg(seg).split(" ");
	}
}
