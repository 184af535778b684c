/*
 * Builds a fixed training set by keeping each example at random, with a chance set either by
 * per-list factors or by a cost function. The kept examples are then handed to a shuffling
 * sampler, which gives a fresh order on each pass. Each constructor prints a summary of what it
 * kept to standard error.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler;

import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class CostingExSampler<T> implements IExSampler<T> {

	ShuffleListExSampler<T> m_list;

	public CostingExSampler(List<List<T>> lists, Random rand, double[] factors) {
		List<T> data = new ArrayList<T>();
		int[] counts = new int[factors.length];

		// First, select elements from each list with probability
		// proportional to list's factor (maximum value is 1)
		double dZ = MathUtils.max(factors);
		for (int i=0; i<lists.size(); i++) {
			for (T t : lists.get(i)) {
				double r = rand.nextDouble();
				// Each list's keep chance is its factor divided by the largest factor, so the list
				// with the largest factor keeps everything. For example, factors {1, 2} give
				// chances 0.5 and 1.0.
				if (r < (factors[i]/dZ)) {
					data.add(t);
					counts[i]++;
				}
			}
		}
		
		m_list = new ShuffleListExSampler<T>(data, rand);
		System.err.printf("Sampling %s examples.", size());
		for (int i=0; i<lists.size(); i++) {
			System.err.printf(" %s: %1.4f;", i, ((double)counts[i])/size());
		}
		System.err.println();
	}

	public CostingExSampler(Iterable<T> examples, ICostFunc<T> cost, Random rand) {
		List<T> data = new ArrayList<T>();

		int iSeen = 0;
		int iCouldReject = 0;

		double dZ = cost.maxCost();
		for (T t : examples) {
			double r = rand.nextDouble();
			// The keep chance is the cost divided by the maximum cost, so examples at the maximum
			// cost are always kept.
			if (r <= (cost.cost(t)/dZ)) {
				data.add(t);
			}
			// Only examples below the maximum cost can be dropped, and this count feeds the
			// summary below.
			if (cost.cost(t) < dZ) iCouldReject++;
			iSeen++;
		}
		
		m_list = new ShuffleListExSampler<T>(data, rand);
		// For example, with 100 examples seen, 80 that could be dropped and 60 kept, the rate
		// among those 80 is 1 - 40/80 = 0.5, which prints as "1 in 2".
		System.err.printf("Saw %s examples, kept %s, kept 1 in %s%n", iSeen, m_list.size(),
			(int)(1.0 / (1.0 - (((double)(iSeen-m_list.size())/(double) iCouldReject)))));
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
