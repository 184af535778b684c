package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.ArrayList;
import java.util.List;

/**
 * A labeled span: [i,j] = lab
 *
 * <p>We use left = start and right = end since start and
 * end are 'ends' relative to left-> right. For instance, if the left = 0
 * and the right = 0 then start and end is measured such that 0 is at
 * the left when our words are viewed left to right.
 *
 * <p>We use (iLeft, iRight) denomination for describing spans, yes
 * it's a bit confusing but that's to avoid strange things like a size()
 * function that has to check if end > start and if not swap start and end.
 */
public class SpanLabel<T> implements Comparable<SpanLabel<T>>
{
	// The notation should be read as: [left ... right]
	int left; // left is always relative to sentence start.
	int right;
	T label;
	String src; //The text within the span used to identify it (FIXME: Just an argument?)

	/**
	 * Both bounds are inclusive token positions.
	 */
	public SpanLabel(int iLeft, int iRight, String sSrc, T sLabel)
	{
		left = iLeft;
		right = iRight;
		src = sSrc;
		label = sLabel;
		assert(left >= 0 && right >= 0);
	}
	
	public int left()
	{
		return left;
	}

	public  int right()
	{
		return right;
	}

	public T label()
	{
		return label;
	}

	public String src()
	{
		return src;
	}
	
	public String toString()
	{
		return String.format("c=\"%s\" %s %s||t=\"%s\"", src, left, right, label);
	}

	/**
	 * For example, [2,4] has size 3.
	 */
	public int size()
	{
		return right - left + 1;
	}

	private static boolean equals(Object x, Object y)
	{
		if (x == null && y == null)
			return true;
		else if (x != null)
			return x.equals(y);
		return false;
	}

	/**
	 * src is ignored, and labels are compared null-safely.
	 */
	public boolean equals(Object other)
	{
		if (other != null && other instanceof SpanLabel<?>)
		{
			SpanLabel<?> o = (SpanLabel<?>) other;
			if (left == o.left && right == o.right &&
				equals(label, o.label))
			{
				return true;
			}
		}
		return false;
	}

	public int hashCode()
	{
		int iHash = ((Integer)left).hashCode();
		iHash *= 17;
		iHash += ((Integer)right).hashCode();
		iHash *= 17;
		iHash += (label == null) ? 0 : label.hashCode();
		return iHash;
	}


	/**
	 * Orders by left and then right, ignoring the label. Two spans with the same bounds and
	 * different labels therefore compare as 0 while being unequal.
	 */
	@Override
	public int compareTo(SpanLabel<T> o)
	{
		int compl = Double.compare(left, o.left);
		if (compl != 0)
			return compl;
		int compr = Double.compare(right, o.right);
		return compr;
	}
	
	/**
	 * Given a SpanLabel list represented as a sparse map, with
	 * start of phrase indexed by first token containing (start span, end span, label)
	 * and null if no data at index, construct a sparse list.
	 */
	public static <T> List<SpanLabel<T>> mapToList(List<SpanLabel<T>> map)
	{
		List<SpanLabel<T>> list = new ArrayList<SpanLabel<T>>();
		for (int i = 0; i < map.size(); i++)
		{
			SpanLabel<T> sl = map.get(i);
			if (sl != null)
			{
				list.add(sl);
				// The loop's i++ then moves to the first position after the span.
				i = sl.right();
			}
		}
		return list;
	}

	/**
	 * Render the phrase label as a table column element (<td></td>)
	 */
	public static String toHTML(List<String> seq, List<SpanLabel<String>> list)
	{
		StringBuilder sb = new StringBuilder();
		int iLast = 0;
		for (SpanLabel<String> sl : list)
		{
			if (sl.left > iLast)
				sb.append(String.format("<td colspan=%d></td>", sl.left - iLast));
			sb.append(String.format("<td bgcolor=\"#00FF00\" " +
					"colspan=%d>%s</td>", sl.right + 1 - sl.left, sl.label));
			iLast = sl.right + 1;
		}
		sb.append(String.format("<td colspan=%d></td>", seq.size() - iLast));
		return sb.toString();
	}
}
