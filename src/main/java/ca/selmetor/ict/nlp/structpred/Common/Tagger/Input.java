/*
 * Holds one sentence for tagging: a copied token list plus parallel layers that feature extraction
 * can read, namely auxiliary tag sequences and span lists, per-token feature sets, span features
 * keyed by left and right position, sentence features, domains and header data. Layers are filled
 * through the add methods and read back mostly as unmodifiable views. The per-token feature list
 * is sized to the token count at construction, and reverse flips the token-aligned layers in
 * place.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Util.Generics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Input {

	int m_index;
	List<String> m_inSeq;
	List<List<String>> m_tagSeqs;
	List<List<SpanLabel<String>>> m_altSpans;
	boolean m_isHeader = false;
	List<String> m_header = null;
	List<String> m_domains;
	List<Set<String>> m_tokFeats;
	/**
	 * Sparse table indexed first by left and then by right position; gaps stay null until
	 * addSpanFeat fills them.
	 */
	List<List<Set<String>>> m_spanFeats;
	List<String> m_sentFeats;

	public Input(List<String> inSeq) {
		m_index = 0;
		m_inSeq = new ArrayList<String>(inSeq);
		m_tagSeqs = Generics.newArrayList();
		m_altSpans = Generics.newArrayList();
		m_domains = Generics.newArrayList();
		m_tokFeats = Generics.newArrayList();
		m_spanFeats = Generics.newArrayList();
		m_sentFeats = Generics.newArrayList();
		for (int i = 0; i < m_inSeq.size(); ++i) {
			m_tokFeats.add(new HashSet<String>());
		}
	}

	public Input(List<String> inSeq, int index) {
		this(inSeq);
		m_index = index;
	}

	public List<String> inSeq() {
		return Collections.unmodifiableList(m_inSeq);
	}

	public int length() {
		return m_inSeq.size();
	}

	public String[] inSeqArray() {
		return inSeq().toArray(new String[0]);
	}

	public int numAux() {
		return m_tagSeqs.size();
	}

	public String[] getAuxArray(int i) {
		return m_tagSeqs.get(i).toArray(new String[0]);
	}

	public List<String> getAuxList(int i) {
		return Collections.unmodifiableList(m_tagSeqs.get(i));
	}

	public List<List<String>> getAuxTags() {
		return Collections.unmodifiableList(m_tagSeqs);
	}

	public void addAuxList(List<String> lsAuxTags) {
		m_tagSeqs.add(new ArrayList<String>(lsAuxTags));
	}

	public void addAuxSpanList(List<SpanLabel<String>> lSpans) {
		m_altSpans.add(new ArrayList<SpanLabel<String>>(lSpans));
	}

	public void addSpanFeat(SpanLabel<String> sl) {
		addSpanFeat(sl.left(), sl.right(), sl.label());
	}

	/**
	 * Pads both levels with nulls as needed: adding (3,5) to an empty table creates four outer
	 * slots and six inner slots at index 3, with only the set at [3][5] allocated; duplicate
	 * labels collapse in the set.
	 */
	public void addSpanFeat(int iLeft, int iRight, String sLabel) {
		while (iLeft >= m_spanFeats.size())
			m_spanFeats.add(null);
		List<Set<String>> left = m_spanFeats.get(iLeft);
		if (left == null) {
			left = new ArrayList<Set<String>>();
			m_spanFeats.set(iLeft, left);
		}
		while (iRight >= left.size())
			left.add(null);
		Set<String> right = left.get(iRight);
		if (right == null) {
			right = new HashSet<String>();
			left.set(iRight, right);
		}
		right.add(sLabel);
	}

	/**
	 * Any missing level yields an empty immutable set; a stored set is returned directly, so
	 * callers can change it.
	 */
	public Set<String> getSpanFeats(int iLeft, int iRight) {
		if (iLeft >= m_spanFeats.size())
			return Collections.emptySet();
		List<Set<String>> left = m_spanFeats.get(iLeft);
		if (left == null)
			return Collections.emptySet();
		if (iRight >= left.size())
			return Collections.emptySet();
		Set<String> right = left.get(iRight);
		if (right == null)
			return Collections.emptySet();
		return right;
	}

	public List<List<SpanLabel<String>>> getAuxSpans() {
		return Collections.unmodifiableList(m_altSpans);
	}

	public void addHeaderInfo(boolean isHeader, List<String> currentHeader) {
		m_isHeader = isHeader;
		m_header = currentHeader;
	}

	public boolean isHeader() {
		return m_isHeader;
	}

	/**
	 * Requires an earlier addHeaderInfo call with a non-null list, since the header starts as null
	 * and unmodifiableList rejects null.
	 */
	public List<String> header() {
		return Collections.unmodifiableList(m_header);
	}

	public void addDomain(String sDom) {
		m_domains.add(sDom);
	}

	public List<String> domains() {
		return Collections.unmodifiableList(m_domains);
	}

	public void addAuxTokFeats(List<Set<String>> auxWordFeats) {
		assert auxWordFeats.size() == m_inSeq.size();
		for (int i = 0; i < auxWordFeats.size(); ++i) {
			// Sets are merged into the existing per-token sets, so repeated calls accumulate
			// features; one set per token is expected.
			m_tokFeats.get(i).addAll(auxWordFeats.get(i));
		}
	}

	public List<Set<String>> getAuxTokFeats() {
		return Collections.unmodifiableList(m_tokFeats);
	}

	public void addSentFeat(String sFeat) {
		m_sentFeats.add(sFeat);
	}

	public List<String> getSentFeats() {
		return Collections.unmodifiableList(m_sentFeats);
	}

	public int index() {
		return m_index;
	}

	/**
	 * Reverses the tokens, the token feature sets, each auxiliary tag sequence and the order of
	 * each auxiliary span list; span features, sentence features, domains and header keep their
	 * order.
	 */
	public void reverse() {
		Collections.reverse(m_inSeq);
		Collections.reverse(m_tokFeats);
		for (List<SpanLabel<String>> lsl : m_altSpans) {
			Collections.reverse(lsl);
		}
		for (List<String> ls : m_tagSeqs) {
			Collections.reverse(ls);
		}
	}
}
