/*
 * Learns and applies a binary classifier that decides which uncovered source positions a
 * derivation may jump to next. train makes one labelled instance per transition and eligible
 * candidate position through buildFeatures and fits an SVM; loadModel restores weights instead.
 * eval scores the same candidates, always allowing t.firstClear() and t.nextAvailMono(), prints a
 * coverage line per transition and reports precision and recall. The cost, C and cluster maps read
 * by the constructor feed both training and feature building.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryDaleTrainer;
import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryInstance;
import ca.selmetor.ict.nlp.structpred.Common.Collections.WordMap;
import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.PrecRec;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class DLimit {
	/** Training results model */
	private PrimalDual m_wv;
	
	/** Randomizer */
	private Random m_rand;
	
	/** Feature Factory */
	private IFeaturesFactory m_ff;
	
	/** Cost given to negative training instances */
	private double m_dPrecCost;
	
	/** The SVM C parameter */
	private double m_dC;
		
	/** Word cluster maps */
	private List<WordMap> m_maps;
	
	public DLimit(String sLimitConfig, IFeaturesFactory ff)
	{
		m_wv = PrimalDual.SVMView(1.0, EmptyWeights.getInstance());
		m_rand = new Random(1);
		m_ff = null;
		m_maps = new ArrayList<WordMap>();
		m_ff = ff;		
		
		ConfigUtil config = ConfigUtil.LoadFromFile(new FileEnum(sLimitConfig, "UTF8"));
		
		m_dPrecCost = config.getDouble("PrecCost", 1.0);
		m_dC = config.getDouble("C", 1.0);
		
		int index = 1;
		String sMapStr = null;
		// Reads Clust1, Clust2 and so on until the first missing key, so a gap in the numbering
		// drops every later map; each map's position in the list sets the number its features
		// carry.
		while ((sMapStr = config.getString("Clust" + index, null)) != null)
		{
			m_maps.add(new WordMap(sMapStr));
			index++;
		}
		
		Set<String> unused = config.getUnused();
		if (!unused.isEmpty())
			System.err.println("Warning, unused options: " + unused);
		
	}
	
	/**
	 * Train a dynamic jump limit model
	 * 
	 * @param derivs
	 * @throws IOException 
	 */
	public void train(Iterable<StoredDerivation> derivs) throws IOException
	{
		System.err.println("Building training set...");
		List<BinaryInstance> train = new ArrayList<BinaryInstance>();
		
		for (StoredDerivation d : derivs)
		{
			for (StoredDerivation.Transition t : d.deriv())
			{
				// A transition whose nextSrc equals the source length adds no instances.
				if (t.nextSrc != d.src().size())
				{
					for (int i = 0; i < d.src().size(); ++i)
					{					
						if (!t.cov.bits().get(i) && i != t.firstClear() && i != t.nextAvailMono())
						{
							// Only the position actually jumped to is positive; every other
							// candidate is negative with cost m_dPrecCost, so PrecCost 2 gives
							// each negative twice the 1.0 cost of a positive.
							boolean label = (i == t.nextSrc);
							double cost = 1.0;
							if (!label)
								cost = m_dPrecCost;
							IFeatures fv = buildFeatures(d, t, i);
							train.add(new BinaryInstance(fv, label, cost, train.size()));
						}
					}
				}
			}
		}
				
		System.err.println("Training SVM...");
		// Training starts from fresh weights over all m_ff.size() features, discarding any loaded
		// model; the sampler shuffles with m_rand, whose fixed seed makes the order repeatable.
		m_wv = PrimalDual.SVM(m_dC, m_ff.size());
		IExSampler<BinaryInstance> sampler = new ShuffleListExSampler<BinaryInstance>(train, m_rand);
		BinaryDaleTrainer.train(m_wv, sampler, sampler, true, "tmp");
		
		m_ff.saveWeights(m_wv.wv(), "tmp");		
	}
		
	/**
	 * Maps a nonnegative distance to a bucket label that is exact for 0 to 2 and widens above, so
	 * 6 gives 5-7 and 25 gives >18.
	 */
	private String bin(int dist)
	{			
		assert(dist >= 0): "Non-zero dist";
		
		if (dist == 0)
			return "0";
		if (dist == 1)
			return "1";
		if (dist == 2)
			return "2";
		if (dist >= 3 && dist <= 4)
			return "3-4";
		if (dist >= 5 && dist <= 7)
			return "5-7";
		if (dist >= 8 && dist <= 12)
			return "8-12";
		if (dist >= 13 && dist <= 18)
			return "13-18";
		else
			return ">18";		
	}
	
	/**
	 * Builds features for the instance corresponding to the transition t and
	 * target index iTgtIndex
	 * 
	 * @param d
	 * @param t
	 * @param iTgtIndex
	 * @return feature vector
	 */
	public IFeatures buildFeatures(StoredDerivation d, StoredDerivation.Transition t, int iTgtIndex)
	{
		IFeaturesFactory.Builder builder = m_ff.getBuilder();
		
		// iFirstGap is the leftmost uncovered position; iNextMono is the position just right of
		// prevSrc, which is 0 when prevSrc is -1.
		int iFirstGap = t.cov.bits().nextClearBit(0);
		int iNextMono = t.prevSrc + 1;
		int iNextAvailMono = 0;
		
		if (t.prevSrc >= 0)
			iNextAvailMono = t.cov.bits().nextClearBit(t.prevSrc);
		
		int iNextAvailRev = 0;
		int iNextNextAvailRev = 0;
		// Steps through uncovered positions from 0, leaving iNextAvailRev at the last one below
		// iNextAvailMono. With 0, 1 and 3 covered and prevSrc 3, iNextAvailMono is 4,
		// iNextNextAvailRev goes 2 then 4, and iNextAvailRev ends at 2; if the loop runs only
		// once, iNextAvailRev is 0 even when 0 is covered.
		while (t.prevSrc >= 0 && iNextNextAvailRev < iNextAvailMono)
		{
			iNextAvailRev = iNextNextAvailRev;
			iNextNextAvailRev = t.cov.bits().nextClearBit(iNextAvailRev+1);
		}
		
		int iSrcSize = d.src().size();
		
		String sFrom = "<s>";
		if (t.prevSrc >= 0)
			sFrom = d.src().get(t.prevSrc);
		
		// Takes the larger of the overshoot right of iNextAvailMono and the overshoot left of
		// iNextAvailRev, so with 4 and 2 a target of 5 gives max(1, -3) = 1 and a target of 0
		// gives max(-4, 2) = 2.
		int iDist = Math.max(iTgtIndex - iNextAvailMono, iNextAvailRev - iTgtIndex);
		String sTo = d.src().get(iTgtIndex);
		
		builder.addFeature("BIAS");
		
		// The mark is - for a target left of iNextMono and + otherwise, so each distance bucket is
		// learnt separately for backward and forward jumps.
		builder.addFeature("D", bin(iDist), (iTgtIndex < iNextMono) ? "-" : "+");
		builder.addFeature("DGAP", bin(iTgtIndex - iFirstGap));
		
		// The guard keeps position 0 from asking for index -1, which BitSet rejects; the
		// right-neighbour test below needs no guard because BitSet.get returns false for unset
		// indices past the end.
		if ((iTgtIndex-1 >= 0) && t.cov.bits().get(iTgtIndex - 1))
			builder.addFeature("RADJTOCOV");
		if (t.cov.bits().get(iTgtIndex + 1))
			builder.addFeature("LADJTOCOV");
		
		// add features for each word map
		int iMapIndex = 1;
		for (WordMap map : m_maps)
		{
			// Words become cluster ids from this map; <s> stands for the sentence start when
			// prevSrc is negative, and for the missing neighbour at either edge in sLeft and
			// sRight.
			String siFrom = Integer.toString(map.map(sFrom));
			String siTo = Integer.toString(map.map(sTo));
			String sPair = siFrom + "~" + siTo;
			
			String sMapIndex = Integer.toString(iMapIndex);
			
			builder.addFeature("P" + iMapIndex, sPair);
			builder.addFeature("PDR" + sMapIndex, (iTgtIndex < iNextMono) ? "-" : "+", sPair);
			builder.addFeature("F" + sMapIndex, siFrom);
			builder.addFeature("T" + sMapIndex, siTo);
			
			String sLeft = "<s>";
			if (iTgtIndex-1 >= 0)
				sLeft = d.src().get(iTgtIndex-1);
			
			String sRight = "<s>";
			if (iTgtIndex+1 < iSrcSize)
				sRight = d.src().get(iTgtIndex+1);			
						
			builder.addFeature("PL" + sMapIndex, siFrom, Integer.toString(map.map(sLeft)));
			builder.addFeature("PR" + sMapIndex, siFrom, Integer.toString(map.map(sRight)));		
			
			builder.addFeature("PD" + sMapIndex, bin(iDist),(iTgtIndex< iNextMono) ? "-" : "+", sPair);
			
			// Only targets other than iNextAvailMono get features from the cluster of the word
			// there, using <s> when that position lies past the sentence end.
			if (iTgtIndex != iNextAvailMono)
			{
				String sMonoStr = Integer.toString(map.map("<s>"));
				if (iNextAvailMono < iSrcSize)
				{
					sMonoStr = Integer.toString(map.map(d.src().get(iNextAvailMono)));
				}
				
				builder.addFeature("MA" + sMapIndex, sMonoStr);
				builder.addFeature("MAT" + sMapIndex, sMonoStr, siTo);
				builder.addFeature("MAF" + sMapIndex, sMonoStr, siFrom);
			}
			
			if (iTgtIndex != iFirstGap)
			{
				String sFirstGap = Integer.toString(map.map(d.src().get(iFirstGap)));

				builder.addFeature("FGA" + sMapIndex, sFirstGap);
				builder.addFeature("FGAF" + sMapIndex, sFirstGap, siFrom);
				builder.addFeature("FGAT" + sMapIndex, sFirstGap, siTo);				
			}
			
			++iMapIndex;
		}
		
		return (builder.toFeatures());
	}

	/**
	 * Evaluates the model on stored derivations, printing a visualization
	 * of each scored transition to out
	 * 
	 * @param derivs
	 * @param out
	 * @return precision and recall over the tested transitions
	 */
	public PrecRec eval(Iterable<StoredDerivation> derivs, PrintWriter out)
	{
		PrecRec pr = new PrecRec();
		PrecRec jpr = new PrecRec();
		
		int iTransitionsTested = 0;
		int iDerivationsTested = 0;
		
		for (StoredDerivation d : derivs)
		{			
			out.println(TokUtils.appendTokens(d.src(), " "));
			
			for (StoredDerivation.Transition t : d.deriv())
			{
				if (t.nextSrc != d.src().size())
				{
					// Gold is the single position jumped to; the response starts with
					// t.firstClear() and t.nextAvailMono(), and being a set it holds them once if
					// they coincide.
					Set<Integer> gold = Collections.singleton(t.nextSrc);
					Set<Integer> resp = new HashSet<Integer>();
					resp.addAll(Arrays.asList(t.firstClear(), t.nextAvailMono()));
					
					for (int i = 0; i < d.src().size(); ++i)
					{
						if (!t.cov.bits().get(i) && i != t.firstClear() && i != t.nextAvailMono())
						{
							IFeatures fv = buildFeatures(d, t, i);
							
							if (m_wv.score(fv) > 0.0)
							{
								resp.add(i);
							}
						}
					}
					
					iTransitionsTested++;
														
					out.println(visualize(t.cov, t.prevSrc, t.nextSrc, resp));
					updatePR(gold, resp, t, pr, jpr);
				}
			}
			iDerivationsTested++;
		}

		System.err.println("Tested " + iTransitionsTested + " transitions in " + iDerivationsTested + " derivations");
		printScore(pr);
		printScore(jpr);
				
		return (pr);
	}

	/**
	 * Draws one three-character cell per position: P for a covered prevSrc, 1 for other covered
	 * positions, 0 or * (for nextSrc) for uncovered ones, in parentheses when in resp. Coverage
	 * 1100 with prevSrc 1, nextSrc 3 and resp {2} gives " 1  P (0) * ".
	 */
	public static String visualize(CoverageVector cov, int prevSrc, int nextSrc, Set<Integer> resp)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cov.size(); ++i)
		{
			if (!cov.bits().get(i))
			{
				String sPrint = "0";
				if (i == nextSrc)
					sPrint = "*";

				if (resp.contains(i))
				{
					resp.add(i);
					sb.append("(" + sPrint + ")");
				}
				else
				{
					sb.append(" " + sPrint + " ");
				}
			}
			else
			{
				if (i == prevSrc)
					sb.append(" P ");
				else
					sb.append(" 1 ");
			}
		}
		
		return sb.toString();
	}

	public static void printScore(PrecRec pr)
	{
		int rf = 3;
		double p = pr.microScore().prec;
		double r = pr.microScore().rec;
		
		// F-beta with beta 3 favours recall: (1+9)pr/(9p+r), so p 0.5 and r 0.8 give 4/5.3, about
		// 0.7547.
		System.err.printf("P: %1.4f, R: %1.4f, F%s: %1.4f%n", p, r, rf, (1D+rf*rf) * p * r / ((rf*rf)*p+r));		
	}

	public void loadModel(String sModelFile) 
	{
		IWeights wv = m_ff.loadSimpleWeights(sModelFile);
		m_wv = PrimalDual.SVMView(1.0, wv);
	}

	/**
	 * pr scores every position, while jpr removes t.firstClear() and t.nextAvailMono() from both
	 * gold and response, so it counts only jumps the model chose; a gold jump to either leaves
	 * jgold empty.
	 */
	public static void updatePR(Set<Integer> gold, Set<Integer> resp, StoredDerivation.Transition t, PrecRec pr, PrecRec jpr) 
	{
		pr.addSet(gold, resp);
		Set<Integer> jinvalid = new HashSet<Integer>(Arrays.asList(t.firstClear(), t.nextAvailMono()));
		Set<Integer> jgold = new HashSet<Integer>(gold);
		jgold.removeAll(jinvalid);
		Set<Integer> jresp = new HashSet<Integer>(resp);
		jresp.removeAll(jinvalid);
		jpr.addSet(jgold, jresp);
	}	
}
