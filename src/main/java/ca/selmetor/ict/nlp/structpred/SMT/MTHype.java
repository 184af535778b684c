/*
 * Accumulates a translation hypothesis piece by piece. Tokens are appended from phrases, features
 * and model score are summed, source and target span pairs are recorded as alignments, and match
 * counts are added up. The score given to the constructor stays fixed. toString prints the tokens
 * with that score, and palString prints the alignments.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A translation hypothesis with its tokens, features, alignments and match
 * counts.
 * 
 */
public class MTHype {

	double m_dScore;
	double m_dModelScore;
	List<String> m_lsToks;
	List<Pair<Point, Point>> m_lPal;
	IFeatures m_fv;
	int[] m_match;
	/**
	 * Every new hypothesis starts with this one static instance, and addFeats reassigns m_fv to
	 * whatever add returns.
	 */
	public static IFeatures emptyfv = new IntFeatures();

	public MTHype(double score) {
		m_dScore = score;
		m_dModelScore = 0.0;
		m_lsToks = new ArrayList<String>();
		m_fv = emptyfv;
		m_lPal = new ArrayList<Pair<Point, Point>>();
	}

	public void addPhrase(String[] phrase) {
		m_lsToks.addAll(Arrays.asList(phrase));
	}

	public void addFeats(IFeatures fv) {
		if (m_fv == null)
			m_fv = new IntFeatures();
		m_fv = m_fv.add(fv);
	}

	public void addModelScore(double s) {
		m_dModelScore += s;
	}

	@Override
	public String toString() {
		return String.format("%s ||| %1.8f", TokUtils.appendTokens(m_lsToks, " "), m_dScore);
	}

	public List<String> toks() {
		// Read-only view backed by the live list, so later addPhrase calls show through it.
		return Collections.unmodifiableList(m_lsToks);
	}

	public IFeatures feats() {
		return m_fv;
	}

	public double modelScore() {
		return m_dModelScore;
	}

	public double score() {
		return m_dScore;
	}

	public List<Pair<Point, Point>> pal() {
		// Returns the internal list itself, not a copy.
		return m_lPal;
	}

	public void addPal(Point srcSpan, Point tgtSpan) {
		m_lPal.add(Pair.of(srcSpan, tgtSpan));
	}

	public void addMatch(int[] matches) {
		// The first call copies the array. Later calls add element-wise in all slots but the last,
		// and must pass arrays no longer than the first. Example: [1,2,3] then [4,5,6] gives
		// [5,7,0].
		if (m_match == null) {
			m_match = Arrays.copyOf(matches, matches.length);
		} else {
			for (int i = 0; i < matches.length - 1; i++) {
				m_match[i] += matches[i];
			}
		}
		// The last slot is always reset rather than summed
		m_match[matches.length - 1] = 0;
	}

	public int[] matches() {
		return m_match;
	}

	public String palString() {
		int iPalIndex = 1;
		StringBuilder sb = new StringBuilder();
		for (Pair<Point, Point> pal : m_lPal) {
			if (sb.length() != 0)
				sb.append(" ");
			// Each alignment renders as index:srcStart-srcEnd:tgtStart-tgtEnd, numbered from 1 and
			// space-separated, for example "1:0-2:0-1".
			sb.append(String.format("%s:%s-%s:%s-%s", iPalIndex, pal.fst.fst, pal.fst.snd, pal.snd.fst, pal.snd.snd));
			iPalIndex++;
		}
		return sb.toString();
	}
}
