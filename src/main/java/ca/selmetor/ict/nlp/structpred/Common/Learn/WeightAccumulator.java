/*
 * Sums IWeights index by index over accumulate calls and returns their mean as SimpleWeights.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class WeightAccumulator
{
	int numCollected;
	List<Double> totals = new ArrayList<Double>();

	public WeightAccumulator()
	{
		numCollected = 0;
	}

	public void accumulate(IWeights wv)
	{
		// totals grows to the longest vector seen. A shorter vector adds nothing past its end but
		// still counts in the divisor, so a weight of 2 at index 2 averages to 1 when one of the
		// two vectors is shorter.
		while (totals.size() < wv.size())
			totals.add(0.);
		for (int i=0; i<wv.size(); i++)
			totals.set(i, totals.get(i) + wv.weight(i));
		numCollected++;
	}

	public IWeights average()
	{
		double[] avg = new double[totals.size()];
		for (int i=0; i<totals.size(); i++)
			avg[i] = totals.get(i) / numCollected;
		return new SimpleWeights(ArrayUtils.makeDoubleList(avg));
	}


}
