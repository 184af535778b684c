package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.KeyVal;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * IntFeatures represent feature vectors in the most immediate way, using ints as
 * feature ids (starting from 0) and doubles as feature values. Values may be stored
 * for only a prefix of the features; features beyond the stored values have an
 * implied binary value of 1.0.
 */
public class IntFeatures implements IFeatures, IFeatures.View {
	/**
	 * Feature ids, kept in ascending order. combine() merges two vectors by id and relies on that
	 * order, and view() hands back this object whatever isSorted asks for.
	 */
	private int[] m_feats;
	/**
	 * Holds values for only a prefix of m_feats, so its length is at most size(). Any index at or
	 * past m_vals.length has the implied value 1.0.
	 */
	private double[] m_vals;
	
	public IntFeatures() {
		m_feats = new int[0];
		m_vals = new double[0];
	}
	/**
	 * Keeps the first size entries of each array, so callers may pass oversized buffers (combine()
	 * passes k used slots). If vals has fewer than size entries, copyOf pads it with 0.0, which
	 * gives those features the value 0 and not the implied 1.0.
	 */
	public IntFeatures(int[] feats, double[] vals, int size) {
		m_feats = Arrays.copyOf(feats, size); // need a copy, caller may reuse the input array
		m_vals = Arrays.copyOf(vals, size);
	}
	/**
	 * Constructor for real-valued dense features, stored as consecutive
	 * feature ids starting at iOffset.
	 * 
	 * @param vals is the double[] array of real-valued features. 
	 * @param iOffset is the feature ID for feature 0. 
	 * 				e.g. if iOffset is 7, then feat[k] is 7+k and val[k] is vals[k].
	 */
	public IntFeatures(double[] vals, int iOffset) {
		m_feats = new int[vals.length];
		for (int i = 0 ; i < vals.length ; ++i)
			m_feats[i] = iOffset + i;
		m_vals = Arrays.copyOf(vals, vals.length); // need a copy, caller may reuse the input array
	}
	/**
	 * Constructor for features without value; every feature has an implied value of 1.
	 * 
	 * @param feats is an array of feature IDs.
	 * @param iOffset is the value added to each feats[i].
	 */
	public IntFeatures(int[] feats, int iOffset) {
		m_feats = new int[feats.length];
		for (int i = 0 ; i < feats.length ; ++i)
			m_feats[i] = feats[i]+iOffset;
		m_vals = new double[0]; // no vals, all features have implied value of 1.
	}
	/**
	 * Parses "id:val" pairs separated by spaces or colons, e.g. "3:0.5 7:2" gives feats {3,7} and
	 * vals {0.5,2.0}. Ids are stored in input order and not sorted, and every value is stored
	 * explicitly.
	 */
	public IntFeatures(String s) {
		List<Integer> feats = new ArrayList<Integer>();
		List<Double> vals = new ArrayList<Double>();
		String[] rgsToks = s.isEmpty() ? new String[0] : s.split("[ :]");
		// Only checked when assertions are enabled. Without them, an odd token count throws
		// ArrayIndexOutOfBoundsException on rgsToks[i+1].
		assert rgsToks.length % 2 == 0 : "Problem parsing '"+s+"'"; // even number for pairs
		for (int i = 0 ; i < rgsToks.length ; i += 2) { // for each pair
			feats.add(Integer.parseInt(rgsToks[i]));
			vals.add(Double.parseDouble(rgsToks[i+1]));
		}
		m_feats = ArrayUtils.makeIntArray(feats);
		m_vals = ArrayUtils.makeDoubleArray(vals);
	}
	/**
	 * Copy constructor that also offsets the feature ids and optionally drops
	 * unseen features, turning any IFeatures into a concrete IntFeatures object.
	 * All values are stored explicitly.
	 * 
	 * @param fv1 is a feature vector to copy from.
	 * @param iOffset is added to each feature id.
	 * @param bAddUnseen whether unseen features are kept (passed as isGrowing to the view).
	 */
	public IntFeatures(IFeatures fv1, int iOffset, boolean bAddUnseen) { 
		// Asks for a sorted view so the copy keeps the ascending-id order that combine() depends
		// on.
		View fv = fv1.view(bAddUnseen,true);
		// Every value is stored explicitly, so any implied 1.0 values of the source are expanded
		// here.
		m_vals = new double[fv.size()];
		m_feats = new int[fv.size()];
		for (int i = 0 ; i < fv.size() ; ++i) {
			m_feats[i] = fv.feat(i)+iOffset;
			m_vals[i] = fv.val(i);
		}
	}
	/**
	 * Copy constructor with iOffset 0 and bAddUnseen=true.
	 * 
	 * @param other is a feature vector to copy from.
	 */
	public IntFeatures(IFeatures other) {
		this(other, 0); // iOffset = 0
	}
	public IntFeatures(IFeatures other, int iOffset) {
		this(other, iOffset, true); // add/reuse new features by default
	}
	public IntFeatures(IFeatures other, boolean bAddUnseen) {
		this(other, 0, bAddUnseen); // iOffset = 0
	}

    /**
     * Builds an instance from key-value pairs, which must be sorted by key.
     * Values of repeated keys are summed.
     * @param keyvals the sorted key-value pairs.
     */
    public IntFeatures(List<KeyVal> keyvals) {
        loadFrom(keyvals);
    }

    /**
     * Folds repeated keys into one slot by summing their values. For example,
     * (2,0.5),(2,1.0),(5,3.0) gives feats {2,5} and vals {1.5,3.0}. The sums start from the zeros
     * of the new array. lastKey starts at -1, so the first non-negative key never counts as a
     * repeat.
     */
    private void loadFrom(List<KeyVal> keyvals) {
        m_feats = new int[keyvals.size()];
        m_vals = new double[keyvals.size()];
        int size = 0;
        int lastKey = -1;
        for (int i = 0; i < keyvals.size(); ++i) {
            int key = keyvals.get(i).key();
            double val = keyvals.get(i).val();
            assert key >= lastKey;
            assert key >= 0;
            // Repeated key: step back to the previous slot so the value adds onto it.
            if (key == lastKey) {
                --size;
            }
            m_feats[size] = key;
            m_vals[size] += val;
            lastKey = key;
            size++;
        }
        // Trims only when repeats were folded. Otherwise the arrays already have the exact size.
        if (size < keyvals.size()) {
            m_feats = Arrays.copyOf(m_feats, size);
            m_vals = Arrays.copyOf(m_vals, size);
        }
    }

	//--------------------------------------------------------------
	// Binary Combination
	//--------------------------------------------------------------
	
	/**
	 * Combines two sorted feature vectors element-wise, in the manner of a merge.
	 * 
	 * @param fvToCombine the features that will serve as second argument of the binary combination
	 * @param c the combiner that provides the operation and the value used where only 
	 * one of "this" or fvToCombine has the feature.
	 * @return the combined features
	 */
	private IFeatures combine(IFeatures fvToCombine, ICombiner c) {
		// Merge over two ascending id lists. Each output id appears once, so at most
		// size()+fv.size() pairs result. A feature missing on one side is combined with c.zero(),
		// so for sub() a feature present only in fv comes out negated.
		View fv = fvToCombine.view(true,true);
		int i = 0, j = 0, k = 0;
		// using the combiner on two arrays that are interleaved in parallel
		// we are guaranteed to have at most (size() + fv.size()) feature-val pairs in c
		int[] newFeats = new int[size() + fv.size()];
		double[] newVals = new double[size() + fv.size()];
		while (i < size() && j < fv.size()) {
			if (feat(i) < fv.feat(j)) {
				newFeats[k] = feat(i); newVals[k] = c.combine(val(i),c.zero());
				i++;
			} else if (fv.feat(j) < feat(i)) {
				newFeats[k] = fv.feat(j); newVals[k] = c.combine(c.zero(),fv.val(j));
				j++;
			} else { // same feature
				newFeats[k] = feat(i); newVals[k] = c.combine(val(i),fv.val(j));
				i++; j++;
			}
			k++;
		}
		while (i < size()) {	// mop up the existing features when other feature vector runs out first
			newFeats[k] = feat(i); newVals[k] = c.combine(val(i),c.zero());
			i++; k++;
		}
		while (j < fv.size()) {  // or vice versa, the other feature vector runs out first
			newFeats[k] = fv.feat(j); newVals[k] = c.combine(c.zero(),fv.val(j));
			j++; k++;
		}
		// Copies just the k filled entries. All values in the result are explicit.
		return new IntFeatures(newFeats, newVals, k);
	}
	/**
	 * zero() is the value that stands in for a feature absent from one operand.
	 */
	private interface ICombiner {
		double combine(double a, double b);
		double zero();
	}
	
	static ICombiner add() {
		return new ICombiner() {
			public final double combine(double a, double b) { return a+b; }
			public final double zero()  { return 0.0; }
		};
	}
	@Override
	public IFeatures add(IFeatures fv) {
		return combine(fv, IntFeatures.add());
	}
	
	static ICombiner sub() {
		return new ICombiner() {
			public double combine(double a, double b) { return a-b; }
			public final double zero()  { return 0.0; }
		};
	}
	@Override
	public IFeatures sub(IFeatures fv) {
		return combine(fv, IntFeatures.sub());
	}
	static ICombiner logadd() {
		return new ICombiner() {
			public double combine(double a, double b) {	return MathUtils.log_add(a,b);  }
			// Negative infinity is the log of 0, so an absent feature counts as probability 0 in
			// log space.
			public final double zero()  { return Double.NEGATIVE_INFINITY; }
		};
	}
	@Override
	public IFeatures logAdd(IFeatures fv) {
		return combine(fv, IntFeatures.logadd());
	}
	//--------------------------------------------------------------
	// IFeature interface
	//--------------------------------------------------------------
	@Override
	public int size() {
		return m_feats.length;
	}
	@Override
	public int feat(int i) {
		return m_feats[i];
	}
	/**
	 * @return val corresponding to feature at index i; if i exceeds the number of
	 * vals available, the value is 1.0 = default binary feature. 
	 */
	@Override
	public double val(int i) {
		if (i < m_vals.length)
			return m_vals[i];
		else if (i < size())  // binary feature (implied value)
			return 1.0;
		else 
			throw new IllegalArgumentException(String.format(Locale.ROOT,"IntFeatures val() out of bounds i=%s, len=%s",i,size()));
	}
	/**
	 * Drops the stored values of the trailing run of features whose value is 1.0,
	 * so that they become implied binary values.
	 * 
	 * @return this object
	 */
	public IntFeatures binarizeTail() {
		// Works in place. Example: values
		// {0.5,1.0,1.0} leave m_vals = {0.5}. Values only almost equal to 1.0 are also dropped and
		// then read back as exactly 1.0.
		int iBinarySuffix = size();
		while (iBinarySuffix > 0 && MathUtils.almostEqual(val(iBinarySuffix - 1), 1.0))
			iBinarySuffix--;
		if (iBinarySuffix == size())
			return this;
		// The scan stops at the last stored value that is not 1.0, or at 0, so iBinarySuffix never
		// exceeds m_vals.length and copyOf only truncates.
		m_vals = Arrays.copyOf(m_vals, iBinarySuffix); // removes extraneous values at offsets >= iBinarySuffix
		return this;
	}
	/**
	 * @return the squared norm, the sum of squares of the values
	 */
	@Override
	public double squaredNorm() {
		// Each implied binary feature adds 1 to the norm.
		double dNorm = 0;
		for (int i = 0 ; i < size() ; ++i)
			dNorm += val(i)*val(i);
		return dNorm;
	}
	/**
	 * @param dScalar to multiply value by, to create a new object in the process, 
	 *				completely unwrapping the binary defaults 
	 */
	@Override
	public IFeatures scalarMultiply(double dScalar) {
		// The result stores all size() values explicitly. Passing m_feats is fine because the
		// constructor copies it.
		double[] dVals = new double [size()];
		for (int i = 0 ; i < size() ; ++i)
			dVals[i] = dScalar*val(i);
		return new IntFeatures(m_feats,dVals,size());
	}
	@Override
	public IFeatures scalarAdd(double dScalar) {
		double[] dVals = new double [size()];
		for (int i = 0 ; i < size() ; ++i)
			dVals[i] = dScalar+val(i);
		return new IntFeatures(m_feats,dVals,size());
	}

	@Override
	public IFeatures log() {
		// Math.log gives negative infinity for a 0 value and NaN for a negative one.
		double[] dVals = new double [size()];
		for (int i = 0 ; i < size() ; ++i)
			dVals[i] = Math.log(val(i));
		return new IntFeatures(m_feats,dVals,size());
	}
	@Override
	public IFeatures exp() {
		double[] dVals = new double [size()];
		for (int i = 0 ; i < size() ; ++i)
			dVals[i] = Math.exp(val(i));
		return new IntFeatures(m_feats,dVals,size());
	}
	//--------------------------------------------------------------
	// IFeatures views
	//--------------------------------------------------------------
	@Override
	public View view(boolean isGrowing, boolean isSorted) {
		// this object is its own view
		return this;
	}
	//--------------------------------------------------------------
	// Output
	//--------------------------------------------------------------
	@Override
	public String toReadable(IVocab<String> fvoc) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0 ; i < size() ; ++i) {
			if (sb.length() > 1)
				sb.append(" ");
			sb.append(String.format(Locale.ROOT, "%s:%1.6f",fvoc.lookup(feat(i)),val(i)));
		}
		return sb.toString();
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0 ; i < size() ; ++i) {
			if (sb.length() != 0)
				sb.append(" ");
			// Same "id:val" form the String constructor parses. Locale.ROOT keeps '.' as the
			// decimal point. %g keeps six significant digits, so 0.123456789 prints as 0.123457
			// and does not round-trip exactly.
			sb.append(m_feats[i]).append(":").append(WordUtils.trimTrailingZeros(String.format(Locale.ROOT,"%g",val(i))));
		}
		return sb.toString();
	}
	/**
	 * Create a space-separated dense string out of a feats vector, with 0's in gaps
	 * and in any position beyond its end up to iMaxFeat.
	 * @param iMaxFeat is the max index + 1. 
	 * @param feats to print out padding with 0s at int position starting at 0.
	 */
	public static String printDense(IFeatures feats, int iMaxFeat) {
		// Ids must be ascending and distinct, otherwise values print out of position. Example:
		// {1:0.5, 3:2.0} with iMaxFeat 5 gives "0 0.500000 0 2.00000 0". Ids at or above iMaxFeat
		// are still printed, since iMaxFeat only controls the trailing padding.
		StringBuilder sb = new StringBuilder();
		View fv = feats.view(false,true);
		int iFeat = 0; // index of zero padding, must catch up to each time
		for (int i = 0 ; i < fv.size() ; ++i) {
			int iCurFeat = fv.feat(i);
			double dCurVal = fv.val(i);
			while (iFeat < iCurFeat) {
				if (sb.length() != 0) 
					sb.append(" ");
				sb.append("0");
				++iFeat;
			}
			if (sb.length() != 0) 
				sb.append(" ");
			sb.append(String.format(Locale.ROOT,"%g", dCurVal));
			++iFeat;
		}
		while (iFeat < iMaxFeat) {
			if (sb.length() != 0) 
				sb.append(" ");
			sb.append("0"); // padding
			++iFeat;
		}

		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(m_feats);
	}
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IntFeatures) {
			IntFeatures other = (IntFeatures)obj;
			return size() == other.size()
					&& Arrays.equals(m_feats, other.m_feats)
					&& MathUtils.almostEqual(m_vals, other.m_vals);
		} else return false;
	}
}
