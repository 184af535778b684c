/*
 * Builds the feature vectors a word tagger scores, one token position at a time. extractEmBase
 * collects tag-independent features for a single token: the word, a window of two words on each
 * side, adjacent word pairs, the same window over each auxiliary sequence, prefixes and suffixes
 * of up to four characters, and hyphen, capital and digit flags. extractEmFeats then attaches an
 * operation's target tag to that builder. extractTransFeats builds tag n-gram features from the
 * previous context and the target, optionally joined with the current word. Positions outside the
 * sentence are padded with the same "%EOS%" marker that eos() returns.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PosTagExtractor implements IWordFeatureExtractor, Serializable {


	private static final long serialVersionUID = 1L;
	private int m_iOrder;
	private IFeaturesFactory m_ff;
	
	private Pattern pCap = Pattern.compile("[A-Z]");
	private Pattern pDig = Pattern.compile("[0-9]");
	private Pattern pHyp = Pattern.compile("-");
	
	public PosTagExtractor(int iOrder, IFeaturesFactory ff){
		m_iOrder = iOrder;
		m_ff = ff;
	}
	
	@Override
	public String eos() {
		return "%EOS%";
	}

	@Override
	public int order() {
		return m_iOrder;
	}

	/**
	 * Out-of-range indices become "%EOS%", so windows at sentence edges still emit a feature; at
	 * index 0, the lookup for i-2 = -2 yields "%EOS%".
	 */
	private String getSrc(int i, String[] rgsSrc) {
		if (i < 0){
			return "%EOS%";
		}
		if (i >= rgsSrc.length){
			return "%EOS%";
		}
		return rgsSrc[i];
	}

	@Override
	public IFeaturesFactory.Builder extractEmBase(Input input, int iStart, int iEnd) {

		// Only single-token spans are supported; when assertions are off, iEnd is ignored and the
		// token at iStart is used.
		assert(iStart == iEnd);
		int iIndex = iStart;
		
		IFeaturesFactory.Builder builder = m_ff.getBuilder();
		
		String[] rgsSrc = input.inSeqArray();
		
		// An index outside the sentence returns an empty builder, so the direct rgsSrc[iIndex]
		// lookup below is reached only for a valid index.
		if(iIndex< 0 || iIndex >= rgsSrc.length){
			return builder;
		}
		
		//Base
		builder.start("TRN").flush();
		
		//Word
		builder.start("Wi", getSrc(iIndex, rgsSrc)).flush();
		
		//Word context
		builder.start("Wi-2", getSrc(iIndex-2, rgsSrc)).flush();
		
		builder.start("Wi-1", getSrc(iIndex-1, rgsSrc)).flush();
		
		builder.start("Wi+1", getSrc(iIndex+1, rgsSrc)).flush();
		
		builder.start("Wi+2", getSrc(iIndex+2, rgsSrc)).flush();
		
		//Word Pairs
		builder.start("Wi-1Wi", getSrc(iIndex-1, rgsSrc), getSrc(iIndex, rgsSrc)).flush();
		
		builder.start("WiWi+1", getSrc(iIndex, rgsSrc), getSrc(iIndex+1, rgsSrc)).flush();
		
		// Each auxiliary sequence gets the same five-position window, keyed by its index so that
		// features from sequence 0 and sequence 1 stay distinct.
		for(int i = 0; i < input.numAux(); i++){
			
			String [] rgsSrcTags = input.getAuxArray(i);
			
			String sAuxNum = Integer.toString(i);
			
			//Aux tags
			
			builder.start("Ti", sAuxNum, getSrc(iIndex, rgsSrcTags)).flush();
			
			//Context
			builder.start("Ti-2", sAuxNum, getSrc(iIndex-2, rgsSrcTags)).flush();
			
			builder.start("Ti-1", sAuxNum, getSrc(iIndex-1, rgsSrcTags)).flush();
			
			builder.start("Ti+1", sAuxNum, getSrc(iIndex+1, rgsSrcTags)).flush();
			
			builder.start("Ti+2", sAuxNum, getSrc(iIndex+2, rgsSrcTags)).flush();

		}
		
		String sSrc = rgsSrc[iIndex];
		int iLen = sSrc.length();
		
		// For "dog" (length 3), iPref 1..3 emit PRE d/do/dog and SUF g/og/dog, and iPref 4 is
		// skipped because the word is too short.
		for(int iPref = 1; iPref<=4; iPref++){
			
			if(sSrc.length() >= iPref){
				builder.start("PRE", sSrc.substring(0, iPref)).flush();
				
				builder.start("SUF", sSrc.substring(iLen-iPref, iLen)).flush();
			}
			
		}
		
		//Hyphen
		Matcher m = pHyp.matcher(sSrc);
		// find() only tests for presence, so each flag fires at most once per token however many
		// matches the word holds.
		if(m.find()){
			builder.start("HYPH").flush();
		}
		
		//Capitalization
		m = pCap.matcher(sSrc);
		if(m.find()){
			builder.start("CAP").flush();
		}
		
		//Digit
		m = pDig.matcher(sSrc);
		if(m.find()){
			builder.start("DIGIT").flush();
		}
		
		return builder;
	}
	
	@Override
	public IFeatures extractEmFeats(IFeaturesFactory.Builder fvBase, Operation op) {
		// The base features depend only on the position, and the target tag of op is applied here,
		// so a caller can pass one base for several operations.
		return fvBase.annotatedToFeatures(op.tgt());
	}
	
	@Override
	public IFeatures extractEmFeats(Input input, int iStart, int iEnd,
			Operation op) {
		// A no-op contributes no emission features.
		if(!op.isNoOp()){
			IFeaturesFactory.Builder fvBase = extractEmBase(input, iStart, iEnd);
			return extractEmFeats(fvBase, op);
		}else{
			return EmptyFeatures.getInstance();
		}
	}

	@Override
	public IFeatures extractTransFeats(Input input, int iStart, int iEnd,
			Operation op, Context con) {
		
		// A mismatched span is reported on stderr and aborts only when assertions are enabled.
		if (iStart != iEnd){
			System.err.println("Error with input "+ input.inSeq() + " "+ iStart + " != "+ iEnd );
			assert(iStart == iEnd);
		}
		
		IFeaturesFactory.Builder builder = m_ff.getBuilder();
		
		String sWi = null;
		// sWi stays null when iStart is at or past the end, and the word-joined transition
		// features are then skipped.
		if(iStart < input.length()){
			sWi = input.inSeq().get(iStart);
		}
		
		String sTgt = op.tgt();
		
		if (con.ngramLen() > 0){
			
			// Emits one feature per suffix of the context n-gram: for entries A, B and target C,
			// offsets 0 and 1 give TRN A B C and TRN B C. An ngramLen of 0 yields no transition
			// features.
			for(int iOffSet = 0; iOffSet < con.ngramLen(); iOffSet++){
				
				builder.start("TRN");
				for(int i = iOffSet; i < con.ngramLen(); i++){
					builder.collect(con.ngram()[i]);
				}
				builder.collect(sTgt).flush();
				
				//Use current word in transition features
				if(iStart < input.length()){
					builder.start("WiTRN", sWi);
					for(int i = iOffSet; i < con.ngramLen(); i++){
						builder.collect(con.ngram()[i]);
					}
					builder.collect(sTgt).flush();
				}
			}
		}
		
		return builder.toFeatures();
	}

	@Override
	public ITagScoreCache getScoreCache(Input input, IWeights weights) {
		return new WordTagScoreCache(input, this, weights);
	}

	@Override
	public IAccumulator getAccumulator() {
		return m_ff.getAccumulator();
	}
	
	@Override
	public String toString(){
		return String.format("PosTFex; FF = %s", m_ff);
	}
	
	@Override
	public IFeaturesFactory getWeightLoader() {
		return m_ff;
	}
}
