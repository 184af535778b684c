/*
 * Maps words to integer classes read from a tab-separated file of word and class number, with
 * unknown words mapped to 0.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordMap
{
  private Map<String, Integer> m_map = new HashMap<String, Integer>();
  private static final int m_unk = 0;
  
  public WordMap(String sMkclsFile)
  {
    // "<s>" is preset to class 1 before reading, so a line for it in the file replaces that value.
    m_map.put("<s>", 1);
    for (String sLine : new FileEnum(sMkclsFile, "UTF8"))
    {
      String []rgsToks = sLine.split("\t");
      m_map.put(rgsToks[0], Integer.parseInt(rgsToks[1]));
    }
  }
  
  public int map(String sWord)
  {
    Integer toRet = m_map.get(sWord);
    if (toRet == null)
      return m_unk;
    else
      return toRet;
  }
  
  public List<String> map(List<String> lsToks)
  {
    List<String> lMapped = new ArrayList<String>();
    for (String sTok : lsToks)
      lMapped.add("c" + Integer.toString(map(sTok)));
    return lMapped;
  }
  
  public int size()
  {
    return m_map.size();
  }
}
