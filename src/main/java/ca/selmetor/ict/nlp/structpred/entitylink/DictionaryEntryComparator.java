/*
 * Orders dictionary entries by key, either by exact string order or, case-insensitively, after
 * stripping titles and edge punctuation or digits.
 */
package ca.selmetor.ict.nlp.structpred.entitylink;

import java.util.Comparator;

/**
 * 
 * Define the comparison for sorting, 
 * case-sensitive  - YES (the default setting)
 * case-insensitive - NO
 *
 */
public class DictionaryEntryComparator implements Comparator<DictionaryEntry> {

	private boolean caseSens;

	public DictionaryEntryComparator(boolean caseSens) {

		this.caseSens = caseSens;
	}

	public int compare(DictionaryEntry o1, DictionaryEntry o2) {
		String en1, en2;
		if (caseSens) {
			en1 = o1.getKey();
			en2 = o2.getKey();
			return en1.compareTo(en2);
		} else {
			// Normalizes both keys with findRealWord before lowercasing, so "Dr. Smith" and
			// "smith" compare equal (0).
			en1 = MiniDictionary.findRealWord(o1.getKey());
			en2 = MiniDictionary.findRealWord(o2.getKey());
			return en1.toLowerCase().compareTo(en2.toLowerCase());
		}
	}
}
