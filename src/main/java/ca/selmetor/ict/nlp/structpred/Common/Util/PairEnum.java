/*
 * Zips two iterables into Pairs, and offers lazy views that project an iterable of Pairs back to
 * its first or second elements. Each iterator() call starts fresh iterators on the wrapped
 * iterables, so a PairEnum can be walked again when those iterables can.
 */
package ca.selmetor.ict.nlp.structpred.Common.Util;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;

import java.util.Iterator;

/**
 * Give a pair of iterators, return an iterator of pairs of its elements.
 * Visitor pattern on the same iterator can be emulated with
 * PairEnum<T,T>(i, i)
 *
 */
public class PairEnum<T, U> implements Iterable<Pair<T,U>> {
    Iterable<T> m_i1;
    Iterable<U> m_i2;
    public PairEnum(Iterable<T> i1, Iterable<U> i2) {
        m_i1 = i1;
        m_i2 = i2;
    }
    @Override
    public Iterator<Pair<T, U>> iterator() {
        return new Iterator<Pair<T, U>>() {
            Iterator<T> m_it1 = m_i1.iterator();
            Iterator<U> m_it2 = m_i2.iterator();
            @Override
            public boolean hasNext() {
            	// Both sides are queried on every call; with assertions on, unequal lengths fail,
            	// and otherwise iteration stops at the shorter one.
            	boolean it1next = m_it1.hasNext();
            	boolean it2next = m_it2.hasNext();
                assert it1next == it2next : "Early stream end in PairEnum, it1.hasNext=" + it1next + ", it2.hasNext=" + it2next + ".";
                return it1next && it2next;
            }
            @Override
            public Pair<T, U> next() {
            	// The first iterator is advanced before the second, so a failure on the second
            	// comes after an element of the first has already been consumed.
            	T item1 = m_it1.next();
            	U item2 = m_it2.next();
                return new Pair<T, U>(item1, item2);
            }
            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
    public static <T,U> PairEnum<T,U> of(Iterable<T> t, Iterable<U> u) {
        return new PairEnum<T,U>(t,u);
    }
    
    /**
     * Each call to the returned iterable's iterator() walks t again and yields pair.fst; sndView
     * below does the same with pair.snd.
     */
    public static <T,U> Iterable<T> fstView(final Iterable<Pair<T,U>> t) {
        return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return new Iterator<T>() {
					Iterator<Pair<T,U>> m_it = t.iterator();
					@Override
					public boolean hasNext() {
						return m_it.hasNext();
					}
					@Override
					public T next() {
						return m_it.next().fst;
					}
					
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
        };
    }
    
    public static <T,U> Iterable<U> sndView(final Iterable<Pair<T,U>> t) {
        return new Iterable<U>() {
			@Override
			public Iterator<U> iterator() {
				return new Iterator<U>() {
					Iterator<Pair<T,U>> m_it = t.iterator();
					@Override
					public boolean hasNext() {
						return m_it.hasNext();
					}
					@Override
					public U next() {
						return m_it.next().snd;
					}
					
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
        };
    }
}
