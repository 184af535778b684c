/*
 * A sparse feature vector keyed by strings, with values kept in insertion order. Arithmetic
 * methods copy this vector and leave it unchanged; most of them fold entries in through append,
 * which drops a feature once its sum falls within EPS of zero. The vocabulary is shared by
 * reference among copies. It is used only when view() turns keys into integer indices, optionally
 * adding unseen keys and sorting, and when equals compares vectors.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.KeyVal;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StringFeatures implements IFeatures {

	/**
	 * Sums whose magnitude is at most 1e-12 count as zero in append, so 0.5 + -0.5 removes the key
	 * instead of storing a tiny remainder.
	 */
	private final static double EPS = 1e-12;
	
	// map of feature -> value
	private Map<String, Double> m_features;
	/**
	 * Shared, not copied, by the copy constructor and annotateAll; equals compares it by identity.
	 */
	private Vocabulary<String> m_voc;
	
	public StringFeatures(Vocabulary<String> voc) {
		// LinkedHashMap keeps first-append order, which toString and unsorted views follow.
		m_features = new LinkedHashMap<String, Double>();
		m_voc = voc;
	}
	public StringFeatures(StringFeatures fv) {
		// The map is copied so the new vector can change independently; the vocabulary reference
		// is shared.
		m_features = new LinkedHashMap<String, Double>(fv.m_features);
		m_voc = fv.m_voc; 
	}
	@Override
	public IFeatures add(IFeatures fvToAdd) {
		assert(fvToAdd instanceof StringFeatures);
		StringFeatures fv = (StringFeatures) fvToAdd;
		// Each entry goes through append on the copy, so cancelling features vanish, e.g. {a:1} +
		// {a:-1} gives an empty vector.
		StringFeatures fvToRet = new StringFeatures(this);
		for (Map.Entry<String, Double> esd : fv.m_features.entrySet()) {
			fvToRet.append(esd.getKey(), esd.getValue());
		}
		return fvToRet;
	}
	@Override
	public IFeatures logAdd(IFeatures fvToAdd) {
		assert(fvToAdd instanceof StringFeatures);
		StringFeatures fv = (StringFeatures) fvToAdd;
		StringFeatures fvToRet = new StringFeatures(this);
		for (Map.Entry<String, Double> esd : fv.m_features.entrySet()) {
			fvToRet.logAppend(esd.getKey(), esd.getValue());
		}
		return fvToRet;
	}
	/**
	 * Existing keys are combined with MathUtils.log_add and new keys are stored as given; unlike
	 * append, no entry is ever removed here.
	 */
	void logAppend(String key, double val) {
		Double dExistingVal = m_features.get(key);
		if (dExistingVal != null) {
			m_features.put(key, MathUtils.log_add(dExistingVal, val));
		}
		else {
			m_features.put(key, val);
		}		
	}
	
	@Override
	public IFeatures sub(IFeatures fvToSub) {
		assert(fvToSub instanceof StringFeatures);
		StringFeatures fv = (StringFeatures) fvToSub;
		StringFeatures fvToRet = new StringFeatures(this);
		for (Map.Entry<String, Double> esd : fv.m_features.entrySet()) {
			// Appending negated values means {a:2, b:1} - {a:2} yields {b:1}, because a cancels to
			// zero and is dropped.
			fvToRet.append(esd.getKey(), -esd.getValue());
		}
		return fvToRet;
	}

	public Set<String> feats() {
		// The returned set is a read-only view backed by the live key set, so later appends show
		// through it.
		return Collections.unmodifiableSet(m_features.keySet());
	}
	public double val(String s) {
		Double d = m_features.get(s);
		// Absent features read as 0, which matches append removing entries that cancel.
		if (d == null)
			return 0.0;
		return d;
	}
	
	public void append(String s, double d) {
		// An existing key gets the sum and is removed if that sum is within EPS of zero. A new key
		// is stored as given, so an explicit zero can still be present.
		if (m_features.containsKey(s)) {
			double dCur = m_features.get(s);
			if (Math.abs(dCur + d) > EPS)
				m_features.put(s, dCur + d);
			else
				m_features.remove(s);
		}
		else {
			m_features.put(s, d);
		}
	}

	@Override
	public int size() {
		return m_features.size();
	}
	@Override
	public double squaredNorm() {
		double dNorm = 0;
		// Sums squares over stored features only, e.g. {a:3, b:-4} gives 25, and an empty vector
		// gives 0.
		for (String s : feats()) {
			dNorm += (val(s)*val(s));
		}
		return dNorm;
	}

	@Override
	public IFeatures scalarMultiply(double dScale) {
		StringFeatures fvToRet = new StringFeatures(this);
		// Values are changed in place on the copy through setValue; a scale of 0 leaves keys with
		// zero values rather than removing them.
		for (Map.Entry<String, Double> esd : fvToRet.m_features.entrySet()) {
			esd.setValue(esd.getValue()*dScale);
		}
		return fvToRet;
	}

	@Override
	public IFeatures scalarAdd(double dScale) {
		StringFeatures fvToRet = new StringFeatures(this);
		for (Map.Entry<String, Double> esd : fvToRet.m_features.entrySet()) {
			// Only stored features are shifted; absent features stay absent and still read as 0.
			esd.setValue(esd.getValue()+dScale);
		}
		return fvToRet;
	}

	@Override
	public IFeatures log() {
		StringFeatures fvToRet = new StringFeatures(this);
		for (Map.Entry<String, Double> esd : fvToRet.m_features.entrySet()) {
			// Math.log stores -Infinity for a zero value and NaN for a negative one.
			esd.setValue(Math.log(esd.getValue()));
		}
		return fvToRet;
	}

	@Override
	public IFeatures exp() {
		StringFeatures fvToRet = new StringFeatures(this);
		for (Map.Entry<String, Double> esd : fvToRet.m_features.entrySet()) {
			esd.setValue(Math.exp(esd.getValue()));
		}
		return fvToRet;

	}
	@Override
	public String toReadable(IVocab<String> fvoc) {
		// The vocabulary argument is ignored, since keys are already strings.
		return toString();
	}
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Double> esd : m_features.entrySet()) {
			if (sb.length() > 1)
				sb.append(" ");
			// Each pair prints with one decimal, e.g. "a:1.3 b:-2.0".
			sb.append(String.format("%s:%1.1f", esd.getKey(), esd.getValue()));
		}
		return sb.toString();
	}

	// supports views
	public static class StringFeaturesView implements IFeatures.View {
		List<KeyVal> m_keyvals;
		public StringFeaturesView(StringFeatures fv, boolean isGrowing, boolean isSorted) {
			m_keyvals = new ArrayList<KeyVal>(fv.size());
			for (Map.Entry<String, Double> esd : fv.m_features.entrySet()) {	
				// When the vocabulary may not grow, an unseen key gets a negative index and that
				// feature is left out, so the view can be smaller than fv.size().
				int index = fv.m_voc.lookupIndex(esd.getKey(), isGrowing);
				// if the vocab doesn't grow, we might not be able to look up the index
				if (index >= 0) {
					m_keyvals.add(KeyVal.of(index, esd.getValue()));
				}
			}
			// Without sorting, pairs follow the vector's insertion order; with it, they follow
			// KeyVal's own ordering.
			if (isSorted)
				Collections.sort(m_keyvals);
		}
		@Override
		public int size() {
			return m_keyvals.size();
		}
		@Override
		public int feat(int i) {
			// Returns the vocabulary index of the i-th pair, not the position i.
			return m_keyvals.get(i).key();
		}
		@Override
		public double val(int i) {
			return m_keyvals.get(i).val();
		}
	}

	@Override
	public View view(boolean isGrowing, boolean isSorted) {
		return new StringFeaturesView(this, isGrowing, isSorted);
	}
	StringFeatures annotateAll(String sAnnotation) {
		// Builds a new vector on the same vocabulary whose keys carry the suffix, e.g. "w=dog"
		// with "_L" becomes "w=dog_L", with values unchanged.
		StringFeatures toRet = new StringFeatures(m_voc);
		for (Map.Entry<String, Double> esd : m_features.entrySet()) {
			toRet.append(esd.getKey()+sAnnotation, esd.getValue());
		}
		return toRet;
	}
	/**
	 * Unlike add, this changes this vector in place.
	 */
	public void appendAll(IFeatures iFeatures) {
		assert(iFeatures instanceof StringFeatures);
		StringFeatures sfv = (StringFeatures) iFeatures;
		for (Map.Entry<String, Double> esd : sfv.m_features.entrySet()) {
			append(esd.getKey(), esd.getValue());
		}
	}
	@Override
	public int hashCode() {
		return m_features.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof StringFeatures) {
			StringFeatures other = (StringFeatures) obj;
			// Equality needs the same vocabulary object and identical key/value pairs; Map.equals
			// ignores insertion order.
			return m_voc == other.m_voc 
					&& this.size() == other.size()
					&& m_features.equals(other.m_features);
		}
		return false;
	}
}
