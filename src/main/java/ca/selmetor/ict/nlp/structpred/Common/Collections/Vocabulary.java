/*
 * Assigns each distinct entry a dense index, counting from 0 in order of first addition, through a
 * map from entry to index and a list from index to entry kept in step. Growth can be switched off
 * and on; while it is off, unknown entries get -1 instead of a new index.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map names to indices and vice-versa in constant (amortized)
 * time.
 *
 *
 */
public class Vocabulary<T> implements Serializable, IVocab<T>
{
  private static final long serialVersionUID = 1L;
  Map<T, Integer> m_index = new HashMap<T, Integer>();
  List<T> m_entries = new ArrayList<T>();
  boolean m_bStillGrowing = true;

  public Vocabulary(){};

  public Vocabulary(IVocab<T> voc)
  {
    this();
    // Entries are added in the source's index order, so with distinct entries each keeps its
    // index.
    for (int i = 0; i < voc.size(); i++)
      lookupIndex(voc.lookup(i), true);
  }

  public int lookupIndex(T entry, boolean addIfNotPresent)
  {
    Integer i = m_index.get(entry);
    if (i == null)
    {
      if (m_bStillGrowing && addIfNotPresent)
      {
        // The new index is the list size before the add, e.g. the fourth entry gets 3, which keeps
        // map and list aligned.
        i = m_entries.size();
        m_index.put(entry, i);
        m_entries.add(entry);
      }
      else
      {
        // Asking to add to a locked vocabulary trips this assertion when assertions are enabled;
        // otherwise the caller just gets -1.
        assert !addIfNotPresent: "Attempted to grow a locked vocab";
        i = -1;
      }
    }
    return i;
  }

  public int lookupIndex(T entry)
  {
    return lookupIndex(entry, true);
  }

  public boolean contains(T entry)
  {
    return m_index.containsKey(entry);
  }

  public T lookup(int index)
  {
    // A negative index, such as the -1 from a failed lookupIndex, gives null rather than an error.
    if (index < 0)
      return null;
    else
      return m_entries.get(index);
  }

  public T[] toArray(T[] buffer)
  {
    return m_entries.toArray(buffer);
  }

  public int size()
  {
    return m_entries.size();
  }

  /**
   * No new entries are added to this vocabulary until growth
   * is started again.
   */
  public void stopGrowth()
  {
    m_bStillGrowing = false;
  }

  /**
   * Lookups may add novel entries to the vocabulary again.
   */
  public void startGrowth()
  {
    m_bStillGrowing = true;
  }

  public boolean stillGrowing()
  {
    return m_bStillGrowing;
  }

  /**
   * Write out the elements in the vocabulary one per-line.
   */
  public void saveToFile(String sFileOut) throws IOException
  {
    PrintWriter pw = null;
    try
    {
      pw = ItWriter.getStream(sFileOut);

      // Line n of the output holds the entry with index n.
      for (T t : m_entries)
        pw.println(t);
    }
    finally
    {
      if (pw != null)
        pw.close();
    }
  }
  
  public void saveToFile(String sFileOut, String sEncoding) throws IOException
  {
    PrintWriter pw = null;
    try
    {
      pw = ItWriter.getStream(sFileOut, sEncoding);

      for (T t : m_entries)
        pw.println(t);
    }
    finally
    {
      if (pw != null)
        pw.close();
    }
  }
  
  public void saveAsSymTab(String out) throws IOException
  {
    PrintWriter fout = null;
    try
    {
      fout = ItWriter.getStream(out, "UTF8");
      // Each line is the entry, a tab, then its index, written as UTF-8.
      for (int i = 0; i < size(); i++)
        fout.println(lookup(i) + "\t" + i);
    }
    finally
    {
      if (fout != null)
        fout.close();
    }
  }
}
