/*
 * Trains a binary classifier by recasting each instance as a two-item multiclass bundle and
 * handing the bundles to the flex multiclass SVM trainer. train converts the training instances
 * and builds the cost function from their largest cost. It then runs the SVM over a fixed shuffled
 * order, scores the dev set with evaluate, prints the elapsed time and writes the weights to disk.
 * The PrimalDual passed in is trained in place and returned.
 */
package ca.selmetor.ict.nlp.structpred.Common.BinaryClass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.BundleCoster;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.IFlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Train binary classification models using the flex multiclass SVM trainer
 */
public class BinaryDaleTrainer {
    public static PrimalDual train(PrimalDual w, IExSampler<BinaryInstance> train, IExSampler<BinaryInstance> dev,
                                   boolean bVerbose, String sModelOut) throws IOException {
        // Defaults the iteration cap to 10000.
        return train(w, train, dev, 10000, bVerbose, sModelOut);
    }

    public static PrimalDual train(PrimalDual w, IExSampler<BinaryInstance> train, IExSampler<BinaryInstance> dev,
                                   int iMaxIters, boolean bVerbose, String sModelOut) throws IOException {

        List<IFlexMultiBundle> bTrain = toFlex(train);

        // Find the highest cost in training; the coster is built from it
        double dMaxCost = Double.NEGATIVE_INFINITY;
        // With no training instances dMaxCost stays at negative infinity when handed to
        // BundleCoster.
        for (IFlexMultiBundle bundle : bTrain) if (dMaxCost < bundle.cost()) dMaxCost = bundle.cost();

        ICostFunc<IFlexMultiBundle> cost = new BundleCoster(dMaxCost);

        // Epsilon is hard-coded to 0.01
        FlexMultiSVM trainer = new FlexMultiSVM(w.c(), 0.01, bVerbose ? 2 : 0, cost);
        long start = System.currentTimeMillis();
        // The sampler is seeded with 1, so the shuffle order repeats on every run over the same
        // data.
        trainer.train(w, new ShuffleListExSampler(bTrain, new Random(1)), iMaxIters);
        System.err.println(evaluate(0, w, dev).fst);
        // end is read after the dev evaluation, so the printed time covers that evaluation as well
        // as training.
        long end = System.currentTimeMillis();
        System.err.println("Training took " + ((end - start) / (double) 1000));
        w.wv().saveToFile(sModelOut);
        return w;
    }

    /**
     * Turn each instance into 2 bundle elements
     * <p/>
     * One holds the feature vector for the instance's own label with cost 0.0,
     * the other holds the feature vector for the opposite label with cost 1.0
     *
     * @param list The iterable over instances
     * @return A list of flex bundles
     */
    private static List<IFlexMultiBundle> toFlex(IExSampler<BinaryInstance> list) {
        List<IFlexMultiBundle> bList = new ArrayList<IFlexMultiBundle>();
        for (BinaryInstance inst : list) {
            // The bundle carries the instance's index and cost, and its first item is the correct
            // label at cost 0.0.
            FlexMultiBundle bundle = new FlexMultiBundle(inst.index(), inst.cost());
            bundle.addItem(fv(inst.fv(), inst.y()), 0.0);
            bundle.addItem(fv(inst.fv(), !inst.y()), 1.0);
            bList.add(bundle);
        }
        return bList;
    }

    /**
     * Scales the features by +0.5 for a true label and by -0.5 for a false one. For features x
     * with y true the items are 0.5x and -0.5x, so the correct item minus the wrong one is x; for
     * y false it is -x.
     */
    private static IFeatures fv(IFeatures fv, boolean y) {
        double dy = 1.0;
        if (!y) dy = -1.0;
        return fv.scalarMultiply(0.5 * dy);
    }

    public static Pair<String, Double> evaluate(int i, PrimalDual w, IExSampler<BinaryInstance> dev) {
        int iTried = 0;
        int iRight = 0;
        // A score of exactly zero counts as wrong, since the signed score must be strictly
        // positive.
        for (BinaryInstance inst : dev) {
            double dScore = w.score(inst.fv());
            double dMult = inst.y() ? 1.0 : -1.0;
            if (dScore * dMult > 0.0) {
                ++iRight;
            }
            ++iTried;
        }
        double dNorm = w.squaredNorm();
        // An empty dev sampler gives 0/0 in floating point, so accuracy becomes NaN rather than
        // throwing.
        double dAccuracy = (double) iRight / (double) iTried;
        final String sErr = String.format("Iteration %s: accuracy: %1.4f, norm: %1.4f", i, dAccuracy, dNorm);
        // Only the message carries results; the second value is always 0.0.
        return Pair.of(sErr, 0.0);
    }
}
