/*
 * A single multiclass example with size() candidate classes, where one feature vector is shared by
 * all classes. Class i reads that vector shifted by i blocks of m_featSize, so the weights hold
 * one block per class. Loss is zero-one against category m_cat, and probability is one-hot on it.
 * scoreAndAugment scores every class with the given weights, optionally adds that loss, and
 * returns the m_cat score together with all class scores.
 */
package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;

public class PDMultiBundle implements IFlexMultiBundle {

    int m_index;

    int m_size;
    int m_featSize;
    int m_cat;
    IFeatures m_fv;
    double m_weight;
    
    public PDMultiBundle(int iIndex, int iSize, int iFeatSize, int iCat, IFeatures fv, double dWeight) {
        m_index = iIndex;
        m_size = iSize;
        m_featSize = iFeatSize;
        m_cat = iCat;
        m_fv = fv;
        m_weight = dWeight;
    }

    @Override
    public int size() {
        return m_size;
    }

    @Override
    public int index() {
        return m_index;
    }

    @Override
    public double cost() {
        return m_weight;
    }

    @Override
    public IFeatures getFeatures(int i) {
        // features of class i are the shared vector shifted by i blocks
        return new IntFeatures(m_fv, i * m_featSize);
    }

    @Override
    public double getLoss(int i) {
        // Zero-one loss: only the category m_cat costs nothing.
        if (i == m_cat) {
            return 0.0;
        }
        return 1.0;
    }

    @Override
    public double getProb(int i) {
        if (i == m_cat) {
            return 1.0;
        }
        return 0.0;
    }

    @Override
    public void reindex(int newIndex) {
        m_index = newIndex;
    }

    @Override
    public FlexMultiBundle.LossSum scoreAndAugment(IWeights w, boolean bAddLoss) {
        double[] lossAugmented = new double[size()];
        for (int i = 0; i < size(); i++) {
            // Example: with m_cat = 2, scores {4, 5, 3} and bAddLoss true, the array becomes {5,
            // 6, 3}.
            lossAugmented[i] = w.score(getFeatures(i));
            if (bAddLoss) {
                lossAugmented[i] += getLoss(i);
            }
        }
        // The first value is the m_cat entry, which carries no added loss because getLoss(m_cat)
        // is 0.
        return new FlexMultiBundle.LossSum(lossAugmented[m_cat], lossAugmented);
    }
}
