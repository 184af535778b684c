package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;

/**
 * A very simple feature extractor interface in which words
 * are tagged in isolation. 
 *
 */
public interface IWordFeatureExtractor extends ITagFeatureExtractor {

	/**
	 * The op-independent part is built once per segment; the second extractEmFeats adds each
	 * candidate op to that base.
	 */
	public IFeaturesFactory.Builder extractEmBase(final Input input, final int iFirstTok, 
						      				      final int iLastTok);

	public IFeatures extractEmFeats(final IFeaturesFactory.Builder base, final Operation op);
}
