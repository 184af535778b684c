package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PairFstComparer;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Gives each source word the target rank it should take. Words with equal spans share a rank, and
 * ranks run from 0 to maxRank with no gaps.
 */
public class Ranks
{
	private static boolean DEBUG = false;

	private static List<String> leftBrackets = Arrays.asList("(", "[", "\"", "\uff08", "\u300c", "\u300e", "\u3010");
	private static List<String> rightBrackets = Arrays.asList(")", "]", "\"", "\uff09", "\u300d", "\u300f", "\u3011");

	static public enum CombineOption { COMBINE_BLOCKS, LEAVE };
	static public enum BracketOption { SPECIAL_BRACKETS, LEAVE };
	static public enum NullOption    { ATTACH_LEFT, ATTACH_RIGHT, LEAVE };

	/**
	 * For i-th word in source sentence, ranks.get(i) will have the target ranking of
	 * i-th position, so that if you sort source positions according to ranks(),
	 * you have created a target order
	 *
	 * Ranking is 0 based.  So the lowest-ranked source word has a ranking
	 * of 0
	 */
	List<Integer> m_ranks;
	/**
	 * An empty sentence leaves this at 0 while no word holds a rank.
	 */
	int m_maxRank;

	/**
	 * Constructs a class full of ranks,
	 *
	 * Remember that the rankings are in terms of the source and represent where the
	 * position should be in the target.
	 */
	public Ranks(List<String> srcWords, Alignment a, CombineOption cOpt, BracketOption bOpt, NullOption nOpt)
	{
		if(srcWords.size() != a.srcSize())
		{
			throw new IllegalArgumentException(String.format("Mismatching source length (%s) and alignment source (%s)%n", srcWords.size(), a.srcSize()));
		}

		List<Point> srcSpanMap = rawSpans(a);
		if(DEBUG) System.err.println(TokUtils.appendTokens(srcSpanMap, " "));

		// The steps run in this order: combine, then brackets, then nulls. Brackets are found only
		// among unaligned (-1) words, and attachNull fills those in.
		if(cOpt == CombineOption.COMBINE_BLOCKS)
		{
			srcSpanMap = combineBlocks(srcSpanMap);
			if(DEBUG) System.err.println(TokUtils.appendTokens(srcSpanMap, " "));
		}

		if(bOpt == BracketOption.SPECIAL_BRACKETS)
		{
			srcSpanMap = attachBrackets(srcWords, srcSpanMap);
			if(DEBUG) System.err.println(TokUtils.appendTokens(srcSpanMap, " "));
		}

		if(nOpt != NullOption.LEAVE)
		{
			srcSpanMap = attachNull(srcSpanMap, nOpt);
			if(DEBUG) System.err.println(TokUtils.appendTokens(srcSpanMap, " "));
		}

		// Ranks are really based on source ordering according to target target.
		// That is, ranks reflect where the source words actually go
		List<Integer> srcTokTgtOrder = sortedSourceIndices(srcSpanMap);

		// Now from the sorted span, create a rank for each word

		m_ranks = new ArrayList<Integer>();
		for(int i = 0; i < srcSpanMap.size(); i++)
			m_ranks.add(-1);

		int iRank = 0;
		Point prev = null;

		// Equal neighbouring spans share a rank, and any change adds exactly 1. For example,
		// sorted spans (0,0),(0,0),(1,3),(4,4) get ranks 0,0,1,2.
		for(int iSrc : srcTokTgtOrder)
		{
			Point curSpan = srcSpanMap.get(iSrc);

			if(prev != null)
			{
				// If we have two new source words that map the same span, we map them to the
				// same span, but then jump the index as if those two elements mapped separate points

				// BUT if we have two point elements that map the same point,
				//     then we can not increment unless we're going to another point

				if(!prev.equals(curSpan)) // we don't have the same span
				{
					iRank += 1;
				}
			}

			m_ranks.set(iSrc, iRank);
			prev = curSpan;
		}

		m_maxRank = iRank;
	}

	public int maxRank()
	{
		return m_maxRank;
	}

	public int srcSize()
	{
		return m_ranks.size();
	}

	/**
	 * Whether two words are contiguous
	 */
	public boolean isContiguous(int iLeft, int iRight)
	{
		int iLeftRank = m_ranks.get(iLeft);
		int iRightRank = m_ranks.get(iRight);

		// The right word counts as contiguous only if it has the same rank or the next one. A
		// lower rank is never contiguous.
		return (iLeftRank == iRightRank) || (iLeftRank+1 == iRightRank);
	}

	public boolean isContiguousAtStart(int iIndex)
	{
		// The sentence start acts as rank -1, so only rank 0 is contiguous at the start.
		int iLeftRank = -1; // BOS
		int iRightRank = m_ranks.get(iIndex);

		return (iLeftRank == iRightRank) || (iLeftRank+1 == iRightRank);
	}

	public boolean isContiguousAtEnd(int iIndex)
	{
		int iLeftRank = m_ranks.get(iIndex);
		// The sentence end acts as maxRank+1, so only maxRank is contiguous at the end.
		int iRightRank = m_maxRank+1; // EOS

		return (iLeftRank == iRightRank) || (iLeftRank+1 == iRightRank);
	}

	private List<Integer> sortedSourceIndices(List<Point> srcSpanMap)
	{
		List<Pair<Point, Integer>> spans = new ArrayList<Pair<Point, Integer>>();

		for(int i = 0; i < srcSpanMap.size(); i++)
			spans.add(Pair.of(srcSpanMap.get(i), i));

		Collections.sort(spans, new PairFstComparer<Point, Integer>());

		List<Integer> toRet = new ArrayList<Integer>();

		for(Pair<Point, Integer> ppi : spans)
		{
			toRet.add(ppi.snd);
		}

		assert toRet.size() == srcSpanMap.size();
		return toRet;
	}

	private List<Point> rawSpans(Alignment a)
	{
		List<Point> toRet = new ArrayList<Point>();
		for(int i = 0; i < a.srcSize(); i++)
			toRet.add(new Point(-1, -1)); // -1 indicates nothing aligned to the source position yet

		// A word's span runs from its lowest to its highest linked target, gaps included. Links to
		// 2 and 5 give (2,5).
		for(Alignment.Link link : a.links())
		{
			Point span = toRet.get(link.src());
			if(span.fst == -1)
			{
				span.fst = link.tgt();
				span.snd = link.tgt();
			}
			else
			{
				span.fst = Math.min(span.fst, link.tgt());
				span.snd = Math.max(span.snd, link.tgt());
			}
		}
		return toRet;
	}

	/**
	 * Goes through alignments and based on crossing produces larger ranges
	 *
	 * Once source alignments cross, we'll need to assign them the same rank.  We combine by
	 * considering the union of the spans.  Once we're not covering a span, we can assign a new one
	 */
	private List<Point> combineBlocks(List<Point> srcSpanMap)
	{
		// Only the list is copied. The Points are shared, so the setters below also change
		// srcSpanMap's entries, and later iterations read them.
		List<Point> toRet = new ArrayList<Point>(srcSpanMap);

		List<Integer> srcTokTgtOrder = sortedSourceIndices(srcSpanMap);
		BitSet touched = new BitSet();

		for(int i = 0; i < srcTokTgtOrder.size(); i++)
		{
			int iSrc = srcTokTgtOrder.get(i);
			Point span_i = srcSpanMap.get(iSrc);

			// Words already merged into a block, and unaligned words, never start a new block.
			if(touched.get(iSrc) || span_i.fst == -1)
				continue;

			if(DEBUG) System.err.println("i "+iSrc+" "+srcSpanMap.get(iSrc));

			int srcLeft = iSrc;
			int srcRight = iSrc;
			int tgtLeft = span_i.fst;
			int tgtRight = span_i.snd;

			// this source must join with those having lower target
			for(int j = i+1; j < srcTokTgtOrder.size() && srcSpanMap.get(srcTokTgtOrder.get(j)).fst <= tgtRight; j++)
			{
				int iNextSrc = srcTokTgtOrder.get(j);

				if(DEBUG) System.err.println("j "+iNextSrc+" "+srcSpanMap.get(iNextSrc));

				// Each later word that starts at or before tgtRight overlaps the block, so the
				// source range widens to include it.
				srcLeft = Math.min(srcLeft, iNextSrc);
				srcRight = Math.max(srcRight, iNextSrc);

				// Every aligned word between the block ends in source order widens the target
				// range too, so a block is always a contiguous source run.
				for(int k = srcLeft; k <= iNextSrc; k++)
				{
					if(srcSpanMap.get(k).fst != -1)
					{
						tgtLeft = Math.min(tgtLeft, srcSpanMap.get(k).fst);
						tgtRight = Math.max(tgtRight, srcSpanMap.get(k).snd);
					}
				}

				for(int k = iNextSrc; k <= srcRight; k++)
				{
					if(srcSpanMap.get(k).fst != -1)
					{
						tgtLeft = Math.min(tgtLeft, srcSpanMap.get(k).fst);
						tgtRight = Math.max(tgtRight, srcSpanMap.get(k).snd);
					}
				}
			}

			// At this point we know that k having span that overlaps
			// [tgtLeft,tgtRight] will get this new span
			for(int k = srcLeft; k <= srcRight; k++)
			{
				// Every word in the range, unaligned ones included, gets the merged span and is
				// marked so that it cannot start another block.
				touched.set(k);
				toRet.get(k).setFirst(tgtLeft);
				toRet.get(k).setSecond(tgtRight);
			}
		}

		return toRet;
	}

	/**
	 * Rellocate bracket items so they surround their interior contents
	 */
	private List<Point> attachBrackets(List<String> words, List<Point> srcSpanMap)
	{
		List<Point> toRet = new ArrayList<Point>(srcSpanMap);

		// TODO use something more complicated for interior that captures crossing

		// Positions of currently open left brackets
		Stack<Integer> stack = new Stack<Integer>();

		// ASSUME:  Brackets not aligned
		for(int iWordPos = 0; iWordPos < words.size(); iWordPos++)
		{
			// If we have a word "within" brackets and the current word's
			// span does not overlap, then we re-assign bracket spans
			// (preserving order)

			// TODO we are assuming that bracket items have no alignments which
			// if not true, means we must remove the bracket alignments before beginning

			if(srcSpanMap.get(iWordPos).fst == -1)
			{
				// Only unaligned tokens act as brackets. A right bracket closes only if the top of
				// the stack holds its matching left bracket. Since '"' is in both lists, the first
				// quote opens and the next one closes.
				int bracketIndex = rightBrackets.indexOf(words.get(iWordPos));
				if(   bracketIndex != -1
              && !stack.isEmpty()
              && words.get(stack.peek()).equals(leftBrackets.get(bracketIndex)))
				{
					// Captures the target left and right of the bracket's internals
					// This then becomes the limit for the wrapping bracket tokens
					int iLeft = Integer.MAX_VALUE;
					int iRight = Integer.MIN_VALUE;

					// Standard -- We get the maximul target distance to restrain bracket movement
					for(int iInternalPos = stack.peek() + 1; iInternalPos < iWordPos; iInternalPos++)
					{
						iLeft  = Math.min(iLeft,  srcSpanMap.get(iInternalPos).fst);
						iRight = Math.max(iRight, srcSpanMap.get(iInternalPos).snd);
					}

					// Both target slots come from the interior spans, which are read before either
					// shift.
					attachAndAdjust(toRet, stack.peek(), iLeft);
					attachAndAdjust(toRet, iWordPos, iRight+2);

					// Either way, we moved the ranking so that the brackets wrap their contents and we have removed our bracket
					stack.pop();
				}
				else if(leftBrackets.contains(words.get(iWordPos)))
				{
					stack.push(iWordPos);
				}
			}
		}

		return toRet;
	}


	/**
	 * Precondition: iSrc must be unaligned, or this throws. Every span end at or above iTgt moves
	 * up by one, which frees slot iTgt for iSrc.
	 */
	private void attachAndAdjust(List<Point> toModify, int iSrc, int iTgt)
	{
		if(toModify.get(iSrc).fst != -1)
			throw new IllegalArgumentException("Should only be trying to attach and adjust unlinked source words");

		// Move over all positions that passed an adjustment
		for(Point p : toModify)
		{
			if(p.fst >= iTgt)
				p.fst++;
			if(p.snd >= iTgt)
				p.snd++;
		}

		// Place new guy to remove order ambiguity
		toModify.get(iSrc).fst = iTgt;
		toModify.get(iSrc).snd = iTgt;
	}

	/**
	 * Spanmap is a mapping from source to target positions.
	 * Not every source position maps to a target positions and so this mapping must be
	 * removed.
	 *
	 * This method will attach target positions to any source positions that do not have one
	 */
	private List<Point> attachNull(List<Point> srcSpanMap, NullOption nOpt)
	{
		List<Point> toRet = new ArrayList<Point>(srcSpanMap);

		if(nOpt == NullOption.LEAVE)
			return toRet;

		// Now it starts to get tricky
		// At this point, precise placement can be tricky.  But we can find the last fully aligned position
		// and place all the null items after that
		int iMaxTgtPos = -1;
		// If no word is aligned, this stays -1.
		for(Point p : toRet)
		{
			iMaxTgtPos = Math.max(iMaxTgtPos, p.snd);
		}

		// Now locate the constant ending by walking back until we hit a nonline item
		int iLast = toRet.size()-1;
		// Trailing unaligned words all go after every target, at maxTgt+1. If the whole sentence
		// is unaligned, they all get 0 and iLast ends at -1.
		while(iLast >= 0  && toRet.get(iLast).fst == -1)
		{
			// Note that for all these items, everything is everything
			toRet.get(iLast).fst = iMaxTgtPos + 1;
			toRet.get(iLast).snd = iMaxTgtPos + 1;
			iLast -= 1;
		}

		// Treat -1 as crossing and then assign all contiguous words to that placement
		// Then move the last/first non-null word if your whole sentence was null


		if(nOpt == NullOption.ATTACH_LEFT)
		{
			// Adjust anything with -1 to be left-aligned (adjacent to its left)

			// with null positions at 0,6,7 with maxRank -1
			// 0   2  3  4  5   6  7
			// 1   2  3  4  5  -1 -1
			// 1   2  3  4  5   6  6

			for(int i = 1; i <= iLast; i++)
			{
				// To avoid monotonicity and keep our re-ordering
				if(toRet.get(i).fst == -1)
				{
					// Going left to right, a run of nulls takes the span of the last aligned word
					// before it.
					toRet.get(i).fst = toRet.get(i-1).fst;
					toRet.get(i).snd = toRet.get(i-1).snd;
				}
			}

			// Now we have to deal with leading null.
			// Everything must be right aligned unless you have elements at start

			// Find the first non-null position
			// We then attach everything to the right of that and leave everything on that line
			int iFirstNonNull = 0;
			// Leading nulls take the span of the first aligned word after them.
			while(iFirstNonNull < iLast && toRet.get(iFirstNonNull).fst == -1)
				iFirstNonNull++;

			if(iFirstNonNull != toRet.size())
			{
				for(int i = 0; i < iFirstNonNull; i++)
				{
					toRet.get(i).fst = toRet.get(iFirstNonNull).fst;
					toRet.get(i).snd = toRet.get(iFirstNonNull).snd;
				}
			}
		}
		else if(nOpt == NullOption.ATTACH_RIGHT)
		{
			// Everything will be to the left, because we originally assigned
			// everything at the end to maxPos+1

			// 0   2  3  4  5  -1 -1   6  7
			// 0   2  3  4  5   5  5  -1 -1
			// 0   2  3  4  5   5  5   6  6


			for(int i = iLast-1; i >= 0; i--) // iLast -1 because you always have the last element to put stuff to
			{
				if(toRet.get(i).fst == -1)
				{
					// Going right to left, a null takes the span of its right neighbour.
					toRet.get(i).fst = toRet.get(i+1).fst;
					toRet.get(i).snd = toRet.get(i+1).snd;
				}
			}

			// Now handle situation where the previous is all null
			int iLastNonNull = iLast-1; // the first element is the last null element
			while(iLastNonNull >= 0 && toRet.get(iLastNonNull).fst == -1)
				iLastNonNull--;

			if(iLastNonNull >= 0)
			{
				for(int i = iLastNonNull+1; i < iLast; i++)
				{
					toRet.get(i).fst = toRet.get(iLastNonNull).fst;
					toRet.get(i).snd = toRet.get(iLastNonNull).snd;
				}
			}
		}

		return toRet;
	}


	@Override
	public String toString()
	{
		return TokUtils.appendTokens(m_ranks, " ");
	}

	public int getRank(int i)
	{
		return m_ranks.get(i);
	}

	/**
	 * Groups the source tokens by their rank, one list per rank in rank order
	 *
	 * @param lSrcToks
	 */
	public List<List<String>> reOrder(List<String> lSrcToks)
	{
		// There is one group per rank from 0 to maxRank. lSrcToks must hold at least srcSize
		// tokens.
		List<List<String>> toRet = new ArrayList<List<String>>();

		for(int i = 0; i <= m_maxRank; i++)
			toRet.add(new ArrayList<String>());

		for(int i = 0; i < m_ranks.size(); i++)
		{
			toRet.get(getRank(i)).add(lSrcToks.get(i));
		}

		return toRet;
	}
}
