/*
 * Interns values: get returns the stored instance equal to the query, storing the query itself
 * when none exists.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.HashMap;
import java.util.Map;

public class Bank<T> {
	Map<T, T> m_map = new HashMap<T,T>();
	
	public T get(T query) {
		T toRet = m_map.get(query);
		if (toRet == null) {
			toRet = query;
			m_map.put(query, query);
		}
		
		return toRet;
  }

	public int size() {
	  return m_map.size();
  }
}
