/*
 * Supplies emission and transition features for a tagger whose operations rewrite a span of source
 * tokens into a target string. Emission features start from a "Wi" feature that joins the covered
 * tokens with "~". Standard operations annotate those base features with their target. The special
 * operations picked by opType ignore the base and get a fresh builder holding BIAS plus bag
 * features of the source, annotated with the operation type. Transition features pair the target
 * with each suffix of the context n-gram, and every builder comes from the one factory given at
 * construction.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IWordFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.SimpleTagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.Serializable;

public class DesegFeatureExtractor implements IWordFeatureExtractor, Serializable {

	private static final long serialVersionUID = 1L;
	private int m_order;
	private IFeaturesFactory m_ff;

	public DesegFeatureExtractor(int iOrder, IFeaturesFactory ff) {
		m_order = iOrder;
		m_ff = ff;
	}

	@Override
	public int order() {
		return m_order;
	}

	@Override
	public String eos() {
		// End-of-sentence symbol that this extractor reports to the tagger.
		return "%EOS%";
	}

	/**
	 * selects which type of operation template should be applied
	 * 
	 * @param op
	 * @return lAl, ll, p?, t?, affixCopy or std
	 */
	String opType(Operation op) {
		// l+ Al
		if (op.src().contains("l+ Al")) {
			// Example: for source "l+ Al", removing spaces and '+' gives "lAl", so a target equal
			// to "lAl" is typed "lAl" and any other target is typed "ll".
			if (op.tgt().equals(op.src().replace(" ", "").replace("+", ""))) {
				return "lAl";
			} else {
				return "ll";
			}
			// p +
		} else if (op.src().contains("p +")) {
			// Same test for sources containing "p +": a target equal to the marker-stripped source
			// gives "p?", any other target gives "t?".
			if (op.tgt().equals(op.src().replace(" ", "").replace("+", ""))) {
				return "p?";
			} else {
				return "t?";
			}
		} else if (op.srcSize() == 1
				&& (op.src().startsWith("+") || op.src().endsWith("+"))) {
			// Reached only when neither marker matched, for a source with srcSize() of 1 that
			// begins or ends with '+'.
			return "affixCopy";
		} else
			return "std";
	}

	@Override
	public IFeatures extractEmFeats(IFeaturesFactory.Builder fvBase, Operation op) {
		if (opType(op).equals("std")) {
			// Spaces become underscores so that a multi-token target forms one annotation label.
			return fvBase.annotatedToFeatures(op.tgt().replace(' ', '_'));
		} else {
			// getWeightLoader() returns m_ff, so this is the same factory used elsewhere, but the
			// context features in fvBase are dropped.
			IFeaturesFactory.Builder builder = getWeightLoader().getBuilder();
			builder.addFeature("BIAS");
			// The source is wrapped in '$' before TokUtils.toBag runs with bounds 2 and 5, and
			// each bag entry becomes a feature.
			Iterable<String> feats = TokUtils.toBag("$" + op.src() + "$", "",
					2, 5);
			for (String sFeat : feats)
				builder.addFeature(sFeat.replace(' ', '_'));
			// The label is the operation type rather than the target, so these features are keyed
			// by type.
			return builder.annotatedToFeatures(opType(op));
		}
	}

	@Override
	public IFeatures extractEmFeats(Input input, final int iStart,
			final int iEnd, Operation op) {
		// No-op operations yield the shared empty feature set, and extractEmBase is never called
		// for them.
		if (!op.isNoOp()) {
			IFeaturesFactory.Builder fvBase = extractEmBase(input, iStart,
					iEnd);
			return extractEmFeats(fvBase, op);
		} else
			return EmptyFeatures.getInstance();
	}

	@Override
	public IFeaturesFactory.Builder extractEmBase(Input input, final int iStart, final int iEnd) {
		IFeaturesFactory.Builder builder = m_ff.getBuilder();
		// Only iStart is range-checked, and an out-of-range start returns a builder with no
		// features. iEnd is inclusive, so tokens iStart through iEnd are joined.
		if (iStart >= 0 && iStart < input.inSeq().size()) {
			builder.addFeature(
					"Wi",
					TokUtils.appendTokens(input.inSeq().subList(iStart, iEnd + 1), "~"));
		}
		return builder;
	}

	@Override
	public IFeatures extractTransFeats(Input input, final int iStart,
			final int iEnd, Operation op, Context con) {
		IFeaturesFactory.Builder builder = m_ff.getBuilder();
		String sTgt = op.tgt();
		if (con.ngramLen() > 0) {
			// Add ngram context
			for (int iOffSet = 0; iOffSet < con.ngramLen(); iOffSet++) {
				// Example: context [a, b] with target t yields TRN features (a, b, t) and (b, t),
				// one per suffix of the context. An empty context yields no features.
				builder.start("TRN");
				for (int i = iOffSet; i < con.ngramLen(); i++)
					builder.collect(con.ngram()[i]);
				builder.collect(sTgt).flush();
			}
		}
		return builder.toFeatures();
	}

	@Override
	public ITagScoreCache getScoreCache(Input input, IWeights weights) {
		return new SimpleTagScoreCache(input, this, weights);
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
