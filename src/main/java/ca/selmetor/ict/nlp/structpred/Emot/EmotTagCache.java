/*
 * Computes tagger scores for one input from a feature extractor and weights. The constructor
 * builds one base feature builder per token. emScore scores a span for an operation from weighted
 * features plus loss terms. For phrasal operations, per-token scores are computed once per target
 * and turned into prefix sums, so later spans are lookups. Transition scores and feature vectors
 * are computed on every call. Cached values are never recomputed, so weight changes after first
 * use are not reflected.
 */
package ca.selmetor.ict.nlp.structpred.Emot;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmotTagCache implements ITagScoreCache
{

    EmotTagFeatureExtractor m_tfex;
    IWeights m_weights;
    Input m_input;
    Map<String, OpInfo> m_cache;
    List<IFeaturesFactory.Builder> m_singleBases;

    /**
     * Per-target cache: accumScores[i] is the running sum of token scores and loss for positions
     * 0..i. beginScores[i] and endScores[i] score a span starting or ending at i, and priorScore
     * holds the context-free score plus loss. The arrays are sized from m_input, so instances must
     * be created after m_input is set.
     */
    private class OpInfo {
        double[] accumScores = new double[m_input.length()];
        double[] endScores = new double[m_input.length()];
        double[] beginScores = new double[m_input.length()];


        double priorScore = 0.0;
    }

    public EmotTagCache(Input in,
                        EmotTagFeatureExtractor tfex,
                        IWeights weights)
    {
        m_tfex = tfex;
        m_weights = weights;
        m_input = in;
        m_singleBases = new ArrayList<IFeaturesFactory.Builder>();
        // One builder per token is shared by every operation and span, so per-token base features
        // are extracted once.
        for (int iIndex = 0; iIndex < m_input.length(); iIndex++)
            m_singleBases.add(m_tfex.extractSingleWordBase(m_input, iIndex));
        m_cache = new HashMap<String, OpInfo>();
    }

    public double emScore(int iStart, int iEnd, Operation op)
    {
        if (op.isNoOp())
            return 0.0;
        double dScore = 0.0;
        // A non-phrasal operation covers a single token, so all its parts are computed directly on
        // each call without caching.
        if (!op.isPhrasal())
        {
            assert iStart == iEnd;
            int i = iStart;
            IFeaturesFactory.Builder fvBase = m_singleBases.get(i);
            dScore += m_weights.score(m_tfex.extractConFreeFeats(m_input, op)) + m_tfex.calcLoss(op);
            dScore += m_weights.score(fvBase.annotatedToFeatures(op.tgt())) + m_tfex.calcLoss(op, i);

            dScore += m_weights.score(m_tfex.extractStartFeats(fvBase,
                    m_input, i, op));
            dScore += m_weights.score(m_tfex.extractEndFeats(fvBase,
                    m_input, i, op));
        }
        else
        {
           // Keyed by target alone, so phrasal operations with the same tgt() share one cached
           // entry.
           OpInfo info = m_cache.get(op.tgt());
            if (info == null)
            {
                info = new OpInfo();
                info.priorScore = m_weights.score(m_tfex.extractConFreeFeats(m_input, op)) + m_tfex.calcLoss(op);
                double dScoreAccum = 0.0;
                for (int i = 0; i < m_input.length(); i++)
                {
                    IFeatures fvBase = m_singleBases.get(i).annotatedToFeatures(op.tgt());
                    dScoreAccum += m_weights.score(fvBase) + m_tfex.calcLoss(op, i);
                    info.accumScores[i] = dScoreAccum;
                    info.beginScores[i] = m_weights.score(m_tfex.extractStartFeats(
                            m_singleBases.get(i), m_input, i, op));
                    info.endScores[i] = m_weights.score(m_tfex.extractEndFeats(
                            m_singleBases.get(i), m_input, i, op));
                }
                m_cache.put(op.tgt(), info);
            }
            double dSub = 0;
            // Span sum from prefix sums: token scores 1, 2, 3 give accum 1, 3, 6, and span 1..2
            // scores 6 - 1 = 5. When iStart is 0 there is nothing to subtract.
            if (iStart >= 1) {
                dSub = info.accumScores[iStart-1];
            }
            // The context-free prior is added once per span, whatever its length.
            dScore += info.priorScore + info.accumScores[iEnd] - dSub;

            dScore += info.beginScores[iStart] + info.endScores[iEnd];
        }
        return dScore;
    }

    public IFeatures getEmFeats(int iStart, int iEnd, Operation op)
    {
        return m_tfex.extractEmFeats(m_input, iStart, iEnd, op);
    }

    public IFeatures getFullVec(int iStart, int iEnd, Operation op, Context conPrev)
    {
        // Emission and transition features are merged into one accumulator from the extractor to
        // form the span's combined vector.
        IAccumulator accum = m_tfex.getAccumulator();
        accum.addAll(getEmFeats(iStart, iEnd, op));
        accum.addAll(getTransFeats(iStart, iEnd, op, conPrev));
        return accum.toFeatures();
    }

    public IFeatures getTransFeats(int iStart, int iEnd, Operation op,
                                   Context conPrev)
    {
        return m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev);
    }

    public double transScore(int iStart, int iEnd, Operation op,
                             Context conPrev)
    {
        // Depends on the previous context, so it is recomputed on each call rather than cached.
        IFeatures fv = m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev);
        return m_weights.score(fv);
    }

}
