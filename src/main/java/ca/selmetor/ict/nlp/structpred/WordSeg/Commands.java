/*
 * Holds the shell commands: WordSeg segments a corpus with the bigram sampler and scores it,
 * CheckSeg rescores a file written by WordSeg, and CheckLogAdd prints log-add results for
 * comparison. Scores come from PrecRec over sets of word spans, that is start and end index pairs,
 * so a sampled word matches a gold word when both its ends agree.
 */
package ca.selmetor.ict.nlp.structpred.WordSeg;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Math.PrecRec;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Commands
{	
	public static void WordSeg(String sInFile, String sSegsOut)
	{
		/***********************/
		
		double alpha0 = 3000;
		double alpha1 = 100;
		double psharp = 0.2;
		
		// Fixed seed 0 makes the random sequence the same on each run.
		Random rand = new Random(0);
		
		List<Utterance> luData = new ArrayList<Utterance>();
		for (String sLine: new FileEnum(sInFile))
			luData.add(new Utterance(sLine));
		
		BigramSegSampler sampler 
			= new BigramSegSampler(alpha0, alpha1, psharp, luData, rand);
		
		
		/***********************/

		
		double[] rgdTempSched = new double[]{0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0};
		// Ten stages with the inverse temperature rising from 0.1 to 1.0, each of 2000 sweeps,
		// 20000 in all; a dot is printed every 100 sweeps, so 20 per line.
		for (double dTemp: rgdTempSched)
		{
			for (int i = 0; i < 2000; i++)
			{
				sampler.sweep(dTemp);
				if (i%100 == 0) System.out.print(".");		
			}
			System.out.println();
		}
		
		PrecRec pr = new PrecRec();
		for (Utterance u: luData)
		{
			pr.addSet(u.getWordIndices(u.goldSeg()), u.getWordIndices(u.curSeg()));
		}
		
		PrecRec.Score score = pr.microScore();
		
		System.out.format("P=%2.2f R=%2.2f F=%2.2f %n", score.prec*100, score.rec*100, score.f1()*100);
		
		PrintWriter pw = null;
		
		try
		{
			// The output starts with the sampler summary, then one "gold : current" line per
			// utterance, the layout CheckSeg splits on.
			pw = new PrintWriter(new FileWriter(sSegsOut));
			pw.println(sampler.summary());
			for (Utterance u: luData)
				pw.format("%s : %s%n", u.printSeg(u.goldSeg()), u.printSeg(u.curSeg()));
			
		}
		catch (IOException e) { e.printStackTrace(); }
		finally { if (pw != null) pw.close();}

	}
	
	
	static public void CheckSeg(String sInFile)
	{
		List<Utterance> luData = new ArrayList<Utterance>();
				
		for (String sLine: new FileEnum(sInFile))
		{
			// Lines without " : " (such as the sampler summary) carry no segmentation and are skipped.
			String[] rgsToks = sLine.split(" : ");
			if (rgsToks.length < 2) continue;
			Utterance u = new Utterance(rgsToks[0], rgsToks[1]);
			luData.add(u);
		}
		
		PrecRec pr = new PrecRec();
		for (Utterance u: luData)
		{
			pr.addSet(u.getWordIndices(u.goldSeg()), u.getWordIndices(u.curSeg()));
		}
		
		System.out.format("Corpus  %s%n", pr.microScore());
		
		// The lexicon score compares the sets of distinct word types in the gold and sampled
		// segmentations, regardless of how often or where they occur.
		Set<String> lexGold = new HashSet<String>();
		Set<String> lexResp = new HashSet<String>();

		for (Utterance u: luData)
		{
			for (String s: u.getWords(u.goldSeg()))
				lexGold.add(s);
			
			for (String s: u.getWords(u.curSeg()))
				lexResp.add(s);
		}
		
		System.out.format("Lexicon %s%n", PrecRec.score(lexGold, lexResp));
	}
	
	
	static public void CheckLogAdd()
	{
		double[] dLeft  = new double[]{1.0, 2.0, 3.0, 4.0, 5.0};
		double[] dRight = new double[]{2.0, 4.0, 6.0};
		
		for (double dl: dLeft)
		{
			for (double dr: dRight)
			{
				double ldl = Math.log(dl);
				double ldr = Math.log(dr);
				
				// Prints log(a+b) computed directly, through exp of the two logs, and by
				// MathUtils.log_add, so the three can be compared.
				System.out.format("log(%s) log_add log(%s) = %s or %s or %s%n", dl, dr,
						Math.log(dl+dr),
						Math.log(Math.exp(ldl) + Math.exp(ldr)),
						MathUtils.log_add(ldl, ldr)
				);
			}
		}
	}
}
