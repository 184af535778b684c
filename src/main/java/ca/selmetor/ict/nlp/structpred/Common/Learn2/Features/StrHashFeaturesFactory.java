/*
 * Maps string features into a fixed range of m_iWeights indices by hashing instead of a
 * vocabulary. The Builder chains lookup3ycs hashes, feeding each part's hash in as the seed for
 * the next part, and then reduces the result with Math.abs and modulo m_iWeights. Pairs collect in
 * m_builder and are sorted when they become IntFeatures. A feature is given either whole through
 * addFeature or piecewise through start, collect and flush, which share m_iHashCache and must be
 * called in that order. Annotated variants rehash the stored indices rather than the original
 * strings.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Collections.KeyVal;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.getopt.util.hash.Hash;

public class StrHashFeaturesFactory
		implements IFeaturesFactory, Serializable, IWeightLoader {

	private static final long serialVersionUID = 1L;

	public static class Builder implements IFeaturesFactory.Builder {
		/**
		 * Multiplier applied to a stored index in rehash before the annotation hash is added.
		 */
		final int m_iHashMult = 31; // 31 is prime
		int m_iWeights;
		List<KeyVal> m_builder;
		/**
		 * Running hash of the feature being assembled by start and collect; 0 marks that no
		 * feature is in progress, which the assertions check and which flush restores.
		 */
		int m_iHashCache = 0;

		public Builder(int iWeights) {
			m_iWeights = iWeights;
			m_builder = new ArrayList<KeyVal>();
			m_iHashCache = 0;
		}

		private int hash(String s) {
			return Hash.lookup3ycs(s, 0, s.length(), 0);
		}
		/**
		 * Seeding with base makes each part's hash depend on every part before it, so order
		 * matters: parts "a","b" and "b","a" generally land on different indices.
		 */
		private int append(int base, String s) {
			return Hash.lookup3ycs(s, 0, s.length(), base);
		}
		/**
		 * Combines an already reduced index with an annotation hash. With m_iWeights 1000, index 7
		 * and annotation hash 5, the result is abs(7*31+5) % 1000 = 222. The int arithmetic can
		 * wrap before abs is taken.
		 */
		private int rehash(int base, int toAppend) {
			return Math.abs((base * m_iHashMult) + toAppend) % m_iWeights;
		}

		public IFeatures toFeatures() {
			Collections.sort(m_builder);
			return new IntFeatures(m_builder);
		}

		@Override
		public IFeatures annotatedToFeatures(String sAnnotation) {
			List<KeyVal> toRet = new ArrayList<KeyVal>(m_builder.size());
			// The annotation is hashed once and combined with every collected index; two indices
			// can map to the same new one, and both pairs are kept.
			int toAppend = hash(sAnnotation);
			for (KeyVal kv : m_builder) {
				toRet.add(KeyVal.of(rehash(kv.key(), toAppend), kv.val()));
			}
			Collections.sort(toRet);
			return new IntFeatures(toRet);
		}


		@Override
		public StrHashFeaturesFactory.Builder start(String s) {
			assert (m_iHashCache == 0) : "Forgot to flush builder?";
			// Seeding with the 0 cache gives the same chain as addFeature, so
			// start("a").collect("b").flush() yields the same index as addFeature("a","b").
			m_iHashCache = append(m_iHashCache, s);
			return this;
		}

		@Override
		public StrHashFeaturesFactory.Builder start(String... strings) {
			assert (m_iHashCache == 0) : "Forgot to flush builder?";
			for (String s : strings) {
				m_iHashCache = append(m_iHashCache, s);
			}
			return this;
		}

		@Override
		public StrHashFeaturesFactory.Builder collect(String s) {
			assert (m_iHashCache != 0) : "Forgot to start builder?";
			m_iHashCache = append(m_iHashCache, s);
			return this;
		}

		@Override
		public StrHashFeaturesFactory.Builder collect(String... strings) {
			assert (m_iHashCache != 0) : "Forgot to start builder?";
			for (String s : strings) {
				m_iHashCache = append(m_iHashCache, s);
			}
			return this;
		}

		@Override
		public void flush() {
			// Zeroing the cache after storing the reduced index lets the next start pass its
			// assertion.
			m_builder.add(KeyVal.of(Math.abs(m_iHashCache) % m_iWeights, 1.0));
			m_iHashCache = 0;
		}

		@Override
		public void flush(double dVal) {
			m_builder.add(KeyVal.of(Math.abs(m_iHashCache) % m_iWeights, dVal));
			m_iHashCache = 0;
		}


		@Override
		public void addFeature(String sFeat) {
			addFeature(1.0,sFeat);
		}

		@Override
		public void addFeature(String s1, String s2) {
			addFeature(1.0,s1,s2);
		}

		@Override
		public void addFeature(String s1, String s2, String s3) {
			addFeature(1.0,s1,s2,s3);
		}

		@Override
		public void addFeature(String s1, String s2, String s3, String s4) {
			addFeature(1.0,s1,s2,s3,s4);

		}

		@Override
		public void addFeature(String... args) {
			addFeature(1.0,args);
		}


		@Override
		public void addFeature(double dVal, String sFeat) {
			// hash(s) equals append(0, s), so a one-part feature matches the chained forms.
			m_builder.add(KeyVal.of(Math.abs(hash(sFeat)) % m_iWeights, dVal));
		}

		@Override
		public void addFeature(double dVal, String s1, String s2) {
			int iFeat = 0;
			iFeat = append(iFeat, s1);
			iFeat = append(iFeat, s2);
			m_builder.add(KeyVal.of(Math.abs(iFeat) % m_iWeights, dVal));
		}

		@Override
		public void addFeature(double dVal, String s1, String s2, String s3) {
			int iFeat = 0;
			iFeat = append(iFeat, s1);
			iFeat = append(iFeat, s2);
			iFeat = append(iFeat, s3);
			m_builder.add(KeyVal.of(Math.abs(iFeat) % m_iWeights, dVal));
		}

		@Override
		public void addFeature(double dVal, String s1, String s2, String s3,
				String s4) {
			int iFeat = 0;
			iFeat = append(iFeat, s1);
			iFeat = append(iFeat, s2);
			iFeat = append(iFeat, s3);
			iFeat = append(iFeat, s4);
			m_builder.add(KeyVal.of(Math.abs(iFeat) % m_iWeights, dVal));
		}

		@Override
		public void addFeature(double dVal, String... args) {
			int feat = 0;
			for (String arg: args){
				feat = append(feat, arg);
			}
			m_builder.add(KeyVal.of(Math.abs(feat) % m_iWeights, dVal));
		}

		@Override
		public int size() {
			return m_builder.size();
		}

		@Override
		public Builder annotatedCopy(String... rgsAnnotations) {
			Builder b = new Builder(m_iWeights);
			int[] annoHash = new int[rgsAnnotations.length];
			for (int i = 0; i < rgsAnnotations.length; i++)
				annoHash[i] = hash(rgsAnnotations[i]);
			
			for (KeyVal kv: m_builder) {
				int key = kv.key();
				for (int i = 0; i < rgsAnnotations.length; i++)
					key = rehash(key, annoHash[i]);
				b.m_builder.add(KeyVal.of(key, kv.val()));
			}
			return b;
		}
	}

	int m_iWeights;

	public StrHashFeaturesFactory(int iNumFeats) {
		m_iWeights = iNumFeats;
	}

	public StrHashFeaturesFactory.Builder getBuilder() {
		return new StrHashFeaturesFactory.Builder(m_iWeights);
	}

	/**
	 * Builds a throwaway builder holding one feature and returns its index, read as the first
	 * entry of the view.
	 */
	public int getSingleFeature(String... args){
		StrHashFeaturesFactory.Builder tmp = getBuilder();

		tmp.addFeature(args);
		return tmp.toFeatures().view(true,false).feat(0);
	}

	@Override
	public IAccumulator getAccumulator() {
		return new SparseIntFeaturesBuilder();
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
	public int size() {
		return m_iWeights;
	}
}
