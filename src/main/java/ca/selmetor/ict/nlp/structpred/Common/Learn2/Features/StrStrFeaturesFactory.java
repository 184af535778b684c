/*
 * Builds features as strings, joining each feature's parts with a separator and storing them with
 * their values in a StringFeatures tied to a vocabulary. The inner Builder offers two paths.
 * addFeature joins all parts at once, while start, collect and flush assemble one string in
 * m_strbuf across several calls, with flush storing it and clearing the buffer. The same Builder
 * also serves as the accumulator that merges other StringFeatures in, and annotated copies add a
 * suffix to every stored feature. Weights are loaded and saved against the shared vocabulary.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.IOException;
import java.io.Serializable;

public class StrStrFeaturesFactory implements IFeaturesFactory, Serializable, IWeightLoader {
	private static final long serialVersionUID = 1L;

	public class Builder implements IFeaturesFactory.Builder, IAccumulator {
		private StringFeatures m_feats;
		private String m_sep;
		/**
		 * Holds the feature under construction between start and flush; an empty buffer means none
		 * is in progress.
		 */
		private StringBuilder m_strbuf;

		Builder(Vocabulary<String> fVoc, String sSep) {
			m_feats = new StringFeatures(fVoc);
			m_sep = sSep;
			m_strbuf = new StringBuilder();
		}

		public String toString() {return m_feats.toString();}

		public IFeatures toFeatures() {
			return new StringFeatures(m_feats);
		}

		public IFeatures annotatedToFeatures(String sAnnotation) {
			// The suffix handed to annotateAll is the separator plus the annotation, for example
			// "~X" for annotation "X" under the default separator.
			return m_feats.annotateAll(m_sep + sAnnotation);
		}

		public void addFeature(String sFeat) {
			addFeature(1.0, sFeat);
		}
		public void addFeature(String s1, String s2) {
			addFeature(1.0, s1, s2);
		}
		public void addFeature(String s1, String s2, String s3) {
			addFeature(1.0, s1, s2, s3);
		}
		public void addFeature(String s1, String s2, String s3, String s4) {
			addFeature(1.0, s1, s2, s3, s4);
		}
		public void addFeature(String... args) {
			addFeature(1.0, args);
		}

		@Override
		public void addFeature(double dVal, String sFeat) {
			m_feats.append(sFeat, dVal);
		}

		@Override
		public void addFeature(double dVal, String s1, String s2) {
			// m_sep joins the parts, as in the varargs form and start/collect.
			m_feats.append(s1 + m_sep + s2, dVal);
		}

		@Override
		public void addFeature(double dVal, String s1, String s2, String s3) {
			m_feats.append(s1 + m_sep + s2 + m_sep + s3, dVal);
		}

		@Override
		public void addFeature(double dVal, String s1, String s2, String s3,
				String s4) {
			m_feats.append(s1 + m_sep + s2 + m_sep + s3 + m_sep + s4, dVal);
		}

		@Override
		public void addFeature(double dVal, String... args) {
			String sFeat = TokUtils.appendTokens(args, m_sep);
			m_feats.append(sFeat, dVal);
		}

		private void append(String s) {
			// The separator goes only between parts, so start("a").collect("b") buffers "a~b" with
			// the default separator. An empty first part leaves the buffer empty, so no separator
			// precedes the next part, and collect's assertion still sees no feature started.
			if (m_strbuf.length() > 0) {
				m_strbuf.append(m_sep);
			}
			m_strbuf.append(s);
		}

		@Override
		public StrStrFeaturesFactory.Builder start(String s) {
			assert (m_strbuf.length() == 0) : "Forgot to flush builder?";
			append(s);
			return this;
		}

		@Override
		public StrStrFeaturesFactory.Builder start(String... strings) {
			assert (m_strbuf.length() == 0) : "Forgot to flush builder?";
			for (String s : strings) {
				append(s);
			}
			return this;
		}

		@Override
		public StrStrFeaturesFactory.Builder collect(String s) {
			assert (m_strbuf.length() > 0) : "Forgot to start builder?";
			append(s);
			return this;
		}

		@Override
		public StrStrFeaturesFactory.Builder collect(String... strings) {
			assert (m_strbuf.length() > 0) : "Forgot to start builder?";
			for (String s : strings) {
				append(s);
			}
			return this;
		}

		@Override
		public void flush() {
			// Replacing the buffer after storing its string lets the next start pass its
			// assertion.
			m_feats.append(m_strbuf.toString(), 1.0);
			m_strbuf = new StringBuilder();
		}

		@Override
		public void flush(double dVal) {
			m_feats.append(m_strbuf.toString(), dVal);
			m_strbuf = new StringBuilder();
		}

		@Override
		public int size() {
			return m_feats.size();
		}

		@Override
		public IAccumulator addAll(IFeatures other) {
			// An empty set returns before the type check, so an empty feature set of any kind is
			// accepted; any other set must be a StringFeatures or the cast fails.
			if(other.size() == 0)
				return this;
			assert(other  instanceof StringFeatures);
			StringFeatures fv = (StringFeatures)other;
			m_feats.appendAll(fv);
			return this;
		}

		@Override
		public StrStrFeaturesFactory.Builder annotatedCopy(String... rgsAnnotation) {
			// The copy is built over the factory's m_voc rather than the vocabulary this builder
			// was given; with no annotations it holds a StringFeatures made from m_feats.
			StrStrFeaturesFactory.Builder b = new StrStrFeaturesFactory.Builder(m_voc, m_sep);
			if (rgsAnnotation.length > 0) {
				// The prefix here is m_sep, as in annotatedToFeatures.
				String sAnno = m_sep + TokUtils.appendTokens(rgsAnnotation, m_sep);
				b.m_feats = this.m_feats.annotateAll(sAnno);
			} else {
				b.m_feats = new StringFeatures(m_feats);
			}
			return b;
		}
	}

	Vocabulary<String> m_voc;
	String m_sep;

	public StrStrFeaturesFactory(Vocabulary<String> voc, String sep) {
		m_voc = voc;
		m_sep = sep;
	}
	/**
	 * The default separator is "~".
	 */
	public StrStrFeaturesFactory(Vocabulary<String> voc) {
		m_voc = voc;
		m_sep = "~";
	}

	public StrStrFeaturesFactory.Builder getBuilder() {
		return new StrStrFeaturesFactory.Builder(m_voc, m_sep);
	}

	public int getSingleFeature(String... args){
		// Builds a one-feature builder and returns the first index of its view.
		StrStrFeaturesFactory.Builder tmp = new StrStrFeaturesFactory.Builder(m_voc, m_sep);

		tmp.addFeature(args);
		return tmp.toFeatures().view(true,false).feat(0);
	}

	@Override
	public IAccumulator getAccumulator() {
		// A fresh Builder doubles as the accumulator, so addAll merges features by string rather
		// than by index.
		return new StrStrFeaturesFactory.Builder(m_voc, m_sep);
	}

	public Vocabulary<String> voc() {
		return m_voc;
	}

	@Override
	public SimpleWeights loadSimpleWeights(String sFileName) {
		return new SimpleWeights(sFileName, m_voc);
	}

	@Override
	public void saveWeights(IWeights wv, String sFileName) throws IOException {
		wv.saveToFile(sFileName,m_voc);
	}

	@Override
	public int size() {
		return m_voc.size();
	}
}
