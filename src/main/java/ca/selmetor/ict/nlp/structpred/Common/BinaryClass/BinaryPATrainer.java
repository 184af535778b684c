/*
 * Trains an online learner as a binary classifier by feeding it each training instance's features
 * multiplied by +1 or -1 for its label, together with the instance's cost. After each pass the
 * completed model is scored on the dev set and saved to sModelOut whenever its accuracy strictly
 * improves. The best iteration and its accuracy are printed and returned.
 */
package ca.selmetor.ict.nlp.structpred.Common.BinaryClass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.ILearner;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.IOnlineLearner;

import java.io.IOException;

public class BinaryPATrainer {
    public static Pair<Integer, Double> train(IOnlineLearner learner, IExSampler<BinaryInstance> train,
                                              IExSampler<BinaryInstance> dev, int iPercepIt,
                                              String sModelOut) throws
            IOException {

        double dBestAccuracy = 0.0;
        int iBestIt = -1;

        evaluate(-1, learner, dev);
        // Stops after iPercepIt passes or after ten passes with no new best: with a best at
        // iteration 2 the last pass is iteration 11, and if nothing ever improves at most passes 0
        // to 9 run.
        for (int i = 0; i < iPercepIt && i - iBestIt < 10; i++) {
            for (BinaryInstance inst : train) {
                double dMult = inst.y() ? 1.0 : -1.0;
                learner.update(inst.fv().scalarMultiply(dMult), inst.cost());
            }
            double dAccuracy = evaluate(i, learner.complete(), dev);
            // Only strictly better accuracy saves the model. Ties keep
            // the earlier iteration, and if accuracy never exceeds 0 nothing is saved and -1 is
            // returned.
            if (dAccuracy > dBestAccuracy) {
                learner.complete().wv().saveToFile(sModelOut);
                dBestAccuracy = dAccuracy;
                iBestIt = i;
            }
        }
        System.err.printf("Best score (%1.4f) found on iteration %d%n", dBestAccuracy, iBestIt);
        return Pair.of(iBestIt, dBestAccuracy);
    }

    public static double evaluate(int i, ILearner lrn, IExSampler<BinaryInstance> dev) {
        int iTried = 0;
        int iRight = 0;
        double dLoss = 0.0;
        for (BinaryInstance inst : dev) {
            double dScore = lrn.score(inst.fv());
            double dMult = inst.y() ? 1.0 : -1.0;
            if (dScore * dMult > 0.0) {
                ++iRight;
            }
            // Here the cost acts as the required margin rather than as a weight: cost 1 with a
            // signed score of 0.3 adds 0.7.
            dLoss += Math.max(0, inst.cost() - (dScore * dMult));
            ++iTried;
        }
        double dNorm = lrn.squaredNorm();
        double dAccuracy = (double) iRight / (double) iTried;
        double dObj = lrn.obj(iRight, iTried, dLoss);
        System.err.format("Iteration %s: accuracy: %1.4f, avg loss: %1.4f, norm: %1.4f, obj: %1.6f%n",
                i, dAccuracy, dLoss / iTried, dNorm, dObj);
        return dAccuracy;
    }
}
