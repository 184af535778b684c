package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements double valued counter.
 * 
 * @param <K>
 *          type of items counted
 */
public class DblCounter<K> implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds a mutable total so updates change the map value in place.
	 */
	private class Count implements Serializable {
		private static final long serialVersionUID = 1L;
		double dCount;

		public Count(double dVal) {
			dCount = dVal;
		}

		public double increment(double Val) {
			return dCount += Val;
		}

		public double decrement(double Val) {
			return dCount -= Val;
		}

		public double get() {
			return dCount;
		}

		public void set(double d) {
			dCount = d;
		}
	}

	private Map<K, Count> m_map = new HashMap<K, Count>();

	/**
	 * Increments count for specified
	 * 
	 * @param key
	 * @param Val
	 * @return new count
	 */
	public double increment(K key, double Val) {
		// A missing key starts at Val, as if counted from 0.
		Count c = null;
		// see if key exists
		if ((c = m_map.get(key)) != null) {
			// if yes just increment
			return c.increment(Val);
		}
		// else put it
		m_map.put(key, new Count(Val));
		return Val;
	}

	/**
	 * Increments count for specified key
	 * 
	 * @param key
	 * @return new count
	 */
	public double increment(K key) {
		return increment(key, 1);
	}

	/**
	 * A missing key returns -1 and is not added; a present count that reaches -1 returns the same
	 * value.
	 */
	public double decrement(K key, double Val) {
		Count c = null;
		double Count = -1;
		if ((c = m_map.get(key)) != null) {
			// if yes just decrement
			Count = c.decrement(Val);
		}
		return Count;
	}

	/**
	 * Decrements count for specified
	 * 
	 * @param key
	 * @return new Count, or -1 if key is not in map.
	 */
	public double decrement(K key) {
		return decrement(key, 1);
	}

	/**
	 * 
	 * Returns count for specified key
	 * 
	 * @param key
	 *          the key of the Count
	 * @return if the key exits returns the Count, if not returns 0
	 */

	public double count(K key) {
		Count c = null;
		if ((c = m_map.get(key)) != null) {
			return c.get();
		}
		return 0;
	}

	/**
	 * Returns set of items counted. For use in iterators.
	 * 
	 * @return set of counted items
	 */
	public Set<K> keySet() {
		// This is the map's live key set, so removing through it drops those counts.
		return m_map.keySet();
	}

	/**
	 * Returns set of items counted in a sorted set. Only really useful for
	 * debugging.
	 * 
	 * @return set of counted items
	 */
	public Set<K> sortedKeySet() {
		// Copies the keys; K must be Comparable or the TreeSet throws ClassCastException.
		return new TreeSet<K>(m_map.keySet());
	}

	public boolean empty() {
		return m_map.isEmpty();
	}

	@Override
	/**
	 * For debugging
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<K, Count> ekc : m_map.entrySet()) {
			sb.append(String.format("%s\t%s%n", ekc.getKey(), ekc.getValue().dCount));
		}
		return sb.toString();
	}
	
	/**
   * Normalize to sum to 1.
   */
  public void normalize() {
  	// Calculate the normalization constant.
  	double dTotal = 0;
  	// Counts {a:1, b:3} become 0.25 and 0.75; a zero total yields NaN or infinite values.
  	for (Map.Entry<K, Count> msc : m_map.entrySet()) {
			dTotal += msc.getValue().get();
    }
  	
  	// Now set the values to be a proportion of 1.0
  	for (Map.Entry<K, Count> msc : m_map.entrySet()) {
			Count c = msc.getValue();
			c.set(c.get()/dTotal);
    }
	}
  
  /**
   * Takes the log of each value after normalising.
   */
  public void log_normalize() {
  	normalize();
  	
  	// A zero count becomes -Infinity here.
  	for (Map.Entry<K, Count> msc : m_map.entrySet()) {
			Count c = msc.getValue();
			c.set(Math.log(c.get()));
    }
  }

	public boolean contains(K key) {
	  return m_map.containsKey(key);
  }
  
  /**
   * Normalize with a Dirichlet prior.
   * @param dDirichlet Dirichlet prior
   * @param iNumTypes number of types to divide the Dirichlet prior between.
   */
  public void dir_normalize(double dDirichlet, int iNumTypes) {
  	// Checked only when assertions are enabled.
  	assert iNumTypes >= m_map.keySet().size();
  	
  	// Calculate the normalization constant.
  	double dTotal = dDirichlet*iNumTypes;
  	// The total reserves dDirichlet for each of iNumTypes types, so stored keys sum below 1 when
  	// unseen types exist: {a:2}, prior 1, 4 types give a=3/6, and each unseen type's 1/6 is left
  	// out.
  	for (Map.Entry<K, Count> msc : m_map.entrySet()) {
			dTotal += msc.getValue().get();
    }
  	
  	// Now set the values to be a proportion of 1.0
  	for (Map.Entry<K, Count> msc : m_map.entrySet()) {
			Count c = msc.getValue();
			c.set((c.get()+dDirichlet)/dTotal);
    }
	}
  
  /**
   * Takes the log of each value after normalising with a Dirichlet prior..
   * @param dDirichlet Dirichlet prior
   * @param iNumTypes number of types to divide the Dirichlet prior between.
   */
  public void log_dir_normalize(double dDirichlet, int iNumTypes) {
  	dir_normalize(dDirichlet,iNumTypes);
  	
  	// With non-negative counts and a positive prior every smoothed value is positive, so the log
  	// stays finite.
  	for (Map.Entry<K, Count> msc : m_map.entrySet()) {
			Count c = msc.getValue();
			c.set(Math.log(c.get()));
    }
  }
}
