/*
 * A shared vector with no entries, reached through getInstance. The scalar, log and exp operations
 * return this same object, while add, sub and logAdd return the other operand scaled by 1 or -1,
 * so an empty left operand leaves add and log-add results equal to the other vector. It is its own
 * view; since size is 0, a loop bounded by size never calls feat or val.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;

/**
 * An empty feature vector.
 */
public class EmptyFeatures implements IFeatures, IFeatures.View{
    static EmptyFeatures m_instance = null;
    public static IFeatures getInstance() {
        if (m_instance == null)
            m_instance = new EmptyFeatures();
        return m_instance;
    }

    private EmptyFeatures() {}

    @Override
    public IFeatures add(IFeatures fv) {
        return fv.scalarMultiply(1);
    }

    @Override
    public IFeatures sub(IFeatures fv) {
        // Empty minus fv is fv negated, e.g. {2:3} gives {2:-3}.
        return fv.scalarMultiply(-1);
    }

    @Override
    public IFeatures scalarMultiply(double d) {
        return this;
    }

    @Override
    public IFeatures scalarAdd(double mScore) {
        return this;
    }

    @Override
    public IFeatures logAdd(IFeatures fv) {
        return fv.scalarMultiply(1.0);
    }

    @Override
    public IFeatures log() {
        return this;
    }

    @Override
    public IFeatures exp() {
        return this;
    }

    @Override
    public String toReadable(IVocab<String> fvoc) {
        return "EmptyFeatures";
    }

    @Override
    public int size() { return 0; }

    @Override
    public double squaredNorm() { return 0; }

    @Override
    public IFeatures.View view(boolean isGrowing, boolean isSorted) {
        return this;
    }

    @Override
    public int feat(int i) {
        return 0;
    }

    @Override
    public double val(int i) { return 0; }

    @Override
    public String toString() { return "[EmptyFeatures]"; }
}
