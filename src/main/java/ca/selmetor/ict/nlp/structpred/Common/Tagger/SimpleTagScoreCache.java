/*
 * Scores tagging steps without caching: each score call re-extracts features for the stored input
 * from the ITagFeatureExtractor and scores them against the weights. The feature getters return
 * the extractor's vectors unchanged. Unlike SemiMarkovScoreCache, this class passes no-op
 * operations straight to the extractor.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;

import java.io.Serializable;

public class SimpleTagScoreCache implements ITagScoreCache, Serializable{

	private static final long serialVersionUID = 1L;
	private Input m_input;
	private ITagFeatureExtractor m_tfex;
	private IWeights m_weights;
	
	public SimpleTagScoreCache(Input input, ITagFeatureExtractor tfex, IWeights weights){
		m_input = input; 
		m_tfex = tfex;
		m_weights = weights;
	}
	
	@Override
	public double emScore(int iStart, int iEnd, Operation op) {
		return m_weights.score(m_tfex.extractEmFeats(m_input, iStart, iEnd, op));
	}

	@Override
	public double transScore(int iStart, int iEnd, Operation op,
			Context conPrev) {
		return m_weights.score(m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev));
	}

	@Override
	public IFeatures getFullVec(int iStart, int iEnd, Operation op,
			Context conPrev) {
		
		// The emission and transition features of one step are merged through the extractor's
		// accumulator, so getFullVec and the sum of the two scores describe the same step.
		IAccumulator acc = m_tfex.getAccumulator();
		acc.addAll(m_tfex.extractEmFeats(m_input, iStart, iEnd, op));
		acc.addAll(m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev));
		return acc.toFeatures();
	}
	
	@Override
	public IFeatures getTransFeats(int iStart, int iEnd, Operation op,
			Context conPrev) {
		return m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev);
	}

	@Override
	public IFeatures getEmFeats(int iStart, int iEnd, Operation op) {
		return m_tfex.extractEmFeats(m_input, iStart, iEnd, op);
	}

}
