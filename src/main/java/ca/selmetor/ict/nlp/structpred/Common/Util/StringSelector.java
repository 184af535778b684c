/*
 * Picks one string from a non-empty list by position, by length or by frequency within the list,
 * according to the Criterion chosen at construction.
 */
package ca.selmetor.ict.nlp.structpred.Common.Util;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;

import java.util.List;

public class StringSelector {
	
	public enum Criterion { Longest, Shortest, First, Last, MostFrequent, LeastFrequent }
	private Criterion m_crit;
	
	public StringSelector(Criterion c) {
		m_crit = c;
	}
	
	public String select(List<String> list) {
		if (list == null) {
			throw new IllegalArgumentException("Null list passed to StringSelector");
		}
		if (list.isEmpty()) {
			throw new IllegalArgumentException("Empty list passed to StringSelector");
		}
		if (m_crit == Criterion.First) {
			return list.get(0);
		}
		if (m_crit == Criterion.Last) {
			return list.get(list.size()-1);
		}
		if (m_crit == Criterion.Longest || m_crit == Criterion.Shortest) {
			String toRet = null;
			// Comparisons are strict, so among strings of equal length the earliest one wins.
			for (String s : list) {
				if (toRet != null) {
					if (m_crit == Criterion.Longest && s.length() > toRet.length()) {
						toRet = s;
					} else if (m_crit == Criterion.Shortest && s.length() < toRet.length()) {
						toRet = s;
					}
				} else {
					toRet = s;
				}
			}
			return toRet;
		}
		Counter<String> counts = new Counter<String>();
		for (String s : list) {
			counts.increment(s);
		}
		String toRet = null;
		// Scans in list order with strict comparisons, so ties go to the earliest string: [a, b,
		// b, a] with MostFrequent gives a, and [a, b, a] with LeastFrequent gives b.
		for (String s : list) {
			if (toRet != null) {
				if (m_crit == Criterion.MostFrequent && counts.count(s) > counts.count(toRet)) {
					toRet = s;
				} else if (m_crit == Criterion.LeastFrequent && counts.count(s) < counts.count(toRet)) {
					toRet = s;
				}
			} else {
				toRet = s;
			}
		}
		return toRet;
	}
}
