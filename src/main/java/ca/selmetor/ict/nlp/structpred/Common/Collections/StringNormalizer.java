package ca.selmetor.ict.nlp.structpred.Common.Collections;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps keys read from a tab-separated file to their normalized form.
 * This class is more powerful than a simple Map since it allows
 * for two-way matching.
 *
 *
 */
public class StringNormalizer
{
  Map<String, String> m_keyToNorm = new HashMap<String, String>();
  Map<String, Set<String>> m_normToExpansions = new HashMap<String, Set<String>>();

  /**
   * Each line must be exactly "key<TAB>norm". Keys and norms are matched case-insensitively.
   * Output keeps the file's casing.
   */
  public StringNormalizer(String sInFile)
  {
    for (String sLine : new FileEnum(sInFile, "UTF8"))
    {
      String []rgsTab = sLine.split("\t");
      if (rgsTab.length != 2)
        throw new IllegalArgumentException("StringNormalizer file in wrong format, problem line: " + sLine);

      String sKey = rgsTab[0];
      final String sNorm = rgsTab[1];

      Set<String> expansions = m_normToExpansions.get(sNorm.toLowerCase());
      if (expansions == null)
      {
        expansions = new HashSet<String>();
        m_normToExpansions.put(sNorm.toLowerCase(), expansions);
      }

      // Keys that differ only in case count as duplicates and abort loading.
      if (m_keyToNorm.containsKey(sKey.toLowerCase()))
        throw new IllegalArgumentException("StringNormalizer duplicate key, problem line: " + sLine);

      // normalize returns the norm as written in the file.
      m_keyToNorm.put(sKey.toLowerCase(), sNorm);
      // Expansions keep the key's original case.
      expansions.add(sKey);
    }
  }

  /**
   * If there is an entry in the file corresponding to sKey, it's output is returned.
   * Otherwise, the same entry is returned.
   */
  public String normalize(String sKey)
  {
    final String toRet = m_keyToNorm.get(sKey.toLowerCase());
    if (toRet == null)
      return sKey;
    else
      return toRet;
  }

  /**
   * Given the normalized entry, lookup all possible expansions of that entry.
   * Return an empty set if no expansions are found.
   */
  public Set<String> expand(String sNorm)
  {
    // A found set is the stored set itself, not a copy.
    final Set<String> toRet = m_normToExpansions.get(sNorm.toLowerCase());
    if (toRet == null)
      return Collections.emptySet();
    else
      return toRet;
  }
}
