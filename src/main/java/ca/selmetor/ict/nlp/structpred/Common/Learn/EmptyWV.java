/*
 * Stands for a model with no weights: every score, weight, size and norm is zero, and update or
 * tick throw.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

/**
 * The all-zero weight vector: every weight and score is 0. It cannot be trained.
 */
public class EmptyWV implements IWeightVector, Serializable
{
	private static final long serialVersionUID = 1L;

	public IWeightVector getEmpty() { return new EmptyWV(); }
	public void update(IFeatureVector fvGold, IFeatureVector fvResp)
	{
		throw new UnsupportedOperationException();
	}
	public void tick() { throw new UnsupportedOperationException(); }
	public IWeightVector average() { return this; }
	public double score(IFeatureVector fv) { return 0.0; }

	public void saveToFile(String sFileName)
	{
		try
		{
			// Opening and closing a FileWriter leaves an empty file, which ArraySimpleWV loads as
			// no weights.
			new FileWriter(sFileName).close();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public double weight(Feature key) { return 0.0; }
	public double weight(int i) { return 0.0; }
	public int size() { return 0; }
	public double squaredNorm() { return 0.0; }

	public double obj(int iRight, double iTried, double dLoss)
	{
		// Returns the ratio right over tried, e.g. 3 of 4 gives 0.75; iRight is widened to double,
		// so the division is not integer division.
		return iRight / iTried;
	}
}
