/*
 * Holds a sentence's words, full tags, two-character tag prefixes, extra tag rows and optional
 * per-word lists of allowed heads. All of these are parallel arrays by token index. addRoot and
 * stripRoot add or drop a ROOT entry at index 0 in every array at once. addAuxTags and setPos
 * accept rows that lack that entry and prepend it. Parsers read filteredHeads to limit which arcs
 * they score.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse;

import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class wraps all of the information known about a sentence (sequence of
 * tokens and POS tags) into a single package.
 */
public class Sentence {
	/**
	 * Kept the same length as m_tags and m_atags. After addRoot, index 0 of each holds ROOT.
	 */
	String[] m_words;
	/* tags are the full tags.  atags are the first letter or two of the tag.
	 */
	String[] m_tags;
	String[] m_atags;
	
	/**
	 * Null means no restriction, and so does a null row for a given modifier. Otherwise row i
	 * lists the allowed heads of word i. filteredHeads hands out clones, so the arrays shared
	 * between copies are not changed through it.
	 */
	int[][] m_filters;
	
	/**
	 * Each row is aligned with m_words, including the ROOT entry when present.
	 */
	List<List<String>> m_auxTags = new ArrayList<List<String>>();
	
	/**
	 * Each atag is the first min(2, length) characters of the tag, so NNS gives NN and "," stays
	 * ",".
	 */
	public Sentence(String[] words, String[] tags) {
		assert words.length == tags.length;
		m_words = Arrays.copyOf(words, words.length);
		m_tags = Arrays.copyOf(tags, tags.length);
		m_atags = new String[m_tags.length];
		for(int i = 0; i < m_atags.length; i++) {
			m_atags[i] = m_tags[i].substring(0, Math.min(2, m_tags[i].length()));
		}
		m_filters = null;
	}
	
	public Sentence(Sentence other) {
		// Copy the words, tags and aux tags; the filters are shared
		m_words = Arrays.copyOf(other.m_words, other.m_words.length);
		m_tags = Arrays.copyOf(other.m_tags, other.m_tags.length);
		m_atags = Arrays.copyOf(other.m_atags, other.m_atags.length);
		m_auxTags = new ArrayList<List<String>>(other.m_auxTags.size());
		for(List<String> ls : other.m_auxTags) {
			m_auxTags.add(new ArrayList<>(ls));
		}
		m_filters = other.m_filters;
	}
	
	/**
	 * For example, "3:0,2\t4:3" sets m_filters[3]={0,2} and m_filters[4]={3}, leaving other rows
	 * null and thus unrestricted. An empty string keeps the filters of the copied sentence.
	 * Malformed numbers or indices throw.
	 */
	public Sentence(Sentence sent, String filtString) {
		this(sent);
		if (filtString.isEmpty()) return;
		// TAB-separated entries of the form mod:head,head,...
		m_filters = new int[m_words.length][];
		for(String sTab : filtString.split("\t")) {
			String[] rgsStripIndex = sTab.split(":");
			Integer iMod = Integer.parseInt(rgsStripIndex[0]);
			String[] rgsComma = rgsStripIndex[1].split(",");
			m_filters[iMod] = new int[rgsComma.length];
			int iHead = 0;
			for(String sComma : rgsStripIndex[1].split(",")) {
				m_filters[iMod][iHead++] = Integer.parseInt(sComma);
			}
		}
	}

	
	public int length() { return m_words.length; }
	
	/**
	 * Checking the tag at index 0 makes a repeated call do nothing.
	 */
	public void addRoot() {
		if (m_tags[0].equals("ROOT"))	return;
		m_words = ArrayUtils.addToFront(m_words, "ROOT");
		m_tags = ArrayUtils.addToFront(m_tags, "ROOT");
		m_atags = ArrayUtils.addToFront(m_atags, "ROOT");
		for(List<String> lCur : m_auxTags) {
			lCur.add(0, "ROOT");
		}
	}
	
	@Override
	public int hashCode() {
		return 31 * Arrays.deepHashCode(m_words) + Arrays.deepHashCode(m_tags);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this)	return true;
		if (!(o instanceof Sentence))	return false;
		Sentence so = (Sentence) o;
		if (!Arrays.deepEquals(m_words, so.m_words))	return false;
		if (!Arrays.deepEquals(m_tags, so.m_tags))	return false;
		return true;
	}
	
	public String[] words() { return m_words; }

	public String[] tags() { return m_tags; }

	public String[] atags() { return m_atags; }

	/** 
	 * Returns the legal heads for the token at the given index, 0 = root.
	 * Without a filter every index of the sentence is returned.
	 * @param iIndex
	 * @return
	 */
	public int[] filteredHeads(int iIndex) {
		// Without a filter every index is a candidate head
		if (m_filters == null || m_filters[iIndex] == null) {
			int[] rgiSeq = new int[m_words.length];
			for(int i = 0; i < m_words.length; i++) {
				rgiSeq[i] = i;
			}
			return rgiSeq;
		}
		return m_filters[iIndex].clone();
	}

	/**
	 * Any out-of-range index, such as -1 or length(), yields the "%EOS%" marker instead of
	 * throwing.
	 */
	public String word(int iIndex) { 
		if (iIndex >= 0 && iIndex < m_tags.length)
			return m_words[iIndex]; 
		else
			return "%EOS%";
	}

	public String tag(int iIndex) { 
		if (iIndex >= 0 && iIndex < m_tags.length)
			return m_tags[iIndex]; 
		else
			return "%EOS%";
	}

	public void standardizeNotation() {
		// Strip dashes from tags and escape brackets in words, skipping index 0
		for(int i = 1; i < m_tags.length; i++) {
			m_tags[i] = stripDashes(m_tags[i]);
		}
		for(int i = 1; i < m_words.length; i++) {
			m_words[i] = fixLex(m_words[i]);
		}
	}

	private String stripDashes(String sTag) {
		// Drops the first and last characters when the tag starts with a dash, so "-NONE-" becomes
		// "NONE". For "-", the range is (0,0), giving an empty string.
		if (sTag.startsWith("-"))
			return sTag.substring(Math.min(sTag.length()-1,1), sTag.length()-1);
		return sTag;
	}

	private String fixLex(String sLex) {
		if (sLex.equals("("))	return "-LRB-";
		if (sLex.equals(")"))	return "-RRB-";
		return sLex;
	}
	
	/**
	 * Builds space-joined word_tag pairs, for example "ROOT_ROOT dog_NN".
	 */
	public String taggedSentence() {
		StringBuilder sb = new StringBuilder();
		boolean bFirst = true;
		for(int i = 0; i < m_words.length; i++) {
			if (bFirst) {
				bFirst = false;
			} else {
				sb.append(" ");
			}
			sb.append(String.format("%s_%s", m_words[i], m_tags[i]));
		}
		return sb.toString();
	}
	
	public List<List<String>> auxTags()	{ 
		return m_auxTags;
	}

	/**
	 * A row one shorter than the tags is accepted only when index 0 is ROOT, and ROOT is then
	 * prepended. Any other length is reported to stderr and fails the assertion, and with
	 * assertions off the row is still added.
	 */
	public void addAuxTags(String[] rgsTags) {
		if (rgsTags.length == m_tags.length) {
			m_auxTags.add(new ArrayList<String>(Arrays.asList(rgsTags)));
		} else {
			if (rgsTags.length != m_tags.length-1 || !m_tags[0].equals("ROOT")) {
				System.err.println("Problem with");
				System.err.println(TokUtils.appendTokens(rgsTags, " "));
				System.err.println(TokUtils.appendTokens(m_tags, " "));
				assert false;
			}
			String[] rgsToAdd = ArrayUtils.addToFront(rgsTags, "ROOT");
			m_auxTags.add(new ArrayList<String>(Arrays.asList(rgsToAdd)));
		}
	}
	
	/**
	 * Unlike tag(), this has no bounds check.
	 */
	public String atag(int iIndex)	{ 
		return m_atags[iIndex]; 
	}

	/**
	 * Rebuilds every parallel array without index 0, and copies each aux row into a new list.
	 */
	public void stripRoot() {
		if (m_tags[0].equals("ROOT")) {
			m_words = Arrays.asList(m_words).subList(1, m_words.length).toArray(new String[0]);
			m_tags = Arrays.asList(m_tags).subList(1, m_tags.length).toArray(new String[0]);
			m_atags = Arrays.asList(m_atags).subList(1, m_atags.length).toArray(new String[0]);
			for(int i = 0; i < m_auxTags.size(); i++) {
				List<String> lCur = m_auxTags.get(i);
				m_auxTags.set(i, new ArrayList<String>(lCur.subList(1, lCur.size())));
 			}
		}
	}
	
	/**
	 * Length rules match addAuxTags. For a full-length row, the caller's array itself becomes
	 * m_tags, so later changes to it show through. Atags are recomputed in both cases.
	 */
	public void setPos(String[] rgsTags) {
		if (rgsTags.length == m_tags.length) {
			m_tags = rgsTags;
			m_atags = new String[m_tags.length];
			for(int i = 0; i < m_atags.length; i++) {
				m_atags[i] = m_tags[i].substring(0, Math.min(2, m_tags[i].length()));
			}
		} else {
			if (rgsTags.length != m_tags.length-1 || !m_tags[0].equals("ROOT")) {
				System.err.println("Problem with");
				System.err.println(TokUtils.appendTokens(rgsTags, " "));
				System.err.println(TokUtils.appendTokens(m_tags, " "));
				assert false;
			}
			String[] rgsToAdd = ArrayUtils.addToFront(rgsTags, "ROOT");
			m_tags = rgsToAdd;
			m_atags = new String[m_tags.length];
			for(int i = 0; i < m_atags.length; i++) {
				m_atags[i] = m_tags[i].substring(0, Math.min(2, m_tags[i].length()));
			}
		}
	}
}
