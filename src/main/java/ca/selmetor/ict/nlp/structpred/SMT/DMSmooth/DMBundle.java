/*
 * Holds one training example for a multiclass maxent learner: one shared feature set plus one
 * integer count per class, whose total turns the counts into a target distribution. For each class
 * it builds class-specific features and scores them. scoreAndAugment then weights those scores by
 * the count-based probabilities to get an expected gold score.
 */
package ca.selmetor.ict.nlp.structpred.SMT.DMSmooth;

import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.IFlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.BinIntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;

public class DMBundle implements IFlexMultiBundle {
	int m_index;
	int m_featSize;
	IFeatures m_feats;
	int[] m_counts;
	int m_total;

	/**
	 * m_total is summed from the array here and must be summed again whenever the array changes.
	 */
	public DMBundle(int index, int featSize, IFeatures fv, int[] counts) {
		m_index = index;
		m_featSize = featSize;
		m_feats = fv;
		m_total = 0;
		m_counts = counts;
		for (int c : this.m_counts)
			this.m_total += c;
	}

	public int size() {
		return m_counts.length;
	}

	public int index() {
		return m_index;
	}

	public double cost() {
		return m_total;
	}

	/**
	 * Each class gets the shared features with offset i*m_featSize, so with featSize 100 class 2
	 * starts at 200, the block layout DMClassifier writes out as weight(feature + class*vocabulary
	 * size).
	 */
	public IFeatures getFeatures(int i) {
		return new BinIntFeatures(m_feats, i*m_featSize);
	}

	public double getLoss(int i) {
		return 0;
	}

	/**
	 * Counts {1,3,0} give 0.25, 0.75 and 0; an all-zero count array gives 0 for every class
	 * instead of dividing by zero.
	 */
	public double getProb(int i) {
		if (m_total == 0)
			return 0;
		return m_counts[i]/(double) m_total;
	}

	public void reindex(int newIndex) {
		m_index = newIndex;
	}

	/**
	 * The gold score is the count-weighted average of class scores: scores {2,1,5} with counts
	 * {1,3,0} give 2*0.25+1*0.75+5*0=1.25.
	 */
	public FlexMultiBundle.LossSum scoreAndAugment(IWeights w, boolean bAddLoss) {
		assert(!bAddLoss): "No cost-augmented maxent yet please";
		double[] lossAugmented = new double[size()];
		double dGoldScore = 0.0;
		for (int i = 0; i < size(); i++) {
			lossAugmented[i] = w.score(getFeatures(i));
			dGoldScore += lossAugmented[i] * getProb(i);
		}
		return new FlexMultiBundle.LossSum(dGoldScore,lossAugmented);
	}
	public IFeatures fv() {
		return m_feats;
	}

	public int counts(int i) {
		return m_counts[i];
	}

	/**
	 * Swaps in a new array and resums the total, leaving the old array untouched because
	 * DMClassifier shares banked arrays among bundles.
	 */
	public void replaceCounts(int[] c) {
		this.m_counts = c;
		this.m_total = 0;
		for (int d : c)
			this.m_total += d;
	}

	public int numCounts() {
		return this.m_counts.length;
	}

}
