package ca.selmetor.ict.nlp.structpred.Common.Math;

import java.util.Collection;
import java.util.Random;

/**
 * Class with some static member methods used frequently in mathematical
 * calculations
 */
public class MathUtils {

	/**
	 * When calculating exp(-x), if x>dLogBig, just return 0
	 */
	static double dLogBig = 50.0;

	/**
	 * Compute log( exp(x) + exp(y) )
	 */
	public static double log_add(double x, double y) {
		// Two negative infinities would give NaN below, from -inf - (-inf). The result is log(0 +
		// 0) = -inf.
		if (Double.isInfinite(x) && x < 0 && Double.isInfinite(y) && y < 0)
			return Double.NEGATIVE_INFINITY;

		double dMin = x;
		double dMax = y;

		if (dMin > dMax) {
			dMin = y;
			dMax = x;
		}

		// When the gap exceeds dLogBig nats, the smaller term changes the sum by less than e^-50,
		// so the larger value is returned.
		if ((dMax - dMin) > dLogBig) {
			return dMax;
		} else {
			// dMin + log(1 + e^(dMax - dMin)) = log(e^dMin + e^dMax). For x = y = 0 this gives log
			// 2.
			double dRet = dMin + Math.log(1 + Math.exp(dMax - dMin));
			assert (!Double.isNaN(dRet));
			assert (!Double.isInfinite(dRet));

			return dRet;
		}
	}

	/**
	 * Return sign of input integer, treating 0->0, +->1, -->-1
	 */
	public static int sign(int x) {
		if (x < 0)
			return -1;
		if (x > 0)
			return 1;
		return 0;
	}

	/**
	 * Compute L2 norm of input vector
	 * 
	 * @param array
	 *            Input vector
	 * @return L2 norm
	 */
	public static double l2norm(double[] array) {
		return Math.pow(selfDotProd(array), 0.5);
	}

	/**
	 * Compute the dot product of input with itself
	 * 
	 * @return dot-product of input with itself
	 */
	public static double selfDotProd(double[] array) {
		double dNorm = 0.0;
		for (int i = 0; i < array.length; i++) {
			dNorm += array[i] * array[i];
		}
		return dNorm;
	}

	/**
	 * Return the dotProduct of the two input vectors
	 * 
	 * @param a1
	 *            The first input vector
	 * @param a2
	 *            The second input vector
	 * @return The dot-product of a1 and a2
	 */
	public static double dotProd(double[] a1, double[] a2) {
		assert (a1.length == a2.length);

		double dNorm = 0.0;
		for (int i = 0; i < a1.length; i++) {
			dNorm += a1[i] * a2[i];
		}
		return dNorm;
	}

	/**
	 * Return the cosine similarity of the two input vectors
	 * 
	 * @param a1
	 *            Input vector 1
	 * @param a2
	 *            Input vector 2
	 * @return Cosine similarity of a1 and a2
	 */
	public static double cosineSim(double[] a1, double[] a2) {
		return dotProd(a1, a2) / (l2norm(a1) * l2norm(a2));
	}

	/**
	 * Return the minimum value in the array
	 * 
	 * @return minimum value in the array
	 */
	public static int min(int[] array) {
		// An empty array returns Integer.MAX_VALUE. The other min/max variants likewise return
		// their starting extreme on empty input.
		int iMin = Integer.MAX_VALUE;
		for (int iNum : array)
			if (iNum < iMin)
				iMin = iNum;

		return iMin;
	}

	public static double min(Collection<Double> c) {
		double dMin = Double.MAX_VALUE;
		for (Double dNum : c)
			if (dNum < dMin)
				dMin = dNum;

		return dMin;
	}

	/**
	 * Return the maximum value in the array
	 * 
	 * @return maximum value in the array
	 */
	public static int max(int[] array) {
		int iMax = Integer.MIN_VALUE;
		for (int iNum : array)
			if (iNum > iMax)
				iMax = iNum;

		return iMax;
	}

	public static double max(Collection<Double> c) {
		double dMax = -Double.MAX_VALUE;
		for (Double dNum : c)
			if (dNum > dMax)
				dMax = dNum;

		return dMax;
	}

	public static double max(double[] array) {
		double max = -Double.MAX_VALUE;
		for (double num : array) {
			if (num > max) {
				max = num;
			}
		}
		return max;
	}

	/**
	 * Sample a random geometrically distributed int with parameter p
	 * 
	 * @param p
	 *            - Probability of stopping
	 * @return number generated with probability \sum_{i=0..\inf} p (1-p)^i = 1
	 */
	public static int sample_geometric(double p, Random r) {
		// Inverse-CDF sampling counts failures before the first stop, and p must be in (0, 1). For
		// p = 0.5 and u = 0.3, log 0.3 / log 0.5 = 1.74, which floors to 1. A draw of u = 0 yields
		// +inf, which casts to Integer.MAX_VALUE.
		return (int) Math.floor(Math.log(r.nextDouble()) / Math.log(1.0 - p));
	}

	/**
	 * The tolerance is absolute, not relative to magnitude.
	 */
	public static boolean almostEqual(double d, double e) {
		return (Math.abs(d - e) < 1E-9);
	}

	public static boolean almostEqual(float d, float e) {
		return (Math.abs(d - e) < 1E-9);
	}

	/**
	 * Ties keep the first index, and an empty array returns 0.
	 */
	public static int maxIndex(double[] array) {
		double max = -Double.MAX_VALUE;
		int maxIndex = 0;
		int curIndex = 0;
		for (double num : array) {
			if (num > max) {
				max = num;
				maxIndex = curIndex;
			}
			++curIndex;
		}
		return maxIndex;
	}

	public static boolean almostEqual(double[] p1, double[] p2) {
		if (p1.length != p2.length)
			return false;

		for (int i = 0; i < p1.length; i++) {
			if (!almostEqual(p1[i], p2[i]))
				return false;
		}

		return true;
	}

	public static boolean almostEqual(float[] p1, float[] p2) {
		if (p1.length != p2.length)
			return false;

		for (int i = 0; i < p1.length; i++) {
			if (!almostEqual(p1[i], p2[i]))
				return false;
		}

		return true;
	}

	public static double mean(double[] r) {
		double dMean = 0.0;
		for (double d : r)
			dMean += d;

		// An empty array gives 0/0, which is NaN.
		return dMean / r.length;
	}

	public static <T extends Number> double mean(Collection<T> r) {
		double dMean = 0.0;
		for (Number n : r)
			dMean += n.doubleValue();

		return dMean / r.size();
	}

	public static <T extends Number> double stddev(Collection<T> r) {
		double dMean = mean(r);
		double dSum = 0.0;
		for (Number n : r)
			dSum += Math.pow((n.doubleValue() - dMean), 2);

		// Sample standard deviation with an n - 1 denominator. A single element gives 0/0, which
		// is NaN.
		return Math.sqrt(dSum / (r.size() - 1));
	}

	public static double min(double[] array) {
		double min = Double.MAX_VALUE;
		for (double num : array) {
			if (num < min) {
				min = num;
			}
		}
		return min;
	}
	
	public static double sigmoid(double dTime, double dCenter, double dTemp) {
		// Logistic curve in dTime centred at dCenter, with dTemp as steepness. It returns 0.5 at
		// dTime = dCenter.
		return 1/(1 + Math.exp(dTemp * (dCenter - dTime)));
	}
	
	public static boolean GTorAE(double d1, double d2) {
		return (d1 > d2) || (almostEqual(d1, d2));
	}

	public static double safelog(double x) {
		// Inputs within 1e-9 of zero map to -30 instead of -inf.
		if (almostEqual(x, 0))
			return -30.0;

		assert (x > 0) : "Safe log failed with x < 0 : " + x;
		return Math.log(x);
	}
	
	public static double xlogx(double x)
	{
		// 0 * log 0 is taken as its limit, 0.
		if (almostEqual(x, 0.0))
			return 0;
		return x * Math.log(x);
	}

	public static double perplexity(double dLnProb, double count) {
		// Converts to base 2, giving 2^(-log2 P / count) = exp(-lnP / count). lnP = -count * ln 4
		// gives 4.
		double dL2Prob = dLnProb / Math.log(2);
		return Math.pow(2, -dL2Prob / count);
	}
	private static final int POW10[] = {1, 10, 100, 1000, 10000, 100000, 1000000};

    /**
     * Formats a double with the given number of decimal places without
     * using String.format
     */
    public static String format(double val, int precision) {
        StringBuilder sb = new StringBuilder();
        if (val < 0) {
            sb.append('-');
            val = -val;
        }
        // precision must index POW10, so only 0..6 are accepted.
        int exp = POW10[precision];
        // Rounds the magnitude half up to the requested digits. 7.04 at precision 2 gives lval
        // 704.
        long lval = (long) (val * exp + 0.5);
        sb.append(lval / exp).append('.');
        long fval = lval % exp;
        // Pads zeros lost from the fraction's leading digits. For 7.04, fval is 4 and is printed
        // as "04".
        for (int p = precision - 1; p > 0 && fval < POW10[p]; p--) {
            sb.append('0');
        }
        sb.append(fval);
        return sb.toString();
    }
}
