/*
 * Result of classifying one line: gold class id, per-class scores and features, with the guess
 * fixed at construction.
 */
package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;

import java.util.Arrays;

public final class LabeledVector {
	private int m_gold;
	private int m_guess;
	private double[] m_scores;
	private IFeatures m_feats;
	
	public LabeledVector(int gold, double[] scores, IFeatures fv) {
		m_gold = gold;
		m_scores = Arrays.copyOf(scores, scores.length);
		m_feats = fv;
		// The guess is the index of the highest score.
		m_guess = ArrayUtils.getMaxIndex(m_scores);
	}
	
	public int gold() { return m_gold; }
	public int guess() { return m_guess; }
	public IFeatures feats() { return m_feats; }
	/**
	 * Returns a copy so callers cannot alter the stored scores.
	 */
	public double[] scores() { return Arrays.copyOf(m_scores, m_scores.length); }
}
