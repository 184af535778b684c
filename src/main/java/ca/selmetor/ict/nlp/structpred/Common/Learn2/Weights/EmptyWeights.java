/*
 * A zero weight vector shared through one lazily created instance: every score, norm and weight is
 * 0.0 and size is 0. It has no update or tick, and both save methods throw
 * UnsupportedOperationException, so it only serves reads.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

import java.io.Serializable;

public class EmptyWeights implements IWeights, Serializable
{
    private static final long serialVersionUID = 1L;

    private EmptyWeights() {}

    private static EmptyWeights inst = null;
    public static EmptyWeights getInstance()
    {
        // Created on the first request; later calls return that same object.
        if(inst==null)
            inst = new EmptyWeights();
        return inst;
    }

    @Override
    public double score(IFeatures fv) {
        return 0.0;
    }

    @Override
    public double squaredNorm() {
        return 0.0;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public double weight(int feat) {
        return 0.0;
    }

    @Override
    public void saveToFile(String sFileName){
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveToFile(String sFileName, IVocab<String> voc) {
        throw new UnsupportedOperationException();
    }
}
