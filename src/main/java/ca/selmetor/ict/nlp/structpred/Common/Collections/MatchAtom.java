package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.List;

/**
 * An atom of a grammar/rule. The atom will condition on a set of features.
 *
 * Implementors will produce atoms which behave differently when combined
 * in sequence or through conjunction.
 *
 */
public interface MatchAtom<T>
{
  /**
   * Determine if the view matches this atom or alternative. Immediate subclasses
   * of Atom will be restricted to matches of size zero or one. Return the number
   * of spans matched.
   */
  public int matches(List<T> lsView);
}
