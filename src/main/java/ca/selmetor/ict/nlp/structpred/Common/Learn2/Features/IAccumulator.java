/*
 * Gathers vectors through chained addAll calls; toFeatures returns the result.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

/**
 * Accumulates feature vectors.
 */
public interface IAccumulator {
    public IAccumulator addAll(IFeatures x);
    public IFeatures toFeatures();
}
