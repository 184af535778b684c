/*
 * Proposes tag operations for a phrase: one per concept at any length, plus, for single words
 * only, a fallback label made from the prefix, extended by the word itself when it is a common
 * word.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnotOTagDict implements ITagDict, Serializable
{
	private static final long serialVersionUID = 1L;
	List<String> m_concepts;
	Set<String> m_commonWords;
	String m_prefix = "O_";

	public AnotOTagDict(Collection<String> concepts, String sPrefix)
	{
		m_concepts = new ArrayList<String>(concepts);
		// With an empty set, this instance's single-word fallback is always the bare prefix.
		m_commonWords = Collections.emptySet();
		m_prefix = sPrefix;
	}

	public AnotOTagDict(Collection<String> concepts, Collection<String> commonWords)
	{
		m_concepts = new ArrayList<String>(concepts);
		// This constructor leaves the prefix at its default "O_".
		m_commonWords = new HashSet<String>(commonWords);
	}

	@Override
	public Collection<Operation> getOps(List<String> lsWords)
	{
		// Words join with spaces, so ["new","york"] becomes "new york" and gets only concept
		// operations, while "york" alone also gets "O_" or "O_york".
		String sSrc = TokUtils.appendTokens(lsWords, " ");
		Collection<Operation> ops = new ArrayList<Operation>();
		for (String con : m_concepts)
			ops.add(new Operation(sSrc, con, true));
		if (lsWords.size() == 1)
		{
			if (m_commonWords.contains(sSrc))
				ops.add(new Operation(sSrc, m_prefix + sSrc, false));
			else
				ops.add(new Operation(sSrc, m_prefix, false));
		}
		return ops;
	}

	@Override
	public int size()
	{
		throw new UnsupportedOperationException();
	}

}
