package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates.ISemiMarkovTemplate;

/**
 * Splits a segment's score into context-free, per-token, whole-segment and transition parts.
 */
public interface ISemiMarkovFeatureExtractor extends ITagFeatureExtractor, ISemiMarkovTemplate
{
    /* 
     * This method should return the sum of the feature weights for the 
     * sentence as a whole and not associated with any particular word
     * or segment.
     */
    public double scoreConFreeFeats(final IWeights weights, final Input input, final Operation op);
    
    /**
     * This method should return the sum of all the weights associated
     * with the word at index i of the Input sequence. 
     * @param weights
     * @param input
     * @param iTok
     * @param rel
     * @param op
     * @return
     */
    public double scoreRelTokenFeats(final IWeights weights, final Input input, 
    								 final int iTok, final RelPos rel, final Operation op);

    /**
     * This method should return the sum of the feature weights for a segment of 
     * the input sequence that we are hypothesizing has the label of the op
     * argument.
     * @param weights
     * @param input
     * @param iFirstTok
     * @param iLastTok
     * @param op
     * @return
     */
    public double scoreCompleteConFeats(final IWeights weights, final Input input, 
    									final int iFirstTok, final int iLastTok, 
    									final Operation op);
	 
    /**
     * The only score method here that also depends on the Context; the segment runs from iFirstTok
     * to iLastTok.
     */
    public double scoreTransFeats(final IWeights weights, final Input input, 
    							  final int iFirstTok, final int iLastTok, 
    							  final Operation op, final Context context);
}
