/*
 * Scores a reordering by its chunk boundaries: the start, each adjacent pair and the end each
 * count as right when the ranks report the placement as contiguous. tally adds up the per-sentence
 * (right, tried) counts, and totalCnts returns the sums.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;

import java.util.List;

/**
 * <p>
 * Evaluates chunks
 * </p>
 */
public class ChunkEvaluator implements IOrderEvaluator {
	
	double m_totalRight = 0;
	double m_totalTried = 0;

	@Override
	public Pair<Double, Double> evalSentence(List<Integer> liReordered,
			Ranks ranks) {
		if (liReordered.size() != ranks.srcSize())
			throw new IllegalArgumentException(
					String.format(
							"Reordered size (%s) and ranks size (%s) do not match%n",
							liReordered.size(), ranks.srcSize()));

		// A reordering of n positions has n+1 boundary points, e.g. 3 positions give 4 tried.
		int iTried = liReordered.size() + 1;
		int iRight = 0;
		int iPrev = -1;
		for (int i_boxed : liReordered) {
			int i = i_boxed;

			if (iPrev == -1) {
				if (ranks.isContiguousAtStart(i))
					++iRight;
			} else {
				if (ranks.isContiguous(iPrev, i))
					++iRight;
			}
			iPrev = i;
		}
		if (ranks.isContiguousAtEnd(iPrev)) {
			++iRight;
		}
		return Pair.of((double) iRight, (double) iTried);
	}

	@Override
	public String name() {
		return "chunk";
	}

	@Override
	public void tally(Pair<Double, Double> p) {
		m_totalRight += p.fst;
		m_totalTried += p.snd;
	}

	@Override
	public Pair<Double, Double> totalCnts() {
		return Pair.of(m_totalRight, m_totalTried);
	}

}
