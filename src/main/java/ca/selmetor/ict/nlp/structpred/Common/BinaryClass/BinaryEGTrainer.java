/*
 * Trains a binary PrimalDual model with exponentiated gradient over a two-label distribution per
 * training instance, using a separate learning rate for each item. posS and negS hold each item's
 * unnormalised log-scores for the true and false labels, indexed by index(), so every index must
 * lie between 0 and train.size()-1. Each step proposes new scores from the current weights, turns
 * them into probabilities with calcProbs and pushes the change in probabilities into w. If the
 * dual objective rises, the step is reversed and retried with a smaller eta. After each pass
 * evaluate reports progress and returns the relative gap that drives early stopping.
 */
package ca.selmetor.ict.nlp.structpred.Common.BinaryClass;

import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.ExpGradEtas;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.io.IOException;

/**
 * Train binary classifiers using exponentiated gradient updates with per-item learning rates
 */
public class BinaryEGTrainer {

    public static void train(PrimalDual w, IExSampler<BinaryInstance> train, IExSampler<BinaryInstance> dev,
                             double dEta, int iNumIt, String sModelOut) throws IOException {

        double dAdjustUp = 1.05;
        double dAdjustDown = 2.0;

        final double dSmall = 0.0;
        double dEps = 0.01;
        int iRolledBack = 0;

        ExpGradEtas etas = new ExpGradEtas(dEta, train.size());
        // Keep track of the positive and negative scores for all training items
        double[] posS = new double[train.size()];
        double[] negS = new double[train.size()];

        // Perform the initialization of the scores
        double dInit = etas.eta() * 2;
        for (BinaryInstance inst : train) {
            if (inst.y()) {
                posS[inst.index()] = dInit;
                negS[inst.index()] = -dInit;
            } else {
                posS[inst.index()] = -dInit;
                negS[inst.index()] = dInit;
            }
        }

        // Pre-populate w with an initial update for each item and label
        for (BinaryInstance inst : train) {
            double[] probsNew = calcProbs(posS[inst.index()], negS[inst.index()]);
            double[] probsOld = {0.0, 0.0};
            // The starting distribution puts all mass on the true label, so this loop moves w from
            // that point to the probabilities implied by the initial scores.
            probsOld[inst.y() ? 0 : 1] = 1.0;
            for (int i = 0; i < 2; i++) {
                boolean bLabel = i == 0;
                IFeatures fv = fv(inst.fv(), bLabel);
                // The loss argument is 0 when bLabel matches the instance's label and 1 otherwise.
                w.update(inst.cost(), probsOld[i], probsNew[i], fv, inst.y() == bLabel ? 0.0 : 1.0, fv.squaredNorm(),
                        w.score(fv));
            }
        }

        evaluate(-1, w, etas, posS, negS, dev);
        for (int it = 0; it < iNumIt; it++) {
            for (BinaryInstance inst : train) {

                double dDualOld = w.dualObj();
                double[] probsNew;
                double[] probsOld = calcProbs(posS[inst.index()], negS[inst.index()]);

                double posSBar = 0.0;
                double negSBar = 0.0;

                // Keep track of whether the last step was supposed to break
                boolean bFirst = true;
                boolean bLast = false;
                double dDelta;

                // Pre-calculate all of the temporary variables that aren't going to change
                IFeatures fvPos = fv(inst.fv(), true);
                IFeatures fvNeg = fv(inst.fv(), false);
                // These NaNs and the null probsNew are only read by reverse, which runs on later
                // passes, after the first pass has set them.
                double dotProdPos = Double.NaN;
                double dotProdNeg = Double.NaN;
                double normPos = fvPos.squaredNorm();
                double normNeg = fvNeg.squaredNorm();
                probsNew = null;
                dDelta = 0.0;
                // The first pass always runs; later passes retry with a halved eta while the
                // previous attempt raised the dual objective, until etaReduceBy returns true.
                while (bFirst || (dDelta > 0 && !bLast)) {
                    if (bFirst) bFirst = false;
                    else {
                        bLast = etas.etaReduceBy(inst.index(), dAdjustDown);
                        // Undoes the previous attempt by giving reverse the same probabilities,
                        // features, losses, norms and dot products that the forward updates used.
                        w.reverse(inst.cost(), probsOld[0], probsNew[0], fvPos, inst.y() ? 0.0 : 1.0, normPos,
                                dotProdPos);
                        w.reverse(inst.cost(), probsOld[1], probsNew[1], fvNeg, inst.y() ? 1.0 : 0.0, normNeg,
                                dotProdNeg);
                        // Sanity check to see if we can roll-back a step correctly
                        if (!MathUtils.almostEqual(w.dualObj(), dDualOld)) {
                            System.err.printf("Couldn't roll back [%s,%s] ->  [%s,%s], after %s successful rollbacks%n",
                                    probsOld[0], probsOld[1], probsNew[0], probsNew[1], iRolledBack);
                        } else {
                            ++iRolledBack;
                        }
                    }

                    // Calculate the new scoring parameters under the new proposed learning rate
                    double dError = 0.0;
                    if (!inst.y()) dError = 1.0;
                    // The error term is 1 when this label is the wrong one; both new scores read w
                    // before either update below changes it.
                    posSBar = posS[inst.index()] + etas.eta(inst.index()) * (dError + w.score(fvPos));
                    dError = 0.0;
                    if (inst.y()) dError = 1.0;
                    negSBar = negS[inst.index()] + etas.eta(inst.index()) * (dError + w.score(fvNeg));
                    // Calculate the probabilities given those scores
                    probsNew = calcProbs(posSBar, negSBar);
                    // Update the w with the changes in probabilities
                    dotProdPos = w.score(fvPos);
                    w.update(inst.cost(), probsOld[0], probsNew[0], fvPos, inst.y() ? 0.0 : 1.0, normPos, dotProdPos);
                    // This dot product is read after the positive update has already changed w.
                    dotProdNeg = w.score(fvNeg);
                    w.update(inst.cost(), probsOld[1], probsNew[1], fvNeg, inst.y() ? 1.0 : 0.0, normNeg, dotProdNeg);

                    dDelta = w.dualObj() - dDualOld;
                }

                // Commit the scores to the new ones and adjust the etas
                posS[inst.index()] = posSBar;
                negS[inst.index()] = negSBar;
                double dTrueDelta = w.dualObj() - dDualOld;
                // A committed step that still raised the dual objective halves the item's eta
                // again; otherwise the eta grows by 5%.
                if (dTrueDelta > 0) {
                    etas.etaReduceBy(inst.index(), dAdjustDown);
                }
                else {
                    etas.etaIncreaseBy(inst.index(), dAdjustUp);
                }
            }

            // Check for early stopping -- end search if the dual gap as a percentage of the primal objective
            // is less than dEps
            if (evaluate(it, w, etas, posS, negS, dev) < dEps) {
                System.err.println("Finished with " + iRolledBack + " roll-backs.");
                break;
            }
        }
        if (sModelOut != null) w.wv().saveToFile(sModelOut);
    }

    private static IFeatures fv(IFeatures fv, boolean y) {
        double dy = 1.0;
        if (!y) dy = -1.0;
        return fv.scalarMultiply(0.5 * dy);
    }

    private static double[] calcProbs(double sPos1, double sNeg1) {
        double[] toRet = new double[2];
        // Shifting both scores by their maximum keeps exp from overflowing: inputs 3 and 1 become
        // 0 and -2, giving 1 and about 0.135, so the probabilities are about 0.881 and 0.119.
        // Index 0 is the true label and index 1 the false one.
        double dMax = Math.max(sPos1, sNeg1);
        double sPos = sPos1;
        double sNeg = sNeg1;
        sPos = sPos1 - dMax;
        sNeg = sNeg1 - dMax;
        double posScore = Math.exp(sPos);
        double negScore = Math.exp(sNeg);
        if (Double.isInfinite(posScore)) {
            assert (!Double.isInfinite(negScore));
            return new double[]{1.0, 0.0};
        } else if (Double.isInfinite(negScore)) {
            assert (!Double.isInfinite(posScore));
            return new double[]{0.0, 1.0};
        }
        double z = posScore + negScore;
        toRet[0] = posScore / z;
        toRet[1] = negScore / z;
        return toRet;
    }

    public static double evaluate(int i, PrimalDual w, ExpGradEtas etas, double[] posS, double[] negS,
                                  IExSampler<BinaryInstance> dev) {
        int iTried = 0;
        int iRight = 0;
        double dLoss = 0.0;
        for (BinaryInstance inst : dev) {
            double dScore = w.score(inst.fv());
            double dMult = inst.y() ? 1.0 : -1.0;
            if (dScore * dMult > 0.0) {
                ++iRight;
            }
            // Hinge loss scaled by the instance cost: a signed score of 0.4 with cost 2 adds 1.2,
            // and a signed score of 1 or more adds nothing.
            dLoss += inst.cost() * Math.max(0, 1 - (dScore * dMult));
            ++iTried;
        }
        double dNorm = w.squaredNorm();
        double dAccuracy = (double) iRight / (double) iTried;
        double dPrim = w.obj(iRight, iTried, dLoss);
        double dDual = w.dualObj();
        System.err.format("Iteration %s: avg_eta: %1.4f, accuracy: %1.4f, avg loss: %1.4f, norm: %1.4f, p-obj: %1.6f, d-obj: %1.6f%n",
                i, etas.avgEta(), dAccuracy, dLoss / iTried, dNorm, dPrim, dDual);
        // Returns the absolute sum of primal and dual as a fraction of the primal.
        return Math.abs(dDual + dPrim) / dPrim;
    }
}
