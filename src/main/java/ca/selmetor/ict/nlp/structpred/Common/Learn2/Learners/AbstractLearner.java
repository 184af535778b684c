/*
 * Forwards score, squaredNorm and size to whatever wv() returns, so a subclass supplies wv() and
 * obj().
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

abstract class AbstractLearner implements ILearner {
	@Override
	public double score(IFeatures fv) {
		return wv().score(fv);
	}
	@Override
	public double squaredNorm() {
		return wv().squaredNorm();
	}
	@Override
	public int size() {
		return wv().size();
	}	
}
