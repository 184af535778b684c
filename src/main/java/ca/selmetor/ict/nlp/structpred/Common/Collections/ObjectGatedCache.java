package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A temporary data structure used to store the cached values
 * used in a specific set of calculations.
 *
 *
 */
public class ObjectGatedCache<T>
{
  /**
   * Holds at most one input's values. Switching to a new input discards everything cached for the
   * old one.
   */
  private List<T> cache = null;
  private Object cachedInput = null;

  /**
   * Return the value if the input passed in matches the cached input
   * IE. the cache is only valid when the input matches.
   */
  public synchronized T cachedVector(Object obj, int index)
  {
    assert index >= 0 : index + "< 0";
    T given = null;
    // The input is matched by identity (==), not equals(), so an equal but distinct object misses.
    if (cachedInput != null && cachedInput == obj)
    {
      assert index < cache.size() : index + " >= " + cache.size();
      given = cache.get(index);
    }

    return given;
  }

  /**
   * iMaxSize is used only when a new input starts a fresh cache. Each slot may be filled once per
   * input.
   */
  public synchronized void addToCache(Object in, int index, int iMaxSize, T vec)
  {
    assert index >= 0 : index + " < 0";
    if (cachedInput == null || cachedInput != in)
    {
      cachedInput = in;
      cache = new ArrayList<T>(Collections.nCopies(iMaxSize, (T)null));
    }
    assert index < cache.size() : index + ">=" + cache.size();
    assert cache.get(index) == null : "Cache not null";
    cache.set(index, vec);
  }
}
