/*
 * Trains a tagger with a passive-aggressive scheme: each pass shuffles the training derivations
 * with a fixed seed, decodes each into a 2-best list, and updates the learner against one wrong
 * derivation unless the gold is ranked first with a margin of one. Losses are scaled by each
 * derivation's importance weight. After every pass the averaged weights are scored on the
 * development set, and the last pass's index and score are returned; only the final averaged
 * weights are saved.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.IOnlineLearner;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Mira;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class PassAggressTrainer {
	public static final Logger log = Logger.getRootLogger();

    /**
     * Trains a tagger and returns a tuple containing the last iteration and the score obtained on it
     */
    public static Pair<Integer, Double> train(DPTagger tagger, IOnlineLearner learner, List<Derivation> lTrain,
            List<Derivation> lDev, int iPercepIt, IEvaluator eval, String sModelOut) throws IOException {
        Random rnd = new Random(0);

        double dMaxScore = 0;
        int iBestIt = -1;
        DPTagger dptAvg = null;

        for (int i = 0; i < iPercepIt && i - iBestIt <= iPercepIt; ++i) {
            // Shuffle training data
            List<Derivation> lTrainShuf = new ArrayList<Derivation>(lTrain);
            Collections.shuffle(lTrainShuf, rnd);

            long start = System.currentTimeMillis();
            int iNumExamples = 0;
            int iNumErrors = 0;
            double dTotalLoss = 0;
            double dWeightedExamples = 0.0;
            tagger.replaceWeights(learner.wv());
            for (Derivation dGold : lTrainShuf) {

            	//Builds 2-best
                List<Pair<Derivation, Double>> lpdd = tagger.nbestTag(dGold.input(), 2);
                // Assumes nbestTag returns at least one derivation.
                Derivation dResp = lpdd.get(0).fst;
                
                //Determines if we need to update
                boolean bOneBestMatch = dGold.equals(dResp);
                // No update happens only when the gold is first and either stands alone or leads
                // the runner-up by at least 1.0; scores 3.5 and 2.4 skip, while 3.5 and 3.0 update
                // against the second entry.
                if (bOneBestMatch && (lpdd.size() == 1 || lpdd.get(0).snd - lpdd.get(1).snd >= 1.0)) {
                    learner.tick();
                } else {
                	if (bOneBestMatch)
                		dResp = lpdd.get(1).fst;
                	
                    IFeatures fvGold = tagger.extractFeatures(dGold);
                    IFeatures fvResp = tagger.extractFeatures(dResp);
                    // A Mira learner receives the importance weight in its update when it differs
                    // from 1.0; other learners get the plain update, and in both cases the
                    // returned loss is multiplied by the weight.
                    if(dGold.getImportanceWeight() != 1.0 && learner instanceof Mira)
                        dTotalLoss += dGold.getImportanceWeight() *  ((Mira)learner).update(fvGold.sub(fvResp), 1.0, dGold.getImportanceWeight());
                    else
                        dTotalLoss += dGold.getImportanceWeight() *learner.update(fvGold.sub(fvResp), 1.0);
                    iNumErrors++;
                }
                
                // The sum of importance weights is passed with the correct count and total loss to
                // obj for the progress line.
                dWeightedExamples += dGold.getImportanceWeight();
                iNumExamples++;
                if (iNumExamples % 1000 == 0)
                    System.err.printf("%s ", iNumExamples / 1000);
            }
            long end = System.currentTimeMillis();
            System.err.printf(": %s updates in %1.1f (%1.2f objective) : ", iNumErrors, (end - start) / 1000.0,
                    learner.obj(iNumExamples - iNumErrors, dWeightedExamples, dTotalLoss));

            eval.reset();

            dptAvg = tagger.getAverage(learner.complete().wv());
            for (Derivation dGold : lDev) {
                Derivation dResp = dptAvg.tag(dGold.input());
                eval.eval(dGold, dResp);
            }

            System.err.format("iteration %s: %s%n", i, eval.reportStr());
        	log.info(String.format("iteration %s : %s updates : %s", i, iNumErrors, eval.reportStr()));
            // Overwritten every pass, so the result reflects the last iteration; this also keeps
            // the loop condition true until iPercepIt is reached.
            dMaxScore = eval.score();
                iBestIt = i;
        } // iterations
        // Done with all iterations
        dptAvg.tfex().getWeightLoader().saveWeights(dptAvg.weights(), sModelOut);

        return Pair.of(iBestIt, dMaxScore);
    }
}
