/*
 * Extracts emission features for truecasing one token at a time, passing the case class of the
 * operation's target to the builder. Features come from the word, its shape, its prefixes and
 * suffixes, two words of context on each side, and binned sentence and word lengths. Transition
 * features are always empty, so scores depend only on emissions.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.SimpleTagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class TrueCaseFeatureExtractor implements ITagFeatureExtractor, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int m_order; 
	private IFeaturesFactory m_ff;
	
	/**
	 * Matches an uppercase letter followed by a lowercase one, as in "Paris" or "McDonald".
	 */
	private Pattern m_pTitleCase = Pattern.compile("^[A-Z][a-z]");
	private Pattern m_pLetter = Pattern.compile("[a-zA-Z]");
	private Pattern m_pDig = Pattern.compile("[0-9]");
	private Pattern m_pPunct = Pattern.compile("[.\\-:;()*&^%$#@!]"); 
		
	public TrueCaseFeatureExtractor(int iOrder, IFeaturesFactory ff) {
		m_order = iOrder; 
		m_ff = ff; 
	}

	public int order() {
		return m_order;
	}

	public String eos() {
		return "%EOS%"; 
	}
	
	private String getSrc(int i, String[] rgsSrc) {
		// Out-of-range positions on both sides are padded with the same "%EOS%" token.
		if (i < 0) return "%EOS%";
		if (i >= rgsSrc.length) return "%EOS%";
		return rgsSrc[i]; 
	}
	
	/**
	 * Rounds up to the next bucket boundary: 4 gives 5, 7 gives 10, and anything above 20 gives
	 * 21.
	 */
	private int bin(int i) { 
		List<Integer> bins = Arrays.asList(0,1,2,3,5,10,20); 
		for (int b : bins) {
			if (i <= b) return b; 
		}
		return 21; 
	}

	public IFeatures extractEmFeats(Input input, int iStart, int iEnd, Operation op) {
		// For now, assume iEnd==iStart
		assert(iStart == iEnd);
		int iIndex = iStart; 
		String[] sent = input.inSeqArray(); 

		// Label of the operation: 
		String sOpType = "mixed"; 
		// Checked in order: "Paris" is title, "NASA" and "A" are caps, "paris" is lower, and
		// "iPhone" or "123" stay mixed.
		if (m_pTitleCase.matcher(op.tgt()).find()) { 
			sOpType = "title";
		} else if (m_pLetter.matcher(op.tgt()).find()) { 
			if (op.tgt().toUpperCase().equals(op.tgt())) {
				sOpType = "caps";
			} else if (op.tgt().toLowerCase().equals(op.tgt())) { 
				sOpType = "lower"; 
			}
		}
		
		// Length of the longest word in the sentence
		int iMaxWordLen = 0; 
		for (String word : sent) { 
			iMaxWordLen = Math.max(iMaxWordLen, word.length());
		}
		
		IFeaturesFactory.Builder builder = m_ff.getBuilder();
		
		builder.addFeature("BIAS");
		String sWord = getSrc(iIndex,sent); 
		builder.addFeature("Wi", sWord);
		builder.addFeature("Len",Integer.toString(bin(sWord.length())));
		builder.addFeature("Wi,SentLen",sWord,Integer.toString(bin(sent.length))); 
		builder.addFeature("Wi,MaxWordLen",sWord,Integer.toString(bin(iMaxWordLen))); 
		if (m_pDig.matcher(sWord).find()) builder.addFeature("HasDig"); 
		if (m_pPunct.matcher(sWord).find()) builder.addFeature("HasPunct"); 
		builder.addFeature("WiShape", WordUtils.getWordShape(sWord)); 
		String sSrc = sWord; 
		int iLen = sSrc.length(); 
		// For "cat" this emits prefixes c, ca, cat and suffixes t, at, cat. Shorter words get only
		// the lengths they have.
		for (int iPref = 1; iPref <= 3; ++iPref) { 
			if (sSrc.length() >= iPref) {
				builder.start("PRE",sSrc.substring(0,iPref)).flush();
				builder.start("SUF",sSrc.substring(iLen-iPref,iLen)).flush(); 
			}
		}
		builder.addFeature("Wi-1",getSrc(iIndex-1,sent));
		builder.addFeature("Wi-2",getSrc(iIndex-2,sent));
		builder.addFeature("Wi+1",getSrc(iIndex+1,sent));
		builder.addFeature("Wi+2",getSrc(iIndex+2,sent));
		builder.addFeature("Wi-1Wi",getSrc(iIndex-1,sent),sWord);
		builder.addFeature("WiWi+1",sWord,getSrc(iIndex+1,sent)); 
	
		return builder.annotatedToFeatures(sOpType);
	}

	public IFeatures extractTransFeats(Input input, int iStart, int iEnd,
			Operation op, Context con) {
		// An empty feature set gives every transition a score of zero.
		return m_ff.getBuilder().toFeatures();
	}
	
	public ITagScoreCache getScoreCache(Input input, IWeights weights) {
		// A new cache is built for each input, bound to this extractor and the given weights.
		return new SimpleTagScoreCache(input,this,weights); 
	}

	public IAccumulator getAccumulator() { 
		return m_ff.getAccumulator();
	}
	
	public IFeaturesFactory getWeightLoader() {
		return m_ff;
	}

}
