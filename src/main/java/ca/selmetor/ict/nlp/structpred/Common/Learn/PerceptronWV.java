/*
 * Perceptron weights with lazy averaging. Each feature's WeightInfo keeps its current weight, a
 * running sum of that weight over iterations and the iteration of its last update. Sums are caught
 * up only when a feature is updated or fixAllTotals runs. The shared counter iNumIt sets the
 * iteration. Saved files hold the count on the first line, then feature, weight and total per
 * line; the loading constructor and Combiner read that format.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PerceptronWV implements IWeightVector, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Call foldInSavedModel for each file, then doneFolding last; before then lastUpdated is
	 * stale.
	 */
	public static class Combiner implements IWVCombiner {
		FeatureFactory ff = null;
		PerceptronWV wv = null;
		
		public Combiner(FeatureFactory ff) {
			wv = new PerceptronWV();
			this.ff = ff;
		}
		
		@Override
		public void foldInSavedModel(String sLoadFile, double dScale) {
			boolean bFirst = true;
			for (String sLine : new FileEnum(sLoadFile)) {
				if (bFirst) {
					// The scaled count is truncated: scale 0.5 on a count of 7 adds 3.
					wv.iNumIt += (int) (dScale * Integer.parseInt(sLine));
					bFirst = false;
					continue;
				}
				String[] rgsToks = sLine.split("\t");
				assert rgsToks.length == 3;
				String sFeat = rgsToks[0];
				double dVal = Double.parseDouble(rgsToks[1]);
				double dTotal = Double.parseDouble(rgsToks[2]);
				// Features are rebuilt from text, so equal features from different files merge
				// into one entry.
				WeightInfo winfo = wv.getOrMakeWeightInfo(ff.build(sFeat));
				winfo.weight += (dScale * dVal);
				winfo.total += (dScale * dTotal);
			}
		}
		
		@Override
		public PerceptronWV doneFolding() {
			for (Map.Entry<Feature, WeightInfo> efw : wv.m_weights.entrySet()) {
				// Marking every entry current stops later catch-ups from counting folded weights
				// again for past iterations.
				efw.getValue().lastUpdated = wv.iNumIt;
			}
			return wv;
		}
	}
	
	/**
	 * Inner, not static, because reset reads the outer vector's iNumIt.
	 */
	protected class WeightInfo implements Serializable {
		
		private static final long serialVersionUID = 1L;

		private double weight = 0.0;
		private double total = 0.0;
		private int lastUpdated = 0;
		
		public void update(int iNumIt, double delta) {
			// Weight 2 last updated at 3, updated at 5 with delta 1: total gains 2*2 + 1 = 5 and
			// weight becomes 3; the delta counts for the current iteration.
			total += (iNumIt - lastUpdated) * weight + delta;
			weight += delta;
			lastUpdated = iNumIt;
		}
		
		public void reset() {
			total = 0.0;
			// Clears the total but keeps the weight, so averaging restarts from the current
			// iteration.
			lastUpdated = iNumIt;
		}
	}

	Map<Feature, WeightInfo> m_weights  = new HashMap<Feature, WeightInfo>();
	int iNumIt = 0; 
	
	public PerceptronWV() {
	}
	
	public PerceptronWV(String sLoadFile, FeatureFactory ff) {
		boolean bFirst = true;
		for (String sLine : new FileEnum(sLoadFile)) {
			if (bFirst) {
				iNumIt = Integer.parseInt(sLine);
				bFirst = false;
				continue;
			}
			String[] rgsToks = sLine.split("\t");
			assert rgsToks.length == 3;
			String sFeat = rgsToks[0];
			double dVal = Double.parseDouble(rgsToks[1]);
			double dTotal = Double.parseDouble(rgsToks[2]);
			WeightInfo winfo = getOrMakeWeightInfo(ff.build(sFeat));
			winfo.weight = dVal;
			winfo.total = dTotal;
			// The loaded totals are taken as current as of the loaded count.
			winfo.lastUpdated = this.iNumIt;
		}
	}

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		IFeatureVector fvDiff = fvGold.sub(fvResp);
		// The counter advances first, so this change belongs to the new iteration.
		iNumIt++;
		for (Pair<Feature, Double> pdf : fvDiff.vals()) {
			WeightInfo winfo = getOrMakeWeightInfo(pdf.fst);
			winfo.update(iNumIt, pdf.snd);
		}
	}

	@Override
	public void tick() {
		// Advances time with no change, so unchanged weights still add to the totals at the next
		// catch-up.
		iNumIt++;
	}

	@Override
	public IWeightVector average() {
		// Totals are brought up to date first so the averaged view sees every iteration.
		fixAllTotals();
		return new PerceptronAvgWV(this);
	}

	@Override
	public double score(IFeatureVector fv) {
		double dScore = 0;
		for (Pair<Feature, Double> pdf : fv.vals()) {
			dScore += pdf.snd * weight(pdf.fst);
		}
		return dScore;
	}

	@Override
	public double weight(Feature key) {
		WeightInfo winfo = null;
		if ((winfo = m_weights.get(key)) == null) {
			// Unknown features read as 0 without creating an entry.
			return 0f;
		}
		return winfo.weight;
	}
	
	protected WeightInfo getOrMakeWeightInfo(Feature key) {
		WeightInfo winfo = m_weights.get(key);
		if (winfo == null) {
			winfo = new WeightInfo();
			m_weights.put(key, winfo);
		}
		return winfo;
	}
	
	public double total(Feature key) {
		WeightInfo winfo = null;
		if ((winfo = m_weights.get(key)) == null) {
			return 0f;
		}
		// May lag until the feature's next update or fixAllTotals.
		return winfo.total;
	}

	public int numIt() {
		return iNumIt;
	}
	
	public void reset() {
		// The counter must be zeroed before the entries reset, since WeightInfo.reset copies
		// iNumIt into lastUpdated.
		iNumIt = 0;
		for (WeightInfo w : m_weights.values()) {
			w.reset();
		}
	}

	@Override
	public void saveToFile(String sFileName) {
		saveWeightsAndTotalsToFile(sFileName);
	}

	public Iterable<Feature> keys() {
		return m_weights.keySet();
	}

	@Override
	public int size() {
		return m_weights.size();
	}

	@Override
	public double squaredNorm() {
		double dNormSquared = 0f;
		for (Feature f : keys()) {
			double dWt = weight(f);
			dNormSquared += (dWt * dWt);
		}
		return dNormSquared;
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss) {
		// by default, accuracy
		return iRight/iTried;
	}

	@Override
	public double weight(int i) {
		throw new UnsupportedOperationException();
	}
	public void saveWeightsAndTotalsToFile(String sModelOut) {
		// Totals are brought up to date before writing, which matches the loader setting
		// lastUpdated to the saved count.
		fixAllTotals();
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sModelOut));
			pw.println(iNumIt);
			for (Feature key : keys()) {
				WeightInfo winfo = m_weights.get(key);
				pw.printf("%s\t%s\t%s%n", key, winfo.weight, winfo.total);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (pw != null)
				pw.close();
		}
	}

	private void fixAllTotals() {
		for (Map.Entry<Feature, WeightInfo> efw : m_weights.entrySet()) {
			// abuse the update function
			efw.getValue().update(iNumIt, 0.0);
		}
	}
	@Override
	public IWeightVector getEmpty() {
		return new PerceptronWV();
	}
}
