package ca.selmetor.ict.nlp.structpred.Common.Math;

import java.util.Arrays;
import java.util.Random;

/**
 * Restaurant whose per-dish seating is kept as an array histogram: slot k holds the number of
 * tables seating exactly k customers.
 */
public class ArrayTTRestaurant<Dish> extends TTRestaurant<Dish> {
	/**
	 * Class to store seating arrangements at each restaurants lookup table.
	 */
	protected class TableCounter extends TTRestaurant<Dish>.TableCounter {
		/**
		 * Array to store histograms of table size
		 */
		int[] table_histogram;

		/**
		 * Bounds of the occupied histogram slots, so the sampling loops scan only min..max. With
		 * min 1 and max 0, an empty counter scans nothing.
		 */
		int max, min;

		public TableCounter() {
			super();
			tables = 0;
			customers = 0;
			max = 0;
			min = 1;
			table_histogram = new int[10];
		}

		public void increment(int i) {
			assert i > 0;

			if (i > max)
				max = i;
			if (i < min)
				min = i;

			// Grows the array to i + 10 so that index i fits with spare room. For example, size 12
			// on a length-10 array gives length 22.
			if (i >= table_histogram.length) {
				table_histogram = Arrays.copyOf(table_histogram, i + 10);
			}

			table_histogram[i]++;
		}

		public void decrement(int i) {
			assert i > 0;

			table_histogram[i]--;

			// When the largest size empties, max walks down to the next occupied slot. The min
			// walk below is then capped by the updated max.
			if (table_histogram[i] == 0 && i == max) {
				while (max > 0 && table_histogram[max] == 0) {
					max--;
				}
			}
			if (table_histogram[i] == 0 && i == min) {
				while (min <= max && table_histogram[min] == 0) {
					min++;
				}
			}

		}
	}

	/**
	 * Constructor with concentration parameter and random generator.
	 * 
	 * @param alpha
	 *            concentration parameter
	 * @param rng
	 *            random generator used for seating
	 */
	public ArrayTTRestaurant(double alpha, Random rng) {
		super(alpha, rng);
	}

	@SuppressWarnings("unchecked")
	/**
	 * Method to increment the count of the given dish
	 * 
	 * @param type
	 *            type to increment count of
	 * @param isSharingTable
	 *            should the customer join an existing table?
	 * @return did table count increase?
	 */
	@Override
	public int increment(Dish type, boolean isSharingTable) {

		int delta = 0;
		TableCounter tc = (TableCounter) m_counts.get(type);
		if (tc == null) {
			tc = new TableCounter();
			m_counts.put(type, tc);

		}
		if (!isSharingTable || tc.tables == 0) {

			tc.tables++;
			tc.increment(1);
			m_total_tables++;
			delta = 1;
		} else {
			// Picks one seated customer uniformly and joins that customer's table. r falls in [0,
			// customers), and each size k uses up k * count(k) of it, so a table is chosen in
			// proportion to its size.
			double r = m_rng.nextDouble() * (tc.customers);
			for (int iKey = tc.min; iKey <= tc.max; iKey++) {
				if (tc.table_histogram[iKey] <= 0)
					continue;

				r -= iKey * tc.table_histogram[iKey];
				if (r <= 0.0) {
					// Moves one table from size iKey to iKey + 1. The table count stays the same.
					tc.increment(iKey + 1);
					tc.decrement(iKey);
					break;
				}

			}
			assert r <= 0.0;
			delta = 0;
		}

		tc.customers++;
		m_total_customers++;

		return delta;
	}

	@SuppressWarnings("unchecked")
	/**
	 * Method to decrement the count of the given dish
	 * 
	 * @param type
	 *            type to decrement count of
	 * @return did table count decrease?
	 */
	@Override
	public int decrement(Dish type) {
		int delta = 0;

		TableCounter tc = (TableCounter) m_counts.get(type);
		assert (tc != null);

		double r = m_rng.nextDouble() * (tc.customers);
		for (int iKey = tc.min; iKey <= tc.max; iKey++) {
			if (tc.table_histogram[iKey] <= 0)
				continue;

			r -= iKey * tc.table_histogram[iKey];

			if (r <= 0.0) {
				// A table of size 1 that loses its customer closes. The -1 tells the caller that a
				// table was removed.
				if (iKey > 1) {
					tc.increment(iKey - 1);

				} else {
					delta = -1;
					tc.tables--;
					m_total_tables--;
				}
				tc.decrement(iKey);
				break;
			}

		}
		assert r <= 0.0;

		tc.customers--;
		m_total_customers--;
		assert tc.customers >= 0;
		// A dish with no customers left is dropped from the map. Its last table must have closed
		// on this call.
		if (tc.customers == 0) {
			assert (tc.tables == 0);
			m_counts.remove(type);
			assert delta == -1;
		}

		return delta;
	}
}
