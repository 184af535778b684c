/*
 * Builds second-order dependency feature vectors for a (head, between, modifier) index triple of a
 * Sentence by adding triple features to the pair features that a PairFeatureExtractor gives for
 * (head, modifier). The triple features join the words and tags of the head, the in-between node
 * and the modifier; a between index equal to the head index means there is no in-between node.
 * Every base feature is then re-keyed by direction, and the word and core-tag group also by the
 * distance from the between node to the modifier. The tag templates run again once for each
 * auxiliary tag list of the sentence, with backoff features that mix those lists with
 * input.atags().
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Learn.Feature;
import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;

import java.util.List;

public class TripleFeatureExtractor {

	FeatureFactory m_featFact;
	PairFeatureExtractor m_pf;

	/**
	 * Set only by the constructor; when true, extractTripleFeatures returns an empty vector, so
	 * extractAllFeatures gives just the pair features.
	 */
	boolean m_bFakeSecondOrder = false;
	
	public TripleFeatureExtractor(PairFeatureExtractor pf, boolean bFakeSecondOrder) {
		// The pair extractor's feature factory builds all triple features too.
		m_featFact = pf.getFeatureFactory();
		m_pf = pf;
		m_bFakeSecondOrder = bFakeSecondOrder;
	}

	public HashRealFV extractAllFeatures(int iHead, int iBtw, int iMod,
			Sentence input) {
		// The pair part depends only on head and modifier; iBtw affects only the triple part.
		HashRealFV fv = new HashRealFV();
		fv.append(extractPairFeatures(iHead, iMod, input));
		fv.append(extractTripleFeatures(iHead, iBtw, iMod, input));
		return fv;
	}

	public HashRealFV extractPairFeatures(int iHead, int iMod, Sentence input) {
		return m_pf.extractFeatures(iHead, iMod, input);
	}

	/**
	 * Extract the features over the (head, between, modifier) triple.
	 * Returns no features when fake second order is set.
	 */
	public HashRealFV extractTripleFeatures(int iHead, int iBtw, int iMod,
			Sentence input) {
		HashRealFV fv = new HashRealFV();
		
		if ( ! m_bFakeSecondOrder ) {
			// "%NULL%" stands in for the between word when iBtw == iHead, and the word-validity
			// check is skipped in that case.
			String sBWrd = "%NULL%";
			if (iHead != iBtw)
				sBWrd = input.word(iBtw);

			// ===========================================
			// Words only
			// ===========================================
			HashRealFV fvBase = new HashRealFV();

			// bw + mw
			if (m_pf.checkValid(input.word(iMod))
					&& (iHead == iBtw || m_pf.checkValid(sBWrd)))
				fvBase.append(m_featFact.build(new String[] { "TRP", "bw_mw",
						sBWrd, input.word(iMod) }));

			// ===========================================
			// Tags and Words
			// ===========================================
			fvBase.append(extractTagTripples("TRP", iHead, iBtw, iMod,
					input.tags(), input.words()));
			// Distance here is taken from iBtw to iMod, not from the head, while direction still
			// compares head and modifier.
			fv.append(addDist(iBtw, iMod, addDir(iHead, iMod, fvBase)));

			// ===========================================
			// Auxiliary Tags and Tag Backoff
			// ===========================================
			int iAux = 0;
			// iAux goes into the prefix ("TRP[0]", "TRPB[0]", ...), so features from different
			// auxiliary lists never share a key.
			for (List<String> lsAuxTags : input.auxTags()) {
				// Each auxiliary list is indexed by token position, like tags() and words().
				String[] rgsAux = lsAuxTags.toArray(new String[] {});

				fv.append(addDist(iBtw, iMod, addDir(iHead, iMod,
						extractTagTripples(String.format("TRP[%s]", iAux),
								iHead, iBtw, iMod, rgsAux, input.words()))));

				// Backoff features get the direction marker but no distance conjunction.
				fv.append(addDir(iHead, iMod,
						extractTrippleBackoff(String
								.format("TRPB[%s]", iAux), iHead, iBtw, iMod,
								rgsAux, input.atags())));

				iAux++;
			}
		}
		return fv;
	}

	/**
	 * For iHead < iMod the features pass through unchanged; otherwise, including iHead == iMod,
	 * each feature is joined with a "-" feature and keeps its value, and the unmarked originals
	 * are dropped. Example: head 5, modifier 2 gives only "-"-marked copies.
	 */
	private HashRealFV addDir(int iHead, int iMod, HashRealFV fvBase) {
		HashRealFV fv = new HashRealFV();
		if (iHead < iMod)
			fv.append(fvBase);
		else {
			Feature fDir = m_featFact.build("-");
			for (Pair<Feature, Double> pfd : fvBase.vals()) {
				fv.append(m_featFact.build(pfd.fst, fDir), pfd.snd);
			}
		}
		return fv;
	}

	/**
	 * Returns each feature joined with the distance feature, followed by all the original
	 * features, so the result is about twice the size of the input.
	 */
	private HashRealFV addDist(int iHead, int iMod, HashRealFV fv) {
		Feature fDist = m_pf.extractDistFeature(iHead, iMod);
		HashRealFV fvPlusDist = new HashRealFV();
		for (Pair<Feature, Double> pfd : fv.vals())
			fvPlusDist.append(m_featFact.build(pfd.fst, fDist), pfd.snd);

		fvPlusDist.append(fv);
		return fvPlusDist;
	}

	/**
	 * Make features for the auxiliary tag sets. (Map the core tag set to
	 * another core tag set.)
	 */
	private HashRealFV extractTrippleBackoff(String sPref, int iHead,
			int iBtw, int iMod, String[] rgsAux, String[] rgsTags) {
		// Eight templates are always emitted, each mixing the tags (T, from rgsTags) and auxiliary
		// tags (C, from rgsAux) of head, between node and modifier.
		HashRealFV fv = new HashRealFV();

		// Auxiliary Tags Interactions
		String sBT = "%NULL%";
		String sBC = "%NULL%";
		// With no in-between node, both between values stay "%NULL%" and rgsTags/rgsAux are not
		// read at iHead.
		if (iHead != iBtw) {
			sBT = rgsTags[iBtw];
			sBC = rgsAux[iBtw];
		}
		String sHT = rgsTags[iHead];
		String sHC = rgsAux[iHead];
		String sMT = rgsTags[iMod];
		String sMC = rgsAux[iMod];
		
		// Proper Set
		fv.append(m_featFact.build(new String[] { sPref, "bt_mc", sBT, sMC }));
		fv.append(m_featFact.build(new String[] { sPref, "bc_mt", sBC, sMT }));
		fv.append(m_featFact.build(new String[] { sPref, "ht_bt_mc", sHT, sBT,
				sMC }));
		fv.append(m_featFact.build(new String[] { sPref, "ht_bc_mt", sHT, sBC,
				sMT }));
		fv
				.append(m_featFact.build(new String[] { sPref, "ht_bc_mc", sHT, sBC,
						sMC }));
		fv
				.append(m_featFact.build(new String[] { sPref, "hc_bt_mt", sHC, sBT,
						sMT }));
		fv
				.append(m_featFact.build(new String[] { sPref, "hc_bt_mc", sHC, sBT,
						sMC }));
		fv
				.append(m_featFact.build(new String[] { sPref, "hc_bc_mt", sHC, sBC,
						sMT }));

		return fv;
	}

	/**
	 * Make features for the core set of tags.
	 */
	private HashRealFV extractTagTripples(String sPref, int iHead, int iBtw,
			int iMod, String[] tags, String[] words) {
		// Gives up to four features: ht_bt_mt and bt_mt always, bt_mw only if the modifier word
		// passes checkValid, and bw_mt when there is no between node or its word passes
		// checkValid.
		HashRealFV fv = new HashRealFV();

		String sBTag = "%NULL%";
		String sBWrd = "%NULL%";
		if (iHead != iBtw) {
			sBTag = tags[iBtw];
			sBWrd = words[iBtw];
		}

		// Triple of tags
		fv.append(m_featFact.build(new String[] { sPref, "ht_bt_mt",
				tags[iHead], sBTag, tags[iMod] }));

		// bt + mt
		fv.append(m_featFact.build(new String[] { sPref, "bt_mt", sBTag,
				tags[iMod] }));

		// bt + mw
		if (m_pf.checkValid(words[iMod]))
			fv.append(m_featFact.build(new String[] { sPref, "bt_mw", sBTag,
					words[iMod] }));

		// bw + mt
		if (iHead == iBtw || m_pf.checkValid(sBWrd))
			fv.append(m_featFact.build(new String[] { sPref, "bw_mt", sBWrd,
					tags[iMod] }));

		return fv;
	}

}
