/*
 * Holds one sentence pair with its phrase alignment: two whitespace-tokenized sentences plus
 * links, each pairing an inclusive token span in the first sentence with one in the second and
 * carrying an index. The constructor parses a pal string of index:b1-e1:b2-e2 atoms and checks
 * them against both sentence lengths. ReadFromTriple combines enumerations over three parallel
 * files into one item per step and skips items whose pal is empty. toString writes the same three
 * lines back.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.ListEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PhraseAlignment
{
	List<String> m_lang1;

	List<String> m_lang2;

	List<Link> m_links;
	
	public static class Link
	{
		private int m_index;
		private int m_beg1;
		private int m_end1;
		private int m_beg2;
		private int m_end2;
		
		Link(int index, int b1, int e1, int b2, int e2)
		{
			m_index = index;
			m_beg1 = b1;
			m_end1 = e1;
			m_beg2 = b2;
			m_end2 = e2;
		}
		
		int beg1() { return m_beg1; }
		int end1() { return m_end1; }
		int beg2() { return m_beg2; }
		int end2() { return m_end2; }
		int index() { return m_index; }
		
		/**
		 * A wrong count of colon fields, or of dash parts in either span, throws
		 * IllegalArgumentException; non-numeric parts throw NumberFormatException from parseInt.
		 */
		Link(String sAl)
		{
			// 0:89-89:92-92
			String[] rgsToks = sAl.split(":");
			if (rgsToks.length != 3)
				throw new IllegalArgumentException("Poorly formatted pal atom: " + sAl);
			m_index = Integer.parseInt(rgsToks[0]);
			String[] rgsAl1 = rgsToks[1].split("-");
			if (rgsAl1.length != 2)
				throw new IllegalArgumentException("Bad lang1 field in pal atom: " + sAl);
			m_beg1 = Integer.parseInt(rgsAl1[0]);
			m_end1 = Integer.parseInt(rgsAl1[1]);
			
			String[] rgsAl2 = rgsToks[2].split("-");
			if (rgsAl2.length != 2)
				throw new IllegalArgumentException("Bad lang2 field in pal atom: " + sAl);
			m_beg2 = Integer.parseInt(rgsAl2[0]);
			m_end2 = Integer.parseInt(rgsAl2[1]);
		}
		
		@Override
		public String toString()
		{
			// Emits exactly the atom form that Link(String) parses, so links round-trip through
			// text.
			return String.format("%s:%s-%s:%s-%s", m_index, m_beg1, m_end1, m_beg2, m_end2);
		}
	}

	public List<String> lang1()
	{
		return Collections.unmodifiableList(m_lang1);
	}
	
	public List<String> lang2()
	{
		return Collections.unmodifiableList(m_lang2);
	}

	public List<Link> links()
	{
		return Collections.unmodifiableList(m_links);
	}

	public PhraseAlignment(String sLang1, String sLang2, String pal)
	{
		// Constructs PhraseAlignment from a language1 string, language2 string,
		// and a pal string
		m_lang1 = new ArrayList<String>(Arrays.asList(TokUtils.whiteSpaceTokenize(sLang1)));
		m_lang2 = new ArrayList<String>(Arrays.asList(TokUtils.whiteSpaceTokenize(sLang2)));
		BitSet lang1cov = new BitSet();
		int lang2len = 0;
		// parse the pal string and use the format for validation
		m_links = new ArrayList<Link>();
		for (String sAl : TokUtils.whiteSpaceTokenize(pal))
		{
			Link link = new Link(sAl);
			// Only the last link sets lang2len, so the check below needs the final atom to end at
			// the last lang2 token; e.g. a last atom 3:5-6:8-9 gives 10, which must equal the
			// lang2 token count.
			lang2len = link.end2() + 1;
			// BitSet.length() is the highest set bit plus one, so the check requires the highest
			// covered lang1 index to be the last token, not full coverage; spans 0-1 and 4-4 give
			// length 5.
			lang1cov.set(link.beg1(), link.end1() + 1);
			m_links.add(link);
		}
		if (lang2len != m_lang2.size())
			throw new IllegalArgumentException("lang2 size (" + m_lang2.size() + ") does not match pal (" + lang2len
					+ ")\n" + sLang2 + "\n" + pal + "\n");
		if (lang1cov.length() != m_lang1.size())
			throw new IllegalArgumentException("lang1 size (" + m_lang1.size() + ") does not match pal (" + lang1cov.length()
					+ ")\n" + sLang1 + "\n" + pal + "\n");
	}

	public static Iterable<PhraseAlignment> ReadFromTriple(final String sLang1File, final String sLang2File,
			final String sPalFile)
	{
		return new Iterable<PhraseAlignment>()
		{
			@Override
			public Iterator<PhraseAlignment> iterator()
			{
				return new Iterator<PhraseAlignment>()
				{
					Iterator<List<String>> m_it;
					PhraseAlignment m_next = null;
					{
						m_it = ListEnum.of(Arrays.asList(
								new FileEnum(sLang1File, "UTF8"), new FileEnum(sLang2File, "UTF8"), new FileEnum(sPalFile)))
								.iterator();
						m_next = getNext(m_it);
					}

					PhraseAlignment getNext(Iterator<List<String>> it)
					{
						List<String> next = null;
						// Since some pals might be empty, skip over empty pals
						while (m_it.hasNext() && (next == null || next.get(2).isEmpty()))
							next = m_it.next();
						// Returning null marks exhaustion, which makes hasNext false.
						if (next == null || next.get(2).isEmpty())
							return null;
						return new PhraseAlignment(next.get(0), next.get(1), next.get(2));
					}
					
					@Override
					public boolean hasNext()
					{
						return m_next != null;
					}

					@Override
					public PhraseAlignment next()
					{
						// Past the end this returns null and leaves the state unchanged.
						PhraseAlignment toRet = m_next;
						if (m_next != null)
							m_next = getNext(m_it);
						
						return toRet;
					}

					@Override
					public void remove()
					{
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	/**
	 * canonical form of a pal instance
	 */
	@Override
	public String toString()
	{
		// Links print through Link.toString, so the third line can be passed back to the
		// constructor as a pal string.
		return String.format("%s\n%s\n%s", TokUtils.appendTokens(m_lang1, " "), TokUtils.appendTokens(m_lang2, " "),
				TokUtils.appendTokens(m_links, " "));
	}
}
