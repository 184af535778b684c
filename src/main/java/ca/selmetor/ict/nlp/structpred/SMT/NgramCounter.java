package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;

import java.util.List;

/**
 * Counts of target n-grams (word indices of the lattice's target vocabulary), read by
 * CarmelLattice.diversifyScores to penalise n-grams already produced.
 */
public class NgramCounter
{
	private Counter<List<Integer>> m_counts;

	public NgramCounter(Counter<List<Integer>> counts)
	{
		m_counts = counts;
	}

	/**
	 * @return the count of the n-gram, 0 if it was never counted
	 */
	public int getCount(List<Integer> ngram)
	{
		return m_counts.count(ngram);
	}
}
