/*
 * Wraps a Vocabulary built from another vocabulary with growth stopped. Reads and saves are
 * forwarded to it, and any lookup that asks to add is rejected.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.io.IOException;

/**
 * Wrapper around vocabularies to freeze growth and make immutable.
 *
 * @param <T> vocabulary entry type
 */
public class ImmutableVocab<T> implements IVocab<T> {
	private Vocabulary<T> m_voc;
	
	public static <T> ImmutableVocab<T> of(IVocab<T> voc) {
		return new ImmutableVocab<T>(voc);
	}
	
	private ImmutableVocab(IVocab<T> voc) {
		m_voc = new Vocabulary<T>(voc);
		m_voc.stopGrowth();		
	}

	@Override
	public int lookupIndex(T entry) {
		// Passes false explicitly, so a missing entry never receives a new index.
		return m_voc.lookupIndex(entry, false);
	}

	@Override
  public int lookupIndex(T entry, boolean addIfNotPresent) {
		// Asking to add throws even when the entry is already present.
		if (!addIfNotPresent) return lookupIndex(entry);
		throw new UnsupportedOperationException("Vocabulary add not allowed on immutable vocab");
  }

	@Override
  public boolean contains(T entry) {
	  return m_voc.contains(entry);
  }

	@Override
  public T lookup(int index) {
	  return m_voc.lookup(index);
  }

	@Override
  public T[] toArray(T[] buffer) {
	  return m_voc.toArray(buffer);
  }

	@Override
  public int size() {
	  return m_voc.size();
  }

	@Override
  public void saveToFile(String sFileOut) throws IOException {
	  m_voc.saveToFile(sFileOut);
  }

	@Override
  public void saveToFile(String sFileOut, String sEncoding) throws IOException {
		m_voc.saveToFile(sFileOut, sEncoding);
  }

	@Override
  public void saveAsSymTab(String out) throws IOException {
	  m_voc.saveAsSymTab(out);
  }
}
