package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements integer valued counter.
 *
 * @param <K>
 *          type of items counted
 */
public class Counter<K> implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<K, Integer> m_map = new HashMap<K, Integer>();

	/**
	 * Increments count for specified key; a missing key starts at 0.
	 *
	 * @return new count
	 */
	public int increment(K key, int iVal) {
		Integer c = m_map.get(key);
		int iNew = (c == null ? 0 : c) + iVal;
		m_map.put(key, iNew);
		return iNew;
	}

	public int increment(K key) {
		return increment(key, 1);
	}

	/**
	 * @return new count, or -1 if key is not in map.
	 */
	public int decrement(K key, int iVal) {
		Integer c = m_map.get(key);
		if (c == null)
			return -1;
		m_map.put(key, c - iVal);
		return c - iVal;
	}

	public int decrement(K key) {
		return decrement(key, 1);
	}

	/**
	 * @return the count of key, 0 if it was never counted
	 */
	public int count(K key) {
		Integer c = m_map.get(key);
		return c == null ? 0 : c;
	}

	public Set<K> keySet() {
		return m_map.keySet();
	}

	public Set<K> sortedKeySet() {
		return new TreeSet<K>(m_map.keySet());
	}

	public boolean empty() {
		return m_map.isEmpty();
	}

	public boolean contains(K key) {
		return m_map.containsKey(key);
	}

	public boolean hasCountFor(K key) {
		return contains(key);
	}

	/**
	 * @return number of distinct items counted
	 */
	public int numTypes() {
		return m_map.size();
	}

	/**
	 * @return sum of all counts
	 */
	public int total() {
		int iTotal = 0;
		for (int c : m_map.values())
			iTotal += c;
		return iTotal;
	}

	/**
	 * Removes the items counted fewer than iMinFreq times.
	 *
	 * @return number of items removed
	 */
	public int pruneByFreq(int iMinFreq) {
		int iBefore = m_map.size();
		m_map.values().removeIf(c -> c < iMinFreq);
		return iBefore - m_map.size();
	}

	/**
	 * Keeps only the iK most frequent items; ties at the cut are broken arbitrarily.
	 *
	 * @return number of items removed
	 */
	public int pruneToTopK(int iK) {
		List<Map.Entry<K, Integer>> entries = new ArrayList<Map.Entry<K, Integer>>(m_map.entrySet());
		Collections.sort(entries, Collections.reverseOrder(Map.Entry.comparingByValue()));
		for (int i = iK; i < entries.size(); i++)
			m_map.remove(entries.get(i).getKey());
		return Math.max(0, entries.size() - iK);
	}

	/**
	 * @return one "item\tcount" line per item, most frequent first
	 */
	public String prettyPrint() {
		List<Map.Entry<K, Integer>> entries = new ArrayList<Map.Entry<K, Integer>>(m_map.entrySet());
		Collections.sort(entries, Collections.reverseOrder(Map.Entry.comparingByValue()));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<K, Integer> e : entries) {
			sb.append(String.format("%s\t%d%n", e.getKey(), e.getValue()));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<K, Integer> e : m_map.entrySet()) {
			sb.append(String.format("%s\t%d%n", e.getKey(), e.getValue()));
		}
		return sb.toString();
	}
}
