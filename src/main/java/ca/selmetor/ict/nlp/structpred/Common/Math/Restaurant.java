/*
 * Keeps a count of each dish drawn and turns those counts into smoothed predictive probabilities.
 * The probability is a dish's count plus alpha times a caller-given base probability, divided by
 * the total count plus alpha. Callers move counts with increment and decrement. The log forms give
 * the same value in log space, and the four-argument forms add caller offsets to the numerator and
 * denominator.
 */
package ca.selmetor.ict.nlp.structpred.Common.Math;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;

import java.util.Set;

public class Restaurant<Dish>
{
	protected double m_alpha;
	protected double m_log_alpha;
	protected Counter<Dish> m_counts;

	public Restaurant(final double dA)
	{
		m_alpha = dA;
		// Cached so that log_prob can add it to the log base probability without taking a log on
		// each call.
		m_log_alpha = Math.log(dA);
		m_counts = new Counter<Dish>();
	}
	
	public void increment(final Dish dish)
	{
		m_counts.increment(dish);
	}

	public void decrement(final Dish dish)
	{
		m_counts.decrement(dish);
	}

	public int count(final Dish d)
	{
		return m_counts.count(d); 
	}

	public double prob(final Dish dish, final double dBaseProb)
	{
		// Example: count 2, 10 customers, alpha 1 and base 0.1 give (2 + 0.1) / (10 + 1), about
		// 0.19; an unseen dish still gets alpha times base over the total.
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

	public String printDishes()
	{
		StringBuffer sb = new StringBuffer();
		for (Dish s : m_counts.keySet())
		{
			sb.append(s);
			sb.append("\t");
			sb.append(m_counts.count(s));
			sb.append("\n");
		}
		return sb.toString();
	}
	
	public int num_customers()
	{
		return m_counts.total();
	}
	
	public int num_types()
	{
		return m_counts.keySet().size();
	}
	
	public boolean empty()
	{
		return m_counts.empty();
	}

	public double alpha()
	{
		return m_alpha;
	}

	public Set<Dish> labels()
	{
		return m_counts.keySet();
	}
}
