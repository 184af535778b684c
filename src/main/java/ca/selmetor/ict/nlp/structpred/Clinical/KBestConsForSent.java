package ca.selmetor.ict.nlp.structpred.Clinical;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The n-best concept sets of one sentence, as Commands.printNBest writes them: a line
 * "###S sentence count", then per option "###O sentence rank conceptCount score" followed by that
 * option's concept lines (all fields tab-separated).
 */
public class KBestConsForSent {
	public static class ConOpt {
		Set<Concept> m_concepts = new HashSet<Concept>();

		public Set<Concept> concepts() {
			return m_concepts;
		}
	}

	int m_iIndex;
	List<ConOpt> m_options = new ArrayList<ConOpt>();

	public int index() {
		return m_iIndex;
	}

	public List<ConOpt> options() {
		return Collections.unmodifiableList(m_options);
	}

	/**
	 * Reads the sentences of an n-best file one at a time; an empty encoding is the platform
	 * default.
	 */
	public static Iterable<KBestConsForSent> IterateFile(final String sFile, final String sEnc) {
		return new Iterable<KBestConsForSent>() {
			@Override
			public Iterator<KBestConsForSent> iterator() {
				return new Iterator<KBestConsForSent>() {
					Iterator<String> m_lines = new FileEnum(sFile, sEnc).iterator();
					String m_sLine = m_lines.hasNext() ? m_lines.next() : null;

					@Override
					public boolean hasNext() {
						return m_sLine != null;
					}

					@Override
					public KBestConsForSent next() {
						KBestConsForSent kbest = new KBestConsForSent();
						String[] rgsToks = m_sLine.split("\t");
						kbest.m_iIndex = Integer.parseInt(rgsToks[1]);
						int iOptions = Integer.parseInt(rgsToks[2]);
						for (int i = 0; i < iOptions; i++) {
							rgsToks = m_lines.next().split("\t");
							ConOpt opt = new ConOpt();
							int iCons = Integer.parseInt(rgsToks[3]);
							for (int j = 0; j < iCons; j++)
								opt.m_concepts.add(new Concept(m_lines.next()));
							kbest.m_options.add(opt);
						}
						m_sLine = m_lines.hasNext() ? m_lines.next() : null;
						return kbest;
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
