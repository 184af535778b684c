package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.Comparator;

/**
 * Orders pairs by their first value, then by their second.
 */
public class PairBothComparer<T extends Comparable<? super T>, U extends Comparable<? super U>>
		implements Comparator<Pair<T, U>> {
	@Override
	public int compare(Pair<T, U> a, Pair<T, U> b) {
		int c = a.fst.compareTo(b.fst);
		return c != 0 ? c : a.snd.compareTo(b.snd);
	}
}
