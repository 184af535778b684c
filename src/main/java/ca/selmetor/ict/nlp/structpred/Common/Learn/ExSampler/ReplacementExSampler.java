/*
 * Draws examples with replacement from several lists. Each draw first picks a list using
 * cumulative probabilities in m_classProbs, then picks a uniform random element of that list. One
 * pass yields as many draws as there are elements in all the lists put together.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler;

import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ReplacementExSampler<T> implements IExSampler<T> {

	List<List<T>> m_lists;
	double[]      m_classProbs;
	Random        m_rand;
	int           m_iToSample;
	
	/**
	 * Stores cumulative probabilities in proportion to list size. For example, sizes 2, 3 and 5
	 * give 0.2, 0.5 and 1.0.
	 */
	public ReplacementExSampler(List<List<T>> lists, Random rand) {
		m_lists = lists;
		m_rand = rand;
		
		int denom = 0;
		for (List<T> l : lists) denom += l.size();
		
		m_classProbs = new double[m_lists.size()];
		int iTotal = 0;
		int i = 0;
		for (List<T> l : lists) {
			iTotal += l.size();
			m_classProbs[i] = ((double) iTotal) / denom;
			i++;
		}

		m_iToSample = denom;
	}
	
	/**
	 * Reweights each list by its factor. For example, sizes 2 and 3 with factors 1 and 2 give a
	 * weighted total of 8 and cumulative values 0.25 and 1.0. The printed value is each list's own
	 * share, which is the difference between neighbouring cumulative values.
	 */
	public ReplacementExSampler(List<List<T>> lists, Random rand, double[] factors) {
		this(lists, rand);
		assert lists.size() == factors.length;
		
		double dNewDenom = 0;
		for (int i=0; i<m_lists.size(); i++) {
			dNewDenom += (m_lists.get(i).size() * factors[i]);
		}

		double dTotal = 0;
		for (int i=0; i<m_lists.size(); i++) {
			double dCulmToNow = dTotal / dNewDenom;
			dTotal       += (m_lists.get(i).size() * factors[i]);
			m_classProbs[i] = (dTotal / dNewDenom);
			System.err.printf("Prob of %s : %1.6f%n", i, m_classProbs[i] - dCulmToNow);
		}
		
		assert MathUtils.almostEqual(m_classProbs[m_classProbs.length-1], 1.0);
	}
	
	
	@Override
	public Iterator<T> iterator() {
		return new ReplacementIterator();
	}

	class ReplacementIterator implements Iterator<T> {
		int iSampled = 0;
		
		@Override
		public boolean hasNext() {
			return iSampled < m_iToSample;
		}

		@Override
		public T next() {
			iSampled++;
			double dRand = m_rand.nextDouble();
			for (int i=0; i<m_lists.size(); i++) {
				if (dRand <= m_classProbs[i]) {
					List<T> l = m_lists.get(i);
					return l.get(m_rand.nextInt(l.size()));
				}				
			}
			// Should never reach this point.  All double values are <= 1.
			assert false;
			// Falls back to the last list whenever no cumulative value reaches the draw.
			List<T> l = m_lists.get(m_lists.size()-1);
			return l.get(m_rand.nextInt(l.size()));
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	@Override
	public int size() {
		return m_iToSample;
	}

}
