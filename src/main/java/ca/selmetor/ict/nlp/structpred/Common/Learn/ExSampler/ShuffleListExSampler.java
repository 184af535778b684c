/*
 * Gives back a stored set of examples in a new random order on each pass, using the given Random.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ShuffleListExSampler<T> implements IExSampler<T> {

	List<T> m_list;
	Random  m_rand;
	
	/**
	 * Keeps the caller's list object itself rather than copying it.
	 */
	public ShuffleListExSampler(List<T> l, Random r) {
		m_list = l;
		m_rand = r;
	}
	
	public ShuffleListExSampler(Iterable<T> iterable, Random rand) {
		m_list  = new ArrayList<T>();
		m_rand = rand;
		for (T t : iterable) {
			m_list.add(t);
		}
	}

	@Override
	public Iterator<T> iterator() {
		// Shuffles a copy of the list, so the stored order never changes and each iterator gets
		// its own order.
		ArrayList<T> shuf = new ArrayList<T>(m_list);
		Collections.shuffle(shuf, m_rand);
		return shuf.iterator();
	}



	@Override
	public int size() {
		return m_list.size();
	}
	
}
