/*
 * Two-level seating model: each store has its own table-based restaurant, and every store draws
 * its base probability from one shared menu restaurant. Seating a dish in a store uses the menu's
 * probability of that dish, and the menu gets a customer only when that seating opens a table.
 * Removing a dish reverses this when a table closes. Probability queries combine the menu
 * probability with the store's restaurant.
 */
package ca.selmetor.ict.nlp.structpred.Common.Math;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * A collection of Chinese restaurants that share a parent menu.
 * 
 * This allows each restaurant to have its own special dishes
 * that contribute to the parent menu.
 * 
 */
public class Franchise<Store, Dish>
{
	double m_alpha0;
	double m_alpha1;
	Random m_rand;
	/**
	 * Per-store restaurants; decrement removes a store once it is empty, so an entry exists only
	 * while the store has customers.
	 */
	Map<Store, TTRestaurant<Dish> > m_restaurants;
	Restaurant<Dish> m_menu;
	
	TTRestaurant<Dish> m_empty;
	
	public Franchise(double alpha0, double alpha1, Random r)
	{
		m_alpha0 = alpha0;
		m_alpha1 = alpha1;
		m_rand = r;
		m_menu = new Restaurant<Dish>(alpha0);
		m_empty = new ArrayTTRestaurant<Dish>(alpha1, r);
		m_restaurants = new HashMap<Store, TTRestaurant<Dish> >();
	}
	
	/**
	 * The menu probability is read before the menu changes. The menu gains a customer only when
	 * the store's increment returns 1, meaning the dish opened a new table there.
	 */
	public void increment(Store s, Dish d, double pBase)
	{	
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		if (rest == null)
		{
			rest = new ArrayTTRestaurant<Dish>(m_alpha1, m_rand);
			m_restaurants.put(s, rest);
		}
		
		//Find probability of d under menu
		double pMenu = m_menu.prob(d, pBase);
		
		//Increment restaurant counts
		if (rest.increment(d,  pMenu)==1)
		{
			//Increment menu if new dish added to restaurant
			m_menu.increment(d);
		}
	}
	
	public void decrement(Store s, Dish d)
	{
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		assert(rest != null);
		// A return of -1 means a table closed, so the menu loses the matching customer.
		if ( rest.decrement(d) == -1)
			m_menu.decrement(d);
		
		if (rest.empty())
			m_restaurants.remove(s);
	}
	
	public double prob(Store s, Dish d, double pBase)
	{
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		if (rest==null)
		{
			rest = m_empty;			
		}
		double pMenu = m_menu.prob(d, pBase);
		return rest.prob(d, pMenu);
	}
	
	public double prob(Store s, Dish d, double del_numer, double del_denom, double pBase)
	{
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		if (rest==null)
		{
			rest = m_empty;			
		}
		double pMenu = m_menu.prob(d, pBase);
		// The store is queried in log space with del_numer and del_denom, so the menu probability
		// is logged first and the result is exponentiated.
		return Math.exp(rest.log_prob(d, del_numer, del_denom, Math.log(pMenu)));
	}
	
	public double log_prob(Store s, Dish d, double logPBase)
	{
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		if (rest==null)
		{
			rest = m_empty;			
		}
		double logPMenu = m_menu.log_prob(d, logPBase);
		return rest.log_prob(d, logPMenu);
	}
	
	public double log_prob(Store s, Dish d, double del_numer, double del_denom, double logPBase)
	{
		TTRestaurant<Dish> rest = m_restaurants.get(s);
		if (rest==null)
		{
			rest = m_empty;			
		}
		double logPMenu = m_menu.log_prob(d, logPBase);
		return rest.log_prob(d, del_numer, del_denom, logPMenu);
	}
	
	/**
	 * Lists the menu's dishes, then each store with its tab-indented dishes, and puts a === line
	 * after every block.
	 */
	public String printAll() {
		String sSep = "===\n";
		StringBuilder sb = new StringBuilder();
		sb.append("Menu\n");
		sb.append(m_menu.printDishes());
		sb.append(sSep);
		
		for (Store s : m_restaurants.keySet())
		{
			sb.append(s);
			sb.append("\n");
			sb.append(m_restaurants.get(s).printDishes("\t"));
			sb.append(sSep);
		}
		return sb.toString();
	}
}
