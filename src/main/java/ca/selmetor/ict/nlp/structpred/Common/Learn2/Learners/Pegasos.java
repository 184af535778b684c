/*
 * A Pegasos learner with step size 1/(lambda*t). Each update or tick advances t, held in m_time,
 * by one, and the L2Weights apply the regularization with that step. complete returns this learner
 * itself, so no averaging happens.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.AbstractWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.L2Weights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

// pegasos:
//
// obj = l/2|w|^2 + 1/n sum l(y, y_hat)
public class Pegasos extends AbstractLearner implements IOnlineLearner{
	
	L2Weights m_wv;
	double m_lambda;
	IWeights m_unmod;
	int m_time;
	
	private double cToLambda(double c, double trnSize) {
		// E.g. c=1 with 1000 examples gives lambda 0.001; lambdaToC is the exact inverse.
		return 1 / (c * trnSize);
	}
	private double lambdaToC(double lambda, double trnSize) {
		return 1 / (lambda * trnSize);
	}
	private double eta() {
		// With lambda 0.001 the step is 1000 at time 1 and 500 at time 2; m_time starts at 1 so
		// the first step is finite.
		return 1/ (m_lambda * m_time);
	}

	public Pegasos(double c, int featureSize, int trainingSize) {
		m_lambda = cToLambda(c, trainingSize);
		m_unmod = m_wv = new L2Weights(featureSize, m_lambda);
		m_time = 1;
	}
	public Pegasos(int featureSize, double dLambda) {
		m_lambda = dLambda;
		m_unmod = m_wv = new L2Weights(featureSize, dLambda);
		m_time = 1;
	}
	public Pegasos(int iNumFeats, double dLambda, IWeights wvInit) {
		m_lambda = dLambda;
		m_unmod = m_wv = new L2Weights(iNumFeats, dLambda, wvInit);
		m_time = 1;
	}
	@Override
	public double obj(int iRight, double dNumExamples, double dTotalLoss) {
		// Converts lambda back to C with the example count passed in, then adds half the squared
		// weight norm to the scaled total loss.
		return lambdaToC(m_lambda, dNumExamples) * dTotalLoss + 0.5*m_wv.squaredNorm();
	}

	@Override
	public IWeights wv() {
		return m_unmod;
	}

	@Override
	public void tick() {
		m_wv.tick(eta());
		m_time++;
	}

	@Override
	public double update(IFeatures fvGrad, double dCost) {
		assert(MathUtils.almostEqual(dCost, 0) || (dCost > 0));

		double dScore = m_wv.score(fvGrad);
		double dLoss = dCost - dScore;
		// Only a positive margin violation adds the gradient; otherwise tick with the same step so
		// regularization still advances.
		if (dLoss > 0) {
			((AbstractWeights) m_wv).update(fvGrad, eta());
		}
		else {
			m_wv.tick(eta());
		}
		m_time++; // time advances whether or not an update was made
		return Math.max(0, dLoss);
	}

	@Override
	public ILearner complete() {
		return this;
	}
}
