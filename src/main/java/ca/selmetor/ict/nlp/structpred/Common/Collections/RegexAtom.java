/*
 * Matches only the first token of the view against a regex that must cover the whole token,
 * returning 1 on success, else 0.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.List;
import java.util.regex.Pattern;

public class RegexAtom implements MatchAtom<String>
{
  Pattern regex;

  public RegexAtom(String sPattern)
  {
    regex = Pattern.compile(sPattern);
  }

  @Override
  public int matches(List<String> query)
  {
    if (regex.matcher(query.get(0)).matches())
      return 1;
    else
      return 0;
  }
}
