/*
 * Tests whether a sequence of target spans stays within a distortion limit, marking each span's
 * positions as covered in turn.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;

import java.util.BitSet;
import java.util.List;

public class SimpleLimit
{
	int m_limit;

	public SimpleLimit(int limit)
	{
		m_limit = limit;
	}

	public boolean admits(List<Point> tgt)
	{
		BitSet cov = new BitSet();

		for(Point p : tgt)
		{
			int iFirstUncov = cov.nextClearBit(0);

			// For example, with limit 7 and first gap at 2, a span starting at 10 fails.
			if(p.fst - iFirstUncov > m_limit)
				return false;

			for(int i = p.fst; i < p.snd; i++)
			{
				assert !cov.get(i);
				cov.set(i);
			}
		}

		return true;
	}
}
