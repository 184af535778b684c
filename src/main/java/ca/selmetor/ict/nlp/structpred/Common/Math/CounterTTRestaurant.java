package ca.selmetor.ict.nlp.structpred.Common.Math;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;

import java.util.Random;

/**
 * Same seating scheme as ArrayTTRestaurant, but the table-size histogram is a Counter keyed by
 * size. Sizes are scanned in the Counter's key order.
 */
public class CounterTTRestaurant<Dish> extends TTRestaurant<Dish> {
	/**
	 * Class to store seating arrangements at each restaurants lookup table.
	 */
	protected class TableCounter extends TTRestaurant<Dish>.TableCounter {
		/**
		 * Counter to store histograms of table size
		 */
		Counter<Integer> table_histogram;

		public TableCounter() {
			super();
			tables = 0;
			customers = 0;
			table_histogram = new Counter<Integer>();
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
	public CounterTTRestaurant(double alpha, Random rng) {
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
			tc.table_histogram.increment(1);
			m_total_tables++;
			delta = 1;
		} else {
			// Chooses a customer uniformly in [0, customers). Each size k consumes k * count(k),
			// so larger tables are joined proportionally more often.
			double r = m_rng.nextDouble() * (tc.customers);
			for (Integer iKey : tc.table_histogram.keySet()) {
				r -= iKey * tc.table_histogram.count(iKey);

				if (r <= 0.0) {
					// The loop breaks right after changing the counter, so iteration never
					// continues over the modified key set.
					tc.table_histogram.increment(iKey + 1);
					tc.table_histogram.decrement(iKey);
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
		for (Integer iKey : tc.table_histogram.keySet()) {
			r -= iKey * tc.table_histogram.count(iKey);

			if (r <= 0.0) {
				// The chosen table shrinks by one. A size-1 table instead closes, and the dish and
				// global table counts drop with delta -1.
				if (iKey > 1) {
					tc.table_histogram.increment(iKey - 1);

				} else {
					delta = -1;
					tc.tables--;
					m_total_tables--;
				}
				tc.table_histogram.decrement(iKey);
				break;
			}

		}
		assert r <= 0.0;

		tc.customers--;
		m_total_customers--;
		assert tc.customers >= 0;
		// No customers left means no tables, so the dish entry is removed.
		if (tc.customers == 0) {
			assert (tc.tables == 0);
			m_counts.remove(type);
			assert delta == -1;
		}

		return delta;
	}
}
