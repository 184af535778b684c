package ca.selmetor.ict.nlp.structpred.Common.StrEdit;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IWeightVector;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrIntFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.List;

/**
 * Scores nodes in a string edit problem based on a linear model
 */
public class StrEditScorer
{
    /**
     * The weight vector 
     */
    IWeights m_wv;
    /**
     * The vocabulary
     */
    Vocabulary<String> m_voc;
    /**
     * The factory
     */
    IFeaturesFactory m_factory;
    /**
     * The source and target tokens, set by prime
     */
    List<String> m_src, m_tgt; 
    /**
     * Controls whether big features are used
     */
    boolean m_bigFeats = false;
    
    /**
     * Constructor
     * @param wv
     * @param featVoc
     * @param bigFeats
     */
    public StrEditScorer(IWeights wv, Vocabulary<String> featVoc, boolean bigFeats)
    {
        m_wv = wv;
        m_voc = featVoc;
        m_bigFeats = bigFeats;
        // The vocabulary is shared with the factory, so features are coded against m_voc.
        m_factory = new StrIntFeaturesFactory(m_voc, true);
    }
    
    /**
     * The old-style weight vector, set only by the IWeightVector constructor
     */
    IWeightVector m_oldWv;
    
    /**
     * Old-style constructor: features are coded against a vocabulary of their own and scored by wv
     * in their HashRealFV form.
     * @param wv
     * @param bigFeats
     */
    public StrEditScorer(IWeightVector wv, boolean bigFeats)
    {
        m_oldWv = wv;
        m_voc = new Vocabulary<String>();
        m_bigFeats = bigFeats;
        m_factory = new StrIntFeaturesFactory(m_voc, true);
    }
    
    /**
     * Primes the scorer
     */
    public void prime(List<String> sSrc, List<String> sTgt)
    {
        // Must run before score for each string pair; until then m_src and m_tgt are unset.
        m_src = sSrc;
        m_tgt = sTgt;
    }
           
    /**
     * Main scoring routine. Returns an arc with a score.
     * @return
     */
    public StrEditEI score(int iSrcPrv, int iTgtPrv, String sPrvState, int iSrcCur, int iTgtCur, String sCurState, String sOp, String sClass)
    {
        IFeatures fv = getFeatures(iSrcPrv, iTgtPrv, sPrvState, iSrcCur, iTgtCur, sCurState, sOp, sClass);
        // The score comes from the features as built; the arc keeps the result of log() instead.
        double dScore = m_oldWv == null ? m_wv.score(fv) : m_oldWv.score(new HashRealFV(fv));
        fv = fv.log();
        return new StrEditEI(dScore, fv);
    }
    
    /**
     * Builds the transition and edit operation features for an arc, annotated with the class.
     * @return
     */
    private IFeatures getFeatures(int iSrcPrv, int iTgtPrv, String sPrvState, int iSrcCur, int iTgtCur, String sCurState, String sOp, String sClass)
    {
        IFeaturesFactory.Builder fb = m_factory.getBuilder();
                
        // Transition features: state pairs only with big features, otherwise the start state
        if (iSrcPrv >= 0 && iTgtPrv >= 0)
        {
            if (m_bigFeats)
                fb.addFeature("TRN", sPrvState + "->" + sCurState);
        }
        else
            fb.addFeature("TRN", sCurState);
                
        // "-" stands for a side that consumes no tokens, as in StrEditInstance.
        String sSrc = "-"; 
        String sTgt = "-";
        // Grab the previous index... (Support for pseudo-sentinals) 
        if (iSrcPrv >= 0 && iTgtPrv >= 0 &&
            iSrcCur <= m_src.size() && iTgtCur <= m_tgt.size())
        {         
            // Grab the source & target strings 
            if (iSrcPrv < iSrcCur)
                sSrc = TokUtils.appendTokens(m_src.subList(iSrcPrv, iSrcCur), "");
            // Each side is read only when its index advances, so deletions and insertions leave
            // one side as "-".
            if (iTgtPrv < iTgtCur)
                sTgt = TokUtils.appendTokens(m_tgt.subList(iTgtPrv, iTgtCur), "");
            // very basic noop features (not state specific)
            if (sOp.equals("sub"))
            {
                // A substitution of identical strings is told apart from a real replacement; e.g.
                // "a"/"a" gives NOP:sub, "a"/"b" gives NOP:rplc.
                if (sSrc.equals(sTgt))
                    fb.addFeature("NOP", sOp);
                else
                    fb.addFeature("NOP", "rplc");
            }
            else
                fb.addFeature("NOP", sOp);
            
            
            // Without big features only the NOP feature describes the edit.
            if (m_bigFeats)
                // Very Specific Background Features (state specfic)
                fb.addFeature("OP", sOp, sSrc, sTgt);
        }
                
        // Every feature is tagged with the class, so weights are learned separately per class.
        return fb.annotatedToFeatures(sClass);
    }
}
