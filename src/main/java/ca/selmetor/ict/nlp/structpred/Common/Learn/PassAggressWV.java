/*
 * Passive-aggressive update that scales the gold-minus-response difference by a step tau before
 * adding it into the perceptron's averaged weights.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;

public class PassAggressWV extends PerceptronWV {

	private static final long serialVersionUID = 1L;
	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		// The two-argument form uses a loss of 1.
		update(fvGold, fvResp, 1.0);
	}
	public void update(IFeatureVector fvGold, IFeatureVector fvResp, double dLoss) {
		// The cast requires sub to return a HashRealFV.
		HashRealFV fvDiff = (HashRealFV) fvGold.sub(fvResp);
		double dTau = Math.min(1000,
				(dLoss + -score(fvDiff)) / Math.pow(fvDiff.l2(), 2));
		iNumIt++;
		for (Pair<Feature, Double> pdf : fvDiff.vals()) {
			double dUpdate = pdf.snd * dTau;
			WeightInfo winfo = getOrMakeWeightInfo(pdf.fst);
			winfo.update(iNumIt, dUpdate);
		}	
	}
	@Override
	public double obj(int iRight, double iTried, double dLoss) {
		return dLoss/iTried;
	}	
}
