/*
 * Produces integer features from string features by delegating all building to a
 * StrStrFeaturesFactory over the same vocabulary and converting its output through IntFeatures.
 * The inner Builder forwards every add, start, collect and flush call unchanged to the wrapped
 * string builder. Only toFeatures and annotatedToFeatures add the conversion step, passing along
 * the enclosing factory's m_addUnseen flag. Weights are loaded and saved against that shared
 * vocabulary, and size reports the vocabulary's size.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;

import java.io.IOException;
import java.io.Serializable;

public class StrIntFeaturesFactory
		implements IFeaturesFactory, Serializable, IWeightLoader {
	private static final long serialVersionUID = 1L;

	/**
	 * An inner class, so every Builder reads m_addUnseen from the factory that created it,
	 * including builders made by annotatedCopy.
	 */
	public class Builder implements IFeaturesFactory.Builder {
		StrStrFeaturesFactory.Builder m_builder;

		public String toString() {return m_builder.toString();}

		public Builder(StrStrFeaturesFactory.Builder builder) {
			m_builder = builder;
		}

		public IFeatures toFeatures() {
			// The string features are built first and only then handed to IntFeatures together
			// with m_addUnseen.
			return new IntFeatures(m_builder.toFeatures(), m_addUnseen);
		}

		@Override
		public IFeatures annotatedToFeatures(String sAnnotation) {
			return new IntFeatures(m_builder.annotatedToFeatures(sAnnotation), m_addUnseen);
		}

		public void addFeature(String sFeat) {
			m_builder.addFeature(sFeat);
		}
		public void addFeature(String s1, String s2) {
			m_builder.addFeature(s1, s2);
		}
		public void addFeature(String s1, String s2, String s3) {
			m_builder.addFeature(s1, s2, s3);
		}
		public void addFeature(String s1, String s2, String s3, String s4) {
			m_builder.addFeature(s1, s2, s3, s4);
		}
		public void addFeature(String... args) {
			m_builder.addFeature(args);
		}
		@Override
		public void addFeature(double dVal, String sFeat) {
			m_builder.addFeature(dVal,sFeat);
		}
		@Override
		public void addFeature(double dVal, String s1, String s2) {
			m_builder.addFeature(dVal, s1, s2);
		}
		@Override
		public void addFeature(double dVal, String s1, String s2, String s3) {
			m_builder.addFeature(dVal, s1, s2, s3);
		}
		@Override
		public void addFeature(double dVal, String s1, String s2, String s3,
				String s4) {
			m_builder.addFeature(dVal, s1, s2, s3, s4);
		}
		@Override
		public void addFeature(double dVal, String... args) {
			m_builder.addFeature(dVal, args);
		}

		@Override
		public StrIntFeaturesFactory.Builder start(String s) {
			m_builder.start(s);
			return this;
		}

		@Override
		public StrIntFeaturesFactory.Builder start(String... strings) {
			m_builder.start(strings);
			return this;
		}

		@Override
		public StrIntFeaturesFactory.Builder collect(String s) {
			m_builder.collect(s);
			return this;
		}

		@Override
		public StrIntFeaturesFactory.Builder collect(String... strings) {
			m_builder.collect(strings);
			return this;
		}

		@Override
		public void flush() {
			m_builder.flush();
		}

		@Override
		public void flush(double dVal) {
			m_builder.flush(dVal);
		}

		@Override
		public int size() {
			return m_builder.size();
		}

		@Override
		public StrIntFeaturesFactory.Builder annotatedCopy(String... sAnnotation) {
			// The wrapped builder is copied with the annotations applied and then rewrapped; this
			// builder itself is not touched here.
			return new Builder(m_builder.annotatedCopy(sAnnotation));
		}
	}

	StrStrFeaturesFactory m_ff;
	IVocab<String> m_fvoc;
	boolean m_addUnseen;

	public StrIntFeaturesFactory(Vocabulary<String> fvoc,
			boolean bAddUnseenFeats) {
		// m_ff and m_fvoc refer to the same Vocabulary, so loading, saving and size all see one
		// set of strings.
		m_ff = new StrStrFeaturesFactory(fvoc);
		m_fvoc = fvoc;
		m_addUnseen = bAddUnseenFeats;
	}

	public StrIntFeaturesFactory.Builder getBuilder() {
		return new Builder(m_ff.getBuilder());
	}

	public int getSingleFeature(String... args){
		StrIntFeaturesFactory.Builder tmp = getBuilder();

		tmp.addFeature(args);
		// Unlike the other factories, the first view argument here follows m_addUnseen instead of
		// being fixed to true.
		return tmp.toFeatures().view(m_addUnseen,false).feat(0);
	}

	@Override
	public IAccumulator getAccumulator() {
		return new SparseIntFeaturesBuilder();
	}

	@Override
	public SimpleWeights loadSimpleWeights(String sFileName) {
		return new SimpleWeights(sFileName, m_ff.voc());
	}

	@Override
	public void saveWeights(IWeights wv, String sFileName) throws IOException {
		wv.saveToFile(sFileName,m_ff.voc());
	}

	@Override
	public int size() {
		return m_fvoc.size();
	}

}
