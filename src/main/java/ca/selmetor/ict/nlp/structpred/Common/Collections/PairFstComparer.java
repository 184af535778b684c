/*
 * Sorts Pair objects by the natural order of their first values alone.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.Comparator;

/**
 * Orders pairs by their first value.
 */
public class PairFstComparer<T extends Comparable<? super T>, U> implements Comparator<Pair<T, U>> {
	@Override
	public int compare(Pair<T, U> a, Pair<T, U> b) {
		// Second values never break ties, so pairs with equal first values compare as equal.
		return a.fst.compareTo(b.fst);
	}
}
