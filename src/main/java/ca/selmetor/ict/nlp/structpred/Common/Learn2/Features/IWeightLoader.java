package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;

import java.io.IOException;

/**
 * Abstract interface for classes that can load and save a set of weights.
 */
public interface IWeightLoader {
    /**
     * Loads weights from the file named sFileName.
     */
    public SimpleWeights loadSimpleWeights(String sFileName);
    /**
     * Writes wv to sFileName; failures during writing surface as IOException.
     */
    public void saveWeights(IWeights wv, String sFileName) throws IOException;
}
