package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Morphological dictionary: maps a surface form (one word or a space-separated phrase) to the
 * inflections it can derive from, each naming the stem's lemma. Lookups are lowercased.
 */
public class MorphDictionary
{
	public static class Stem
	{
		public String lemma;

		public Stem(String sLemma)
		{
			lemma = sLemma;
		}
	}

	public static class Inflection
	{
		public Stem stem;

		public Inflection(Stem s)
		{
			stem = s;
		}
	}

	public static class SurfaceForm
	{
		public List<Inflection> derivations = new ArrayList<Inflection>();
	}

	private Map<String, SurfaceForm> m_surface = new HashMap<String, SurfaceForm>();

	/**
	 * Reads "surface<TAB>lemma" lines; a surface form on several lines gets one inflection per
	 * lemma.
	 */
	public MorphDictionary(String sFile)
	{
		Map<String, Stem> stems = new HashMap<String, Stem>();
		for (String sLine : new FileEnum(sFile, "UTF8"))
		{
			String[] rgsToks = sLine.split("\t");
			String sSurface = TokUtils.appendTokens(TokUtils.whiteSpaceTokenize(rgsToks[0].toLowerCase()), " ");
			String sLemma = rgsToks[1].trim().toLowerCase();
			Stem stem = stems.get(sLemma);
			if (stem == null)
			{
				stem = new Stem(sLemma);
				stems.put(sLemma, stem);
			}
			SurfaceForm surf = m_surface.get(sSurface);
			if (surf == null)
			{
				surf = new SurfaceForm();
				m_surface.put(sSurface, surf);
			}
			surf.derivations.add(new Inflection(stem));
		}
	}

	/**
	 * @return the surface form of the space-separated phrase, or null if it is not listed
	 */
	public SurfaceForm findPhrase(String sPhrase)
	{
		return m_surface.get(sPhrase.toLowerCase());
	}

	public SurfaceForm findPhrase(List<String> lsPhrase)
	{
		return findPhrase(TokUtils.appendTokens(lsPhrase, " "));
	}
}
