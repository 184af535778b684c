/*
 * Trains a tagger with k-best MIRA: each pass shuffles the training derivations with a fixed seed,
 * decodes each sentence into an n-best list, gathers the competitors that violate a margin of one
 * against the gold, and hands them to the learner in one update. After each pass the learner's
 * averaged weights become a separate tagger that is scored on the development set, and the best
 * score and its iteration are tracked. The tagger from the final pass, not necessarily the best
 * one, is written out as a weight file and a serialized object.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Mira;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class NbestMiraTrainer {

    /**
     * Trains a tagger and returns a tuple containing the iteration that performed best and the score obtained
     */
    public static Pair<Integer, Double> train(DPTagger tagger, Mira learner, List<Derivation> lTrain,
            List<Derivation> lDev, int iPercepIt, int iKbest, IEvaluator eval, String sModelOut) throws IOException {
        // A fixed seed gives the same shuffle order on every run.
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
            tagger.replaceWeights(learner.wv());
            for (Derivation dGold : lTrainShuf) {

                IFeatures fvGold = tagger.extractFeatures(dGold);
                double dGoldScore = learner.score(fvGold);

                // Get Kbest list
                List<Pair<Derivation, Double>> lpdd = tagger.nbestTag(dGold.input(), iKbest + 1);

                // nbestTag is asked for iKbest+1 entries because the gold may be among them and is
                // skipped; violators collect here, each with cost 1.
                List<Mira.CostAugFeat> kbest = new ArrayList<Mira.CostAugFeat>();
                // Cost augmentation
                for (Pair<Derivation, Double> pdd : lpdd) {
                    Derivation dResp = pdd.fst;
                    double dScore = pdd.snd;
                    // Skip the gold
                    if (dGold.equals(dResp))
                        continue;
                    // Stops at the first candidate the gold beats by at least one, or once iKbest
                    // violators are held; with gold at 5.0, a candidate at 4.2 is added and one at
                    // 3.9 ends the scan.
                    if (dGoldScore >= dScore + 1 - 1e-12 || kbest.size() >= iKbest)
                        break; // No more violation, break
                    kbest.add(new Mira.CostAugFeat(tagger.extractFeatures(dResp), 1));
                }

                if (kbest.isEmpty()) {
                    learner.tick();
                } else {
                    dTotalLoss += learner.update(fvGold, kbest);
                    ++iNumErrors;
                }
                ++iNumExamples;
                if (iNumExamples % 1000 == 0)
                    System.err.printf("%s ", iNumExamples / 1000);
            }
            long end = System.currentTimeMillis();
            System.err.printf(": %s updates in %1.1f (%1.2f avg loss) : ", iNumErrors, (end - start) / 1000.0,
                    dTotalLoss / iNumExamples);

            eval.reset();

            dptAvg = tagger.getAverage(learner.complete().wv());
            for (Derivation dGold : lDev) {
                Derivation dResp = dptAvg.tag(dGold.input());
                eval.eval(dGold, dResp);
            }

            System.err.format("iteration %s: %s%n", i, eval.reportStr());
            // The strict comparison from zero means a pass scoring zero is never recorded, and
            // iBestIt then stays -1.
            if (eval.score() > dMaxScore) {
                dMaxScore = eval.score();
                iBestIt = i;
            }
        } // iterations
        // dptAvg is only set inside the loop, so iPercepIt must be at least one.
        dptAvg.tfex().getWeightLoader().saveWeights(dptAvg.weights(), sModelOut);
        dptAvg.save(sModelOut + ".obj");

        return Pair.of(iBestIt, dMaxScore);
    }
}
