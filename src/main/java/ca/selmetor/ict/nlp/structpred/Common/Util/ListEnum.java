/*
 * Zips any number of iterables: each step takes one element from every iterable, in list order,
 * and returns them together as a new list.
 */
package ca.selmetor.ict.nlp.structpred.Common.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Give a list of iterables, return an iterator over lists of their elements.
 */
public class ListEnum<T> implements Iterable<List<T>> {
	List<Iterable<T>> m_listToIterate;
	public ListEnum(List<? extends Iterable<T>> toIterate) {
		// Copies the outer list, so later changes to it do not affect this ListEnum, while the
		// iterables themselves are shared.
		m_listToIterate = new ArrayList<Iterable<T>>(toIterate);
	}
	@Override
	public Iterator<List<T>> iterator() {
		return new Iterator<List<T>>() {
			List<Iterator<T>> m_it;
			{
				m_it = new ArrayList<Iterator<T>>();
				for (Iterable<T> it : m_listToIterate) {
					m_it.add(it.iterator());
				}
			}
			@Override
			public boolean hasNext() {
				// Returns true only when every iterator has more; with assertions on, iterators
				// that disagree fail. With no iterables this stays true, and next returns empty
				// lists.
				boolean hasNext = true;
				boolean isFirst = true;
				for (Iterator<T> it : m_it) {
					boolean itHasNext = it.hasNext();
					if (isFirst) {
						isFirst = false;
					} else {
						assert (hasNext == itHasNext) : "Early stream end in ListEnum.";
					}
					hasNext = hasNext && itHasNext;
				}
				return hasNext;
			}
			@Override
			public List<T> next() {
				List<T> toRet = new ArrayList<T>();
				for (Iterator<T> it : m_it) {
					toRet.add(it.next());
				}
				return toRet;
			}
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	
	public static <T> ListEnum<T> of(List<? extends Iterable<T>> toIterate) {
		return new ListEnum<T>(toIterate);
	}
}
