/*
 * Interns int arrays by content. get wraps the query so hashing and equality use the array
 * elements. It returns the stored array with equal contents or else stores the query itself. The
 * bank also counts get calls.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IntArrayBank {
	
	private static class IntArrayWrapper {
		
		private int[] m_array;
		
		public IntArrayWrapper(int[] a) {
			m_array = a;
		}
		
		@Override
    public int hashCode() {
			return Arrays.hashCode(m_array);
    }
		
		@Override
    public boolean equals(Object obj) {
			if (obj instanceof IntArrayWrapper) {
				IntArrayWrapper other = (IntArrayWrapper)obj;
				return Arrays.equals(m_array, other.m_array);
			}
    	return false;
    }
	}
	
	private int m_calls;
	private final int [] m_rgsEmpty;
	private Map<IntArrayWrapper, int[]> m_map = new HashMap<IntArrayWrapper, int[]>();
	
	public IntArrayBank() {
		// The shared empty array is interned before m_calls is reset, so that call is not counted.
		m_rgsEmpty = get(new int[0]);
		m_calls = 0;
	}
	
	public int[] get(int[] query) {
		IntArrayWrapper wrappedQuery = new IntArrayWrapper(query);
		int[] toRet = m_map.get(wrappedQuery);
		if (toRet == null) {
			toRet = query;
			m_map.put(wrappedQuery, query);
		}
		
		++m_calls;
		
		return toRet;
  }

	public int size() {
	  return m_map.size();
  }
	
	public void clear() {
		// After clear, empty() still returns the earlier empty array, though it is no longer in
		// the map.
		m_map.clear();
	}

	public int [] empty() {
		return m_rgsEmpty;
  }
	
	public int calls() {
		return m_calls;
	}
}
