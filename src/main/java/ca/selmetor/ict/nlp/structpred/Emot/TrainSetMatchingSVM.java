/*
 * Trains tagger weights with a Pegasos learner using cost-augmented margin updates, keeping the
 * pass whose averaged weights give the lowest objective. Each pass tags every gold example,
 * charges the prediction its label-set loss, and updates on gold minus predicted features whenever
 * the margin is violated. After each pass the averaged tagger is scored on the same examples, and
 * its weights are saved to sModelOut when the objective improves.
 */
package ca.selmetor.ict.nlp.structpred.Emot;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.ILearner;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Pegasos;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;

import java.io.IOException;

public class TrainSetMatchingSVM {
	public static Pair<Integer, Double> train(DPTagger tagger, Pegasos peg,
			EmotTagFeatureExtractor tfex, IExSampler<Derivation> lTrainShuf,
			int iPercepIt, String sModelOut) throws IOException {
		// The tagger decodes with the learner's weight vector, so each update is seen by later tag
		// calls.
		tagger.replaceWeights(peg.wv());

		// The lowest objective so far; starting at the maximum makes the first finite objective a
		// new best.
		double dBestObj = Double.MAX_VALUE;
		int iBestIt = -1;
		DPTagger dptAvg = null;

		// baseline
		evaluate(-1, tagger, lTrainShuf, peg, tfex);

		// Stops after iPercepIt passes, or after 10 passes without improvement: with the best at
		// pass 2, passes run through 12 and stop before 13.
		for (int i = 0; i < iPercepIt && (i - iBestIt) <= 10; i++) {

			long start = System.currentTimeMillis();

			int iNumExamples = 0;
			int iNumErrors = 0;
			double dTotalLoss = 0;

			for (Derivation dGold : lTrainShuf) {

				IFeatures fvGold = tagger.extractFeatures(dGold);
				double dGoldScore = peg.score(fvGold);

				// Must come before calcLoss, which reads the gold labels set here.
				tfex.setGoldDerivation(dGold);

				Derivation dResp = tagger.tag(dGold.input());
				double dScore = peg.score(tagger.extractFeatures(dResp));
				double dCost = tfex.calcLoss(dResp);

				// Margin: score(gold) >= score(pred) + cost(pred)
				if (dGoldScore >= dScore + dCost) {
					peg.tick();
				} else {
					IFeatures fvResp = tagger.extractFeatures(dResp);
					// The learner receives gold minus predicted features and the cost, and its
					// return value is summed as this pass's loss.
					dTotalLoss += peg.update(fvGold.sub(fvResp), dCost);
					iNumErrors++;
				}

				iNumExamples++;
				if (iNumExamples % 1000 == 0)
					System.err.printf("%s ", iNumExamples / 1000);
			}

			long end = System.currentTimeMillis();

			double dObj = peg.obj(iNumExamples - iNumErrors, iNumExamples, dTotalLoss);
			System.err.printf(": %s updates in %1.1f (%1.1f avg loss, obj: %1.4f objective) : ",
					iNumErrors, (end - start) / 1000.0, dTotalLoss / iNumExamples,
					dObj);

			dptAvg = tagger.getAverage(peg.wv());

			dObj = evaluate(i, dptAvg, lTrainShuf, peg, tfex);

			if (dObj < dBestObj) {
				dBestObj = dObj;
				iBestIt = i;
				tfex.getWeightLoader().saveWeights(dptAvg.weights(), sModelOut);
			}
		}
		System.err.format("Best iteration %s: obj: %1.4f%n", iBestIt,
				dBestObj);

		return Pair.of(iBestIt, dBestObj);
	}

	private static double evaluate(int it, DPTagger tagger,
			IExSampler<Derivation> lTrainShuf, ILearner weights,
			EmotTagFeatureExtractor tfex) {
		int iNumExamples = 0;
		int iNumErrors = 0;
		double dTotalLoss = 0;

		for (Derivation dGold : lTrainShuf) {

			IFeatures fvGold = tagger.extractFeatures(dGold);
			double dGoldScore = weights.score(fvGold);

			tfex.setGoldDerivation(dGold);

			Derivation dResp = tagger.tag(dGold.input());
			double dScore = weights.score(tagger.extractFeatures(dResp));
			double dCost = tfex.calcLoss(dResp);

			// Margin: score(gold) >= score(pred) + cost(pred)
			if (!(dGoldScore >= dScore + dCost)) {

				// Hinge amount. For example, a gold score of 2, a predicted score of 1.5 and a
				// cost of 0.625 add 0.125.
				dTotalLoss += Math.max(0, dCost + dScore - dGoldScore);
				iNumErrors++;
			}

			iNumExamples++;
			if (iNumExamples % 1000 == 0)
				System.err.printf("%s ", iNumExamples / 1000);
		}

		double dObj = weights.obj(iNumExamples - iNumErrors, iNumExamples, dTotalLoss);

		System.err.format("iteration %s: %1.2f avg loss, %1.2f norm, obj: %1.4f%n",
				it, dTotalLoss / iNumExamples, weights.squaredNorm(), dObj);
		return dObj;
	}
}
