/*
 * Supplies DPTagger features for a document's candidate sequence. Emission features are copied
 * from a precomputed feature list, looked up by Input.index() and candidate position. That list is
 * the one the caller fills while building the Input objects, so both must agree on document order.
 * Transition features combine the codes of the candidates in the tagger's context with the current
 * candidate's code. The index is transient, so a deserialized instance holds null there.
 */
package ca.selmetor.ict.nlp.structpred.DocCoder;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StringFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IWordFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.WordTagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IndexFeatureExtractor implements IWordFeatureExtractor, Serializable {
	private static final long serialVersionUID = 1L;
	
	int m_order = 0;
	transient List<List<StringFeatures>> m_featIndex = new ArrayList<List<StringFeatures>>();
	IFeaturesFactory m_ff;

	public IndexFeatureExtractor(
			List<List<StringFeatures>> featList, 
			int iOrder,
			IFeaturesFactory ff) {
		m_order = iOrder;
		m_featIndex = featList;
		m_ff = ff;
	}
	
	@Override public String eos() { return "%EOS%"; }

	@Override
	public IFeaturesFactory.Builder extractEmBase(Input input, int iStart, int iEnd) {
		// Only single positions are expected. The position equal to input.length() gets an empty
		// builder.
		assert(iStart == iEnd);
		
		IFeaturesFactory.Builder fb = m_ff.getBuilder();
		if (iStart < input.length()) {
			StringFeatures fv = m_featIndex.get(input.index()).get(iStart);
			for (String s : fv.feats())
				fb.addFeature(fv.val(s), s);
		}
		return fb;
	}

	@Override
	public IFeatures extractEmFeats(IFeaturesFactory.Builder fvBase, Operation op) {
		// A no-op yields nothing. Otherwise every base feature is annotated with "NO" or "YES", so
		// each feature carries a separate weight per decision.
		if (op.isNoOp()) return EmptyFeatures.getInstance();
		if (op.tgt().isEmpty()) return fvBase.annotatedToFeatures("NO");
		return fvBase.annotatedToFeatures("YES");
	}

	@Override
	public IFeatures extractEmFeats(Input input, int iStart,
			int iEnd, Operation op) {
		IFeaturesFactory.Builder fv = extractEmBase(input, iStart, iEnd);
		return extractEmFeats(fv, op);
	}

	@Override
	public IFeatures extractTransFeats(Input input, int iStart,
			int iEnd, Operation op, Context con) {
		IFeaturesFactory.Builder fv = m_ff.getBuilder();
		// Index 0 holds the candidate codes and index 1 holds the "S"/"D" list from
		// Commands.addSympStream.
		List<String> lsAux = (List) input.getAuxTags().get(0);
		List<String> lsAux2 = (List) input.getAuxTags().get(1);
		List<String> lsCodes = new ArrayList<String>();
		List<String> lsShortCodes = new ArrayList<String>();
		List<String> lsSymps = new ArrayList<String>();
		List<String> lsBin = new ArrayList<String>();
		for (String s : con.ngram())
			if (Character.isDigit(s.charAt(0))) {
				Integer iTok = Integer.parseInt(s);
				lsCodes.add(lsAux.get(iTok));
				String sShortCode = lsAux.get(iTok);
				// Keeps the part before the first '.', e.g. "250.01" becomes "250".
				sShortCode = sShortCode.split("[.]")[0];
				lsShortCodes.add(sShortCode);
				lsSymps.add(lsAux2.get(iTok));
				lsBin.add("Y");
			} else {
				lsCodes.add("*");
				lsShortCodes.add("*");
				lsSymps.add("*");
				lsBin.add("*");
			}
		// Transition features exist only for a real, non-empty tag at a position inside the input.
		// The current code is that candidate's entry in the code list.
		if (!op.isNoOp() && op.tgtSize() != 0 && iStart < input.length()) {
			String sCurCode = op.tgt();
			if (!op.isNoOp() && iStart < input.length())
				sCurCode = lsAux.get(iStart);
			// Use code/code concurrences
			for (int iOffSet = 0; iOffSet < lsCodes.size(); iOffSet++) {
				// Makes one feature per offset, keyed by the offset, the '~'-joined context codes
				// appendTokens returns for it, and the current code.
				String sCodeCon = TokUtils.appendTokens(lsCodes, "~", iOffSet);
				fv.addFeature("CC_TRN", Integer.toString(iOffSet), sCodeCon, sCurCode);
			}
		}
		
		return fv.toFeatures();
	}

	@Override
	public ITagScoreCache getScoreCache(Input input, IWeights weights) {
		// Scores are cached per input, through this extractor and the given weights.
		return new WordTagScoreCache(input, this, weights);
	}

	@Override
	public int order() { return m_order; }

	@Override
	public String toString() {
		return "Index feature extractor";
	}

	@Override public IAccumulator getAccumulator() {
		return m_ff.getAccumulator();
	}

	/**
	 * The same factory that builds features also loads weights, which keeps feature names
	 * consistent.
	 */
	@Override public IFeaturesFactory getWeightLoader() {
		return m_ff;
	}
}
