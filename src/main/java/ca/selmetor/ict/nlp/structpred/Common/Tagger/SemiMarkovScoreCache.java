/*
 * Scores labelled spans for a semi-Markov tagger, delegating feature scoring to an
 * ISemiMarkovFeatureExtractor. Single-token operations are scored directly on every call. Phrasal
 * operations are scored from per-target arrays built on first use and stored in m_cache: running
 * sums of BASE and MID token scores, plus per-token BEGIN, END and UNIQ scores. A span's score
 * then comes from prefix-sum differences plus boundary terms, and only the complete-concept
 * features are recomputed per call. The feature-vector getters bypass the cache and ask the
 * extractor directly.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates.ISemiMarkovTemplate.RelPos;

import java.util.HashMap;
import java.util.Map;

public class SemiMarkovScoreCache implements ITagScoreCache {

	ISemiMarkovFeatureExtractor m_tfex;
	IWeights m_weights;
	Input m_input;
	/**
	 * The arrays are sized from m_input, so an OpInfo fits only this input; accumScores[i] and
	 * accumMid[i] hold sums over tokens 0..i.
	 */
	private class OpInfo{
		public double [] accumScores = new double [m_input.length()];
		public double [] accumMid = new double [m_input.length()];
		public double [] endScores = new double [m_input.length()];
		public double [] beginScores = new double [m_input.length()];
		public double [] uniqScores = new double [m_input.length()];
		public double priorScore = 0;
	}
	/**
	 * Keyed by op.tgt() alone, so phrasal operations with the same target share one entry.
	 */
	Map<String, OpInfo> m_cache;
	IFeatures m_fvCompleteAndTransExps = EmptyFeatures.getInstance();
	boolean m_collectedBefore = false;
	
	public SemiMarkovScoreCache(Input in, ISemiMarkovFeatureExtractor tfex, IWeights w){
		m_tfex = tfex;
		m_weights = w;
		m_input = in;
		
		m_cache = new HashMap<String, OpInfo>();
	}
	
	
	/**
	 * Returns the complete emission score for the given token. Includes the complete token features as well as the 
	 * spans for the whole concept.
	 */
	@Override
	public double emScore(int iStart, int iEnd, Operation op){

		
		// A no-op scores zero and never touches the cache.
		if (op.isNoOp()){
			return 0.0;
		}
		double dScore = 0;
	
		// A single token uses BASE and UNIQ token scores, with no BEGIN, END or MID terms and no
		// caching.
		if(!op.isPhrasal()){
			assert(iStart == iEnd);
			
			int i = iStart;
			//Non-Phrasal Score
			//Constant Free Score
			dScore += m_tfex.scoreConFreeFeats(m_weights, m_input, op);
			
			//Constant relative token score (only for non-phrasal)
			dScore += m_tfex.scoreRelTokenFeats(m_weights, m_input, i, RelPos.BASE, op);
			dScore += m_tfex.scoreRelTokenFeats(m_weights, m_input, i, RelPos.UNIQ, op);
			
			//Complete
			dScore += m_tfex.scoreCompleteConFeats(m_weights, m_input, iStart, iEnd, op);
			
			
		}else{
			
			OpInfo info = m_cache.get(op.tgt()); 
			// On the first request for this target, every token of the input is scored once for
			// all five positions.
			if(info == null){
				//Init the cache;
				info = new OpInfo();
				
				//Free
				info.priorScore = m_tfex.scoreConFreeFeats(m_weights, m_input, op);
				
				//Relative
				double dScoreAccum = 0;
				double dMidAccum = 0;
				for(int i = 0; i < m_input.length(); i++){
					dScoreAccum += m_tfex.scoreRelTokenFeats(m_weights, m_input, i, RelPos.BASE, op);
					
					dMidAccum +=  m_tfex.scoreRelTokenFeats(m_weights, m_input, i, RelPos.MID, op);
					info.accumScores[i] = dScoreAccum;
					info.accumMid[i] = dMidAccum;
					info.beginScores[i] = m_tfex.scoreRelTokenFeats(m_weights, m_input, i, RelPos.BEGIN, op);
					info.endScores[i] = m_tfex.scoreRelTokenFeats(m_weights, m_input, i, RelPos.END, op);
					info.uniqScores[i] = m_tfex.scoreRelTokenFeats(m_weights, m_input, i, RelPos.UNIQ, op);
				}
				
				//Add to the cache
				m_cache.put(op.tgt(), info);
			}
			
			// For span 2..4: accumScores[4] - accumScores[1] gives the BASE scores of tokens 2, 3
			// and 4; then begin[2] + end[4] are added, plus accumMid[3] - accumMid[2], which is
			// the MID score of token 3.
			double dSub = 0; 
			if(iStart >= 1){
				dSub = info.accumScores[iStart-1];
			}
			dScore += info.priorScore + info.accumScores[iEnd] - dSub;
			
			if(iEnd > iStart){
				//Multi token case
				dScore += info.beginScores[iStart] + info.endScores[iEnd];
				
				// Only spans of three or more tokens have interior tokens; for span 2..3 no middle
				// term is added.
				if(iEnd - iStart > 1){
					//Middle words
					dScore += info.accumMid[iEnd-1] - info.accumMid[iStart];
					
					
				}
				
			}else{
				//Uniq
				dScore += info.uniqScores[iStart];
			}
			
			// Features of the whole concept depend on the exact span, so they are recomputed on
			// each call rather than cached.
			dScore += m_tfex.scoreCompleteConFeats(m_weights, m_input, iStart, iEnd, op);
			
		}
		
		return dScore;
		
	}

	@Override
	public double transScore(int iStart, int iEnd, Operation op, Context conPrev){
		return m_tfex.scoreTransFeats(m_weights, m_input, iStart, iEnd, op, conPrev);
	}
	
	
	@Override
	public IFeatures getFullVec(int iStart, int iEnd, Operation op, Context conPrev){
		// Emission features, skipped for a no-op, and transition features are merged into one
		// vector through the extractor's accumulator.
		IAccumulator accum = m_tfex.getAccumulator(); 
		
		if(!op.isNoOp()){
			accum.addAll(m_tfex.extractEmFeats(m_input, iStart, iEnd, op));
		}
		
		accum.addAll(m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev));
		
		return accum.toFeatures();
	}

	@Override
	public IFeatures getEmFeats(int iStart, int iEnd, Operation op) {
		if(!op.isNoOp()){
			return m_tfex.extractEmFeats(m_input, iStart, iEnd, op);
		}else{
			return EmptyFeatures.getInstance();
		}
	}

	@Override
	public IFeatures getTransFeats(int iStart, int iEnd, Operation op,
			Context conPrev) {
		return m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev);
	}
	
}
