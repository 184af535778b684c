/*
 * Represents a sparse vector whose stored entries all have value 1.0, kept only as an int array of
 * feature indices, so val returns 1 for every entry. Constructors fill that array from a raw
 * array, from an "index:value" string, from another vector's view (optionally shifted by an
 * offset), or from a key-ordered KeyVal list, and they assert that incoming values are 1.0.
 * Arithmetic methods such as add, sub, logAdd and the scalar and elementwise transforms build
 * their results as IntFeatures carrying real values. view returns this object, so callers iterate
 * it through size, feat and val.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.KeyVal;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sparse binary feature vector.
 */
public class BinIntFeatures implements IFeatures, IFeatures.View{
    /**
     * Feature indices, one per stored entry; the merge in combine assumes they are in ascending
     * order, as loadFrom asserts for its input.
     */
    private int[] m_feats;

    public BinIntFeatures() {
        m_feats = new int[0];
    }

    /**
     * Keeps the first size indices of feats; vals is not read, since every value here is 1.
     */
    public BinIntFeatures(int[] feats, double[] vals, int size) {
        m_feats = Arrays.copyOf(feats,size);
    }

    public BinIntFeatures(String s) {
        List<Integer> feats = new ArrayList<>();
        // Pairs are split on spaces or colons, e.g. "3:1 7:1" becomes [3,1,7,1] and yields indices
        // 3 and 7; an empty string is handled apart because splitting it would give one empty
        // token.
        String[] rgsToks = s.isEmpty() ? new String[0] : s.split("[ :]");
        assert rgsToks.length % 2 == 0;

        for (int i=0; i<rgsToks.length; i+=2) {
            feats.add(Integer.parseInt(rgsToks[i]));
            // Values are checked only by assertion, so with assertions off a value other than 1 is
            // silently treated as 1.
            assert MathUtils.almostEqual(Double.parseDouble(rgsToks[i+1]),1.0);
        }
        m_feats = ArrayUtils.makeIntArray(feats);
    }

    public BinIntFeatures(IFeatures fv, int iOffset, boolean bAddUnseen) {
        // bAddUnseen is passed as the view's growing flag; the offset shifts every index, e.g.
        // index 4 with offset 100 is stored as 104.
        IFeatures.View fv1 = fv.view(bAddUnseen, true);
        m_feats = new int[fv1.size()];
        for (int i=0; i<fv1.size(); i++) {
            m_feats[i] = fv1.feat(i)+iOffset;
            assert MathUtils.almostEqual(fv1.val(i),1.0);
        }
    }

    public BinIntFeatures(IFeatures other) {
        // Defaults to no offset and a growing view.
        this(other,0,true);
    }

    public BinIntFeatures(IFeatures other, int iOffet) {
        this(other,iOffet,true);
    }

    public BinIntFeatures(IFeatures other, boolean bAddUnseen) {
        this(other,0,bAddUnseen);
    }

    public BinIntFeatures(List<KeyVal> keyvals) {
        loadFrom(keyvals);
    }

    /**
     * Copies keys in order, collapsing a run of equal keys into one slot, then trims the array;
     * e.g. keys [2,5,5,9] fill slots with 2, 5, 9, size ends at 3 and the array is cut from 4 to
     * 3.
     */
    private void loadFrom(List<KeyVal> keyvals) {
        m_feats = new int[keyvals.size()];
        int size = 0;
        int lastKey = -1;
        for (int i=0; i<keyvals.size(); i++) {
            int key = keyvals.get(i).key();
            double val = keyvals.get(i).val();
            // Input must be nondecreasing and nonnegative; lastKey starts at -1 so a first key of
            // 0 is not taken for a duplicate.
            assert key >= lastKey;
            assert key >= 0;
            if (key == lastKey) {
                //assume that later values of the same key always
                //take precedence
                --size;
            }
            m_feats[size] = key;
            assert MathUtils.almostEqual(val, 1.0);
            ++size;
            lastKey = key;
        }
        if (size < keyvals.size()) {
            m_feats = Arrays.copyOf(m_feats, size);
        }
    }

    /**
     * Supplies the per-entry operation for combine and the value used for the side that lacks an
     * index.
     */
    private interface ICombiner {
        double combine(double a, double b);
        double zero();
    }

    /**
     * Merges the two sorted index lists as in merge sort: an index found on one side only is
     * combined with c.zero() for the other side, a shared index is combined once, and this side
     * always contributes 1.0. The arrays are sized for the case of no shared index, and k counts
     * the slots written; e.g. [1,4] with {4:2, 6:3} under add gives {1:1, 4:3, 6:3} and k=3.
     */
    public IFeatures combine(IFeatures fvToCombine, ICombiner c) {
        // The view must be sorted so that equal indices meet in the merge.
        IFeatures.View fv = fvToCombine.view(true,true);

        int i=0,j=0,k=0;
        int[] newFeats = new int[size()+fv.size()];
        double[] newVals = new double[size()+fv.size()];

        while (i<size() && j<fv.size()) {
            if (m_feats[i] < fv.feat(j)) {
                newFeats[k] = m_feats[i];
                newVals[k] = c.combine(1.0, c.zero());
                ++i;
            }
            else if (fv.feat(j) < m_feats[i]) {
                newFeats[k] = fv.feat(j);
                newVals[k] = c.combine(c.zero(), fv.val(j));
                ++j;
            }
            else {
                //equal, so combine
                newFeats[k] = m_feats[i];
                newVals[k] = c.combine(1.0, fv.val(j));
                ++i;
                ++j;
            }
            ++k;
        }

        // Now one (or both) of the two vectors is exhausted
        // We'll attach the rest of the vector that is not exhausted
        while (i<size()) {
            newFeats[k] = m_feats[i];
            newVals[k] = c.combine(1.0, c.zero());
            ++i;
            ++k;
        }
        while (j<fv.size()) {
            newFeats[k] = fv.feat(j);
            newVals[k] = c.combine(c.zero(), fv.val(j));
            ++j;
            ++k;
        }
        // k is passed as the size because slots past k were never written.
        return new IntFeatures(newFeats, newVals, k);
    }

    static ICombiner add() { return new ICombiner() {
                                    public final double combine(double a, double b) { return a+b; }
                                    public final double zero() { return 0.0; } }; }
    public IFeatures add(IFeatures fv) {
        return combine(fv, BinIntFeatures.add());
    }

    static ICombiner sub() { return new ICombiner() {
                                    // This vector is always the left operand, so an index present
                                    // only in fv gets 0 minus its value, e.g. {6:3} gives 6:-3.
                                    public double combine(double a, double b) { return a-b;}
                                    public final double zero() { return 0.0; }}; }
    public IFeatures sub(IFeatures fv) {
        return combine(fv, BinIntFeatures.sub());
    }

    static ICombiner logadd() { return new ICombiner() {
                                        public double combine(double a, double b) {
                                            return MathUtils.log_add(a,b);}
                                        // Negative infinity is the log of 0, which stands in for a
                                        // missing entry in log space.
                                        public final double zero() { return Double.NEGATIVE_INFINITY; }}; }
    public IFeatures logAdd(IFeatures fv) {
        return combine(fv, BinIntFeatures.logadd());
    }

    public int size() {
        return m_feats.length;
    }

    public int feat(int index) {
        return m_feats[index];
    }

    public double val(int index) {
        return 1;
    }

    @Override
    public double squaredNorm() {
        double dNorm = 0;
        for (int i=0; i<size(); i++) {
            // With every value 1, the result equals size(), e.g. three entries give 3.0.
            dNorm += (val(i)*val(i));
        }
        return dNorm;
    }

    public IFeatures scalarMultiply(double dScalar) {
        double[] dVals = new double[size()];
        for (int i=0; i<size(); i++) {
            // Each entry is 1 times dScalar, so all stored entries get the same value.
            dVals[i] = dScalar;
        }
        return new IntFeatures(m_feats,dVals,size());
    }

    public IFeatures scalarAdd(double dScalar) {
        double[] dVals = new double[size()];
        for (int i=0; i<size(); i++) {
            // Only stored indices are raised to dScalar+1; absent indices stay absent rather than
            // becoming dScalar.
            dVals[i] = dScalar+1.;
        }
        return new IntFeatures(m_feats,dVals,size());
    }

    public IFeatures log() {
        double[] dVals = new double[size()];
        for (int i=0; i<size(); i++) {
            // Every entry becomes log 1 = 0 but keeps its index.
            dVals[i] = Math.log(1.);
        }
        return new IntFeatures(m_feats,dVals,size());
    }

    public IFeatures exp() {
        double[] dVals = new double[size()];
        for (int i=0; i<size(); i++) {
            // Every entry becomes e, the exponential of 1.
            dVals[i] = Math.exp(1.);
        }
        return new IntFeatures(m_feats,dVals,size());
    }

    /**
     * Both flags are ignored, since the index array already exists and nothing needs copying or
     * sorting.
     */
    public IFeatures.View view(boolean isGrowing, boolean isSorted) {
        return this;
    }

    @Override
    public String toReadable(IVocab<String> fvoc) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<size(); i++) {
            if (sb.length() > 1)
                sb.append(" ");
            // Each entry prints as the vocabulary name of its index and its value with six
            // decimals.
            sb.append(String.format("%s:%1.6f",fvoc.lookup(feat(i)),val(i)));
        }
        return sb.toString();
    }

    /**
     * Writes index:value pairs with the value formatted by %g, a form the String constructor
     * splits back into the same indices.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<size(); i++) {
            if (sb.length() != 0)
                sb.append(" ");
            sb.append(m_feats[i]);
            sb.append(":");
            sb.append(String.format("%g",1.0));
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Hashing and equality depend only on the index array in its stored order, so the same
        // indices in a different order compare unequal.
        return Arrays.hashCode(m_feats);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BinIntFeatures) {
            BinIntFeatures other = (BinIntFeatures)obj;
            return size() == other.size() &&
                    Arrays.equals(m_feats,other.m_feats);
        }
        else {
            return false;
        }
    }
}
