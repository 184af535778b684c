/*
 * Declares what the trainer reads from an example: candidate count, index, cost, per-candidate
 * features, losses and target probabilities, plus scoring against weights.
 */
package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.IIndexed;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;

/**
 * A bundle where there isn't necessarily one good ("zero-loss") labeling.
 */
public interface IFlexMultiBundle extends IIndexed {
	int size();
	@Override
	int index();
	double cost();
	IFeatures getFeatures(int i);
	double getLoss(int i);
	double getProb(int i);
	
	void reindex(int newIndex);
	FlexMultiBundle.LossSum scoreAndAugment(IWeights w, boolean bAddLoss);
}
