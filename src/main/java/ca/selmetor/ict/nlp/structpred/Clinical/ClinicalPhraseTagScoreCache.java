/*
 * Scores labelled spans over one input for a semi-Markov tagger, caching work per tag. The
 * constructor builds one single-word feature base per position. emScore sums context-free,
 * per-word, start, end and complete-span scores, and for phrasal tags it reads the word part from
 * cached prefix sums, so a span costs two array lookups. Transition scores and full feature
 * vectors are re-extracted through the SemiMarkovFeatureExtractor on every call. Cached values
 * hold only while the weights stay unchanged.
 */
package ca.selmetor.ict.nlp.structpred.Clinical;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClinicalPhraseTagScoreCache implements ITagScoreCache {
	SemiMarkovFeatureExtractor m_tfex;
	IWeights m_weights;
	Input m_input;
	List<IFeaturesFactory.Builder> m_singleBases;
	/**
	 * Keyed by target tag alone, so all phrasal operations with the same tgt share one entry.
	 */
	Map<String, OpInfo> m_cache;
	
	private class OpInfo {
		/**
		 * accumScores[i] is the summed word score of positions 0..i; beginScores and endScores
		 * hold the start and end scores at each position; priorScore is the context-free score.
		 */
		double [] accumScores;
		double [] endScores;
		double [] beginScores;
		double priorScore;
		
		
		public OpInfo(){
			accumScores = new double [m_input.length()];
			endScores = new double [m_input.length()];
			beginScores = new double [m_input.length()];
			priorScore = 0;
		}
	}
	
	IFeatures m_fvCompleteAndTransExps = EmptyFeatures.getInstance();
	boolean m_collectedBefore = false;
	
	public ClinicalPhraseTagScoreCache(Input in, SemiMarkovFeatureExtractor tfex, IWeights w) {
		m_tfex = tfex;
		m_weights = w;
		m_input = in;
		
		m_singleBases = new ArrayList<IFeaturesFactory.Builder>();
		
		for (int iIndex = 0; iIndex < m_input.length(); iIndex++){
			m_singleBases.add(m_tfex.extractSingleWordBase(m_input, iIndex));
		}
		
		m_cache = new HashMap<String,OpInfo>();

	}

	@Override
	public double emScore(int iStart, int iEnd, Operation opIn) {
		if (opIn.isNoOp()){
			return 0;  //emission score is 0 when there is no output
		}
		
		double dScore = 0;
		
		List<Operation> ops = Arrays.asList(opIn);
		// When appendSizeMax is positive, a phrasal operation is scored twice: once as itself and
		// once as con_N, where N is the span length capped at appendSizeMax. A 5-word span with a
		// maximum of 3 adds con_3.
		if (m_tfex.appendSizeMax() > 0 && opIn.isPhrasal()){
			Integer iSize = Math.min(iEnd - iStart + 1, m_tfex.appendSizeMax());
			Operation opSize = new Operation(opIn.src(), "con_" + iSize.toString(), opIn.isPhrasal());
			ops = Arrays.asList(opIn,opSize);
		}
		
		for (Operation op : ops){
			if (!op.isPhrasal()){
				// Non-phrasal operations must cover exactly one word.
				assert iStart == iEnd;
				int i = iStart;
				
				IFeaturesFactory.Builder fvBase = m_singleBases.get(i);
				
				dScore += m_weights.score(m_tfex.extractConFreeFeats(m_input,op));
				dScore += m_weights.score(fvBase.annotatedToFeatures(op.tgt()));
				
				dScore += m_weights.score(m_tfex.extractStartFeats(m_input, i, op));
				dScore += m_weights.score(m_tfex.extractEndFeats(m_input, i, op));
			} else {
				OpInfo info = m_cache.get(op.tgt());
				
				// The first use of a tag fills its whole entry in one pass over all positions.
				if (info == null){
					info = new OpInfo();
					info.priorScore = m_weights.score(m_tfex.extractConFreeFeats(m_input, op));
					
					double dScoreAccum = 0;
					for (int i = 0; i < m_input.length(); i++){
						IFeatures fvBase = m_singleBases.get(i).annotatedToFeatures(op.tgt());
						dScoreAccum += m_weights.score(fvBase);
						info.accumScores[i] = dScoreAccum;
						
						info.beginScores[i] = m_weights.score(m_tfex.extractStartFeats(m_input, i, op));
						info.endScores[i] = m_weights.score(m_tfex.extractEndFeats(m_input, i, op));
					}
					m_cache.put(op.tgt(), info);
				}
				
				double dSub = 0;
				
				// Prefix-sum difference: for span 2..4, accumScores[4] - accumScores[1] is the sum
				// of words 2, 3 and 4; for iStart 0 nothing is subtracted.
				if (iStart >= 1){
					dSub = info.accumScores[iStart - 1];
				}
				
				dScore += info.priorScore + info.accumScores[iEnd] - dSub;
				
				dScore += info.beginScores[iStart] + info.endScores[iEnd];
			}

			// Added for each operation scored, including the con_N variant.
			dScore += m_weights.score(m_tfex.extractCompleteConFeats(m_input,iStart,iEnd,op));
		}
		
		return dScore;
	}

	@Override
	public double transScore(int iStart, int iEnd, Operation op, Context conPrev) {
		// Not cached; features are extracted again on every call.
		IFeatures fv = m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev);
		return m_weights.score(fv);
	}

	@Override
	public IFeatures getFullVec(int iStart, int iEnd, Operation op,
			Context conPrev) {
		// Sums emission and transition features in the accumulator the extractor supplies; a no-op
		// adds only transition features.
		IAccumulator accum = m_tfex.getAccumulator();
		
		if (!op.isNoOp()){
			accum.addAll(m_tfex.extractEmFeats(m_input, iStart,iEnd, op));
		}
		
		accum.addAll(m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev));
		return accum.toFeatures();
	}

	@Override
	public IFeatures getEmFeats(int iStart, int iEnd, Operation op) {
		if ( !op.isNoOp()){
			return m_tfex.extractEmFeats(m_input, iStart, iEnd, op);
		}
		
		return EmptyFeatures.getInstance();
	}

	@Override
	public IFeatures getTransFeats(int iStart, int iEnd, Operation op,
			Context conPrev) {
		return m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev);
	}
}
