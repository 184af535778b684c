/*
 * Sorts Pair objects by the natural order of their second values alone.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.Comparator;

/**
 * Orders pairs by their second value.
 */
public class PairSndComparer<T, U extends Comparable<? super U>> implements Comparator<Pair<T, U>> {
	@Override
	public int compare(Pair<T, U> a, Pair<T, U> b) {
		// First values never break ties, so pairs with equal second values compare as equal.
		return a.snd.compareTo(b.snd);
	}
}
