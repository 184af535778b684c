package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Used to store large sets of atoms. This can be used for instance if we want to
 * store all the 'function words' without having to create a separate, possibly
 * not so optimal, MatchAtom for each rule involving function words.
 *
 *
 */
public class SetAtom<T> implements MatchAtom<T>
{
  private Set<T> set;

  /**
   * The set is copied, so later changes to the caller's set do not affect matching.
   */
  public SetAtom(Set<T> set)
  {
    this.set = new HashSet<T>(set);
  }

  @Override
  public int matches(List<T> query)
  {
    // Only the first token is tested, so a match consumes exactly one. The query must not be
    // empty.
    if (set.contains(query.get(0)))
      return 1;
    else
      return 0;
  }
}
