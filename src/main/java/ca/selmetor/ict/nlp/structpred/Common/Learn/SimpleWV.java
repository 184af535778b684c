/*
 * Keeps sparse weights keyed by Feature in a DblCounter, loaded from or saved to text model files
 * and used for scoring only; tick, update and average throw. The nested Combiner folds several
 * model files into one such vector, scaling each file.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.DblCounter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Set;

public class SimpleWV implements IWeightVector, Serializable
{
	private static final long serialVersionUID = 1L;

	public static class Combiner implements IWVCombiner
	{
		FeatureFactory ff;
		SimpleWV wv;

		public Combiner(FeatureFactory ff)
		{
			this.ff = ff;
			this.wv = new SimpleWV();
		}

		public IWeightVector doneFolding() {
			return wv;
		}

		/**
		 * Each line is split on whitespace. Two tokens give a feature and its weight times dScale;
		 * any other count adds the first token's feature with weight 0. Values go through add, so
		 * repeated calls with several files keep adding into the same vector.
		 */
		public void foldInSavedModel(String sFile, double dScale) {
			for (String sLine: new FileEnum(sFile))
			{
				String[] sToks = sLine.split("\\s+");
				if (sToks.length == 2) {
					wv.add(ff.build(sToks[0]), Double.parseDouble(sToks[1]) * dScale);
				} else {
					wv.add(ff.build(sToks[0]), 0.0);
				}
			}
		}
	}

	DblCounter<Feature> m_weights = new DblCounter<Feature>();

	public SimpleWV(String sModelFile, FeatureFactory ff)
	{
		// Counts lines read, not distinct features, since a feature on several lines is added more
		// than once.
		int iLoaded = 0;
		for (String sLine: new FileEnum(sModelFile))
		{
			String[] sToks = sLine.split("\\s+");
			if (sToks.length == 2) {
				add(ff.build(sToks[0]), Double.parseDouble(sToks[1]));
			} else {
				add(ff.build(sToks[0]), 0.0);
			}
			++iLoaded;
		}
		System.err.printf("Loaded %s features, sqnorm = %1.2f%n",
				iLoaded, squaredNorm());
	}

	public Set<Feature> feats()
	{
		return m_weights.keySet();
	}

	public SimpleWV()
	{

	}

	public IWeightVector average() {
		throw new UnsupportedOperationException();
	}

	public double score(IFeatureVector fv) {
		double dScore = 0.0;
		for (Pair<Feature, Double> pdf : fv.vals())
			dScore += pdf.snd * weight(pdf.fst);
		return dScore;
	}

	public double weight(Feature key) {
		return m_weights.count(key);
	}

	public void tick() { throw new UnsupportedOperationException(); }
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		throw new UnsupportedOperationException();
	}

	public void add(Feature feat, double val) {
		m_weights.increment(feat, val);
	}
	public String toString()
	{
		return m_weights.toString();
	}
	public void saveToFile(String sFileName)
	{
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileWriter(sFileName));
			pw.print(this);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			if (pw != null)
				pw.close();
		}
	}

	public int size() {
		return m_weights.keySet().size();
	}

	public double squaredNorm()
	{
		double dNormSquared = 0.;
		for (Feature f: m_weights.keySet())
		{
			double dWt = weight(f);
			dNormSquared += dWt * dWt;
		}
		return dNormSquared;
	}

	public double obj(int iRight, double iTried, double dLoss)
	{
		// Ratio of right to tried, ignoring dLoss; iTried is a double, so 3 right out of 4 gives
		// 0.75, not 0.
		return iRight / iTried;
	}

	public double weight(int i) {
		throw new UnsupportedOperationException();
	}

	public IWeightVector getEmpty() {
		return new EmptyWV();
	}
}
