/*
 * Loads, averages and exports weight-vector models that are saved in files. Each file's format is
 * detected from its first line, and from a later line when the first line has one token. That
 * format chooses the weight-vector class, or its combiner, that does the actual parsing. Averaging
 * folds every file into one combiner with equal weight. Flat export writes one feature and its
 * weight per line, in vocabulary index order.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WeightVectors {


    /**
     * Only static helpers are used here, so any attempt to create an instance fails.
     */
    private WeightVectors() {
        throw new AssertionError();
    }

    private enum VecType { ArraySimpleWV, SimpleWV, ArrayPerceptronWV, PerceptronWV};

    /**
     * Two tokens on the first line mean a simple vector. Any other count except one is rejected.
     * In both the two-token and three-token cases, an all-digit first token picks the array-backed
     * form.
     */
    private static VecType getVecTypeFromFile(String sModelFile) {
        String sLine = FileEnum.firstLine(sModelFile);
        String[] rgsToks = TokUtils.whiteSpaceTokenize(sLine);
        if (rgsToks.length == 2) {
            if (rgsToks[0].matches("[0-9]+")) return  VecType.ArraySimpleWV;
            else return VecType.SimpleWV;
        } else if (rgsToks.length == 1) {
            // With a one-token first line, the file is enumerated again and the last line yielded
            // is kept for the check below.
            for (String sLineBar : new FileEnum(sModelFile, "ASCII", 3)) {
                sLine = sLineBar;
            }
            rgsToks = TokUtils.whiteSpaceTokenize(sLine);
            // Three tokens on that line mean a perceptron vector. Any other count is rejected.
            if (rgsToks.length == 3) {
                if (rgsToks[0].matches("[0-9]+")) return VecType.ArrayPerceptronWV;
                else return VecType.PerceptronWV;
            } else throw new IllegalArgumentException("Unrecognized weight file format, File:" + sModelFile + ", Line: " + sLine);
        } else {
            throw new IllegalArgumentException("Unrecognized weight file format, File:" + sModelFile + ", Line: " + sLine);
        }
    }

    /**
     * Builds the weight-vector class that matches the detected format, passing it the file path to
     * read.
     */
    public static IWeightVector load(String sModel) {
        switch (getVecTypeFromFile(sModel)) {
            case ArraySimpleWV: return new ArraySimpleWV(sModel);
            case SimpleWV:      return new SimpleWV(sModel, new FeatureFactory());
            case ArrayPerceptronWV: return new ArrayPerceptronWV(sModel);
            case PerceptronWV:      return new PerceptronWV(sModel, new FeatureFactory());
            default:            throw new IllegalArgumentException("Unrecognized weight file format");
        }
    }

    /**
     * The format of the first file chooses the combiner for all files. An empty list fails at
     * get(0).
     */
    public static IWeightVector combineModels(List<String> toCombine) {
        IWVCombiner combo = null;

        switch (getVecTypeFromFile(toCombine.get(0))) {
            case ArraySimpleWV: combo = new ArraySimpleWV.Combiner(); break;
            case SimpleWV:      combo = new SimpleWV.Combiner(new FeatureFactory()); break;
            case ArrayPerceptronWV: combo = new ArrayPerceptronWV.Combiner(); break;
            case PerceptronWV:      combo = new PerceptronWV.Combiner(new FeatureFactory()); break;
            default:            throw new IllegalArgumentException("Unrecognized weight file format");
        }

        for (String sFile : toCombine) {
            // Each file gets weight 1/n, so the result is their plain average. For example, four
            // files give 0.25 each.
            combo.foldInSavedModel(sFile, 1.0 / toCombine.size());
        }
        return combo.doneFolding();
    }

    public static void saveFlatWeights(IWeightVector wv, IVocab<Feature> voc, String sOutFile) throws IOException {
        List<String> toWrite = new ArrayList<>();
        // Pairs the feature at vocabulary index i with the weight at the same index, so the
        // vocabulary and the vector must share one indexing.
        for (int i = 0; i < voc.size(); i++) {
            Feature f = voc.lookup(i);
            toWrite.add(f + " " + wv.weight(i));
        }
        ItWriter.write(toWrite, sOutFile);
    }
}
