package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.Comparator;

/**
 * Compare two span labels starting at the left and then the right
 * with the entity to which the label is applied last.
 *
 *
 */
public class SpanLabelComparer<T extends Comparable<? super T>> implements
    Comparator<SpanLabel<T>>
{
  @Override
  public int compare(SpanLabel<T> o1, SpanLabel<T> o2)
  {
    // After the bounds, the label breaks ties, unlike SpanLabel.compareTo.
    int iRet = o1.left - o2.left;
    if (iRet != 0)
      return iRet;
    iRet = o1.right - o2.right;
    if (iRet != 0)
      return iRet;
    else
      return o1.label.compareTo(o2.label);
  }
}
