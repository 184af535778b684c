/*
 * Maps entries to integer indices and back, can add entries during lookup, and writes the mapping
 * to a file.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import java.io.IOException;

public interface IVocab<T> {
	public int lookupIndex(T entry);
	public int lookupIndex(T entry, boolean addIfNotPresent);
	public boolean contains(T entry);
	public T lookup(int index);
	public T[] toArray(T[] buffer);
	public int size();
	public void saveToFile(String sFileOut) throws IOException;
	public void saveToFile(String sFileOut, String sEncoding) throws IOException;
	public void saveAsSymTab(String out) throws IOException;
}
