/*
 * Read-side contract for a linear model's weight vector: scoring a sparse feature set, the squared
 * Euclidean norm, per-index lookup, size, and saving to a text file, optionally with feature
 * names.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

import java.io.IOException;

public interface IWeights {
    /**
     * Compute w.x (dot-product of weights with sparse vector features)
     */
    public abstract double score(IFeatures fv);

   
    public abstract double squaredNorm();

    public abstract int size();

    public abstract double weight(int feat);

    public abstract void saveToFile(String sFileName) throws IOException;

    public abstract void saveToFile(String sFileName, IVocab<String> voc) throws IOException;

}
