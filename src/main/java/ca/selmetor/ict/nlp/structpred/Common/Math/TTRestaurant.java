/*
 * Tracks a customer count and a table count for each dish, plus restaurant-wide totals, and gives
 * the same smoothed predictive probabilities as a plain count table. Subclasses supply
 * TableCounter and the increment and decrement that move the per-dish counts and the totals. The
 * sampling increment draws from the shared Random to decide whether a new customer joins an
 * existing table, then hands that choice to the subclass increment. The map and the two totals are
 * package-visible fields that those subclasses must keep consistent with each other.
 */
package ca.selmetor.ict.nlp.structpred.Common.Math;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public abstract class TTRestaurant<Dish>
{
	double m_alpha; ///< Concentration parameter
	double m_log_alpha; ///< Log concentration parameter
	Random m_rng;
	
	int m_total_tables;
	int m_total_customers;
	Map<Dish, TableCounter> m_counts; ///< Table and customer counts per dish


	protected abstract class TableCounter 
	{
		int tables;
		int customers;
		
		public TableCounter()
		{
			tables = 0;
			customers = 0;
		}
	}

	public TTRestaurant(final double dAlpha, final Random rng)
	{
		m_alpha = dAlpha;
		m_log_alpha = Math.log(dAlpha);
		m_total_tables = 0;
		m_total_customers = 0;
		m_counts = new HashMap<Dish, TableCounter>();
		m_rng = rng;
	}
	
	/**
	 * Increment the count for a dish when caller knows whether
	 * to create a new table.
	 * 
	 * @param isSharingTable - should the customer join an existing table?
	 */
	public abstract int increment(final Dish dish, final boolean isSharingTable);

	/**
	 * Decrement the count for a dish
	 */
	public abstract int decrement(final Dish dish);

	/**
	 * Increment the count for a dish, sampling whether to open a new table
	 * 
	 * @param dBaseProb - Base probability of the dish
	 */
	public int increment(final Dish dish, final double dBaseProb)
	{
		assert(dBaseProb > 0);
		double pnew = prob_new_table(dish, dBaseProb);
		double r = m_rng.nextDouble();
		// A draw at or above pnew means sharing, so sharing happens with the share probability;
		// with 3 customers, alpha 1 and base 0.5 that is 3 / 3.5, about 0.86.
		return increment(dish, r >= pnew);
	}

	
	protected double prob_share_table(final Dish dish, final double dBaseProb)
	{
		TableCounter tc = m_counts.get(dish); 
		// A dish with no entry has no table to join, so its share probability is 0 and the
		// sampling increment always asks for a new table.
		if (tc != null) 
			return (double)tc.customers / (tc.customers + m_alpha*dBaseProb);
		else
			return 0;
	}
	
	protected double prob_new_table(final Dish dish, final double dBaseProb)
	{
		return 1 - prob_share_table(dish, dBaseProb);
	}
	
	public int count(final Dish d)
	{
		TableCounter tc = m_counts.get(d); 
		if (tc != null) return tc.customers;
		else return 0;
	}	

	public int num_tables(final Dish dish)
	{
		TableCounter tc = m_counts.get(dish); 
		if (tc != null) return tc.tables; 
		else return 0;
	}
	
	public int num_tables()
	{
		return m_total_tables;
	}
	
	public int num_customers()
	{
		return m_total_customers;
	}
	
	public int num_types()
	{
		return m_counts.size();
	}
	
	public boolean empty()
	{
		// Reads the running total, so it is only correct while subclasses keep m_total_customers
		// up to date.
		return m_total_customers == 0;
	}

	public double prob(final Dish dish, final double dBaseProb)
	{
		// Uses customer counts, not table counts, so how customers are seated does not change this
		// value.
		return (count(dish) + m_alpha * dBaseProb) / (num_customers() + m_alpha);
	}
	
	public double prob(final Dish dish, final double delta_numer, final double delta_denom, final double dBaseProb)
	{
		return (count(dish) + delta_numer + m_alpha * dBaseProb) / (num_customers() + delta_denom + m_alpha);
	}

	public double log_prob(final Dish dish, final double dLogBaseProb)
	{
		return MathUtils.log_add( 
				Math.log(count(dish)), 
				m_log_alpha + dLogBaseProb) 
				- Math.log(num_customers() + m_alpha);
	}
	public double log_prob(final Dish dish, final double del_numer, final double del_denom, final double dLogBaseProb)
	{
		return MathUtils.log_add( 
				Math.log(count(dish)+del_numer), 
				m_log_alpha + dLogBaseProb) 
				- Math.log(num_customers() + del_denom + m_alpha);
	}
	
	public Set<Dish> labels()
	{
		return m_counts.keySet();
	}

	public String printDishes(final String sPrefix)
	{
		StringBuffer sb = new StringBuffer();
		// Writes one tab-separated line per dish: the prefix, the dish, its customer count and its
		// table count.
		for (Dish s : labels())
		{
			sb.append(sPrefix);
			sb.append(s);
			sb.append("\t");
			sb.append(count(s));
			sb.append("\t");
			sb.append(num_tables(s));
			sb.append("\n");
		}
		return sb.toString();
	}
}
