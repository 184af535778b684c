package ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;

/**
 * This interface specifies the capabilities an ILearner should support
 */
public interface ILearner {

	double obj(int iRight, double dNumExamples, double dTotalLoss);

	/**
	 * The weights scoring currently uses. During training these can differ from the weights
	 * complete() exposes.
	 */
	IWeights wv();
	
	double score(IFeatures fv);

	double squaredNorm();

	int size();
}
