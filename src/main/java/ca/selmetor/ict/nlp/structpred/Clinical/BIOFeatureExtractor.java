/*
 * Builds per-token features for a BIO tagger in which every span is one word, so start and end
 * index must match. extractEmBase makes a base for a position from a constant feature, the word
 * and two neighbours on each side, the same window over each auxiliary tag row, and prefixes and
 * suffixes of up to four characters. extractEmFeats then annotates that base with the target tag.
 * extractTransFeats pairs the preceding tag n-gram with the target tag, adds variants where O tags
 * on frequent words carry the word itself, and adds phrase-end features when a non-O phrase is
 * closed. The feature factory supplies builders, accumulators and weight loading.
 */
package ca.selmetor.ict.nlp.structpred.Clinical;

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
import ca.selmetor.ict.nlp.structpred.Common.Tagger.WordTagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BIOFeatureExtractor implements IWordFeatureExtractor, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * History length reported through order().
	 */
	int m_iOrder;
	IFeaturesFactory m_ff;
	
	public BIOFeatureExtractor(int iOrder, IFeaturesFactory ff) {
		m_iOrder = iOrder;
		m_ff = ff;
	}
	
	@Override
	public int order() {
		return m_iOrder;
	}

	@Override
	public String eos() {
		// Padding token that getSrc returns for any index outside the array, so window features
		// near sentence edges take a fixed value instead of throwing.
		return "%EOS%";
	}

	@Override
	public IFeatures extractEmFeats(Input input, int i, int j, Operation op) {
		// A no-op emits no word, so it contributes no emission features.
		if (!op.isNoOp()) {
			IFeaturesFactory.Builder fvBase = extractEmBase(input,i,j);
			return this.extractEmFeats(fvBase, op);
		}
		
		return EmptyFeatures.getInstance();
	}
	
	/**
	 * Bounds-checked lookup: for a 3-word array, i = -1 and i = 3 both give the EOS marker, while
	 * i = 1 gives the second word.
	 */
	private String getSrc(int i, String[] rgsSrc) {
		if (i < 0) {
			return eos();
		}
		if (i >= rgsSrc.length) {
			return eos();
		}
		return rgsSrc[i];
	}

	@Override
	public IFeaturesFactory.Builder extractEmBase(Input input, int iStart, int iEnd) {
		// Only single-word spans are valid; with assertions disabled, iEnd is ignored and iStart
		// alone is used.
		assert iStart == iEnd;
		
		int iIndex = iStart;
		
		IFeaturesFactory.Builder fb = m_ff.getBuilder();
		
		String [] rgsSrc = input.inSeqArray();
		
		// An out-of-range index yields an empty builder rather than an exception.
		if (iIndex < 0 || iIndex >= rgsSrc.length){
			return fb;
		}
		
		// Feature with no value that is added for every in-range token, so once annotated with a
		// tag its weight acts as a per-tag bias.
		fb.addFeature("TRN");
		
		//extract the current word
		fb.addFeature("Wi",getSrc(iIndex,rgsSrc));
		
		//extract the previous and next 2 words
		fb.addFeature("Wi-2",getSrc(iIndex -2,rgsSrc));
		fb.addFeature("Wi-1",getSrc(iIndex -1,rgsSrc));
		fb.addFeature("Wi+1",getSrc(iIndex +1,rgsSrc));
		fb.addFeature("Wi+2",getSrc(iIndex +2,rgsSrc));
		
		// The ~index suffix keeps features from different auxiliary rows apart; a row shorter than
		// the sentence gives EOS through getSrc.
		for (int i = 0; i < input.numAux(); i++){
			String [] rgsSrcTags = input.getAuxArray(i);
			String sAuxNum = Integer.toString(i);
			
			fb.addFeature("Ti~" + sAuxNum,getSrc(iIndex,rgsSrcTags));
			
			//extract the previous and next 2 tags
			fb.addFeature("Ti-2~" + sAuxNum,getSrc(iIndex -2,rgsSrcTags));
			fb.addFeature("Ti-1~" + sAuxNum,getSrc(iIndex -1,rgsSrcTags));
			fb.addFeature("Ti+1~" + sAuxNum,getSrc(iIndex +1,rgsSrcTags));
			fb.addFeature("Ti+2~" + sAuxNum,getSrc(iIndex +2,rgsSrcTags));
		}
		
		// Direct indexing is safe here because out-of-range indices returned earlier.
		String sSrc = rgsSrc[iIndex];
		int iLen = sSrc.length();
		
		// For "mg" this adds PRE m and SUF g, then PRE mg and SUF mg; lengths 3 and 4 are skipped
		// because the word is too short.
		for (int iPref = 1; iPref <= 4; iPref++){
			if (sSrc.length() >= iPref){
				fb.addFeature("PRE",sSrc.substring(0, iPref));
				fb.addFeature("SUF",sSrc.substring(iLen - iPref, iLen));
			}
		}
		
		return fb;
	}
	
	/**
	 * Words on which an O tag is made lexical in transition features, through rgsAugCon and
	 * augTgt.
	 */
	private static final Set<String> commonWords = new HashSet<String>(Arrays.asList(new String[] { ".", ",", ":", "and", "the",
			"was", "of", "to", "with", "a", "on", "in", "for", "is", "no", "at",
			"/", ")", "(", "mg", "she", "he", "his", "her", "left", "right", "or",
			"an", "as", "*" }));

	@Override
	public IFeatures extractTransFeats(Input input, int iStart,
			int iEnd, Operation op, Context con) {
		// The mismatch is printed with the sentence before the assert; without assertions enabled,
		// execution continues using iStart.
		if (iStart != iEnd){
			System.err.println("Error with input " + TokUtils.appendTokens(input.inSeq()," ") + " " + iStart + " != " + iEnd);
			assert iStart == iEnd;
		}
		int iIndex = iStart;
		
		IFeaturesFactory.Builder fb = m_ff.getBuilder();
		String [] rgsWords = input.inSeqArray();
		
		// Copy of the context n-gram in which each O tag sitting on a common word gets that word
		// appended.
		String [] rgsAugCon = new String [con.ngramLen()];
		
		for (int i = 0; i < con.ngramLen(); i++){
			// Context slots cover the ngramLen words right before iIndex: with ngramLen 2 at
			// iIndex 5, slots 0 and 1 map to words 3 and 4. EOS is not in commonWords, so the
			// direct array access below only runs for in-range indices.
			int iTxtIndex = iIndex - con.ngramLen() + i;
			
			if (con.ngram()[i].equals("O") && commonWords.contains(getSrc(iTxtIndex,rgsWords))){
				rgsAugCon[i] = con.ngram()[i] + "_" + rgsWords[iTxtIndex];
			} else {
				rgsAugCon[i] = con.ngram()[i];
			}
		}
		
		String augTgt = op.tgt();
		// Target O on "the" becomes O_the; O on a word outside the set stays O.
		if (op.tgt().equals("O") && commonWords.contains(getSrc(iIndex,rgsWords))){
			augTgt = op.tgt() + "_" + rgsWords[iIndex];
		} 
		
		if (con.ngramLen() > 0){
			//features describing specific n-gram histories
			for (int iOffSet = 0; iOffSet < con.ngramLen(); iOffSet++){
				String sCon = TokUtils.appendTokens(con.ngram(),"~",iOffSet);
				fb.addFeature("TRN", sCon, op.tgt());
				
				String sAugCon = TokUtils.appendTokens(rgsAugCon,"~",iOffSet);
				fb.addFeature("TRNAUG", sAugCon, augTgt);
			}
			
			// if not beginning and not an out of phrase transition
			if (iIndex != 0 && !con.ngram()[con.ngramLen() - 1].equals("O")) {
				// The previous phrase closes at the sentence's last word, or when the new tag is O
				// or starts with B; any other tag continues the phrase and adds nothing here.
				if (iIndex == input.length() - 1 || op.tgt().equals("O") || op.tgt().startsWith("B")) {
					// substring(2) drops the first two characters of the previous tag, so END is
					// keyed on the rest of the tag while END_ keeps the full tag; both use the
					// previous word, the last word of the closing phrase.
					String sState = "END";
					// add word and underlying state
					fb.addFeature(sState,getSrc(iIndex -1, rgsWords), con.ngram()[con.ngramLen() - 1].substring(2));
					
					// add word, underlying state, and next state (ie, phrase end)
					fb.addFeature(sState + "_",getSrc(iIndex -1, rgsWords), con.ngram()[con.ngramLen() - 1]);
					
					// The same pair of end features over each auxiliary row, at the previous
					// position.
					for (int i = 0; i < input.numAux(); i++){
						//add auxiliary tag information
						String [] rgsSrcTags = input.getAuxArray(i);
						String sAuxNum = Integer.toString(i);
						
						fb.addFeature(sState + sAuxNum,getSrc(iIndex -1, rgsSrcTags), con.ngram()[con.ngramLen() - 1].substring(2));
						fb.addFeature(sState + "_" + sAuxNum,getSrc(iIndex -1, rgsSrcTags), con.ngram()[con.ngramLen() - 1]);
					}
					
				} else {
					String sState = "IN";
				}
			}
		}
		return fb.toFeatures();
	}
	
	@Override
	public IFeatures extractEmFeats(IFeaturesFactory.Builder fvBase, Operation op) {
		// Annotating a prebuilt base with the tag lets one base per position serve every candidate
		// tag.
		return fvBase.annotatedToFeatures(op.tgt());
	}

	@Override
	public ITagScoreCache getScoreCache(Input input, IWeights weights) {
		// Per-sentence scoring is delegated to WordTagScoreCache, which calls back into this
		// extractor with the given weights.
		return new WordTagScoreCache(input,this,weights);
	}

	@Override
	public String toString() {
		return "BIOFeatureExtractor";
	}

	@Override
	public IAccumulator getAccumulator() {
		// Accumulators and the weight loader come from the same factory that builds the features.
		return m_ff.getAccumulator();
	}

	@Override
	public IFeaturesFactory getWeightLoader() {
		return m_ff;
	}
}
