package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.io.Serializable;

/**
 * A mutable pair of two values, compared and hashed by both.
 *
 * @param <T> type of the first value
 * @param <U> type of the second value
 */
public class Pair<T, U> implements Serializable {
	private static final long serialVersionUID = 1L;
	public T fst;
	public U snd;

	public Pair(T first, U second) {
		fst = first;
		snd = second;
	}

	public static <T, U> Pair<T, U> of(T first, U second) {
		return new Pair<T, U>(first, second);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Pair<?, ?>))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) other;
		return (fst == null ? p.fst == null : fst.equals(p.fst))
				&& (snd == null ? p.snd == null : snd.equals(p.snd));
	}

	@Override
	public int hashCode() {
		return (fst == null ? 0 : fst.hashCode()) * 31 + (snd == null ? 0 : snd.hashCode());
	}

	@Override
	public String toString() {
		return String.format("(%s, %s)", fst, snd);
	}
}
