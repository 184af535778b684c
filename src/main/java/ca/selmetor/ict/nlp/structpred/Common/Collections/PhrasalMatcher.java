/*
 * Finds multi-token phrases in token lists by storing each phrase as a path in a string trie and
 * mapping the trie node where the phrase ends to its entry. Both additions and lookups pass tokens
 * through prep, so the same case folding applies to stored and queried phrases. longestMatch and
 * allMatchesAt walk the trie from one start token and keep the nodes reached; longestMatchSeq and
 * allMatches apply them across a whole token list.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Used to find multi word phrases within a sequence of tokens.
 */
public class PhrasalMatcher<T>
{
  HashTrie<String> m_dict = new HashTrie<String>();
  Map<Integer, T> m_values = new HashMap<Integer, T>();
  boolean m_uncasedMatch = false;
  
  public PhrasalMatcher()
  {
    this(false);
  }
  
  public PhrasalMatcher(boolean unCasedMatch)
  {
    m_uncasedMatch = unCasedMatch;
  }
  
  public void addPhraseToMatcher(String sKey, T entry)
  {
    addPhraseToMatcher(Arrays.asList(TokUtils.whiteSpaceTokenize(sKey)), entry);
  }

  public void addPhraseToMatcher(List<String> lsToks, T entry)
  {
    // Adding the same phrase again reaches the same end node and replaces its entry.
    int iNode = m_dict.insert(prep(lsToks));
    m_values.put(iNode, entry);
  }

  public T findPhrase(String sKey)
  {
    return findPhrase(Arrays.asList(TokUtils.whiteSpaceTokenize(sKey)));
  }

  public T findPhrase(List<String> lsToks)
  {
    int iNode = m_dict.find(prep(lsToks));
    if (iNode == -1)
      return null;
    else
      return m_values.get(iNode);
  }

  /**
   * Returns the longest phrase matching the tokens starting
   * at position i, or null if none matches.
   */
  public SpanLabel<T> longestMatch(int i, List<String> lsToks)
  {
    List<String> work = prep(lsToks);
    int iTrie = 0;
    int iStri = i;
    Stack<Integer> triePath = new Stack<Integer>();
    // Each pushed node stands for one more consumed token, so the stack size equals the length of
    // the prefix matched so far; the root, 0, and the -1 of a failed step are never pushed.
    while (iTrie >= 0 && iStri < work.size())
    {
      iTrie = m_dict.walk(iTrie, work.get(iStri++));
      if (iTrie > 0)
        triePath.add(iTrie);
    }
        
    // We now find the highest value in the trie, the longest match.
    while (triePath.size() > 0 && m_dict.walkToEnd(triePath.peek()) == -1)
      triePath.pop();
    
    if (!triePath.isEmpty())
    {
      // For a path of three nodes starting at i = 2 the span is [2, 4]; the text is built from the
      // original tokens, so it keeps their case even under uncased matching.
      return new SpanLabel<T>(i, i + triePath.size() - 1,
        TokUtils.appendTokens(lsToks.subList(i, i+triePath.size()), " "),
        m_values.get(m_dict.walkToEnd(triePath.peek())));
    }
    else
      return null;
  }

  public List<SpanLabel<T>> longestMatchSeq(List<String> lsToks)
  {
    List<SpanLabel<T>> lSpans = new ArrayList<SpanLabel<T>>();
    for (int i = 0; i < lsToks.size(); i++)
      lSpans.add(null);
    
    int i = 0;
    while (i < lsToks.size())
    {
      SpanLabel<T> sl = longestMatch(i, lsToks);
      if (sl != null)
      {
        for (int j = sl.left; j <= sl.right; j++)
        {
          if (lSpans.get(j) == null)
            lSpans.set(j, sl);
        }
        // Matches are greedy and never overlap: after a match the scan resumes just past its right
        // end, and the result holds one slot per token, left null where no match covers it.
        i = sl.right() + 1;
      } 
      else 
        i++;
    }
    return lSpans;
  }
  
	public List<SpanLabel<T>> allMatches(List<String> toks)
	{
		List<SpanLabel<T>> spans = new ArrayList<SpanLabel<T>>();
		for (int i = 0; i < toks.size(); i++)
		{
			spans.addAll(allMatchesAt(i, toks));
		}
		return spans;
	}
	
	public List<SpanLabel<T>> allMatchesAt(int i, List<String> toks)
	{
		List<SpanLabel<T>> spans = new ArrayList<SpanLabel<T>>();
    List<String> work = prep(toks);
    int iTrie = 0;
    int iStri = i;
    Stack<Integer> triePath = new Stack<Integer>();
    
    // We first stack up all the possible matches.
    while (iTrie >= 0 && iStri < work.size())
    {
      iTrie = m_dict.walk(iTrie, work.get(iStri++));
      if (iTrie > 0)
        triePath.add(iTrie);
    }

    // We now collect every complete phrase on the path, longest first.
    while (triePath.size() > 0)
    {
    	int iNode = m_dict.walkToEnd(triePath.peek());
    	if (iNode >= 0)
    	{
		    SpanLabel<T> sl = new SpanLabel<T>(i, i + triePath.size() - 1,
	            TokUtils.appendTokens(toks.subList(i, i+triePath.size()), " "),
	            m_values.get(iNode));
		    spans.add(sl);    		
    	}
    	triePath.pop();
    }
    // Candidates were collected from the longest down; reversing puts the shortest first, e.g.
    // with phrases "new york" and "new york city" at 0 the result is [0,1] then [0,2].
    Collections.reverse(spans);
    return spans;
	}
	
  public int size()
  {
    return m_values.size();
  }
  
  public Iterable<T> values()
  {
    return m_values.values();
  }
  
  private List<String> prep(List<String> in)
  {
    if (m_uncasedMatch)
    {
      ArrayList<String> out = new ArrayList<String>(in.size());
      for (String s : in)
        out.add(s.toLowerCase());
      return out;
    }
    else
      return in;
  }
}
