/*
 * Builds string features: a builder joins string parts with "~", turns each joined string into a
 * Feature through the shared FeatureFactory on flush, and appends it to its HashRealFV.
 * annotateVector accepts HashRealFV inputs only and throws for any other vector type.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import java.io.Serializable;

public class TradFF implements IFeatureFactory, Serializable {

	private static final long serialVersionUID = 1L;

	public class TradBuilder implements IFeatureFactory.Builder
	{
		/**
		 * makeVector returns this same vector each time, so it holds every feature this builder
		 * has flushed so far.
		 */
		HashRealFV m_fv = new HashRealFV();
		StringBuilder m_strbuf = new StringBuilder();
		public IFeatureVector makeVector()
		{
			return m_fv;
		}
		private void append(String s)
		{
			if (m_strbuf.length() > 0)
				m_strbuf.append("~");
			m_strbuf.append(s);
		}

		public IFeatureFactory.Builder start(String s)
		{
			// start needs an empty buffer and collect a non-empty one, so the order is start, any
			// collects, then flush before the next start; e.g. start("w", "dog").collect("pos")
			// builds "w~dog~pos".
			assert m_strbuf.length() == 0 : "Forgot to flush builder?";
			append(s);
			return this;
		}
		public IFeatureFactory.Builder start(String... strings)
		{
			assert m_strbuf.length() == 0 : "Forgot to flush builder?";
			for (String s : strings) append(s);
			return this;
		}
		public IFeatureFactory.Builder collect(String s)
		{
			assert m_strbuf.length() > 0 : "Forgot to start builder?";
			append(s);
			return this;
		}
		public IFeatureFactory.Builder collect(String... strings)
		{
			assert m_strbuf.length() > 0 : "Forgot to start builder?";
			for (String s : strings) append(s);
			return this;
		}

		public void flush()
		{
			m_fv.append(m_ff.build(m_strbuf.toString()));
			m_strbuf = new StringBuilder();
		}
	}

	FeatureFactory m_ff = new FeatureFactory();

	@Override
	public IFeatureVector annotateVector(IFeatureVector fvBase, String tgt)
	{
		if (fvBase instanceof HashRealFV)
		{
			HashRealFV base = (HashRealFV) fvBase;
			return base.appendToAll(tgt, m_ff);
		}
		else
		{
			throw new IllegalArgumentException("Mismatching vector types");
		}
	}

	@Override
	public IFeatureVector getEmptyVector()
	{
		return new HashRealFV();
	}

	@Override
	public IFeatureFactory.Builder makeBuilder()
	{
		return new TradBuilder();
	}

	public String toString()
	{
		return String.format("TradFF");
	}
}
