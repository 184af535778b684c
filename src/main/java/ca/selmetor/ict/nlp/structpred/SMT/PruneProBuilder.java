package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryInstance;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PruneProBuilder
{
    /**
     * Builds pairwise preference instances from positive and randomly sampled negative vectors.
     *
     * @param sGoldIndFile each line has a 1-based vector index and a count
     * @param sAllVecFile one vector per line; the first value is a frequency
     * @param iAllVecSize range from which negative indices are sampled
     * @param iFeat the only feature to keep, or -1 to keep all
     * @param rand source of the negative samples
     * @param iDevDiscount subtracted from each positive count
     * @param bins frequency thresholds used to pick the feature offset
     * @return the training instances and the base feature count
     */
    public static Pair<List<BinaryInstance>,Integer> buildExamples(String sGoldIndFile, String sAllVecFile, int iAllVecSize,
							   int iFeat,
							   Random rand, int iDevDiscount,
							   List<Integer> bins)
    {
	int iBaseFeatCount = 0;
	// positive indices with their discounted counts
	List<Point> lIndFreqs =
	    new ArrayList<Point>();
	for (String sLine: new FileEnum(sGoldIndFile))
	{
	    String [] rgsToks =
		TokUtils.whiteSpaceTokenize(sLine);
	    // The gold file's indices are 1-based and become 0-based here. Only counts above the
	    // discount are kept, so every kept index gets at least one pair.
	    int iFreq = Integer.parseInt(rgsToks[1]);
	    if (iFreq > iDevDiscount)
		lIndFreqs.add(new Point(Integer.parseInt(rgsToks[0])-1,
					iFreq-iDevDiscount));
	}
	Set<Integer> posIndexSet =
	    new HashSet<Integer>();
	for (Point pif: lIndFreqs)
	    posIndexSet.add(pif.fst);
	System.err.printf("Loaded %s positive indices.%n", lIndFreqs.size());
	// pair each positive index with random non-positive indices
	List<Point> lIndPairs =
	    new ArrayList<Point>();
	Set<Integer> interestingIndexSet =
	    new HashSet<Integer>();
	interestingIndexSet.addAll(posIndexSet);
	// Each positive gets one negative per remaining count. For example, count 5 with discount 2
	// gives 3 pairs. Negatives may repeat.
	for (Point pif: lIndFreqs)
	    for (int j = 0; j < pif.snd; j++)
	    {
		int iNeg = rand.nextInt(iAllVecSize);
		// This loop only ends if some index in [0, iAllVecSize) is not positive.
		while (posIndexSet.contains(iNeg))
		    iNeg = rand.nextInt(iAllVecSize);
		lIndPairs.add(new Point(pif.fst, iNeg));
		interestingIndexSet.add(iNeg);
	    }
	System.err.println("Selected " + lIndPairs.size() + " pairs.");
	// load only the vectors used by some pair
	Map<Integer, IntFeatures> allvecs =
	    new HashMap<Integer,IntFeatures>();
	int [] feats = null;
	double [] maxes = null;
	double [] mins = null;
	int iIndex = 0;
	// iIndex is the 0-based line number, which matches the converted gold indices. Lines not used
	// by any pair are skipped without parsing.
	for (String sLine: new FileEnum(sAllVecFile))
	{
	    if (interestingIndexSet.contains(iIndex))
	    {
		double [] vals =
		    TokUtils.parseToDoubleArray(sLine);
		int freq = (int) vals[0];
		assert freq >= 1 : "Freq < 1 detected in " + sLine;
		// The first loaded vector fixes the width, and features are numbered 0 to width-1.
		if (feats == null)
		{
		    feats = new int[vals.length];
		    iBaseFeatCount=feats.length;
		    for (int i = 0; i < vals.length; i++)
			feats[i] = i;
		    maxes = new double[vals.length];
		    Arrays.fill(maxes, Double.NEGATIVE_INFINITY);
		    mins = new double[vals.length];
		    Arrays.fill(mins, Double.MAX_VALUE);
		}
		else
		    assert feats.length == vals.length;
		for (int i = 0; i < vals.length; i++)
		{
		    // Adding 1e-9 keeps a zero value finite: log(1e-9) is about -20.7 instead of
		    // -Infinity. The frequency at index 0 is logged too.
		    if (i < 11)
			// take the log of the first 11 values
			vals[i] =
			    Math.log(vals[i]+1e-9);
		    // zero out all but the selected feature
		    if ((iFeat != -1) && (i != iFeat))
			vals[i] =
			    0.;
		}
		for (int i = 0; i < feats.length; i++)
		    maxes[i] =
			Math.max(maxes[i], vals[i]);
		for (int i = 0; i < feats.length; i++)
		    mins[i] =
			Math.min(mins[i], vals[i]);
		IntFeatures vec =
		    new IntFeatures(feats, vals, feats.length);
		// bins must be ascending, and bins.get(0) must not exceed any frequency. The loop picks
		// the largest threshold at or below freq. With bins [1,10,100] and freq 42, iBin is 1, so
		// the offset is feats.length.
		int iBin =
		    bins.size()-1;
		while (freq < bins.get(iBin))
		{
		    iBin--;
		    assert iBin >= 0 : "Decremented iBin past 0 with freq " + freq;
		}
		vec =
		    new IntFeatures(vec, feats.length*iBin);
		allvecs.put(iIndex, vec);
	    }
	    iIndex++;
	}
	System.err.printf("Loaded %s unsupervised vectors.%n", allvecs.size());
	System.out.println("Max: " + TokUtils.appendTokens(maxes, " ", 0, 4));
	System.out.println("Min: " + TokUtils.appendTokens(mins, " ", 0, 4));
	List<BinaryInstance> lTrain =
	    new ArrayList<BinaryInstance>();
	for (Point pii: lIndPairs)
	{
	    int iPos = pii.fst; 
	    int iNeg = pii.snd;
	    // Both indices were added to interestingIndexSet, so they are loaded as long as the vector
	    // file has that many lines.
	    IntFeatures pos = allvecs.get(iPos);
	    IntFeatures neg = allvecs.get(iNeg);
	    // pairwise preference instances: pos-neg is true, neg-pos is false
	    lTrain.add(new BinaryInstance(pos.sub(neg), true, 1.0, lTrain.size()));
	    lTrain.add(new BinaryInstance(neg.sub(pos), false, 1.0, lTrain.size()));
	}
	// iBaseFeatCount is the width of one vector before the bin offset, or 0 if no vector was
	// loaded.
	return Pair.of(lTrain, iBaseFeatCount);
    }
}
