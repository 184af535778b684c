/*
 * Holds one dictionary row: a key, a conditional probability, a value (a wiki URL in the forward
 * dictionary, an entity in the inverse one) and a disambiguation flag, with a helper that picks
 * the most probable entry from a list.
 */
package ca.selmetor.ict.nlp.structpred.entitylink;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * A Data Structure for Google Dictionary
 *
 */
public class DictionaryEntry {
	private String key;
	private double condP;
	private String value;
	private boolean isDisamb;

	/**
	 * Builds a search probe with only the key set, as used for binary searches; condP 0, empty
	 * value, not a disambiguation.
	 */
	public DictionaryEntry(String key) {
		this.key = key;
		this.condP = 0;
		this.value = "";
		this.isDisamb = false;
	}

	public DictionaryEntry(String key, double condP, String value, boolean disamb) {
		this.key = key;
		this.condP = condP;
		this.value = value;
		this.isDisamb = disamb;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public double getCondP() {
		return condP;
	}

	public void setCondP(double condP) {
		this.condP = condP;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String wikiUrl) {
		this.value = wikiUrl;
	}

	public boolean isDisamb() {
		return isDisamb;
	}

	public void setDisamb(boolean isDisamb) {
		this.isDisamb = isDisamb;
	}

	@Override
	public String toString() {
		// Produces "{key<TAB>condP value}" with " D" added for disambiguation entries, e.g. key
		// "paris", 0.8, "Paris", disamb gives "{paris\t0.8 Paris D}".
		StringBuilder sb = new StringBuilder();

		sb.append("{");
		sb.append(key).append("\t");
		sb.append(condP).append(" ");
		sb.append(value);
		if (isDisamb) {
			sb.append(" ").append("D");
		}
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Orders entries by ascending condP, so Collections.max yields the highest probability.
	 */
	private static Comparator<DictionaryEntry> PROB_COMP = new Comparator<DictionaryEntry>() {
		public int compare(DictionaryEntry o1, DictionaryEntry o2) {
			return Double.compare(o1.getCondP(), o2.getCondP());
		}
	};

	/**
	 * static method, to get the entry which has the max probability
	 * @param list
	 * @return
	 */
	public static DictionaryEntry getMaxProb(List<DictionaryEntry> list) {
		// Returns null for an empty list because Collections.max throws on one.
		return list.isEmpty() ? null : Collections.max(list, PROB_COMP);
	}
}
