/*
 * Holds the figures of one evaluation pass for the stochastic gradient learner: iteration, loss,
 * objective, cost, zero-loss share and norm, together with a BLEU scorer. BLEU is not stored but
 * recomputed from the scorer on each call to toString or bleu.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.StochGradDesc;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

/**
 * Stores the result of one evaluation iteration.
 * 
 */
public class EvalResult implements StochGradDesc.IEvalResult {

	double loss, obj;
	double cost;
	double norm;
	double zeroLoss;
	private BleuScorer scorer = null;
	int it; // iteration

	EvalResult(int iteration, double lossValue, double objective,
			BleuScorer bleuScorer, double costValue, double zeroLossValue,
			double normValue) {
		it = iteration;
		loss = lossValue;
		obj = objective;
		this.scorer = bleuScorer;
		cost = costValue;
		zeroLoss = zeroLossValue;
		norm = normValue;
	}

	@Override
	public String toString() {
		// The doubled percent sign prints a literal '%' before "Zero".
		return String
				.format("it %s : BLEU = %1.2f, Cost = %1.4f, %%Zero = %1.2f, Norm = %1.2E, Loss = %1.4f, Obj = %1.4f",
						WordUtils.padLeft(Integer.toString(it), 3), scorer.calcBleu(false),
						cost, zeroLoss, norm, loss, obj);
	}

	public double bleu() {
		return scorer.calcBleu(false);
	}

	public void printBleuSummary() {
		// Calls calcBleu with true and ignores the returned value, so any output comes from the
		// scorer.
		scorer.calcBleu(true);
	}

	@Override
	public double obj() {
		return obj;
	}

	@Override
	public int it() {
		return it;
	}

	@Override
	public StochGradDesc.IEvalResult subtractReg(double dReg) {
		// Returns a new result instead of changing this one. Only the objective differs, and the
		// same scorer object is shared.
		return new EvalResult(it, loss, obj - dReg, scorer, cost, zeroLoss, norm);
	}

}
