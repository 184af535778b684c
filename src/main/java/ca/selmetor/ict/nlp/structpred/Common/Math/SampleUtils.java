package ca.selmetor.ict.nlp.structpred.Common.Math;

import java.util.Random;

public class SampleUtils
{
	/**
	 * 
	 * @param rgdOptions - Probabilities, can be unnormalized
	 * @param dInvTemp - Inverse temperature parameter
	 * @return Index of the sampled option
	 */
	public static int sampleFromArray(final double rgdOptions[], final double dInvTemp, final Random r)
	{
		// Find total mass reduced by the temperature
		double rgdProbs[] = new double[rgdOptions.length];
		double dTotal = 0;
		for (int i=0; i<rgdOptions.length; i++)
		{
			// An inverse temperature of 1 keeps the weights, and larger values sharpen them. For
			// example, weights 1 and 3 at 2 become 1 and 9, so the probabilities are 0.1 and 0.9.
			rgdProbs[i] = Math.pow(rgdOptions[i], dInvTemp);
			dTotal += rgdProbs[i];
		}
		
		// Generate a random number
		double dRand = r.nextDouble();
		
		// Sample
		double dAccum = 0;
		for (int i=0; i<rgdProbs.length; i++)
		{
			dAccum += rgdProbs[i]/dTotal;
			if (dRand < dAccum) return i;
		}
		
		// Reached only when the accumulated sum stays at or below dRand, and then index 0 is
		// returned when assertions are off.
		assert(false);
		return 0;
	}
}
