/*
 * A single shared factory that builds no features. Weight loading and saving go straight to
 * SimpleWeights and IWeights. Its accumulator returns only the shared EmptyFeatures. getBuilder,
 * the accumulator's addAll and getSingleFeature throw UnsupportedOperationException.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;

import java.io.IOException;

public class DummyFeaturesFactory implements IFeaturesFactory {
    private DummyFeaturesFactory() {}

    /**
     * Created on the first getInstance call.
     */
    static DummyFeaturesFactory instance = null;
    public static DummyFeaturesFactory getInstance() {
        if (instance == null) {
            instance = new DummyFeaturesFactory();
        }
        return instance;
    }

    @Override
    public SimpleWeights loadSimpleWeights(String sFileName) {
        return new SimpleWeights(sFileName);
    }

    @Override
    public void saveWeights(IWeights wv, String sFileName) throws IOException {
        wv.saveToFile(sFileName);
    }

    @Override
    public Builder getBuilder() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IAccumulator getAccumulator() {
        // Each call returns a new accumulator.
        return new IAccumulator() {
            @Override
            public IFeatures toFeatures() { return EmptyFeatures.getInstance(); }

            @Override
            public IAccumulator addAll(IFeatures x) { throw new UnsupportedOperationException(); }
        };
    }

    @Override
    public int getSingleFeature(String... args) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reports zero features.
     */
    @Override
    public int size() { return 0; }
}
