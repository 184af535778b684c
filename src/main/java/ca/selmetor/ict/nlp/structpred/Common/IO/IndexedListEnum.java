/*
 * Groups consecutive lines of an iterable of strings that share the same leading tab-terminated
 * prefix into pairs of the parsed integer prefix and the list of text after the first tab. Each
 * iterator reads one line ahead into m_nextline, so hasNext only checks that buffered line and
 * next consumes lines until the prefix changes.
 */
package ca.selmetor.ict.nlp.structpred.Common.IO;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Enumerate a file of the format
 * [index]\t[line 1]
 * [index]\t[line 2]
 * ..
 * [index]\t[line N]
 * [index-1]\t[line 1]
 * ...
 * 
 * As a sequence of tuples (index, list[line1..lineN])
 */
public class IndexedListEnum implements Iterable<Pair<Integer,List<String>>> {
	Iterable<String> m_toIterate;

	public IndexedListEnum(Iterable<String> toIterate) {
		m_toIterate = toIterate;
	}

	
	@Override
	public Iterator<Pair<Integer, List<String>>> iterator() {

		return new Iterator<Pair<Integer, List<String>>>() {
			String m_nextline;
			Iterator<String> m_fe = m_toIterate.iterator();
			
			{
				advance();
			}
			
			private void advance() {
				if (m_fe.hasNext())
					m_nextline = m_fe.next();
				else
					m_nextline = null;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();				
			}

			@Override
			public Pair<Integer, List<String>> next() {
				// Once the input is exhausted this returns null instead of throwing.
				if (m_nextline == null) return null;
				String[] rgsToks = m_nextline.split("\t", 2);
				// The tab is kept in the prefix so that "1\t" does not match lines of index 12;
				// for example "3\ta","3\tb","2\tc" yields (3,[a,b]) then (2,[c]), and a later,
				// non-adjacent 3 starts a new group.
				String sPrefix = rgsToks[0]+"\t";
				int index = Integer.parseInt(rgsToks[0]);
				List<String> retlist = new ArrayList<String>();
				retlist.add(rgsToks[1]);
				advance();
				while (m_nextline != null && m_nextline.startsWith(sPrefix)) {
					retlist.add(m_nextline.split("\t", 2)[1]);
					advance();
				}
					
				return Pair.of(index, retlist);
			}

			@Override
			public boolean hasNext() {
				return m_nextline != null;
			}			
		};
	}
}
