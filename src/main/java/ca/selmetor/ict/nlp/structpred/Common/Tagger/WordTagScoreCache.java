package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;

import java.util.ArrayList;
import java.util.List;

/**
 * Emission scores are only defined for single-token segments (iStart == iEnd).
 */
public class WordTagScoreCache implements ITagScoreCache {

    IWordFeatureExtractor m_tfex;
    IWeights m_weights;
    
    // The score is factored as an emission part plus a transition part.
    // Emission base features are pre-computed for every position, and
    // transition features are computed on demand.
    Input m_input;
    List<IFeaturesFactory.Builder> m_cache;
    
    // Cache for the last emission/transition features
    IFeatures m_fvLastEm;
    IFeatures m_fvLastTrans;

    
    public WordTagScoreCache(Input in, IWordFeatureExtractor tfex, IWeights weights) {
        m_tfex = tfex;
        m_weights = weights;
        m_input = in;

        m_cache = new ArrayList<IFeaturesFactory.Builder>();

        // This is inclusive of length(), so an input of length 4 yields 5 cached builders, indices
        // 0 to 4.
        for (int iIndex=0; iIndex <= m_input.length(); ++iIndex) {
        	IFeaturesFactory.Builder base = m_tfex.extractEmBase(m_input, iIndex, iIndex);
        	m_cache.add(base);
        }
    }
    
    @Override
    public double emScore(int iStart, int iEnd, Operation op) {
        // Cache future uses of this score
        assert iStart == iEnd;
        // iStart must be between 0 and length().
        IFeaturesFactory.Builder fvBase = m_cache.get(iStart);
        m_fvLastEm = m_tfex.extractEmFeats(fvBase, op);
        // This clears the transition features, so getFullVec cannot pair new emission features
        // with a previous transition.
        m_fvLastTrans = null;
        return m_weights.score(m_fvLastEm);
    }

    @Override
    public double transScore(int iStart, int iEnd, Operation op, Context conPrev) {
        // Cache future uses of this score
        m_fvLastTrans = m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev);
        return m_weights.score(m_fvLastTrans);
    }
    
	/**
	 * The arguments are ignored. The result is valid only right after emScore then transScore for
	 * the same segment; if transScore was not called, m_fvLastTrans is null.
	 */
	@Override
	public IFeatures getFullVec(int iStart, int iEnd, Operation op,
			Context conPrev) {
		// Assume that the most recent calls were of the form emScore followed
		// by transScore, and so that cache is full.
		return m_fvLastEm.add(m_fvLastTrans);
	}
	/**
	 * The arguments are ignored; this returns whatever the latest emScore produced.
	 */
	@Override
	public IFeatures getEmFeats(int iStart, int iEnd, Operation op) {
		return m_fvLastEm;
	}
	/**
	 * The arguments are ignored; this returns null after emScore until transScore runs.
	 */
	@Override
	public IFeatures getTransFeats(int iStart, int iEnd, Operation op,
			Context conPrev) {
		return m_fvLastTrans;
	}

}
