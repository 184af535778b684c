/*
 * Accumulates weighted features into a dense array indexed by feature number, with a BitSet
 * recording which indices were ever written. toFeatures emits only those indices, in ascending
 * order, as an IntFeatures. Repeated appends to one index add up. The constructor's capacity
 * should exceed the largest index expected; a larger index grows the array and prints a warning.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;

import java.util.BitSet;

/**
 * Class to create sparse feature vectors (IFeatures) from individual features.
 */
public class DenseIntFeaturesBuilder {
    double[] m_vals;
    BitSet m_touched;
    int m_size;
    /**
     * Count of distinct indices touched, so toFeatures can size its arrays before walking the
     * bits.
     */
    int m_numTouched;

    public DenseIntFeaturesBuilder(int iMaxFeat) {
        m_vals = new double[iMaxFeat];
        m_touched = new BitSet(iMaxFeat);
        m_size = 0;
        m_numTouched = 0;
    }

    /**
     * m_size tracks one past the highest index seen; e.g. index 9 with capacity 5 raises m_size to
     * 10 and grows m_vals so it can hold index 9. The BitSet grows by itself.
     */
    private void checkSize(int iFeat) {
        if (iFeat+1 > m_size) {
            m_size = iFeat+1;
        }
        if (m_size > m_vals.length) {
            m_vals = ArrayUtils.growDoubleArrayTo(m_vals, m_size);
            System.err.println("Growing DenseIntFeaturesBuilder, could you have avoided this?");
        }
    }

    public void append(IFeatures fv1) {
        IFeatures.View fv = fv1.view(true,false);
        for (int i=0; i<fv.size(); i++) {
            append(fv.feat(i),fv.val(i));
        }
    }

    public void appendAndScale(IFeatures fv1, double dScale) {
        IFeatures.View fv = fv1.view(true,false);
        for (int i=0; i<fv.size(); i++) {
            append(fv.feat(i), fv.val(i)*dScale);
        }
    }

    private void append(int iFeat, double dVal) {
        checkSize(iFeat);
        // An index is counted only the first time, so adding 2.0 then 3.0 to index 4 yields one
        // entry of 5.0; an entry whose sum is 0 is still emitted.
        if (!m_touched.get(iFeat)) {
            m_numTouched++;
        }
        m_touched.set(iFeat);
        m_vals[iFeat] += dVal;
    }

    public IFeatures toFeatures() {
        int[] feats = new int[m_numTouched];
        double[] vals  = new double[m_numTouched];
        int iTrueIndex = 0;
        // nextSetBit returns -1 after the last set bit, which ends the loop.
        int i = m_touched.nextSetBit(0);
        while (i >= 0) {
            if (m_touched.get(i)) {
                feats[iTrueIndex] = i;
                vals[iTrueIndex] = m_vals[i];
                ++iTrueIndex;
            }
            i = m_touched.nextSetBit(i+1);
        }
        assert iTrueIndex == m_numTouched;
        return new IntFeatures(feats, vals, m_numTouched);
    }
}
