/*
 * Static factories that pair dense parts with a sparse part; the single-dense forms build
 * MixedAccumulator and MixedFeatures, and the list forms build MixedListAccumulator and
 * MixedListFeatures.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import java.util.List;

/**
 * Creates mixes of IAccumulator's or IFeatures' that combine dense and sparse features.
 */
public class Mixed {
	public static IAccumulator newAcc(IAccumulator dense, IAccumulator sparse) {
		return new MixedAccumulator(dense, sparse);
	}
	/**
	 * This accumulator's addAll accepts only MixedListFeatures, so feed it vectors from
	 * newFeats(List, ...).
	 */
	public static IAccumulator newAcc(List<IAccumulator> dense, IAccumulator sparse) {
	    return new MixedListAccumulator(dense, sparse);
    }
	public static IFeatures newFeats(IFeatures dense, IFeatures sparse) {
		return new MixedFeatures(dense,sparse);
	}
	public static IFeatures newFeats(List<IFeatures> dense, IFeatures sparse) {
	    return new MixedListFeatures(dense, sparse);
    }
}
