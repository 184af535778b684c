/*
 * Scores a reordering by pairwise order counts: every pair of output positions with differing
 * ranks is tried, and it counts as right when the ranks keep order. The tally method adds these
 * per-sentence counts into running totals, which totalCnts returns.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;

import java.util.List;

public class TauEvaluator implements IOrderEvaluator
{
	double m_totalRight = 0;
	double m_totalTried = 0;

	@Override
	public Pair<Double, Double> evalSentence(List<Integer> liReordered, Ranks ranks)
	{
		if(liReordered.size() != ranks.srcSize())
		{
			throw new IllegalArgumentException(
        String.format("Reordered size (%s) and ranks size (%s) do not match%n",
			  liReordered.size(), ranks.srcSize()));
		}

		int iTried = 0, iRight = 0;

		for(int i = 0; i < liReordered.size(); i++)
		{
			for(int j = i+1; j < liReordered.size(); j++)
			{
				int leftPos = liReordered.get(i), rightPos = liReordered.get(j);

				// For example, ranks 0 then 2 count as tried and right, while 2 then 0 count only
				// as tried.
				if(ranks.getRank(leftPos) != ranks.getRank(rightPos)) // not tied!
				{
					iTried += 1;
					if(ranks.getRank(leftPos) < ranks.getRank(rightPos))
					{
						iRight += 1;
					}
				}
			}
		}

		return Pair.of((double)iRight, (double) iTried);
	}

	@Override
	public String name()
	{
		return "tau";
	}

	@Override
	public void tally(Pair<Double, Double> p)
	{
		m_totalRight += p.fst;
		m_totalTried += p.snd;
	}

	@Override
	public Pair<Double, Double> totalCnts()
	{
		return Pair.of(m_totalRight, m_totalTried);
	}
}
