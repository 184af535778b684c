package ca.selmetor.ict.nlp.structpred.Common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conversions and small computations over arrays and lists.
 */
public class ArrayUtils {
	public static int[] makeIntArray(List<Integer> l) {
		int[] rg = new int[l.size()];
		for (int i = 0; i < rg.length; i++)
			rg[i] = l.get(i);
		return rg;
	}

	public static double[] makeDoubleArray(List<Double> l) {
		double[] rg = new double[l.size()];
		for (int i = 0; i < rg.length; i++)
			rg[i] = l.get(i);
		return rg;
	}

	public static List<Integer> makeIntList(int[] rg) {
		List<Integer> l = new ArrayList<Integer>(rg.length);
		for (int i : rg)
			l.add(i);
		return l;
	}

	public static List<Double> makeDoubleList(double[] rg) {
		List<Double> l = new ArrayList<Double>(rg.length);
		for (double d : rg)
			l.add(d);
		return l;
	}

	/**
	 * @return a copy of rg long enough to hold index iIndex (at least twice as long), padded with 0
	 */
	public static double[] growDoubleArrayTo(double[] rg, int iIndex) {
		return Arrays.copyOf(rg, Math.max(iIndex + 1, 2 * rg.length));
	}

	public static int[] growIntArrayTo(int[] rg, int iIndex) {
		return Arrays.copyOf(rg, Math.max(iIndex + 1, 2 * rg.length));
	}

	/**
	 * @return a new array of sFirst followed by rg
	 */
	public static String[] addToFront(String[] rg, String sFirst) {
		String[] rgNew = new String[rg.length + 1];
		rgNew[0] = sFirst;
		System.arraycopy(rg, 0, rgNew, 1, rg.length);
		return rgNew;
	}

	/**
	 * @return number of positions at which the two equally long lists differ
	 */
	public static <T> int hammingLoss(List<T> gold, List<T> resp) {
		int iLoss = 0;
		for (int i = 0; i < gold.size(); i++) {
			if (!gold.get(i).equals(resp.get(i)))
				iLoss++;
		}
		return iLoss;
	}

	/**
	 * @return Levenshtein distance: fewest insertions, deletions and substitutions turning a into b
	 */
	public static <T> int editDistance(List<T> a, List<T> b) {
		int[] prev = new int[b.size() + 1];
		int[] cur = new int[b.size() + 1];
		for (int j = 0; j <= b.size(); j++)
			prev[j] = j;
		for (int i = 1; i <= a.size(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.size(); j++) {
				int iSub = prev[j - 1] + (a.get(i - 1).equals(b.get(j - 1)) ? 0 : 1);
				cur[j] = Math.min(iSub, Math.min(prev[j], cur[j - 1]) + 1);
			}
			int[] tmp = prev;
			prev = cur;
			cur = tmp;
		}
		return prev[b.size()];
	}

	public static double[] concatAll(double[][] rgs) {
		int iLen = 0;
		for (double[] rg : rgs)
			iLen += rg.length;
		double[] all = new double[iLen];
		int iPos = 0;
		for (double[] rg : rgs) {
			System.arraycopy(rg, 0, all, iPos, rg.length);
			iPos += rg.length;
		}
		return all;
	}

	public static int[] concatAll(int[][] rgs) {
		int iLen = 0;
		for (int[] rg : rgs)
			iLen += rg.length;
		int[] all = new int[iLen];
		int iPos = 0;
		for (int[] rg : rgs) {
			System.arraycopy(rg, 0, all, iPos, rg.length);
			iPos += rg.length;
		}
		return all;
	}

	public static float[] toFloat(double[] rg) {
		float[] rgf = new float[rg.length];
		for (int i = 0; i < rg.length; i++)
			rgf[i] = (float) rg[i];
		return rgf;
	}

	public static double[] toDouble(float[] rg) {
		double[] rgd = new double[rg.length];
		for (int i = 0; i < rg.length; i++)
			rgd[i] = rg[i];
		return rgd;
	}

	/**
	 * @return index of the largest value, the first on ties
	 */
	public static int getMaxIndex(double[] rg) {
		int iMax = 0;
		for (int i = 1; i < rg.length; i++) {
			if (rg[i] > rg[iMax])
				iMax = i;
		}
		return iMax;
	}

	/**
	 * @return {0, 1, ..., iLen-1}
	 */
	public static Integer[] buildSequence(int iLen) {
		Integer[] rg = new Integer[iLen];
		for (int i = 0; i < iLen; i++)
			rg[i] = i;
		return rg;
	}

	/**
	 * @return copies of the strings cut to at most iLen characters
	 */
	public static String[] truncateAll(String[] rg, int iLen) {
		String[] rgNew = new String[rg.length];
		for (int i = 0; i < rg.length; i++)
			rgNew[i] = rg[i].length() > iLen ? rg[i].substring(0, iLen) : rg[i];
		return rgNew;
	}
}
