/*
 * Extracts sparse features for an emotion tagger and computes the label-set loss used in
 * cost-augmented training. For each operation that is not a no-op over a token span, it adds a
 * bias feature for the target label and per-word features annotated with that target: the
 * lowercased token, a previous-word bigram, a thesaurus match and character n-grams. Gold labels
 * are installed with setGoldDerivation or setGoldLabels before calcLoss is called, because
 * calcLoss reads the gold set and the penalties computed there. getScoreCache hands this extractor
 * and the weights to an EmotTagCache.
 */
package ca.selmetor.ict.nlp.structpred.Emot;

import ca.selmetor.ict.nlp.structpred.Clinical.SemiMarkovConceptBridge;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory.Builder;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IWordFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EmotTagFeatureExtractor implements IWordFeatureExtractor {

	/**
	 * Supplies builders and accumulators, and is returned by getWeightLoader for saving weights.
	 */
	IFeaturesFactory m_ff;

	Set<String> m_goldLabels = null;
	private Derivation m_goldDeriv = null;
	private List<String> m_goldTags = null;
	private int m_goldBagSize = 0;

	/**
	 * Per-label omission and commission penalties, recomputed from the base values each time
	 * non-null gold labels are set.
	 */
	double m_omPen;
	double m_comPen;
	double m_omPenBase;
	double m_comPenBase;
	/**
	 * Number of possible concept labels, used as a penalty divisor.
	 */
	int m_totalConcepts;

	boolean m_bScale;
	EmotResourceManager m_res;
	private int m_order;

	public EmotTagFeatureExtractor(IFeaturesFactory ff, int iOrder,
			EmotResourceManager res, double omissionPenalty,
			double commissionPenalty, int iTotalConcepts,
			boolean bScale) {
		m_ff = ff;
		m_omPenBase = omissionPenalty;
		m_comPenBase = commissionPenalty;
		m_totalConcepts = iTotalConcepts;
		m_bScale = bScale;
		m_res = res;
		m_order = iOrder;
	}

	public String eos() {
		return "%EOS%";
	}

	@Override
	public Builder extractEmBase(Input input, int iStart, int iEnd) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds features for labelling tokens iStart..iEnd inclusive with op.tgt(). A no-op yields
	 * whatever an empty accumulator produces, and the start and end hooks add nothing here.
	 */
	public IFeatures extractEmFeats(Input input, int iStart, int iEnd,
			Operation op) {
		IAccumulator accum = m_ff.getAccumulator();

		if (!op.isNoOp()) {
			accum.addAll(extractConFreeFeats(input, op));
			for (int i = iStart; i <= iEnd; i++) {
				Builder fvBase = extractSingleWordBase(input, i);
				// Word features are combined with the target label, so the same token gives a
				// distinct feature for each label.
				accum.addAll(fvBase.annotatedToFeatures(op.tgt()));

				if (i == iStart) {
					accum.addAll(extractStartFeats(fvBase, input, iStart, op));
				}
				if (i == iEnd) {
					accum.addAll(extractEndFeats(fvBase, input, iEnd, op));
				}
			}
		}

		return accum.toFeatures();
	}

	public IFeatures extractEndFeats(Builder fvBase, Input input, int iEnd,
			Operation op) {
		return EmptyFeatures.getInstance();
	}

	public IFeatures extractStartFeats(Builder fvBase, Input input, int iStart,
			Operation op) {
		return EmptyFeatures.getInstance();
	}

	public Builder extractSingleWordBase(Input input, int iIndex) {

		// feature #1: lowercased token
		Builder fb = m_ff.getBuilder();

		String[] rgsToks = input.inSeqArray();
		String sLCWord = rgsToks[iIndex].toLowerCase();
		fb.addFeature("1G", sLCWord);

		// feature #2: previous word
		String sPrevWord = "<b>";
		// The first token is paired with the boundary marker "<b>" as its previous word.
		if (iIndex > 0)
			sPrevWord = rgsToks[iIndex - 1].toLowerCase();
		fb.addFeature("2G", sPrevWord, sLCWord);

		// feature #3: thesaurus match
		if (m_res.thesaurus() != null) {
			// Only the label of the longest thesaurus entry matching at this index becomes a
			// feature, and nothing is added when no entry matches.
			SpanLabel<String> sLabel = m_res.thesaurus().longestMatch(iIndex,
					Arrays.asList(rgsToks));
			if (sLabel != null) {
				fb.addFeature("THSRS", sLabel.label());
			}
		}

		// feature #4: character n-grams
		if (m_res.characterGrams() > 0) {
			int ngram = m_res.characterGrams();
			// Takes every overlapping window of length n. For example, "happy" with n = 3 gives
			// "hap", "app" and "ppy", and a word shorter than n gives none.
			for (int i = 0; i <= sLCWord.length() - ngram; i++)
				fb.addFeature("CNG", sLCWord.substring(i, i + ngram));
		}

		return fb;
	}

	private String getSrc(int iIndex, String[] rgsToks) {
		if (iIndex < 0)
			return "<b>";
		if (iIndex >= rgsToks.length)
			return "<b>";
		return rgsToks[iIndex];
	}

	@Override
	public IFeatures extractTransFeats(Input input, int iStart, int iEnd,
			Operation op, Context con) {
		return EmptyFeatures.getInstance();
	}

	@Override
	public ITagScoreCache getScoreCache(Input input, IWeights weights) {
		return new EmotTagCache(input, this, weights);
	}

	@Override
	public int order() {
		return m_order;
	}

	public IFeatures extractConFreeFeats(Input mInput, Operation op) {
		Builder fb = m_ff.getBuilder();

		// bias feature, one per target label
		fb.addFeature("BIAS", op.tgt());

		return fb.toFeatures();
	}

	public void setGoldDerivation(Derivation gold) {
		// The gold label set comes from the derivation's labels. Passing null clears the gold
		// state, so calcLoss then returns 0.
		if (gold != null) {
			setGoldLabels(SemiMarkovConceptBridge.LabelSetFromDeriv(gold));
			m_goldBagSize = SemiMarkovConceptBridge.ConceptsFromDeriv(gold, 0)
					.size();
		} else {
			setGoldLabels(null);
			m_goldDeriv = null;
			m_goldTags = null;
		}
	}

	public void setGoldLabels(Set<String> sLabels) {

		if (sLabels == null) {

			m_goldLabels = null;

		} else {

			// Copied so that later changes to the caller's set do not change the loss.
			m_goldLabels = new HashSet<String>(sLabels);

			// With scaling, the omission base is spread over the gold labels and the commission
			// base over the remaining labels. For example, with both bases 1, 10 labels in total
			// and gold {joy, fear}, m_omPen is 0.5 and m_comPen is 1/8 = 0.125. Without scaling,
			// both bases are divided by the total, giving 0.1 each.
			if (m_bScale) {

				m_omPen = m_goldLabels.isEmpty() ? 0 : (m_omPenBase / m_goldLabels
						.size());

				m_comPen = (m_comPenBase / (m_totalConcepts - m_goldLabels
						.size()));
			} else {
				m_omPen = (m_omPenBase / m_totalConcepts);
				m_comPen = (m_comPenBase / m_totalConcepts);
			}
		}

		m_goldDeriv = null;
		m_goldTags = null;
	}

	/**
	 * Per-token loss: each token whose target differs from the gold tag at the same position costs
	 * 1 / (number of gold tags), so a fully wrong sequence sums to 1.
	 */
	public double calcLoss(Operation o, int index) {
		if (m_goldDeriv == null)
			return 0;
		else{
			if (o.isNoOp() || o.tgt().equals(m_goldTags.get(index)))
				return 0;
			else
				return 1.0d / m_goldTags.size();
		}
	}

	/**
	 * Per-operation share of the derivation loss. A gold label earns -m_omPen, cancelling part of
	 * the up-front omission charge in calcLoss(Derivation), and a non-gold label costs m_comPen.
	 * No-ops, empty labels and labels starting with "O_" cost nothing.
	 */
	public double calcLoss(Operation o) {
		if (m_goldDeriv == null) {
			if (m_goldLabels == null)
				return 0;
			else if (o.isNoOp() || o.tgt().startsWith("O_") || o.tgt().isEmpty())
				return 0;
			else if (m_goldLabels.contains(o.tgt()))
				return -m_omPen;
			else
				return m_comPen;
		} else {
			return 0;
		}
	}

	public double calcLoss(Derivation d) {

		if (m_goldDeriv == null) {

			if (m_goldLabels == null)
				return 0;

			double dLoss;

			// Starts from the full omission charge, as if no gold label were predicted, then adds
			// each operation's share. With the scaled example above, predicting joy and anger
			// gives 1 - 0.5 + 0.125 = 0.625.
			if (m_bScale)

				dLoss = m_goldLabels.isEmpty() ? 0 : m_omPenBase;

			else

				dLoss = m_goldLabels.size() * m_omPen;

			for (Operation o : d.ops()) {
				dLoss += calcLoss(o);
			}
			// Predicting a gold label more than once subtracts m_omPen each time, and this clamp
			// keeps the total from going below zero.
			return Math.max(0.0, dLoss);

		} else {

			double dLoss = 0d;
			int index = 0;
			for (Operation op : d.ops()) {
				if (!op.isNoOp()) {
					// index runs across the source tokens of every operation that is not a no-op,
					// pairing each token with the gold tag at the same position.
					for (int i = 0; i < op.srcSize(); i++)
						dLoss += calcLoss(op, index++);
				}
			}
			return dLoss;
		}
	}

	@Override
	public String toString() {
		return "Emotion feature extractor";
	}

	@Override
	public IFeatures extractEmFeats(Builder fvBase, Operation op) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAccumulator getAccumulator() {
		return m_ff.getAccumulator();
	}

	@Override
	public IFeaturesFactory getWeightLoader() {
		return m_ff;
	}
}
