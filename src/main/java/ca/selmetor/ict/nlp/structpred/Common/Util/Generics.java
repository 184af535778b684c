package ca.selmetor.ict.nlp.structpred.Common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Factory methods that infer the type arguments of new collections.
 */
public class Generics {
	public static <T> ArrayList<T> newArrayList() {
		return new ArrayList<T>();
	}

	/**
	 * A new list holding the items of c in iteration order.
	 */
	public static <T> ArrayList<T> newArrayList(Iterable<? extends T> c) {
		ArrayList<T> toRet = new ArrayList<T>();
		for (T t : c) {
			toRet.add(t);
		}
		return toRet;
	}

	public static <T> HashSet<T> newHashSet() {
		return new HashSet<T>();
	}

	public static <T> TreeSet<T> newTreeSet() {
		return new TreeSet<T>();
	}

	public static <K, V> HashMap<K, V> newHashMap() {
		return new HashMap<K, V>();
	}

	public static <K, V> TreeMap<K, V> newTreeMap() {
		return new TreeMap<K, V>();
	}
}
