/*
 * Reads a feature configuration file with one tab-separated directive per line, and exposes the
 * resulting switches and lexicons. Feature builders such as EmotNote.EmotSent read them. THESAURUS
 * and EMOTLEX lines name files that are loaded at once, and CHARACTERGRAMS takes a number. The
 * other keywords set boolean flags. All state is set in the constructor; the getters only read it.
 */
package ca.selmetor.ict.nlp.structpred.Emot;

import ca.selmetor.ict.nlp.structpred.Common.Collections.PhrasalMatcher;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EmotResourceManager
{
	/**
	 * Stays null unless a THESAURUS line appears; a later THESAURUS line replaces the earlier
	 * matcher.
	 */
	private PhrasalMatcher<String> m_thesaurus = null;
	/**
	 * Maps a word to every emotion flagged 1 for it in the EMOTLEX file; stays null without an
	 * EMOTLEX line.
	 */
	private Map<String, Set<String>> m_emotlex = null;
	private boolean m_bagOfFeats = false;
	private boolean m_unigram = false;
	private boolean m_bigram = false;
	private boolean m_trigram = false;
	private boolean m_normalize = false;
	private boolean m_noBalance = false;
	private boolean m_bigJoint = false;
	private int m_characterGrams = 0;
	
	
	public EmotResourceManager(String sResConfig)
	{
		for (String sRes : new FileEnum(sResConfig))
		{
			String[] rgsToks = sRes.split("\t");
			// Lines starting with # are skipped, and any keyword not matched below is ignored
			// without a message.
			if (sRes.startsWith("#"))
				;
			else if (rgsToks[0].equals("THESAURUS"))
			{
				String sLabel = null;
				m_thesaurus = new PhrasalMatcher<String>();
				// A line without a leading tab sets the current label. A line starting with two
				// tabs is a phrase for that label, with underscores turned into spaces. Empty
				// lines and single-tab lines are skipped, and a phrase before any label line gets
				// a null label.
				for (String sLine : new FileEnum(rgsToks[1]))
				{
					if (!sLine.isEmpty())
						if (sLine.startsWith("\t\t"))
						// Emission
							m_thesaurus.addPhraseToMatcher(
									sLine.substring(2).replace('_', ' ')
									, sLabel);
						else if (!sLine.startsWith("\t"))
							// Non-emission
							sLabel = sLine.substring(0);
				}
			}
			else if (rgsToks[0].equals("EMOTLEX"))
			{
				m_emotlex = new HashMap<String, Set<String>>();
				for (String sLine : new FileEnum(rgsToks[1]))
				{
					// Each line needs at least three tab-separated fields (word, emotion, flag),
					// and only flag "1" records the pair. A shorter line makes the constructor
					// throw.
					String[] rgsTab = sLine.split("\t");
					if (rgsTab[2].equals("1"))
					{
						Set<String> emotSet = m_emotlex.get(rgsTab[0]);
						if (emotSet == null)
						{
							emotSet = new HashSet<String>();
							m_emotlex.put(rgsTab[0], emotSet);
						}
						emotSet.add(rgsTab[1]);
					}
				}
			}
			else if (rgsToks[0].equals("CHARACTERGRAMS")) {
				// A non-numeric value makes parseInt throw, which ends construction.
				m_characterGrams = Integer.parseInt(rgsToks[1]);
			}
			else if (rgsToks[0].equals("BAG"))
				m_bagOfFeats = true;
			else if (rgsToks[0].equals("UNIGRAM"))
				m_unigram  = true;
			else if (rgsToks[0].equals("BIGRAM"))
				m_bigram = true;
			else if (rgsToks[0].equals("TRIGRAM"))
				m_trigram = true;
			else if (rgsToks[0].equals("NORMALIZE"))
				m_normalize = true;
			else if (rgsToks[0].equals("NOBALANCE"))
				m_noBalance = true;
			else if (rgsToks[0].equals("BIGJOINT"))
				m_bigJoint = true;
		}
		// With BAG set, EmotNote reads features straight from the sentence text and skips the
		// n-gram, thesaurus and lexicon extractors, so the conflict only prints a warning.
		if(m_bagOfFeats && (m_unigram || m_bigram || m_trigram || m_emotlex != null || m_thesaurus != null)) {
			System.err.println("Warning, BAG is on, all other system-extracted features will be suppressed");
		}
	}

	public PhrasalMatcher<String> thesaurus()
	{
		return m_thesaurus;
	}

	public Map<String, Set<String>> emotlex()
	{
		return m_emotlex;
	}

	public boolean bagOfFeats()
	{
		return m_bagOfFeats;
	}
	
	public boolean unigram()
	{
		return m_unigram;
	}

	public boolean bigram()
	{
		return m_bigram;
	}

	public boolean trigram()
	{
		return m_trigram;
	}
	
	public boolean normalize()
	{
		return m_normalize;
	}
	
	public boolean nobalance()
	{
		return m_noBalance;
	}

	public boolean bigJoint()
	{
		return m_bigJoint;
	}
	public int characterGrams() {
		return m_characterGrams;
	}


	
}
