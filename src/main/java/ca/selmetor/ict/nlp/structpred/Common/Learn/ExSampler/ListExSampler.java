/*
 * Gives back the examples in their given order, with no sampling or shuffling.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListExSampler<T> implements IExSampler<T> {

	List<T> m_list;
	
	/**
	 * Keeps the caller's list object itself, so later changes to that list show up here.
	 */
	public ListExSampler(List<T> l) {
		m_list = l;
	}
	
	public ListExSampler(Iterable<T> i) {
		m_list = new ArrayList<T>();
		for (T t : i) {
			m_list.add(t);
		}
	}

	/**
	 * Keeps the first iNumDevSamples items. The count is checked only after an item is added, so a
	 * value of zero or less still keeps one item.
	 */
	public ListExSampler(Iterable<T> i, int iNumDevSamples) {
		m_list = new ArrayList<T>();
		int iAdded = 0;
		for (T t : i) {
			m_list.add(t);
			if (++iAdded >= iNumDevSamples) break;
		}
	}
	
	@Override
	public Iterator<T> iterator() {
		return m_list.iterator();
	}

	@Override
	public int size() {
		return m_list.size();
	}

}
