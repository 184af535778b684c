/*
 * Reads a tab-separated file of bit-string and word lines and stores each word's bits as a BitSet,
 * where a '1' at position i sets bit i. It also tracks the longest bit string. Callers then cut a
 * word's bits to a fixed-length prefix, either as an integer cluster id or as a 0/1 string.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map loaded from Brown Cluster output (word cluster \t word)
 */
public class BrownClusterMap {
	Map<String, BitSet> m_word2bits;
	int m_lenOfLongest = 0;

	public BrownClusterMap(String sPathFile) {
		m_word2bits = new HashMap<String, BitSet>();
		
		for (String sLine : new FileEnum(sPathFile, "UTF8")) {
			// Each line needs at least two tab-separated fields, or indexing rgsToks[1] throws.
			String [] rgsToks = sLine.split("\t");
			String bitstr = rgsToks[0];
			String wordstr = rgsToks[1];
			BitSet bits = new BitSet();
			int index = 0;
			for (char c : bitstr.toCharArray()) {
				if (c == '1') {
					bits.set(index);
        }
				index++;
      }
			// A word listed twice keeps the bits from its later line.
			m_word2bits.put(wordstr, bits);
			// Uses the string length, not the highest set bit, so trailing zeros count toward the
			// longest length.
			m_lenOfLongest = Math.max(m_lenOfLongest,index);
    }
  }
	
	public int lenOfLongest() {
		return m_lenOfLongest;
	}

	public BitSet getBits(String sWord) {
		return m_word2bits.get(sWord);
    }

	public int prefixClusterSize(int iPrefixLen) {
		return (int)Math.pow(2, iPrefixLen);
	}

	public int bitsToPrefixCluster(BitSet bits, int iPrefixLen) {
		// Only get bits up to the prefix length.
		int clust = 0;
		// The loop stops at the first set bit at or beyond iPrefixLen, so longer codes are
		// truncated.
		for (int i = bits.nextSetBit(0); i >= 0 && i < iPrefixLen; i = bits.nextSetBit(i+1)) {
			// Bit 0 is the most significant: with prefix length 3 and bits {0,2} ('101'), clust =
			// 4 + 1 = 5.
			clust += (int)Math.pow(2, iPrefixLen-(i+1));
		}
		return clust;
	}
	
	public String bitstr(BitSet bits, int iPrefixLen) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iPrefixLen; i++) {
			if (bits.get(i)) {
				sb.append("1");
			} else {
				sb.append("0");
			}
		}
		return sb.toString();
	}
	
	public String bitstrs(List<String> inSeq, int iPrefixLen) {
		StringBuilder sb = new StringBuilder();
		for (String s : inSeq) {
			if (sb.length() > 0) sb.append(" ");
			BitSet bits = getBits(s);
			// Words with no bits render as all zeros of the prefix length.
			sb.append(bitstr(bits != null ? bits : new BitSet(),iPrefixLen));
		}
		return sb.toString();
	}
}
