/*
 * Declares feature extraction for labelling an inclusive token span of an input with an operation.
 * Emission features depend only on the span and the operation, while transition features also take
 * a Context. It also supplies the score cache, the accumulator and the weight loader.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IWeightLoader;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;

public interface ITagFeatureExtractor 
{
	
	public int order();
	public String eos();
	
	public IFeatures extractEmFeats(final Input input, final int iFirstTok, 
			                        final int iLastTok, final Operation op);
		
	/**
	 * Takes the same span and operation as extractEmFeats, plus the Context that transition
	 * features may depend on.
	 */
	public IFeatures extractTransFeats(final Input input, final int iFirstTok, 
                                       final int iLastTok, final Operation op, 
                                       final Context context);
	
	/**
	 * The cache is built for one input and one weight set.
	 */
	public ITagScoreCache getScoreCache(Input input, IWeights weights);

	public IAccumulator getAccumulator();

	public IWeightLoader getWeightLoader();
}
