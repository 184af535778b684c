package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Collects the K-max elements from a list of scored objects.
 *
 */
public class KBestCollector<Obj, Score extends Comparable<Score>>
{
  /**
   * Before k items arrive, entries are prepended unsorted. Once the list is full it is kept sorted
   * so that index 0 holds the worst entry.
   */
  List<Pair<Obj, Score>> topk = new ArrayList<Pair<Obj, Score>>();
  Comparator<Pair<Obj, Score>> comp = new PairSndComparer<Obj, Score>();
  Score scoreToBeat = null;

  final int k;

  public KBestCollector(int ik)
  {
    this.k = ik;
  }

  public void add(Obj obj, Score val)
  {
    if (topk.size() < k)
    {
      // If we haven't found sufficient items yet, then we
      // always consider items.
      topk.add(0, Pair.of(obj, val));
      if (topk.size() == k)
      {
        Collections.sort(topk, comp);
        scoreToBeat = topk.get(0).snd;
      }
    }
    else
    {
      // If we've found enough, then only insert stuff
      // we find which is better.
      if (val.compareTo(scoreToBeat) > 0)
      {
        topk.set(0, Pair.of(obj, val));  // The current worst gets wiped out first.
        Collections.sort(topk, comp);  // We then re-sort maintaining that 0 should store the worst.
        scoreToBeat = topk.get(0).snd;
      }
    }
  }

  /**
   * This also works when fewer than k items were added. The stored list is never handed out.
   */
  public List<Pair<Obj, Score>> getTopK()
  {
    // We make a copy and sort in descending order.
    List<Pair<Obj, Score>> toRet = new ArrayList<Pair<Obj, Score>>(topk);
    Collections.sort(toRet, Collections.reverseOrder(comp));
    return toRet;
  }
}
