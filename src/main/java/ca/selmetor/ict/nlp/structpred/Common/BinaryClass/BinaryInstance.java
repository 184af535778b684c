package ca.selmetor.ict.nlp.structpred.Common.BinaryClass;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

/**
 * One labelled example: a feature vector, a boolean label, a per-example cost and an index.
 */
public class BinaryInstance {

    // The index of this instance in a list
    // This can matter if we want to use per-item etas
    int m_index;

    IFeatures m_fv;
    boolean m_label;
    double m_cost;

    public BinaryInstance(IFeatures fv, boolean label, double cost, int index) {
        m_index = index;
        m_fv = fv;
        m_label = label;
        m_cost = cost;
    }

    public IFeatures fv() {
        return m_fv;
    }

    public boolean y() {
        return m_label;
    }

    public double cost() {
        return m_cost;
    }

    public int index() {
        return m_index;
    }

    /**
     * The cost scales the hinge loss in BinaryEGTrainer and is passed to the learner's update in
     * BinaryPATrainer.
     */
    public void setCost(double dCost) {
        m_cost = dCost;
    }

    /**
     * BinaryEGTrainer uses the index into per-item arrays, so it must stay unique and within [0,
     * n).
     */
    public void setIndex(int index) {
        m_index = index;
    }
}
