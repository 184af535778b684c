/*
 * Supplies features for leaf spans under a parent symbol and for binary nodes given parent and
 * child symbols, plus a score cache built from an input and weights; its factory is also used to
 * save weights.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;

import java.util.List;

/**
 * <p>
 * Feature extractor for a CFG model
 * </p>
 */
public interface ICfgFeatureExtractor {

	IFeaturesFactory getFactory();

	ICfgScoreCache getScoreCache(List<String> input, int k, IWeights wv);

	IFeatures getPreTermFeats(List<String> input, int i, int j,
			String parentSymbol);

	IFeatures getNonTermFeats(List<String> input, int i, int k, int j,
			String parent, String leftChild, String rightChild);

}
