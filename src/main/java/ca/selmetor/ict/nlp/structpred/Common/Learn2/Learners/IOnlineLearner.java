package ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

/**
 * Abstraction over online learning algorithms, both for training
 * and the finished model.
 * 
 * All instances are for both 
 * 1) the actual learning algorithm
 * 2) the learned model
 */
public interface IOnlineLearner extends ILearner {

	/**
	 * Update the model using the given features / cost.
	 * 
	 * @param fvGrad the gradient features
	 * @param dCost shouldn't be negative
	 * @return the (positive) cost to use for statistics
	 */
	double update(IFeatures fvGrad, double dCost);

	/**
	 * Returns the model to evaluate and save. It may be a view of averaged weights rather than
	 * this learner.
	 */
	ILearner complete();

	/**
	 * Called for examples that produce no update, so time-dependent weights still advance.
	 */
	void tick();

}
