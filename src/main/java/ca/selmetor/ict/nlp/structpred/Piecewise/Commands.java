/*
 * Defines static commands for learning and scoring filters that prune candidate head-modifier
 * pairs of dependency trees, and for converting the label, feature and weight files they use.
 * TreeToPairs turns gold trees into pair examples that are labelled for removal and tagged with
 * latent filter types. The training commands alternate between fitting weights through
 * PieceDecoder and re-inferring each example's latent filter. The label builders, binary trainers,
 * TestBinary and FastLinTest work per token. BuildBLabels writes .blabel predictions that
 * FastLinTest reads back. Token ids are global: each sentence's token indices are shifted by the
 * running total of earlier sentence lengths, so id n is line n of the token feature file.
 */
package ca.selmetor.ict.nlp.structpred.Piecewise;

import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryDaleTrainer;
import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryEGTrainer;
import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryInstance;
import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryPATrainer;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PairSndComparer;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ArraySimpleWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc.ICostFunc;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.CostingExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ReplacementExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn.SimpleWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.WeightAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.ExpGradEtas;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.ILearner;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.IOnlineLearner;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Pegasos;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * All members are static. The only shared state is the group of tag sets below, which no method
 * here changes; ruleFilter and the label commands both read them.
 */
public class Commands {
	/** Test the latent svm model */
	public static void TestLSVM(String sTokFeatFile, String sTestFile, String sModelFile) {
		// Tracks the largest token id used as head or modifier. It is only reported, not used to
		// size anything.
		int iMaxToks = 0;
		List<PieceExample> lTest = new ArrayList<PieceExample>();
		// Read as TreeToPairs writes it: a count line, then each tree line before its pair lines.
		for (PieceExample p : PieceExample.ReadFromFile(sTestFile)) {
			if (p.x().head() > iMaxToks) {
				iMaxToks = p.x().head();
			}
			if (p.x().mod() > iMaxToks) {
				iMaxToks = p.x().mod();
			}
			lTest.add(p);
		}
		System.err.printf("Loaded %s examples, with max tokID = %s.%n", lTest.size(), iMaxToks);
		
		int iMaxFeat = 0;
		List<IFeatures> lTokFeats = new ArrayList<IFeatures>();
		// Each feature line is split on spaces. The first field is never parsed, because slot 0 is
		// overwritten with bias feature 0 at value 1.0; the later fields are "id:value". For
		// example, "x 4:0.5 9:1.0" gives ids [0,4,9] with values [1.0,0.5,1.0] and raises iMaxFeat
		// to 9. Line n becomes the features of global token n.
		for (String sLine : new FileEnum(sTokFeatFile)) {
			String[] rgsToks = sLine.split(" ");
			int iCnt = rgsToks.length;
			int[] rgiFeats = new int[iCnt];
			double[] rgdVals = new double[iCnt];
			rgiFeats[0] = 0;
			rgdVals[0] = 1.0;
			for (int i = 1; i < iCnt; i++) {
				String sTok = rgsToks[i];
				String[] rgsSubTok = sTok.split(":");
				rgiFeats[i] = Integer.parseInt(rgsSubTok[0]);
				assert rgiFeats[i] != 0;
				rgdVals[i] = Double.parseDouble(rgsSubTok[1]);
				if (rgiFeats[i] > iMaxFeat) {
					iMaxFeat = rgiFeats[i];
				}				
			}
			lTokFeats.add(new IntFeatures(rgiFeats, rgdVals, iCnt));
		}
		System.err.printf("Loaded %s tokens, with max featID = %s.%n", lTokFeats.size(), iMaxFeat);
		
		// iNumLat is one less than the number of filter values. The decoder gets iMaxFeat+1
		// features per block, so ids 0 through iMaxFeat all fit.
		int iNumLat = PieceFilt.values().length - 1;
		ILearner wv = PrimalDual.SVMView(0.0, new SimpleWeights(sModelFile));
		PieceDecoder dec = new PieceDecoder(iNumLat, iMaxFeat+1, 1.0, lTokFeats, wv, new Random(0L));
		
		int iTried = 0;
		int iRight = 0;
		// For filter
		int iFilt = 0;
		int iCorrectFilt = 0;
		// For filt complement
		int iKeep = 0;
		int iCorrectKeep = 0;
		// y() true marks a pair that should be filtered. Filt is the share of gold-filtered pairs
		// that are predicted filtered, and Rec is the share of gold-kept pairs that are kept. Each
		// count is cast to double before dividing, so a class with no gold examples prints NaN
		// rather than throwing.
		for (PieceExample dGold : lTest) {
			PieceExample dResp = dec.classifyStructExample(dGold.x());
			if (dGold.y() == dResp.y()) {
				iRight++;
				if (dGold.y()) {
					iCorrectFilt++;
				}
				else {
					iCorrectKeep++;
				}
			}
			if (dGold.y()) {
				iFilt++;
			}
			else {
				iKeep++;
			}
			iTried++;
		}
		System.err.printf("Acc: %1.4f, Filt: %1.4f, Rec: %1.4f%n", (double)iRight / iTried, (double)iCorrectFilt / iFilt, (double)iCorrectKeep / iKeep);
	}
	
	/** Train a latent SVM filter model */
	public static void LatentSvmTrain(double dLambda, double dFalseNegCost, double dNegFactor, String sTokFeatFile, String sTrainFile, String sFeatList, String sModelIn, String sModelOut) throws IOException {
		// The fixed seed makes sampling and latent initialisation repeat across invocations. The
		// loop runs 10 independent runs whose weights are averaged. Each run does 4 alternations
		// of SVM training and latent re-inference, with 10 passes over the sampled data per
		// alternation.
		Random rand = new Random(1L);
		int iMaxLatIt = 4;
		int iInnerLoops = 10;
		int iNumCombos = 10;
		int iNumDevSamples = 500000;
		Pair<Integer, List<IFeatures>> pil = getFeatures(sTokFeatFile);
		List<IFeatures> lTokFeats = pil.snd;
		int iMaxFeat = 0;
		// The feature list is only counted. Each latent filter owns a block of iMaxFeat+1 weights,
		// with slot 0 as the bias. With 1000 lines and iNumLat 8 the vector has 8 × 1001 = 8008
		// weights.
		for (String sLine : new FileEnum(sFeatList)) {
			iMaxFeat++;
		}
		int iNumLat = PieceFilt.values().length - 1;
		int iNumFeats = iNumLat * (iMaxFeat + 1);
		IWeights wvInit = new SimpleWeights(sModelIn);
		WeightAccumulator accum = new WeightAccumulator();
		ICostFunc<PieceExample> costs = new PieceCost(1.0, dNegFactor);
		// This set is read once, capped at iNumDevSamples, and never re-sampled. Filter and recall
		// figures are therefore measured on the same examples in every run, while the training
		// data is re-drawn with costs.
		IExSampler<PieceExample> unSampDev = new ListExSampler<PieceExample>(PieceExample.ReadFromFile(sTrainFile, iNumDevSamples));
		System.err.printf("Collected %s examples (unsampled) for filter and recall tracking%n", unSampDev.size());
		for (int iRun = 0; iRun < iNumCombos; iRun++) {
			System.err.println(iRun);
			// Each run re-reads the training file through a costing sampler that shares rand, so
			// runs differ only by what rand yields next. Every run's Pegasos is built from the
			// same wvInit.
			IExSampler<PieceExample> train = new CostingExSampler<PieceExample>(PieceExample.ReadFromFile(sTrainFile), costs, rand);
			IExSampler<PieceExample> dev = new ListExSampler<PieceExample>(train, iNumDevSamples);
			Pegasos wv = new Pegasos(iNumFeats, dLambda, wvInit);
			PieceDecoder dec = new PieceDecoder(iNumLat, iMaxFeat+1, dFalseNegCost, lTokFeats, wv, rand);
			// Latent filters are inferred and set only on positive (filtered) examples. allPos
			// gathers them from both the tracking set and the training sample, because each is a
			// separately read set of example objects.
			List<PieceExample> allPos = new ArrayList<PieceExample>();
			for (PieceExample p : unSampDev) {
				if (p.y()) {
					allPos.add(p);
				}
			}
			for (PieceExample p : train) {
				if (p.y()) {
					allPos.add(p);
				}
			}
			
			// Check the initial labelling
			Counter<PieceFilt> counter = new Counter<PieceFilt>();
			// A starting weight vector of near-zero norm has nothing to infer from. In that case
			// initLatent supplies each starting filter; otherwise inferLatent chooses it from the
			// loaded weights.
			boolean bRandInit = MathUtils.almostEqual(wv.squaredNorm(), 0.0);
			for (PieceExample ex : allPos) {
				if (bRandInit) {
					ex.setLatent(dec.initLatent(ex));
				}
				else {
					ex.setLatent(dec.inferLatent(ex));
				}
				counter.increment(ex.z().filt);
			}
			for (PieceFilt p : PieceFilt.values()) {
				System.err.printf("%s : %1.1f  ", p, (100.0 * counter.count(p) / counter.total()));
			}
			System.err.println();
			// Initial latent svm obj
			System.err.printf("%s: %s, %s%n", -1, lsvmObj(dev, dec), lsvmPrecRec(unSampDev, dec));
			
			// Loop
			for (int i = 0; i < iMaxLatIt; i++) {
				trainSVM(train, dev, dec, iInnerLoops);
				
				// Infer latent
				counter = new Counter<PieceFilt>();
				int iChanged = 0;
				for (PieceExample ex : allPos) {
					PieceLatent z = dec.inferLatent(ex);
					if (z.filt != ex.z().filt) {
						iChanged++;
					}
					counter.increment(z.filt);
					ex.setLatent(z);
				}
				System.err.printf("Changed %1.4f  ", (double)iChanged / counter.total());
				for (PieceFilt p : PieceFilt.values()) {
					System.err.printf("%s: %1.1f  ", p, (100.0 * counter.count(p) / counter.total()));
				}
				System.err.println();
				
				// Latent svm obj after this iteration
				System.err.printf("%s: %s, %s%n", i, lsvmObj(dev, dec), lsvmPrecRec(unSampDev, dec));
			}
			// Each run's weights are saved with the suffix ".iRun" and added to the accumulator.
			// The average is rewritten after every run, so sModelOut always holds the mean of the
			// runs finished so far.
			dec.weights().wv().saveToFile(sModelOut+"."+iRun);
			accum.accumulate(dec.weights().wv());
			accum.average().saveToFile(sModelOut);
		}
	}
	
	/** Train exponentiated gradient model on a training subsample, and iterate */
	public static void SubSampleTrainEG(double dEta, double dC, double dPosFactor, String sTokFeatFile, String sTrainFile, String sFeatList, String sModelIn, String sModelOut) throws IOException {
		// This variant runs exponentiated-gradient training on a freshly cost-sampled training set
		// in each of 10 runs, with two latent alternations per run. It averages the final weights
		// across runs and, after each run, evaluates that average on the full unsampled training
		// file.
		Random rand = new Random(1L);
		int iMaxLatIt = 2;
		int iNumCombos = 10;
		Pair<Integer, List<IFeatures>> pil = getFeatures(sTokFeatFile);
		List<IFeatures> lTokFeats = pil.snd;
		int iMaxFeat = 0;
		for (String sLine : new FileEnum(sFeatList)) {
			iMaxFeat++;
		}
		int iNumLat = PieceFilt.values().length - 1;
		int iNumFeats = iNumLat * (iMaxFeat + 1);
		IExSampler<PieceExample> all = new ListExSampler<PieceExample>(PieceExample.ReadFromFile(sTrainFile));
		ILearner wvInit = PrimalDual.SVMView(dC, new SimpleWeights(sModelIn));
		PieceDecoder decInit = new PieceDecoder(iNumLat, iMaxFeat+1, 1.0, lTokFeats, wvInit, rand);
		// In the first run dec is the decoder over the loaded weights. In later runs it still
		// refers to the last decoder trained in the previous run, so those weights drive the
		// initial latent inference.
		PieceDecoder dec = decInit;
		WeightAccumulator accum = new WeightAccumulator();
		ICostFunc<PieceExample> costs = new PieceCost(dPosFactor, 1.0);
		
		for (int iRun = 0; iRun < iNumCombos; iRun++) {
			System.err.println(iRun);
			IExSampler<PieceExample> train = new CostingExSampler<PieceExample>(PieceExample.ReadFromFile(sTrainFile), costs, rand);
			// Examples are numbered 0 to n-1 in sampler order, matching the ExpGradEtas built
			// below, which is sized by train.size().
			int iIndex = 0;
			for (PieceExample ex : train) {
				ex.setIndex(iIndex++);
			}
			List<PieceExample> allPos = new ArrayList<PieceExample>();
			for (PieceExample p : train) {
				if (p.y()) {
					allPos.add(p);
				}
			}
			
			// Check the initial labelling
			Counter<PieceFilt> counter = new Counter<PieceFilt>();
			// This test reads wvInit, not dec, so the choice between random and inferred
			// initialisation is the same in every run.
			boolean bRandInit = MathUtils.almostEqual(wvInit.squaredNorm(), 0.0);
			for (PieceExample ex : allPos) {
				if (bRandInit) {
					ex.setLatent(dec.initLatent(ex));
				}
				else {
					ex.setLatent(dec.inferLatent(ex));
				}
				counter.increment(ex.z().filt);
			}
			for (PieceFilt p : PieceFilt.values()) {
				System.err.printf("%s : %1.1f  ", p, (100.0 * counter.count(p) / counter.total()));
			}
			System.err.println();
			// Loop
			PrimalDual wv = null;
			PieceEG eg = null;
			ICostFunc<PieceExample> evenCost = new PieceCost(1.0, 1.0);
			double dEps = 0.05;
			double dFracChanged = 1.0;
			for (int i = 0; i < iMaxLatIt; i++) {
				wv = PrimalDual.SVM(dC, iNumFeats);
				if (eg == null) {
					eg = new PieceEG(new ExpGradEtas(dEta, train.size()));
				}
				else {
					eg = new PieceEG(eg, dFracChanged > 0.01);
				}
				dec = new PieceDecoder(iNumLat, iMaxFeat+1, 1.0, lTokFeats, wv, rand);
				// Training itself uses even costs of 1.0 and 1.0; dPosFactor only affects how the
				// sampler drew the examples.
				eg.train(train, evenCost, wv, dec, dEps, sModelOut);
				dEps /= 2.0;
				
				// Infer latent
				counter = new Counter<PieceFilt>();
				int iChanged = 0;
				for (PieceExample ex : allPos) {
					PieceLatent z = dec.inferLatent(ex);
					if (z.filt != ex.z().filt) {
						iChanged++;
					}
					counter.increment(z.filt);
					ex.setLatent(z);
				}
				dFracChanged = (double)iChanged / counter.total();
				System.err.printf("Changed %1.4f  ", dFracChanged);
				for (PieceFilt p : PieceFilt.values()) {
					System.err.printf("%s: %1.1f  ", p, (100.0 * counter.count(p) / counter.total()));
				}
				System.err.println();
			}
			// Only the weights from the last latent iteration of the run are accumulated. The
			// running average then re-infers latents on the full training set and is evaluated
			// with the sampling costs.
			accum.accumulate(wv.wv());
			IWeights wvAvg = accum.average();
			wvAvg.saveToFile(sModelOut);
			PieceDecoder decSum = new PieceDecoder(iNumLat, iMaxFeat+1, 1.0, lTokFeats, PrimalDual.SVMView(dC, wvAvg), rand);
			for (PieceExample ex : all) {
				ex.setLatent(decSum.inferLatent(ex));
			}
			PieceEG.evaluateLight(wvAvg, dC, decSum, all, costs);
		}
	}
	
	/**
	 * Trains with per-example costs that the decoder derives through assignCosts, re-deriving them
	 * after each of 4 rounds. The weight vector has iNumLat+1 blocks of iMaxFeat+1. Only the last
	 * round's weights are saved.
	 */
	public static void DynWeightSVM(double dC, double dPosCost, String sTokFeatFile, String sTrainFile, String sFeatList, String sModelIn, int iSeed, String sModelOut) throws IOException {
		Random rand = new Random(iSeed);
		int iMaxLatIt = 4;
		double dEps = 0.05;
		Pair<Integer, List<IFeatures>> pil = getFeatures(sTokFeatFile);
		List<IFeatures> lTokFeats = pil.snd;
		int iMaxFeat = 0;
		for (String sLine : new FileEnum(sFeatList)) {
			iMaxFeat++;
		}
		int iNumLat = PieceFilt.values().length - 1;
		int iNumFeats = (iNumLat + 1) * (iMaxFeat + 1);
		SimpleWeights wvInit = new SimpleWeights(sModelIn);
		PieceDecoder decInit = new PieceDecoder(iNumLat, iMaxFeat+1, 1.0, lTokFeats, PrimalDual.SVMView(dC, wvInit), rand);
		List<PieceExample> lTrain = new ArrayList<PieceExample>();
		// On the first call the random-init flag is set when the loaded weights have near-zero
		// norm, and lTrain receives the examples to train on. Later calls pass false, so the
		// latents come from the decoder just trained.
		PieceIndexCost indexCost = decInit.assignCosts(PieceExample.ReadFromFile(sTrainFile), MathUtils.almostEqual(wvInit.squaredNorm(), 0.0), lTokFeats.size(), iNumLat, dPosCost, lTrain);
		IExSampler<PieceExample> train = new ShuffleListExSampler<PieceExample>(lTrain, rand);
		PrimalDual wv = null;
		// Every round starts from new PrimalDual weights, and the tolerance halves from 0.05.
		// Nothing is averaged across rounds.
		for (int i = 0; i < iMaxLatIt; i++) {
			wv = PrimalDual.SVM(dC, iNumFeats);
			PieceDale trainer = new PieceDale();
			PieceDecoder dec = new PieceDecoder(iNumLat, iMaxFeat+1, 1.0, lTokFeats, wv, rand);
			trainer.train(train, indexCost, wv, dec, dEps, rand, sModelOut);
			dEps /= 2.0;
			indexCost = dec.assignCosts(PieceExample.ReadFromFile(sTrainFile), false, lTokFeats.size(), iNumLat, dPosCost, lTrain);
		}
		wv.wv().saveToFile(sModelOut);
	}
	
	/** Train a latent SVM on the full training set, re-inferring the latent filters each iteration */
	public static void LatentSvmTrainEG(double dEta, double dC, double dPosCost, String sTokFeatFile, String sTrainFile, String sFeatList, String sModelIn, int iSeed, String sModelOut) throws IOException {
		// A single run over the whole shuffled training set. Unlike the sampled variants, it sets
		// a latent filter on every training example, negatives included, and re-infers all of them
		// after each of the 4 rounds.
		Random rand = new Random(iSeed);
		int iMaxLatIt = 4;
		double dEps = 0.05;
		IExSampler<PieceExample> train = new ShuffleListExSampler<PieceExample>(PieceExample.ReadFromFile(sTrainFile), rand);
		PieceCost cost = new PieceCost(dPosCost, 1.0);
		Pair<Integer, List<IFeatures>> pil = getFeatures(sTokFeatFile);
		List<IFeatures> lTokFeats = pil.snd;
		int iMaxFeat = 0;
		for (String sLine : new FileEnum(sFeatList)) {
			iMaxFeat++;
		}
		int iNumLat = PieceFilt.values().length - 1;
		// The vector holds iNumLat+1 blocks, one more than LatentSvmTrain uses, so the two methods
		// produce weight files of different sizes.
		int iNumFeats = (iNumLat + 1) * (iMaxFeat + 1);
		SimpleWeights wvInit = new SimpleWeights(sModelIn);
		PieceDecoder decInit = new PieceDecoder(iNumLat, iMaxFeat+1, 1.0, lTokFeats, PrimalDual.SVMView(dC, wvInit), rand);
		Counter<PieceFilt> counter = new Counter<PieceFilt>();
		boolean bRandInit = MathUtils.almostEqual(wvInit.squaredNorm(), 0.0);
		for (PieceExample ex : train) {
			if (bRandInit) {
				ex.setLatent(decInit.initLatent(ex));
			}
			else {
				ex.setLatent(decInit.inferLatent(ex));
			}
			counter.increment(ex.z().filt);
		}
		for (PieceFilt p : PieceFilt.values()) {
			System.err.printf("%s : %1.1f  ", p, (100.0 * counter.count(p) / counter.total()));
		}
		System.err.println();
		PrimalDual wv = null;
		double dFracChanged = 1.0;
		for (int i = 0; i < iMaxLatIt; i++) {
			wv = PrimalDual.SVM(dC, iNumFeats);
			PieceDale eg = new PieceDale();
			PieceDecoder dec = new PieceDecoder(iNumLat, iMaxFeat+1, 1.0, lTokFeats, wv, rand);
			eg.train(train, cost, wv, dec, dEps, rand, sModelOut);
			dEps /= 2.0;
			// Infer latent
			counter = new Counter<PieceFilt>();
			int iChanged = 0;
			for (PieceExample ex : train) {
				PieceLatent z = dec.inferLatent(ex);
				if (z.filt != ex.z().filt) {
					iChanged++;
				}
				counter.increment(z.filt);
				ex.setLatent(z);
			}
			// dFracChanged is only printed here; no decision in this method depends on it.
			dFracChanged = (double)iChanged / counter.total();
			System.err.printf("Changed %1.4f  ", dFracChanged);
			for (PieceFilt p : PieceFilt.values()) {
				System.err.printf("%s: %1.1f  ", p, (100.0 * counter.count(p) / counter.total()));
			}
			System.err.println();
		}
		wv.wv().saveToFile(sModelOut);
	}
	
	/** Calculate the lsvm objective on a dev set */
	private static String lsvmObj(IExSampler<PieceExample> dev, PieceDecoder dec) {
		// For each dev example the decoder returns a gold-scored and a best-response structure,
		// and the margin loss is summed. iRight counts examples where the gold score strictly
		// beats the response score. The totals are passed to the weights' own obj to form the
		// printed objective.
		double dLoss = 0.0;
		double dNegLoss = 0.0;
		int iTried = 0;
		int iRight = 0;
		int iTriedNeg = 0;
		for (PieceExample dGold : dev) {
			PieceDecLossSum sum = dec.getLossSuml(dGold);
			if (sum.gold.score > sum.resp.score) {
				iRight++;
			}
			// Hinge form. With a label loss of 1.0, a response score of 0.3 and a gold score of
			// 0.5, the example adds 0.8; a gold score of 1.5 would add 0.
			double dThisLoss = Math.max(0.0, dec.loss(dGold.y(), sum.resp.ex.y()) + sum.resp.score - sum.gold.score);
			dLoss += dThisLoss;
			if (!dGold.y()) {
				dNegLoss += dThisLoss;
				iTriedNeg++;
			}
			iTried++;
		}
		// NegLoss averages only over examples whose gold label is keep (y false). It is NaN when
		// the dev set has none.
		return String.format("Obj: %1.6f, NegLoss: %1.6f, AvgLoss: %1.6f, SqrdNorm: %1.4f", dec.weights().obj(iRight, iTried, dLoss), dNegLoss / iTriedNeg, dLoss / iTried, dec.weights().squaredNorm());
	}
	
	/** Calculate a few useful stats for a dev set */
	private static String lsvmPrecRec(Iterable<PieceExample> dev, PieceDecoder dec) {
		// For accuracy
		int iTried = 0;
		// Filt here is correct filters divided by all tried examples, so it measures the reduction
		// achieved. Rec is correct keeps over gold keeps.
		int iRight = 0;
		// For filter
		int iCorrectFilt = 0;
		// For keep
		int iKeep = 0;
		int iCorrectKeep = 0;
		for (PieceExample dGold : dev) {
			PieceExample dResp = dec.classifyStructExample(dGold.x());
			if (dGold.y() == dResp.y()) {
				iRight++;
			}
			if (dGold.y() && dResp.y()) {
				iCorrectFilt++;
			}
			if (!dGold.y() && !dResp.y()) {
				iCorrectKeep++;
			}
			if (!dGold.y()) {
				iKeep++;
			}
			iTried++;
		}
		return String.format("Acc: %1.4f, Filt: %s / %s = %1.4f, Rec: %s / %s = %1.4f", (double)iRight / iTried, iCorrectFilt, iTried, (double)iCorrectFilt / iTried, iCorrectKeep, iKeep, (double)iCorrectKeep / iKeep);
	}

	/** Run an online SGD loop on a training set for a latent SVM */
	private static void trainSVM(IExSampler<PieceExample> train, IExSampler<PieceExample> dev, PieceDecoder dec, int iNumIt) {
		// Runs iNumIt passes of online updates on the loss-augmented best response. dec.weights()
		// must implement IOnlineLearner, or the casts throw ClassCastException.
		for (int i = 0; i < iNumIt; i++) {
			// Train ranking loss using max-violation
			int iNumExamples = 0;
			int iNumErrors = 0;
			int iNumNegErrors = 0;
			int iNumPosErrors = 0;
			double dTotalLoss = 0.0;
			for (PieceExample dGold : train) {
				PieceDecLossSum sum = dec.getLossSuml(dGold);
				// An update happens when the gold score fails to beat the response by the label
				// loss. For example, gold 0.4, response 0.2 and loss 1.0 give 0.4 < 1.2, so the
				// weights move by gold minus response features.
				if (sum.gold.score < sum.resp.score + dec.loss(dGold.y(), sum.resp.ex.y())) {
					dTotalLoss += ((IOnlineLearner)dec.weights()).update(sum.gold.fv.sub(sum.resp.fv), dec.loss(dGold.y(), sum.resp.ex.y()));
					iNumErrors++;
					if (dGold.y()) {
						iNumPosErrors++;
					}
					else {
						iNumNegErrors++;
					}
				}
				else {
					((IOnlineLearner)dec.weights()).tick();
				}
				iNumExamples++;
				// Prints a progress counter every 500000 examples.
				if (iNumExamples % 500000 == 0) {
					System.err.printf("%s ", iNumExamples/500000);
				}
			}
			System.err.printf("%s (%s/%s) updates for %1.2f avg loss.%n", iNumErrors, iNumPosErrors, iNumNegErrors, dTotalLoss/iNumExamples);
		}
	}
	
	/**
	 * Tags that ruleFilter never allows as a non-root head. FullTest also bars them as root
	 * candidates, and RootLabels and NAHLabels skip them in rule mode.
	 */
	static Set<String> notAHead = new HashSet<String>(Arrays.asList("''", ",", ".", ";", "CC", "PRP$", "PRP", "``", "RRB", "LRB", "EX", "|", "#", ":"));
	/**
	 * Modifier tags that ruleFilter never lets take a head to their left. The root (index -1)
	 * counts as a left head.
	 */
	static Set<String> noHeadToLeft = new HashSet<String>(Arrays.asList("LS", "PRP$"));
	/**
	 * Modifier tags that ruleFilter never lets take a head to their right.
	 */
	static Set<String> noHeadToRight = new HashSet<String>(Arrays.asList(".", "RP"));
	static Set<String> possibleRoot = DepTreeFacts.possibleRoot;
	// Ordered head/modifier tag pairs that are always filtered
	static Set<String> noSortedPair = new HashSet<String>(Arrays.asList("mVBP<hRP", "mVBZ<hWRB", "mVBD<hWP",
			"hMD<m$", "mMD<h$", "hROOT<mEX", "mVB<hWP", "mVBD<hWRB", "mVBP<hJJR", "hRP<mVB", "hWP<mPRP", "mWRB<hTO",
			"mVB<hWRB", "hWP<mCC", "mPRP$<hMD", "mVBG<hJJR", "mWP<hVBN", "hWDT<mVBG", "mWDT<hVBG", "mRRB<hCD",
			"hCD<mLRB", "hRBS<mNN", "mVBD<hRBR", "mVBZ<hWP", "m''<hTO", "mVBD<hNNPS", "hMD<mPOS", "m``<hDT", "hPOS<mMD",
			"hPOS<mVBP", "mNNPS<hTO", "hNNPS<mVB", "mWP<hTO", "mEX<hJJ", "hCD<mNNPS", "mPRP<hRP", "hJJ<mLRB", "hPOS<m$",
			"hNNPS<mCC", "mPRP<h$", "mRRB<hJJ", "mEX<hNNP", "hTO<mRP", "mTO<hRP", "hPOS<mPOS", "hRBR<mNNS", "mVBZ<hRP",
			"hJJS<mCD", "mVBN<hWDT", "hWRB<mPRP", "hPOS<mPRP", "mTO<hWDT", "mRRB<hDT", "hROOT<mLRB", "hROOT<mRRB",
			"mVBD<h$", "mEX<hDT", "mCD<hWDT", "mNNS<hWRB", "mVB<hJJR", "hDT<mLRB", "mCD<hRBR", "mEX<hIN", "mVB<hWDT",
			"hRBR<mDT", "mRBR<hDT", "mDT<hWDT", "hDT<mJJS", "hJJS<mNNS", "hNNP<mRBR", "hNNPS<mNNS", "hROOT<mPRP",
			"hTO<m.", "m``<hTO", "mMD<hTO", "mNNP<hDT", "mNNP<hRBR", "mPOS<hDT", "mPOS<hIN", "mTO<hPOS", "mWDT<hTO",
			"hCD<mNNP", "hCD<mNNS", "hCD<mPOS", "hCD<mPRP", "hDT<m.", "hDT<m$", "hDT<mDT", "hDT<mNN", "hDT<mNNP",
			"hDT<mNNPS", "hDT<mNNS", "hDT<mPOS", "hDT<mPRP", "hDT<mVB", "hDT<mWRB", "hJJ<mDT", "hJJ<mNNPS", "hJJ<mPOS",
			"hJJR<mDT", "hJJS<m.", "hJJS<mDT", "hJJS<mNNP", "hMD<mTO", "h$<mTO", "hNN<mJJS", "hNNP<m$", "hNNP<mDT",
			"hNNP<mJJR", "hNNP<mRP", "hNNPS<mDT", "hNNPS<mJJ", "hPOS<mCD", "hPOS<mDT", "hPOS<mNNS", "hPOS<mVBZ",
			"hROOT<m``", "hROOT<m;", "hROOT<m.", "hROOT<m''", "hROOT<mDT", "hROOT<mJJS", "hROOT<mTO", "hRP<mDT",
			"hWDT<mCD", "hWDT<mDT", "hWDT<mNNP", "hWDT<mTO", "mDT<hTO", "mDT<hWP", "mDT<hWRB", "m$<hTO", "mIN<hDT",
			"mIN<hRBR", "mIN<hRP", "mIN<hTO", "mIN<hWDT", "mJJ<hDT", "mJJ<hWDT", "mJJR<hDT", "mJJS<hDT", "mMD<hDT",
			"mMD<hJJ", "mNN<hDT", "mNN<hTO", "mNNP<hIN", "mNNP<hRP", "mNNP<hTO", "mNNP<hWDT", "mNNS<hTO", "mNNS<hWDT",
			"mPOS<hTO", "mPRP$<hDT", "mPRP$<hIN", "mPRP$<hRB", "mPRP$<hTO", "mPRP$<hVB", "mTO<hDT", "mTO<hTO",
			"mTO<hVBN", "mVBD<hCD", "mVBD<hDT", "mVBD<hJJR", "mVBD<hNNP", "mVBD<hRB", "mVBD<hTO", "mVBG<hDT",
			"mVBG<hIN", "mVBG<hTO", "mVB<h$", "mVB<hCD", "mVB<hDT", "mVB<hIN", "mVB<hJJ", "mVB<hVBN", "mVBN<hDT",
			"mVBN<hIN", "mVBN<hTO", "mVBP<hDT", "mVBP<hTO", "mVBZ<hDT", "mVBZ<hTO", "mWDT<hJJ", "mWDT<hNNP", "mWDT<hRB",
			"mWDT<hVB", "mWDT<hVBN", "mWP<hDT", "mWP<hJJ", "mWRB<hDT", "mWRB<hNNP", "hROOT<m,"));
	
	/**
	 * Returns true when fixed tag rules alone remove the pair of modifier i and candidate head j,
	 * where j is -1 for the root.
	 */
	private static boolean ruleFilter(int i, int j, Sentence sent) {
		// Rewrites '#' as '|' and ':' as ';' so tags match the spelling used in the sets; a '#'
		// tag becomes "|", which notAHead contains.
		String sMod = sent.tag(i).replace('#', '|').replace(':', ';');
		String sHead = "ROOT";
		if (j != -1) {
			sHead = sent.tag(j).replace('#', '|').replace(':', ';');
		}
		// The key lists the leftmost word first. A DT modifier at 3 with an NN head at 5 gives
		// "mDT<hNN", and the same pair with the head at 1 gives "hNN<mDT". A root head always
		// gives "hROOT<m...", since -1 is less than any i.
		String sPair = String.format("h%s<m%s", sHead, sMod);
		if (i < j) {
			sPair = String.format("m%s<h%s", sMod, sHead);
		}
		if ((j != -1 && notAHead.contains(sHead)) || 
				(j < i && noHeadToLeft.contains(sMod)) ||
				(j > i && noHeadToRight.contains(sMod)) ||
				noSortedPair.contains(sPair)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Lists every latent filter type that would correctly remove candidate head j for modifier i,
	 * given the gold head tj. The list is empty when no filter applies. For a gold link j equals
	 * tj, so every test except ROOT fails.
	 */
	private static List<PieceFilt> canFilter(int i, int j, DepTree dt, boolean[] isAHead, int iRoot, List<Integer> liRoots) {
		List<PieceFilt> toRet = new ArrayList<PieceFilt>();
		if (j != -1 && !isAHead[j]) {
			toRet.add(PieceFilt.NAH);
		}
		// Example: i 4, gold head 2, candidate 6. Then j>i with tj<i adds HTOL, and because j>i
		// and 4-2 ≤ 5 with tj<i, HTOL5 is added too.
		int tj = dt.head(i);
		if (j > i && tj < i) {
			toRet.add(PieceFilt.HTOL);
		}
		if (j < i && tj > i) {
			toRet.add(PieceFilt.HTOR);
		}
		// HTOL1 applies when the gold head is the word just left of i and j is any other
		// candidate; HTOR1 is the mirror case.
		if (j != i-1 && tj == i-1) {
			toRet.add(PieceFilt.HTOL1);
		}
		if (j != i+1 && tj == i+1) {
			toRet.add(PieceFilt.HTOR1);
		}
		// HTOL5 needs a gold head 1 to 5 tokens to the left, and a candidate that is either on the
		// right or more than 5 tokens to the left.
		if ((j > i || i - j > 5) && i - tj <= 5 && tj < i) {
			toRet.add(PieceFilt.HTOL5);
		}
		if ((j < i || j - i > 5) && tj - i <= 5 && tj > i) {
			toRet.add(PieceFilt.HTOR5);
		}
		// ROOT is added when the gold root's global id is among the pair's possible roots.
		if (!liRoots.isEmpty() && liRoots.contains(iRoot)) {
			toRet.add(PieceFilt.ROOT);
		}
		return toRet;
	}

	/** Read a features file in the lin format */
	private static Pair<Integer, List<IFeatures>> getFeatures(String sTokFeatFile) {
		// Parses the same "id:value" layout as TestLSVM and returns the largest feature id
		// together with one feature set per line, where line n is global token n.
		int iMaxFeat = 0;
		List<IFeatures> lTokFeats = new ArrayList<IFeatures>();
		// The parse buffers are fixed at 100000 slots, so a line may hold at most 100000 fields,
		// counting the unread first field.
		int[] rgiFeats = new int[100000];
		double[] rgdVals = new double[100000];
		for (String sLine : new FileEnum(sTokFeatFile)) {
			String[] rgsToks = sLine.split(" ");
			int iCnt = rgsToks.length;
			rgiFeats[0] = 0;
			rgdVals[0] = 1.0;
			for (int i = 1; i < iCnt; i++) {
				String sTok = rgsToks[i];
				String[] rgsSubTok = sTok.split(":");
				rgiFeats[i] = Integer.parseInt(rgsSubTok[0]);
				assert rgiFeats[i] != 0;
				rgdVals[i] = Double.parseDouble(rgsSubTok[1]);
				if (rgiFeats[i] > iMaxFeat) {
					iMaxFeat = rgiFeats[i];
				}				
			}
			lTokFeats.add(new IntFeatures(rgiFeats, rgdVals, iCnt));
		}
		System.err.printf("Loaded %s tokens, with max featID = %s.%n", lTokFeats.size(), iMaxFeat);
		return Pair.of(iMaxFeat, lTokFeats);
	}

	/** Test filtering performance using precomputed binary token labels */
	public static void FastLinTest(String sTreeFile, String sNARLabels, String sTokLabelIndex) {
		int iTried = 0;
		int iCorrectFilt = 0;
		int iKeep = 0;
		int iCorrectKeep = 0;
		int iOffset = 0;
		int iGuessedKeep = 0;
		int iFiltered = 0;
		
		List<List<Boolean>> filts = new ArrayList<List<Boolean>>();
		for (PieceFilt f : PieceFilt.values()) {
			filts.add(new ArrayList<Boolean>());
		}
		// Each index line is "FILTER<tab>path"; the labels come from the path with its extension
		// changed to blabel. Each label line is "tokenId<tab>0/1", and missing ids are filled with
		// false.
		for (String sLine : new FileEnum(sTokLabelIndex)) {
			String[] rgsToks = sLine.split("\t");
			PieceFilt f = PieceFilt.valueOf(rgsToks[0]);
			List<Boolean> labels = filts.get(f.ordinal());
			String sFile = WordUtils.changeExtension(rgsToks[1], "blabel");
			for (String sBin : new FileEnum(sFile)) {
				String[] rgsParts = sBin.split("\t");
				Integer index = Integer.parseInt(rgsParts[0]);
				boolean label = rgsParts[1].equals("1");
				while (labels.size() <= index) {
					labels.add(false);
				}
				labels.set(index, label);
			}
			// Pads each list with 10000 extra false entries so lookups somewhat past the last
			// labelled token return false instead of throwing.
			for (int i = 0; i < 10000; i++) {
				labels.add(false);
			}
		}
		List<Boolean> nars = new ArrayList<Boolean>();
		// NAR labels fill gaps with false. A token is a possible root when its NAR label is false,
		// and tokens past the end of the list are left as not possible roots.
		for (String sBin : new FileEnum(sNARLabels)) {
			String[] rgsParts = sBin.split("\t");
			Integer index = Integer.parseInt(rgsParts[0]);
			boolean label = rgsParts[1].equals("1");
			while (nars.size() <= index) {
				nars.add(false);
			}
			nars.set(index, label);
		}
		for (String sLine : new FileEnum(sTreeFile)) {
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			boolean[] rgbPosRoots = new boolean[dt.length()];
			for (int i = 0; i < dt.length(); i++) {
				if (i+iOffset < nars.size()) {
					rgbPosRoots[i] = !nars.get(i+iOffset);
				}
			}
			
			for (int i = 0; i < dt.length(); i++) {
				for (int j = -1; j < dt.length(); j++) {
					if (i == j) {
						continue;
					}
					// Token ids are made global for the label lookups; the root keeps -1 rather
					// than being offset.
					int toki = i+iOffset;
					int tokj = j+iOffset;
					if (j == -1) {
						tokj = -1;
					}
					boolean bTrueLink = j == dt.head(i);

					// The learned lookups are consulted only for pairs that the tag rules leave in
					// place.
					boolean bFilt = ruleFilter(i, j, dt.sentence());
					if (!bFilt) {
						List<Integer> posRoots = PieceDecoder.possibleRoots(i, j, iOffset, rgbPosRoots);
						bFilt = fastLinFilt(toki, tokj, filts, posRoots);
					}
					if (bTrueLink) {
						iKeep++;
					}
					if (!bFilt) {
						iGuessedKeep++;
					}
					else {
						iFiltered++;
					}
					if (bFilt && !bTrueLink) {
						iCorrectFilt++;
					}
					// Holds exactly when the pair is kept and it is the gold link.
					if (!bFilt && bTrueLink == !bFilt) {
						iCorrectKeep++;
					}
					iTried++;
				}
			}
			iOffset += dt.length();
		}
		// Precision and recall are taken over kept pairs. The F-beta with beta 25 or 50 leans
		// almost wholly on recall: P 10 and R 99 give F25 = 626·990 / (625·10 + 99) ≈ 97.6.
		double dPrec = (100.0 * iCorrectKeep / iGuessedKeep);
		double dRec = (100.0 * iCorrectKeep / iKeep);
		double dX = 25.0;
		double df25 = (1+dX*dX)*(dPrec*dRec)/((dX*dX*dPrec)+dRec);
		dX = 50.0;
		double df50 = (1+dX*dX)*(dPrec*dRec)/((dX*dX*dPrec)+dRec);
		System.err.printf("CF %s  CK %s  K %s T %s%n", iCorrectFilt, iCorrectKeep, iKeep, iTried);
		System.err.printf("%s A %1.1f  P %1.2f  R %1.2f  Filt %1.1f  F25 %1.3f F50 %1.3f%n", WordUtils.padRight(sTokLabelIndex, 20), 100.0*((double)iCorrectFilt+iCorrectKeep)/iTried, dPrec, dRec, 100.0*iFiltered/iTried, df25, df50);
	}
	
	/** Does a fast binary label look up */
	private static boolean fastLinFilt(int iMod, int iHead, List<List<Boolean>> filts, List<Integer> posRoots) {
		if ((iHead != -1 && filts.get(PieceFilt.NAH.ordinal()).get(iHead)) ||
			(iHead > iMod && filts.get(PieceFilt.HTOL.ordinal()).get(iMod)) ||
			(iHead < iMod && filts.get(PieceFilt.HTOR.ordinal()).get(iMod)) ||
			(iHead != iMod - 1 && filts.get(PieceFilt.HTOL1.ordinal()).get(iMod)) ||
			(iHead != iMod + 1 && filts.get(PieceFilt.HTOR1.ordinal()).get(iMod)) ||
			((iHead > iMod || iMod - iHead > 5) && filts.get(PieceFilt.HTOL5.ordinal()).get(iMod)) ||
			((iHead < iMod || iHead - iMod > 5) && filts.get(PieceFilt.HTOR5.ordinal()).get(iMod))) {
			return true;
		}
		// The pair is also removed if any of its possible roots has a true ROOT label.
		List<Boolean> root = filts.get(PieceFilt.ROOT.ordinal());
		for (int i : posRoots) {
			if (root.get(i)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prints each token feature line with one extra feature that holds the natural log of its
	 * sentence's length. The tree file must cover at least as many tokens as the feature file has
	 * lines.
	 */
	public static void AugmentTokFeatsWithSentLen(String sTreeFile, String sTokFeatFile, String sFeatList) {
		List<Integer> lens = new ArrayList<Integer>();
		for (String sLine : new FileEnum(sTreeFile)) {
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			for (int i = 0; i < dt.length(); i++) {
				lens.add(dt.length());
			}
		}
		System.err.println("Read for "+lens.size()+" tokens");
		int iMaxFeat = 0;
		for (String sLine : new FileEnum(sFeatList)) {
			iMaxFeat++;
		}
		int i = 0;
		for (String sLine : new FileEnum(sTokFeatFile)) {
			// The new feature's id equals the number of lines in the feature list. A 20-token
			// sentence adds value ln 20 ≈ 2.9957 to each of its tokens.
			System.out.printf("%s %s:%1.4f%n", sLine, iMaxFeat, Math.log(lens.get(i)));
			i++;
		}
		System.err.println("Printed "+i+" tokens");
	}
	
	/** Calculate reduction and coverage stats for a list of possible heads
	 * 
	 * @param sTreeFile (IN) gold trees
	 * @param sFiltFile (IN) tab delim list of all possible heads per token
	 */
	public static void CalcRedCov(String sTreeFile, String sFiltFile) {
		// Reads sentence trees alongside the matching line of a tab-separated file of allowed
		// heads per token, and scores that head list as a pair filter.
		int iTried = 0;
		int iCorrectFilt = 0;
		int iKeep = 0;
		int iCorrectKeep = 0;
		int iGuessedKeep = 0;
		int iFiltered = 0;
		
		for (Pair<String,String> pss : PairEnum.of(new FileEnum(sTreeFile), new FileEnum(sFiltFile))) {
			DepTree dt = new DepTree(pss.fst);
			dt.stripRoot();
			List<List<Integer>> lliHeads = new ArrayList<List<Integer>>();
			for (String sTab : pss.snd.split("\t")) {
				List<Integer> liHeads = new ArrayList<Integer>();
				// An entry "k:h1,h2" places the list at 0-based index k-1, padding any skipped
				// tokens with empty lists. A bare entry applies to the next token, and an empty
				// bare entry allows no heads. Heads are 1-based, so 0 becomes -1, the root; for
				// example, "3:0,2" gives token 2 the heads [-1, 1].
				if (sTab.contains(":")) {
					int iIndex = Integer.parseInt(sTab.split(":")[0]) - 1;
					while (lliHeads.size() < iIndex) {
						lliHeads.add(new ArrayList<Integer>());
					}
					lliHeads.add(liHeads);
					for (String sComma : sTab.split(":")[1].split(",")) {
						liHeads.add(Integer.parseInt(sComma) - 1);
					}
				}
				else {
					lliHeads.add(liHeads);
					if (!sTab.isEmpty()) {
						for (String sComma : sTab.split(",")) {
							liHeads.add(Integer.parseInt(sComma) - 1);
						}
					}
				}
			}
			for (int i = 0; i < dt.length(); i++) {
				for (int j = -1; j < dt.length(); j++) {
					if (i == j) {
						continue;
					}
					boolean bTrueLink = j == dt.head(i);

					// A pair is kept only if its candidate head appears in the modifier's list, so
					// every token in the tree needs an entry.
					boolean bFilt = !lliHeads.get(i).contains(j);
					if (bTrueLink) {
						iKeep++;
					}
					if (!bFilt) {
						iGuessedKeep++;
					}
					else {
						iFiltered++;
					}
					if (bFilt && !bTrueLink) {
						iCorrectFilt++;
					}
					if (!bFilt && bTrueLink == !bFilt) {
						iCorrectKeep++;
					}
					iTried++;
				}
			}
		}
		// The metrics match FastLinTest. The suffix shows kept pairs over all pairs tried.
		double dPrec = (100.0 * iCorrectKeep / iGuessedKeep);
		double dRec = (100.0 * iCorrectKeep / iKeep);
		double dX = 25.0;
		double df25 = (1+dX*dX)*(dPrec*dRec)/((dX*dX*dPrec)+dRec);
		dX = 50.0;
		double df50 = (1+dX*dX)*(dPrec*dRec)/((dX*dX*dPrec)+dRec);
		System.err.printf("CF %s  CK %s  K %s T %s%n", iCorrectFilt, iCorrectKeep, iKeep, iTried);
		System.err.printf("%s A %1.1f  P %1.2f  R %1.2f  Filt %1.1f  F25 %1.3f F50 %1.3f (%s/%s)%n", WordUtils.padLeft(sFiltFile, 32), 100.0*((double)iCorrectFilt+iCorrectKeep)/iTried, dPrec, dRec, 100.0*iFiltered/iTried, df25, df50, iTried-iFiltered, iTried);
	}

	/** Run a trained model on a test set of trees */
	public static void FullTest(String sTreeFile, String sTokFeatFile, String sFeatList, String sModelFile, String sNAR_Model, boolean bRules) {
		// Scores a trained latent filter model on gold trees. Pairs not removed by the optional
		// tag rules are classified by the decoder, and each wrongly removed gold link is charged
		// to the latent filter the decoder chose.
		int iTried = 0;
		int iCorrectFilt = 0;
		int iKeep = 0;
		int iCorrectKeep = 0;
		int iOffset = 0;
		int iTotalRoots = 0;
		int iCountedRoots = 0;
		int iGuessedKeep = 0;
		int iFiltered = 0;
		
		// "BIAS" takes the first vocabulary slot, so voc.size() is one more than the number of
		// feature-list lines, the same block width the trainers use.
		IVocab<String> voc = new Vocabulary<String>();
		voc.lookupIndex("BIAS");
		for (String sLine : new FileEnum(sFeatList)) {
			voc.lookupIndex(sLine);
		}
		Pair<Integer, List<IFeatures>> pil = getFeatures(sTokFeatFile);
		List<IFeatures> lTokFeats = pil.snd;
		int iNumLat = PieceFilt.values().length - 1;
		IWeights wv = new SimpleWeights(sModelFile);
		PieceDecoder dec = new PieceDecoder(iNumLat, voc.size(), 1.0, lTokFeats, PrimalDual.SVMView(0.0, wv), new Random(0L));
		SimpleWeights narFilt = new SimpleWeights(sNAR_Model);
		
		Counter<PieceFilt> errorCount = new Counter<PieceFilt>();
		
		for (String sLine : new FileEnum(sTreeFile)) {
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			
			// With rules on, a token is barred as root if its tag is in notAHead or the NAR model
			// scores it above 0. With rules off, only the possibleRoot tags may be root.
			boolean[] rgbPosRoots = new boolean[dt.length()];
			for (int i = 0; i < dt.length(); i++) {
				int toki = i + iOffset;
				IFeatures feats = lTokFeats.get(toki);
				
				if (bRules && (notAHead.contains(dt.sentence().tag(i)) || narFilt.score(feats) > 0.0)) { 
					rgbPosRoots[i] = false;
				}
				else if (!bRules && !possibleRoot.contains(dt.sentence().tag(i))) {
					rgbPosRoots[i] = false;
				}
				else {
					rgbPosRoots[i] = true;
				}
			}
			
			for (int i = 0; i < dt.length(); i++) {
				for (int j = -1; j < dt.length(); j++) {
					if (i == j) {
						continue;
					}
					int toki = i+iOffset;
					int tokj = j+iOffset;
					if (j == -1) {
						tokj = -1;
					}
					boolean bTrueLink = j == dt.head(i);

					// With rules off, every pair goes to the decoder.
					boolean bFilt = bRules && ruleFilter(i, j, dt.sentence());
					
					if (!bFilt) {
						List<Integer> posRoots = PieceDecoder.possibleRoots(i, j, iOffset, rgbPosRoots);
						iTotalRoots += posRoots.size();
						iCountedRoots++;
						// The label is !bTrueLink, so true means the pair should be removed. NONE
						// is only a placeholder latent value.
						PieceExample dGold = new PieceExample(new PiecePattern(toki, tokj, posRoots), !bTrueLink, new PieceLatent(PieceFilt.NONE), new DepTreeFacts(dt, iOffset));
						PieceExample dResp = dec.classifyStructExample(dGold.x(), 0.0);
						bFilt = dResp.y();
						// Counts how often each filter type wrongly removed a gold link.
						if (bTrueLink && dResp.y()) {
							errorCount.increment(dResp.z().filt);
						}
					}
					if (bTrueLink) {
						iKeep++;
					}
					if (!bFilt) {
						iGuessedKeep++;
					}
					else {
						iFiltered++;
					}
					if (bFilt && !bTrueLink) {
						iCorrectFilt++;
					}
					if (!bFilt && bTrueLink == !bFilt) {
						iCorrectKeep++;
					}
					iTried++;
				}
			}
			iOffset += dt.length();
		}
		// Prints the error count of every filter except NONE, followed by the average number of
		// possible roots per decoded pair.
		for (PieceFilt f : PieceFilt.values()) {
			if (f != PieceFilt.NONE) {
				System.err.print(WordUtils.padRight(String.format("%s:%s", f, errorCount.count(f)), 8)+"  ");
			}
		}
		System.err.println();
		System.err.printf("Considered on average %1.4f roots %n", (double)iTotalRoots/iCountedRoots);
		double dPrec = (100.0 * iCorrectKeep / iGuessedKeep);
		double dRec = (100.0 * iCorrectKeep / iKeep);
		double dX = 25.0;
		double df25 = (1+dX*dX)*(dPrec*dRec)/((dX*dX*dPrec)+dRec);
		dX = 50.0;
		double df50 = (1+dX*dX)*(dPrec*dRec)/((dX*dX*dPrec)+dRec);
		System.err.printf("CF %s  CK %s  K %s T %s%n", iCorrectFilt, iCorrectKeep, iKeep, iTried);
		System.err.printf("%s A %1.1f  P %1.2f  R %1.2f  Filt %1.1f  F25 %1.3f F50 %1.3f (%s/%s)%n", WordUtils.padLeft(sModelFile, 32), 100.0*((double)iCorrectFilt+iCorrectKeep)/iTried, dPrec, dRec, 100.0*iFiltered/iTried, df25, df50, iTried-iFiltered, iTried);
	}

	/** Convert raw tree data to pair examples */
	public static void TreeToPairs(String sTreeFile, String sNARFile, int iMax) {
		// Turns gold trees into the pair example file. It prints a count line, then for each
		// sentence its tree line followed by one line per candidate pair: modifier id, head id (-1
		// for root), label, comma-joined filters, comma-joined possible roots and gold root id.
		// Summary statistics go to stderr.
		List<String> toPrint = new ArrayList<String>();
		int iOffSet = 0;
		int iTrueLinks = 0;
		int iNumExamples = 0;
		int iNumPairs = 0;
		int iNumFilterable = 0;
		int iNumNegs = 0;
		int iNumChoices = 0;
		int iNumRoots = 0;
		int iNumPrinted = 0;
		Counter<PieceFilt> numFiltered = new Counter<PieceFilt>(); 
		
		// Load NAR
		List<Boolean> nar = new ArrayList<Boolean>();
		// Gaps in the NAR file are filled with true. A label of 1 marks a token that cannot be
		// root.
		for (String sLine : new FileEnum(sNARFile)) {
			String[] rgsToks = sLine.split("\t");
			int iTokId = Integer.parseInt(rgsToks[0]);
			int iLabel = Integer.parseInt(rgsToks[1]);
			while (nar.size() < iTokId) {
				nar.add(true);
			}
			nar.add(iLabel == 1);
		}
		
		for (String sLine : new FileEnum(sTreeFile)) {
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			
			// Marks every token that heads at least one other token in the gold tree.
			boolean[] isAHead = new boolean[dt.length()];
			Arrays.fill(isAHead, false);
			for (int i = 0; i < dt.length(); i++) {
				if (dt.head(i) != -1) {
					isAHead[dt.head(i)] = true;
				}
			}
			
			boolean[] rgbPosRoots = new boolean[dt.length()];
			int iRoot = -1;
			for (int i = 0; i < dt.length(); i++) {
				int toki = i + iOffSet;
				// With no NAR data, every token may be root. Otherwise a token may be root only if
				// it lies within the NAR list and is not marked 1. iRoot records the gold root's
				// global id.
				if (nar.size() == 0 ||
						(toki < nar.size() && !nar.get(toki))) {
					rgbPosRoots[i] = true;
				}
				else {
					rgbPosRoots[i] = false;
				}
				if (dt.head(i) == -1) {
					iRoot = toki;
				}
			}

			// iMax is checked once per modifier, so after the cap is reached the current modifier
			// still emits all its candidates. Later sentences advance the offset but add nothing.
			if (iNumExamples < iMax) {
				toPrint.add(sLine);
			}
			for (int i = 0; i < dt.length() && iNumExamples < iMax; i++) {
				for (int j = -1; j < dt.length(); j++) {
					if (i == j) {
						continue;
					}
					
					// A pair counts as filterable when a latent filter or a tag rule would remove
					// it.
					List<Integer> liRoots = PieceDecoder.possibleRoots(i, j, iOffSet, rgbPosRoots);
					if (!canFilter(i, j, dt, isAHead, iRoot, liRoots).isEmpty() || ruleFilter(i, j, dt.sentence())) {
						iNumFilterable++;
					}
					boolean bTrueLink = j == dt.head(i);
						// A gold link can carry only ROOT, so when that is absent NONE is added;
						// every printed example then names at least one filter.
						List<PieceFilt> lFilts = canFilter(i, j, dt, isAHead, iRoot, liRoots);
						if (lFilts.isEmpty() && bTrueLink) {
							lFilts.add(PieceFilt.NONE);
						}
						for (PieceFilt p : lFilts) {
							numFiltered.increment(p);
						}
						// bTrueLink equals j == dt.head(i), so this test holds for every pair and
						// each pair is printed. A gold link gets label -1 and every other pair
						// gets 1.
						if (j == dt.head(i) || !bTrueLink) {
							if (j != -1) {
								toPrint.add(String.format("%s %s %s %s %s %s", i+iOffSet, j+iOffSet, bTrueLink?-1:1, TokUtils.appendTokens(lFilts, ","), TokUtils.appendTokens(liRoots, ","), iRoot));
							}
							else {
								toPrint.add(String.format("%s %s %s %s %s %s", i+iOffSet, j, bTrueLink?-1:1, TokUtils.appendTokens(lFilts, ","), TokUtils.appendTokens(liRoots, ","), iRoot));
							}
							iNumPrinted++;
						}
						if (j == dt.head(i)) {
							iTrueLinks++;
						}
						if (bTrueLink) {
							iNumNegs++;
						}
						iNumRoots += liRoots.size();
						iNumExamples++;
						iNumChoices += lFilts.size();
						iNumPairs++;
				}
			}
			iOffSet += dt.length();
		}
		// Each filter's share is taken over all pairs. "Negatives" counts gold links, which are
		// the -1 lines. The maximum reduction treats every non-gold pair as removed.
		for (PieceFilt p : PieceFilt.values()) {
			System.err.printf("%s : %1.1f%n", p, (100.0 * numFiltered.count(p) / iNumExamples));
		}
		System.err.printf("Employed on average %1.4f roots per example%n", (double)iNumRoots/iNumExamples);
		System.err.printf("Caught %s true links%n", iTrueLinks);
		System.err.printf("Negatives account for %1.4f%n", (double)iNumNegs/iNumExamples);
		System.err.printf("Average number of latent filters: %1.4f%n", (double)iNumChoices/(double)iNumExamples);
		System.err.printf("Max reduction: %1.4f%n", (double)(iNumPairs-iTrueLinks)/iNumPairs);
		System.err.printf("Lin orcale reduction: %1.4f%n", (double)iNumFilterable/iNumPairs);
		// The count covers pair lines only; tree lines are not counted.
		System.out.println(iNumPrinted);
		for (String sLine : toPrint) {
			System.out.println(sLine);
		}
	}

	/** Just test the geometric distribution sampler */
	public static void TestGeo() {
		// Draws 100000 samples, adding 1 to each. The estimated p is the reciprocal of the mean,
		// so a mean of 100 prints 0.01.
		int iSum = 0;
		int iNum = 100000;
		double p = 0.01;
		Random r = new Random(1L);
		for (int i = 0; i < iNum; i++) {
			int k = MathUtils.sample_geometric(p, r) + 1;
			iSum += k;
		}
		System.err.println("Avg k: "+iSum / (double)iNum);
		System.err.println("Estimated p: "+iNum / (double)iSum);
	}

	/** Create labeled data for NAR */
	public static void RootLabels(String sTreeFile, boolean bNotARoot, boolean bRule) {
		// Writes "tokenId<tab>±1" root labels for NAR training. In rule mode, tokens with a
		// notAHead tag are skipped and not counted.
		int iOffset = 0;
		int iPos = 0;
		int iNeg = 0;
		for (String sLine : new FileEnum(sTreeFile)) {
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			for (int i = 0; i < dt.length(); i++) {
				if (bRule && notAHead.contains(dt.sentence().tag(i))) {
					continue;
				}
				// With bNotARoot the class starts at 1, so the gold root becomes -1 and other
				// tokens 1. Without it, the signs are reversed.
				int iClass = -1;
				if (bNotARoot) {
					iClass = 1;
				}
				if (dt.head(i) == -1) {
					iClass *= -1;
				}
				if (iClass == 1) {
					iPos++;
				}
				else {
					iNeg++;
				}
				// In rule mode every token that was not skipped is printed. Otherwise only
				// possibleRoot tags are printed, though all tokens were already counted.
				if (bRule || possibleRoot.contains(dt.sentence().tag(i))) {
					System.out.printf("%s\t%s%n", i+iOffset, iClass);
				}
			}
			iOffset += dt.length();
		}
		System.err.printf("Found %s positives and %s negatives%n", iPos, iNeg);
	}
	
	/** Create labeled data for NAH */
	public static void NAHLabels(String sTreeFile, boolean bRule) {
		// Writes "tokenId<tab>±1<tab>tag" labels, with 1 for tokens that head nothing. The tag
		// rule's precision and recall at spotting such tokens is reported.
		int iOffset = 0;
		int iCorrectFilt = 0;
		int iFilt = 0;
		int iProposedFilt = 0;
		for (String sLine : new FileEnum(sTreeFile)) {
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			boolean[] nah = new boolean[dt.length()];
			Arrays.fill(nah, true);
			for (int i = 0; i < dt.length(); i++) {
				if (dt.head(i) != -1) {
					nah[dt.head(i)] = false;
				}
			}
			// Rule-flagged tokens are counted as proposed filters instead of being printed.
			// Without rules nothing is proposed, so the printed precision is NaN.
			for (int i = 0; i < dt.length(); i++) {
				if (bRule && notAHead.contains(dt.sentence().tag(i))) {
					iProposedFilt++;
				}
				else {
					System.out.printf("%s\t%s\t%s%n", i+iOffset, nah[i]?1:-1, dt.sentence().tag(i));
				}
				if (nah[i]) {
					iFilt++;
					if (bRule && notAHead.contains(dt.sentence().tag(i))) {
						iCorrectFilt++;
					}
				}
			}
			iOffset += dt.length();
		}
		System.err.printf("Prec %1.4f, Rec %1.4f%n", (double)iCorrectFilt / iProposedFilt, (double)iCorrectFilt / iFilt);
	}
	
	/** Create labeled data for HTOL */
	public static void HtolLabels(String sTreeFile, int iDist, boolean bRule) {
		// A token is labelled 1 when its gold head lies 1 to iDist tokens to its left. The root
		// (-1) counts as left, so a root at index 0 gets 1 whenever iDist ≥ 1. Rule mode skips
		// noHeadToRight tags.
		int iOffset = 0;
		for (String sLine : new FileEnum(sTreeFile)) {
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			for (int i = 0; i < dt.length(); i++) {
				if (bRule && noHeadToRight.contains(dt.sentence().tag(i))) {
					continue;
				}
				System.out.printf("%s\t%s%n", i+iOffset, dt.head(i) < i && i - dt.head(i) <= iDist ? 1 : -1);
			}
			iOffset += dt.length();
		}
	}
	
	/** Create labeled data for HTOR */
	public static void HtorLabels(String sTreeFile, int iDist, boolean bRule) {
		// A token is labelled 1 when its gold head lies 1 to iDist tokens to its right; the root
		// is never right. Rule mode skips noHeadToLeft tags.
		int iOffset = 0;
		for (String sLine : new FileEnum(sTreeFile)) {
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			for (int i = 0; i < dt.length(); i++) {
				if (bRule && noHeadToLeft.contains(dt.sentence().tag(i))) {
					continue;
				}
				System.out.printf("%s\t%s%n", i+iOffset, dt.head(i) > i && dt.head(i) - i <= iDist ? 1 : -1);
			}
			iOffset += dt.length();
		}
	}
	
	/** Train svm binary classifier */
	public static void TrainBinary(String sTokFeatFile, String sExampleFile, int iPercepIt, double dLambda, double dNegFactor, double dNegCost, double dPosCost, String sModelOut) throws IOException {
		// Trains a Pegasos binary model on token labels, drawing positives and negatives from
		// separate lists with replacement, and uses part of that same stream as dev.
		List<BinaryInstance> lPos = new ArrayList<BinaryInstance>();
		List<BinaryInstance> lNeg = new ArrayList<BinaryInstance>();		
		List<List<BinaryInstance>> lAll = new ArrayList<List<BinaryInstance>>();
		lAll.add(lPos);
		lAll.add(lNeg);
		List<BinaryInstance> lDev = new ArrayList<BinaryInstance>();
		Random r = new Random(0L);
		
		Pair<Integer, List<IFeatures>> pil = getFeatures(sTokFeatFile);
		int iMaxFeat = pil.fst;
		List<IFeatures> lTokFeats = pil.snd;
		
		for (String sLine : new FileEnum(sExampleFile)) {
			String[] rgsToks = sLine.split("\t");
			assert rgsToks.length == 2;
			int iTok = Integer.parseInt(rgsToks[0]);
			int iLabel = Integer.parseInt(rgsToks[1]);
			boolean bLabel = iLabel == 1;
			double dCost = 1.0;
			if (bLabel) {
				dCost = dPosCost;
			}
			else {
				dCost = dNegCost;
			}
			BinaryInstance inst = new BinaryInstance(lTokFeats.get(iTok), bLabel, dCost, lNeg.size());
			if (bLabel) {
				lPos.add(inst);
			}
			else {
				lNeg.add(inst);
			}
		}
		// The list weights are 1.0 for positives and dNegFactor for negatives, matching the order
		// of lAll.
		IExSampler<BinaryInstance> train = new ReplacementExSampler<BinaryInstance>(lAll, r, new double[]{1.0, dNegFactor});
		
		// One item is added before the check, so dev holds iDevTotal+1 samples; 95 examples give
		// iDevTotal 9 and 10 dev items.
		int iDevTotal = (lPos.size()+lNeg.size())/10;
		int iDev = 0;
		for (BinaryInstance b : train) {
			lDev.add(b);
			if (++iDev > iDevTotal) {
				break;
			}
		}
		IExSampler<BinaryInstance> dev = new ListExSampler<BinaryInstance>(lDev);
		
		// The dimension iMaxFeat+1 covers feature ids 0 through iMaxFeat.
		Pegasos wv = new Pegasos(iMaxFeat+1, dLambda);
		Pair<Integer, Double> pid = BinaryPATrainer.train(wv, train, dev, iPercepIt, sModelOut);
		System.err.printf("i=%s, obj=%1.6f%n", pid.fst, pid.snd);
	}
	
	/** Train eg binary classifier */
	public static void TrainEGBinary(String sTokFeatFile, String sExampleFile, int iNumIt, double dEta, double dC, double dPosCost, String sModelOut) throws IOException {
		// Positive examples cost dPosCost and negatives 1.0; each instance carries its line
		// position. Training is on a shuffled order and evaluation on the full list.
		Random r = new Random(0L);
		
		Pair<Integer, List<IFeatures>> pil = getFeatures(sTokFeatFile);
		int iMaxFeat = pil.fst;
		List<IFeatures> lTokFeats = pil.snd;
		
		List<BinaryInstance> lAll = new ArrayList<BinaryInstance>();
		int iNumExamples = 0;
		for (String sLine : new FileEnum(sExampleFile)) {
			String[] rgsToks = sLine.split("\t");
			assert rgsToks.length >= 2;
			int iTok = Integer.parseInt(rgsToks[0]);
			int iLabel = Integer.parseInt(rgsToks[1]);
			boolean bLabel = iLabel == 1;
			double dCost = 1.0;
			if (bLabel) {
				dCost = dPosCost;
			}
			BinaryInstance inst = new BinaryInstance(lTokFeats.get(iTok), bLabel, dCost, iNumExamples++);
			lAll.add(inst);
		}
		IExSampler<BinaryInstance> train = new ShuffleListExSampler<BinaryInstance>(lAll, r);
		
		IExSampler<BinaryInstance> dev = new ListExSampler<BinaryInstance>(lAll);
		PrimalDual wv = PrimalDual.SVM(dC, iMaxFeat+1);
		BinaryEGTrainer.train(wv, train, dev, dEta, iNumIt, sModelOut);
	}
	
	/** Train dale binary classifier */
	public static void TrainDaleBinary(String sTokFeatFile, String sExampleFile, double dC, double dPosCost, String sModelOut) throws IOException {
		// Same loading and costs as TrainEGBinary, but trained with the Dale trainer.
		Random r = new Random(0L);
		
		Pair<Integer, List<IFeatures>> pil = getFeatures(sTokFeatFile);
		int iMaxFeat = pil.fst;
		List<IFeatures> lTokFeats = pil.snd;
		
		List<BinaryInstance> lAll = new ArrayList<BinaryInstance>();
		int iNumExamples = 0;
		for (String sLine : new FileEnum(sExampleFile)) {
			String[] rgsToks = sLine.split("\t");
			assert rgsToks.length >= 2;
			int iTok = Integer.parseInt(rgsToks[0]);
			int iLabel = Integer.parseInt(rgsToks[1]);
			boolean bLabel = iLabel == 1;
			double dCost = 1.0;
			if (bLabel) {
				dCost = dPosCost;
			}
			BinaryInstance inst = new BinaryInstance(lTokFeats.get(iTok), bLabel, dCost, iNumExamples++);
			lAll.add(inst);
		}
		IExSampler<BinaryInstance> train = new ShuffleListExSampler<BinaryInstance>(lAll, r);
		
		IExSampler<BinaryInstance> dev = new ListExSampler<BinaryInstance>(lAll);
		PrimalDual wv = PrimalDual.SVM(dC, iMaxFeat+1);
		BinaryDaleTrainer.train(wv, train, dev, true, sModelOut);
	}
	
	/** Train svm binary classifier using crossfold */
	public static void CrossfoldTrainBinary(String sTokFeatFile, String sExampleFile, int iPercepIt, double dLambda, double dNegFactor, String sModelOut) throws IOException {
		// Runs 10-fold cross-validation. For each fold it trains on sampled training data, saves
		// the model as sModelOut.fold, reloads it and prints the sign of each test token's score.
		Random r = new Random(0L);
		double dCost = 1.0;
		int iNumFolds = 10;
		
		int iCorrectFilt = 0;
		int iFilt = 0;
		int iProposedFilt = 0;
		int iRight = 0;
		int iTried = 0;
		
		Pair<Integer, List<IFeatures>> pil = getFeatures(sTokFeatFile);
		int iMaxFeat = pil.fst;
		List<IFeatures> lTokFeats = pil.snd;
		
		List<BinaryInstance> lAll = new ArrayList<BinaryInstance>();
		List<Integer> lTokIds = new ArrayList<Integer>();
		for (String sLine : new FileEnum(sExampleFile)) {
			String[] rgsToks = sLine.split("\t");
			assert rgsToks.length == 2;
			int iTok = Integer.parseInt(rgsToks[0]);
			int iLabel = Integer.parseInt(rgsToks[1]);
			boolean bLabel = iLabel == 1;
			BinaryInstance inst = new BinaryInstance(lTokFeats.get(iTok), bLabel, dCost, lAll.size());
			lAll.add(inst);
			lTokIds.add(iTok);
		}
		
		// iTok runs across all folds, so the printed ids match only if the folds' test lists,
		// taken in fold order, follow lAll's order.
		int iTok = 0;
		for (int iFold = 0; iFold < iNumFolds; iFold++) {
			MakeFolds.Instance<BinaryInstance> fold = MakeFolds.make(lAll, iFold, iNumFolds, 0);
		
			List<BinaryInstance> lPos = new ArrayList<BinaryInstance>();
			List<BinaryInstance> lNeg = new ArrayList<BinaryInstance>();		
			List<List<BinaryInstance>> lBoth = new ArrayList<List<BinaryInstance>>();
			lBoth.add(lPos);
			lBoth.add(lNeg);
			for (BinaryInstance bi : fold.lTrain) {
				if (bi.y()) {
					lPos.add(bi);
				}
				else {
					lNeg.add(bi);
				}
			}
			// Each fold resamples its own training part with positive and negative weights 1.0 and
			// dNegFactor.
			IExSampler<BinaryInstance> train = new ReplacementExSampler<BinaryInstance>(lBoth, r, new double[]{1.0, dNegFactor});
		
			List<BinaryInstance> lDev = new ArrayList<BinaryInstance>();
			int iDevTotal = (lPos.size()+lNeg.size())/10;
			int iDev = 0;
			for (BinaryInstance b : train) {
				lDev.add(b);
				if (++iDev > iDevTotal) {
					break;
				}
			}
			IExSampler<BinaryInstance> dev = new ListExSampler<BinaryInstance>(lDev);
			
			String sModelOutFold = sModelOut + "." + iFold;
			Pegasos wv = new Pegasos(iMaxFeat+1, dLambda);
			Pair<Integer, Double> pid = BinaryPATrainer.train(wv, train, dev, iPercepIt, sModelOutFold);
			System.err.printf("fold=%s, i=%s, obj=%1.6f%n", iFold, pid.fst, pid.snd);
			// Run model
			wv = new Pegasos(iMaxFeat+1, dLambda, new SimpleWeights(sModelOutFold));
			
			for (BinaryInstance inst : fold.lTest) {
				int iLabel = 1;
				if (!inst.y()) {
					iLabel = -1;
				}
				double dScore = wv.score(inst.fv());
				// The printed label uses a threshold of 0. A score of exactly 0 prints -1 and
				// counts as neither correct nor proposed.
				System.out.println(lTokIds.get(iTok++)+"\t"+(dScore > 0.0 ? 1 : -1));
				if (dScore*iLabel > 0.0) {
					iRight++;
				}
				if (dScore > 0.0 && iLabel > 0) {
					iCorrectFilt++;
				}
				if (dScore > 0.0) {
					iProposedFilt++;
				}
				if (iLabel > 0) {
					iFilt++;
				}
				iTried++;
			}
		}
		System.err.printf("Accuracy: %1.4f, Precision: %1.4f, Recall: %1.4f%n", (double)iRight / iTried, (double)iCorrectFilt / iProposedFilt, (double)iCorrectFilt / iFilt);
	}
	
	/** Run trained svm binary classifier on test data */
	public static void TestBinary(String sTokFeatFile, String sExampleFile, String sModel, String sBlockingModel, double dThresh, String sResultsOut) {
		// Scores a binary filter model, letting a second model veto it: a positive blocker score
		// stops a filter from being counted. Each token's sign is written to sResultsOut, and
		// accuracy, precision, recall and the blocker's recall on negatives are printed.
		int iCorrectFilt = 0;
		int iFilt = 0;
		int iProposedFilt = 0;
		int iRight = 0;
		int iTried = 0;
		int iBlocked = 0;
		int iShouldBlock = 0;
		
		Pair<Integer, List<IFeatures>> pil = getFeatures(sTokFeatFile);
		List<IFeatures> lTokFeats = pil.snd;
		
		IWeights wv = new SimpleWeights(sModel);
		IWeights blocker = new SimpleWeights(sBlockingModel);
		
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sResultsOut));
			for (String sLine : new FileEnum(sExampleFile)) {
				String[] rgsToks = sLine.split("\t");
				assert rgsToks.length == 2;
				int iTok = Integer.parseInt(rgsToks[0]);
				int iLabel = Integer.parseInt(rgsToks[1]);
				boolean bLabel = iLabel == 1;
				BinaryInstance inst = new BinaryInstance(lTokFeats.get(iTok), bLabel, 1.0, 0);
				double dScore = wv.score(inst.fv());
				double dBlock = blocker.score(inst.fv());
				pw.println(iTok+"\t"+(dScore > 0.0 ? 1 : -1));
				if (dScore*iLabel > 0.0) {
					iRight++;
				}
				// Filtering counts need the blocker score ≤ 0 and a score above dThresh. Accuracy
				// and the written labels ignore both conditions and use the sign of the score.
				if (dBlock <= 0.0 && dScore > dThresh && iLabel > 0) {
					iCorrectFilt++;
				}
				if (dBlock <= 0.0 && dScore > dThresh) {
					iProposedFilt++;
				}
				if (dBlock > 0.0 && iLabel <= 0) {
					iBlocked++;
				}
				if (iLabel > 0) {
					iFilt++;
				}
				else {
					iShouldBlock++;
				}
				iTried++;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			if (pw != null) {
				pw.close();
			}
		}
		System.err.printf("%s Accuracy: %1.4f Precision: %1.4f Recall: %1.4f Blocker Recall: %1.4f %n", WordUtils.padLeft(sModel, 32), (double)iRight / iTried, (double)iCorrectFilt / iProposedFilt, (double)iCorrectFilt / iFilt, (double)iBlocked / iShouldBlock);
	}
	
	/** Convert a single lin binary weight file to the myModel format */
	public static void BinWgtToMyWgt(String sFile, String sFilt, String sFeatList) {
		// Places one filter's weight file into its block of the combined layout. The block width
		// is the feature-list line count plus 1.
		int iNumLines = 1;
		for (String sLine : new FileEnum(sFeatList)) {
			iNumLines++;
		}
		System.err.printf("Using %s features%n", iNumLines);
		Map<PieceFilt, List<Double>> classifiers = new HashMap<PieceFilt, List<Double>>();
		for (PieceFilt p : PieceFilt.values()) {
			if (!p.equals(PieceFilt.NONE)) {
				classifiers.put(p, new ArrayList<Double>());
			}
		}
		PieceFilt p = PieceFilt.valueOf(sFilt);
		List<Double> lWeights = classifiers.get(p);
		// Indices must arrive in increasing order without repeats. Each weight is appended after
		// zero-padding up to its index, so out-of-order input shifts later weights.
		for (String sLine : new FileEnum(sFile)) {
			String[] rgsToks = sLine.split("\t");
			int iIndex = Integer.parseInt(rgsToks[0]); 
			double dWeight = Double.parseDouble(rgsToks[1]);
			while (lWeights.size() < iIndex) {
				lWeights.add(0.0);
			}
			lWeights.add(dWeight);
		}
		for (PieceFilt p1 : PieceFilt.values()) {
			if (p1.equals(PieceFilt.NONE)) {
				continue;
			}
			List<Double> lVals = classifiers.get(p1);
			if (!lVals.isEmpty()) {
				System.err.println(p1.ordinal()-1+" : "+lVals.size());
				for (int i = 0; i < lVals.size(); i++) {
					// Local index i is shifted by the block width times (ordinal-1). With a width
					// of 1001, a filter of ordinal 3 starts at 2002.
					System.out.printf("%s\t%1.4f%n", (i)+iNumLines*(p1.ordinal()-1), lVals.get(i));
				}
			}
		}
	}
	
	/** Convert my binary weight files to my myModel format */
	public static void MultiBinWgtToMyWgt(String sWgtFile, String sFeatList) {
		// Merges one weight file per filter, read from "FILTER<tab>path" lines, into a single
		// combined file. The same ordering rule applies.
		int iNumLines = 1;
		for (String sLine : new FileEnum(sFeatList)) {
			iNumLines++;
		}
		System.err.printf("Using %s features%n", iNumLines);
		Map<PieceFilt, List<Double>> classifiers = new HashMap<PieceFilt, List<Double>>();
		for (PieceFilt p : PieceFilt.values()) {
			if (!p.equals(PieceFilt.NONE)) {
				classifiers.put(p, new ArrayList<Double>());
			}
		}
		for (String sLine1 : new FileEnum(sWgtFile)) {
			String[] rgsToks1 = sLine1.split("\t");
			PieceFilt p = PieceFilt.valueOf(rgsToks1[0]);
			String sFile = rgsToks1[1];
			List<Double> lWeights = classifiers.get(p);
			for (String sLine : new FileEnum(sFile)) {
				String[] rgsToks = sLine.split("\\s+");
				// The input indices are already global, so the block offset is removed before
				// padding.
				int iIndex = Integer.parseInt(rgsToks[0]) - iNumLines*(p.ordinal()-1); 
				double dWeight = Double.parseDouble(rgsToks[1]);
				while (lWeights.size() < iIndex) {
					lWeights.add(0.0);
				}
				lWeights.add(dWeight);
			}
		}
		for (PieceFilt p : PieceFilt.values()) {
			if (p.equals(PieceFilt.NONE)) {
				continue;
			}
			List<Double> lVals = classifiers.get(p);
			if (!lVals.isEmpty()) {
				System.err.println(p.ordinal()-1+" : "+lVals.size());
				for (int i = 0; i < lVals.size(); i++) {
					System.out.printf("%s\t%1.4f%n", (i)+iNumLines*(p.ordinal()-1), lVals.get(i));
				}
			}
		}
	}
	
	/** Convert a manual eight-column model to my model format */
	public static void ShaneWgtToMyWgt(String sFile) {
		// Each row holds an id, then eight columns, each assigned to one filter. All eight blocks
		// are written, with the row count as block width.
		Map<PieceFilt, List<Double>> classifiers = new HashMap<PieceFilt, List<Double>>();
		for (PieceFilt p : PieceFilt.values()) {
			if (!p.equals(PieceFilt.NONE)) {
				classifiers.put(p, new ArrayList<Double>());
			}
		}
		for (String sLine : new FileEnum(sFile)) {
			String[] rgsToks = sLine.split("\t");
			double[] rgdVals = new double[8];
			for (int i = 1; i < 9; i++) {
				rgdVals[i-1] = Double.parseDouble(rgsToks[i]);
			}
			classifiers.get(PieceFilt.NAH).add(rgdVals[0]);
			classifiers.get(PieceFilt.HTOL).add(rgdVals[5]);
			classifiers.get(PieceFilt.HTOL1).add(rgdVals[3]);
			classifiers.get(PieceFilt.HTOL5).add(rgdVals[4]);
			classifiers.get(PieceFilt.HTOR).add(rgdVals[2]);
			classifiers.get(PieceFilt.HTOR1).add(rgdVals[6]);
			classifiers.get(PieceFilt.HTOR5).add(rgdVals[7]);
			classifiers.get(PieceFilt.ROOT).add(rgdVals[1]);
		}
		for (PieceFilt p : PieceFilt.values()) {
			if (p.equals(PieceFilt.NONE)) {
				continue;
			}
			List<Double> lVals = classifiers.get(p);
			System.err.println(p.ordinal()-1+" : "+lVals.size());
			for (int i = 0; i < lVals.size(); i++) {
				// The block width is taken from the row count, not from a feature list, so every
				// block has one weight per row.
				System.out.printf("%s\t%1.4f%n", (i)+lVals.size()*(p.ordinal()-1), lVals.get(i));
			}
		}
	}

	/**
	 * Like the eight-column converter, but only for sFilt, with unshifted indices. ROOT is never
	 * filled, so asking for it prints nothing but the size line.
	 */
	public static void ShaneWgtToSingle(String sFile, String sFilt) {
		Map<PieceFilt, List<Double>> classifiers = new HashMap<PieceFilt, List<Double>>();
		for (PieceFilt p : PieceFilt.values()) {
			if (!p.equals(PieceFilt.NONE)) {
				classifiers.put(p, new ArrayList<Double>());
			}
		}
		for (String sLine : new FileEnum(sFile)) {
			String[] rgsToks = sLine.split("\t");
			double[] rgdVals = new double[8];
			for (int i = 1; i < 9; i++) {
				rgdVals[i-1] = Double.parseDouble(rgsToks[i]);
			}
			classifiers.get(PieceFilt.NAH).add(rgdVals[0]);
			classifiers.get(PieceFilt.HTOL).add(rgdVals[5]);
			classifiers.get(PieceFilt.HTOL1).add(rgdVals[3]);
			classifiers.get(PieceFilt.HTOL5).add(rgdVals[4]);
			classifiers.get(PieceFilt.HTOR).add(rgdVals[2]);
			classifiers.get(PieceFilt.HTOR1).add(rgdVals[6]);
			classifiers.get(PieceFilt.HTOR5).add(rgdVals[7]);
		}
		PieceFilt p = PieceFilt.valueOf(sFilt);
		List<Double> lVals = classifiers.get(p);
		System.err.println(p.ordinal()-1+" : "+lVals.size());
		for (int i = 0; i < lVals.size(); i++) {
			System.out.printf("%s\t%1.4f%n", (i), lVals.get(i));
		}
	}
	
	/** Modify my example file to labels that make sense to liblinear */
	public static void MyBinaryToLiblinear(String sFeats, String sBinary) {
		// For each 0-based line of the feature file that has a label, prints the label followed by
		// the line minus its first character. Lines without a label are dropped.
		Map<Integer, Integer> labels = new HashMap<Integer, Integer>();
		for (String sLine : new FileEnum(sBinary)) {
			String[] rgsToks = sLine.split("\t");
			labels.put(Integer.parseInt(rgsToks[0]), Integer.parseInt(rgsToks[1]));
		}
		int iLine = 0;
		for (String sLine : new FileEnum(sFeats)) {
			Integer iLabel = labels.get(iLine);
			if (iLabel != null) {
				System.out.print(iLabel);
				System.out.println(sLine.substring(1));
			}
			iLine++;
		}
	}
	
	/**
	 * Prints one instance weight per label line: dNegWeight for -1 and 1.0 for anything else.
	 */
	public static void MakeLLWeights(String sBinary, double dNegWeight) {
		for (String sLine : new FileEnum(sBinary)) {
			Integer iVal = Integer.parseInt(sLine.split("\t")[1]);
			if (iVal == -1) {
				System.out.println(dNegWeight);
			}
			else {
				System.out.println(1.0);
			}
		}
	}
	
	/** Convert liblinear models to my model form */
	public static void LiblinearToMyModel(String sLiblinear) {
		int iLine = 0;
		int iNumFeats = 0;
		Map<Integer, Double> feats = new TreeMap<Integer, Double>();
		double adj = 1.0;
		for (String sLine : new FileEnum(sLiblinear)) {
			if (iLine == 2 && sLine.split(" ")[2].equals("1")) {
				// Flip the sign when the first label is 1
				adj = -1.0;
			}
			if (iLine == 3) {
				iNumFeats = Integer.parseInt(sLine.split(" ")[1]);
			}
			if (iLine > 5) {
				int iFeat = iLine - 5;
				double dVal = adj * Double.parseDouble(sLine);
				if (iFeat != iNumFeats+1) {
					feats.put(iFeat, dVal);
				}
				else {
					feats.put(0, dVal);
					System.err.println("Bias found "+dVal);
				}
			}
			iLine++;
		}
		for (Integer iFeat : feats.keySet()) {
			System.out.println(iFeat+"\t"+feats.get(iFeat));
		}
	}
	
	/** Compute the norm of each component model in my model format */
	public static void PrintNorms(String sModel, String sFeatList) {
		// Prints each block's squared norm and the first weight read after entering that block,
		// then the total squared norm. The block width is the feature-list line count plus 1.
		int iNumLines = 1;
		for (String sLine : new FileEnum(sFeatList)) {
			iNumLines++;
		}
		int iSubModelSize = iNumLines;
		System.out.printf("Found %s lines, using submodel size of %s%n", iNumLines, iSubModelSize);
		double dSqrdNorm = 0.0;
		double dTotalNorm = 0.0;
		int iNextModel = iSubModelSize;
		int iModel = 0;
		boolean getBias = true;
		double dBias = 0.0;
		for (String sLine : new FileEnum(sModel)) {
			String[] rgsToks = sLine.split("\\s+");
			int iLine = Integer.parseInt(rgsToks[0]);
			double dWeight = Double.parseDouble(rgsToks[1]);

			// Crossing one or more block boundaries prints each finished block, including blocks
			// with no weights, and resets the norm.
			while (iLine >= iNextModel) {
				System.out.printf("%s : %1.4f : %1.4f%n", PieceFilt.getValue(iModel), dSqrdNorm, dBias);
				dSqrdNorm = 0.0;
				iModel++;
				iNextModel = iSubModelSize * (iModel + 1);
				getBias = true;
			}
			if (getBias) {
				dBias = dWeight;
				getBias = false;
			}
			dSqrdNorm += dWeight*dWeight;
			dTotalNorm += dWeight*dWeight;
			iLine++;
		}
		System.out.printf("%s : %1.4f : %1.4f%n", PieceFilt.getValue(iModel), dSqrdNorm, dBias);
		System.out.printf("Total norm is %1.4f%n", dTotalNorm);
	}

	/** Explode a sequential my model */
	public static void SeparateModels(String sModel, String sFeatList, String sPrefix) {
		// Splits a combined model into one file per filter, named prefix.FILTER.model, with
		// indices relative to the block.
		int iSubModelSize = 1;
		for (String sLine : new FileEnum(sFeatList)) {
			iSubModelSize++;
		}
		System.out.printf("Using submodel size of %s%n", iSubModelSize);
		int iNextModel = iSubModelSize;
		int iModel = 0;
		List<Double> lsWeights = new ArrayList<Double>();
		for (String sLine : new FileEnum(sModel)) {
			String[] rgsToks = sLine.split("\\s+");
			int iLine = Integer.parseInt(rgsToks[0]);
			while (iLine >= iNextModel) {
				printModel(lsWeights, sPrefix + "." + PieceFilt.getValue(iModel) + ".model");
				lsWeights = new ArrayList<Double>();
				iModel++;
				iNextModel = iSubModelSize * (iModel + 1);
			}
			double dWeight = Double.parseDouble(rgsToks[1]);
			while (lsWeights.size() <= iLine) {
				lsWeights.add(0.0);
			}
			// The local index is the global index minus iModel times the width. With width 1001,
			// index 2005 falls in block 2 and lands at 3. The list is padded to the global index;
			// this costs only zero entries, which printModel skips.
			lsWeights.set(iLine-iNextModel+iSubModelSize, dWeight);
		}
		printModel(lsWeights, sPrefix + "." + PieceFilt.getValue(iModel) + ".model");
	}

	/**
	 * Writes "index<tab>weight" for each entry that is not almost zero. An IOException is rethrown
	 * unchecked.
	 */
	private static void printModel(List<Double> lsWeights, String sFile) {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sFile));
			int iLine = 0;
			for (Double w : lsWeights) {
				if(!MathUtils.almostEqual(w, 0.0)) {
					pw.println(iLine + "\t" + w);
				}
				iLine++;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	public static void PrintPairVoc(String sFileOut) throws IOException {
		IVocab<String> voc = PieceDecoder.getVoc();
		voc.saveToFile(sFileOut);
	}

	/**
	 * Vocabulary lines are inserted in file order before the weight file is read, so each weight
	 * index is looked up against the list saved by PrintPairVoc.
	 */
	public static void AnnotatePairWeights(String sPairWeights, String sPairVoc) {
		IVocab<String> voc = new Vocabulary<String>();
		for (String sLine : new FileEnum(sPairVoc)) {
			voc.lookupIndex(sLine);
		}
		for (String sLine : new FileEnum(sPairWeights)) {
			String[] rgsToks = sLine.split("\t");
			String sFeat = voc.lookup(Integer.parseInt(rgsToks[0]));
			System.out.printf("%s\t%1.8f%n", WordUtils.padRight(sFeat, 10), Double.parseDouble(rgsToks[1]));
		}
	}

	/**
	 * Rebuilds each token's expected ±1 label for one filter from the pair examples and prints
	 * every token where the binary label file disagrees. Tokens missing from the examples are
	 * taken as 0.
	 */
	public static void CheckExamples(String sExampleFile, String sBinFile, String sFilt) {
		PieceFilt filter = PieceFilt.valueOf(sFilt);
		
		List<Integer> tokValsFromExamlples = new ArrayList<Integer>();
		for (PieceExample p : PieceExample.ReadFromFile(sExampleFile)) {
			int iTok = -1;
			int iVal = 0;
			if (filter == PieceFilt.NAH && p.containsFilter(filter)) {
				iTok = p.x().head();
				iVal = 1;
			}
			else if (filter == PieceFilt.ROOT && p.containsFilter(filter)) {
				iTok = p.goldRoot();
				iVal = 1;
			}
			else if (p.containsFilter(filter)) {
				iTok = p.x().mod();
				iVal = 1;
			}
			else if (!p.y()) {
				if (filter == PieceFilt.NAH && p.x().head() != -1) {
					iTok = p.x().head();
				}
				else if (filter == PieceFilt.HTOL && p.x().head() > p.x().mod()) {
					iTok = p.x().mod();
				}
				else if (filter == PieceFilt.HTOR && p.x().head() < p.x().mod()) {
					iTok = p.x().mod();
				}
				else if (filter == PieceFilt.HTOR && p.x().head() < p.x().mod()) {
					iTok = p.x().mod();
				}
				iVal = -1;
			}
			if (iTok > -1) {
				while (tokValsFromExamlples.size() <= iTok) {
					tokValsFromExamlples.add(0);
				}
				// When examples disagree about a token, a note is printed and the later value
				// wins.
				if (tokValsFromExamlples.get(iTok) != 0 && tokValsFromExamlples.get(iTok) != iVal) {
					System.out.printf("Contradiction for %s, replacing %s with %s%n", iTok, tokValsFromExamlples.get(iTok), iVal);
				}
				tokValsFromExamlples.set(iTok, iVal);
			}
		}
		System.err.println("Loaded example level token assignments for "+filter);
	
		for (String sLine : new FileEnum(sBinFile)) {
			String[] rgsToks = sLine.split("\t");
			int iTok = Integer.parseInt(rgsToks[0]);
			int iVal = Integer.parseInt(rgsToks[1]);
			int iExVal = 0;
			if (iTok < tokValsFromExamlples.size()) {
				iExVal = tokValsFromExamlples.get(iTok);
			}
			if (iVal != iExVal) {
				System.out.printf("Mismatch at token %s, examples say %s, bin says %s %n", iTok, iExVal, iVal);
			}
		}
	}

	public static void CollectMaxes(String sFinal, String sScore, int iNum) {
		// Each filter's log is expected at "FILTER.sFinal".
		for (PieceFilt f : PieceFilt.values()) {
			// PAIR is a latent-only filter with no binary classifier, so it has no log.
			if (f != PieceFilt.NONE && f != PieceFilt.PAIR) {
				System.out.println(PrintMax(f+"."+sFinal, sScore, iNum, true));
			}
		}
	}
	
	/** Parse the log file for the a model's max score */ 
	public static String PrintMax(String sLogFile, String sScore, int iNum, boolean bSilent) {
		// Collects (first field, score) from every line containing sScore, taking the value after
		// the matching token. It returns the top iNum, highest first. For example, "run1/m.log A
		// 91.2" with sScore "A" yields "run1<tab>run1/m.log<tab>91.2".
		List<Pair<String, Double>> lpsd = new ArrayList<Pair<String, Double>>(); 
		for (String sLine : new FileEnum(sLogFile)) {
			if (sLine.contains(sScore)) {
				String[] rgsToks = sLine.trim().split(" ");
				String sFile = rgsToks[0];
				for (int i = 1; i < rgsToks.length; i++) {
					if (rgsToks[i].equals(sScore)) {
						double dScore = Double.parseDouble(rgsToks[i+1]);
						lpsd.add(Pair.of(sFile, dScore));
					}
				}
			}
		}
		Collections.sort(lpsd, new PairSndComparer());
		Collections.reverse(lpsd);
		StringBuilder sb = new StringBuilder(); 
		// At least iNum scored lines must exist, or get throws.
		for (int i = 0; i < iNum; i++) {
			if (i != 0) {
				sb.append(String.format("%n"));
			}
			String sFile = lpsd.get(i).fst;
			Double dScore = lpsd.get(i).snd;
			sb.append(sFile.split("/")[0]+"\t"+sFile+"\t"+dScore);
		}
		if (!bSilent) {
			System.out.println(sb);
		}
		return sb.toString();
	}

	/**
	 * Groups consecutive lines by their first tab field and writes every combination that picks
	 * one line per group to prefix.0, prefix.1 and so on. Groups of 2 and 3 lines give 6 files. A
	 * filter that reappears after another starts a new group.
	 */
	public static void MakeAllCombos(String sOptions, String sPrefix) {
		List<List<String>> source = new ArrayList<List<String>>();
		String sCurFilt = null;
		List<String> lCur = null;
		for (String sLine : new FileEnum(sOptions)) {
			String sFilt = sLine.split("\t")[0];
			if (lCur == null || !sFilt.equals(sCurFilt)) {
				sCurFilt = sFilt;
				lCur = new ArrayList<String>();
				source.add(lCur);
			}
			lCur.add(sLine);
		}
		// Reversing each group makes the stack pop options in file order, so prefix.0 holds the
		// first line of every group.
		for (List<String> ls : source) {
			Collections.reverse(ls);
		}

		int iNumCombos = 0;
		Stack<List<String>> stack = new Stack<List<String>>();
		stack.push(new ArrayList<String>());
		while (!stack.empty()) {
			List<String> cur = stack.pop();
			if (cur.size() >= source.size()) {
				PrintWriter pw = null;
				String sFileOut = sPrefix+"."+iNumCombos;
				try {
					pw = new PrintWriter(new FileWriter(sFileOut));
					for (String s : cur) {
						pw.println(s);
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				finally {
					if (pw != null) {
						pw.close();
					}
				}
				iNumCombos++;
			}
			else {
				for (String s : source.get(cur.size())) {
					List<String> next = new ArrayList<String>(cur);
					next.add(s);
					stack.push(next);
				}
			}
		}
	}

	/**
	 * For each "FILTER<tab>path" line, runs TestBinary with fixed relative paths and the .bm
	 * model, writing the .blabel file that FastLinTest reads.
	 */
	public static void BuildBLabels(String sList) {
		for (String sLine : new FileEnum(sList)) {
			String[] rgsToks = sLine.split("\t");
			String sFilt = rgsToks[0];
			String sFile = rgsToks[1];
			String sbm = WordUtils.changeExtension(sFile, "bm");
			String sblabel = WordUtils.changeExtension(sFile, "blabel");
			TestBinary("data/dev.lin.fvs", sFilt+"/dev."+ "bin.txt", sbm, "empty.model", 0.0, sblabel);
		}
	}

	/**
	 * Averages the weight files sPref.0 through sPref.(iMax-1). iMax must be at least 1, since the
	 * accumulator is only created inside the loop.
	 */
	public static void BuildAverage(String sPref, int iMax, String sOut) throws IOException {
		WeightAccumulator wa = null;
		for (int i = 0; i < iMax; i++) {
			IWeights wv = new SimpleWeights(sPref+"."+i);
			if (wa == null) {
				wa = new WeightAccumulator();
			}
			wa.accumulate(wv);
		}
		wa.average().saveToFile(sOut);
	}

	/**
	 * Moves each weight to the same offset in a block of the new width. With old width 1001 and
	 * new width 1002, index 2005 becomes 2007.
	 */
	public static void AdjustComponentModelSize(String sModel, int iOldSize, int iNewSize) {
		for (String sLine : new FileEnum(sModel)) {
			int iLine = Integer.parseInt(sLine.split("\\s+")[0]);
			double dVal = Double.parseDouble(sLine.split("\\s+")[1]);
			int iMult = iLine / iOldSize;
			int iNewLine = iLine - iMult*iOldSize + iMult*iNewSize;
			System.out.println(iNewLine + "\t" + dVal);
		}
	}

	/**
	 * Reads the first two dot-separated parts of the first field that begin with a digit as axes,
	 * and the token after sTgt as the response. For example, "x.3.y.7 Acc 0.91" prints "3.00000000
	 * 7.00000000 0.91".
	 */
	public static void PlotGrid(String sFile, String sTgt) {
		for (String sLine : new FileEnum(sFile)) {
			String sAx1 = null;
			String sAx2 = null;
			String sResp = null;
			String[] rgsToks = sLine.trim().split(" ");
			for (String s : rgsToks[0].split("[.]")) {
				if (Character.isDigit(s.charAt(0))) {
					if (sAx1 == null) {
						sAx1 = s;
					}
					else if (sAx2 == null) {
						sAx2 = s;
					}
				}
			}
			for (int i = 1; i < rgsToks.length; i++) {
				String s = rgsToks[i];
				if (s.equals(sTgt)) {
					sResp = rgsToks[i+1];
					break;
				}
			}
			System.out.printf("%1.8f %1.8f %s%n", Double.parseDouble(sAx1), Double.parseDouble(sAx2), sResp);
		}
	}

	/**
	 * Prints the sorted set of distinct tags. No root is stripped from the trees.
	 */
	public static void CollectPos(String sFmtFile) {
		Set<String> posCounts = new TreeSet<String>();
		for (String sLine : new FileEnum(sFmtFile)) {
			DepTree dt = new DepTree(sLine);
			for (String sPos : dt.sentence().tags()) {
				posCounts.add(sPos);
			}
		}
		System.out.println(posCounts);
	}

	/**
	 * Prints the first model's nonzero weights, then the second model's only from index wv1.size()
	 * onward. If the first has 500 slots, the second's entries 0 to 499 are skipped.
	 */
	public static void MergeModels(String sModel1, String sModel2) {
		ArraySimpleWV wv1 = new ArraySimpleWV(sModel1);
		int i;
		for (i = 0; i < wv1.size(); i++) {
			if (!MathUtils.almostEqual(wv1.weight(i), 0.0)) {
				System.out.printf("%s\t%1.4f%n", i, wv1.weight(i));
			}
		}
		ArraySimpleWV wv2 = new ArraySimpleWV(sModel2);
		for (; i < wv2.size(); i++) {
			if (!MathUtils.almostEqual(wv2.weight(i), 0.0)) {
				System.out.printf("%s\t%1.4f%n", i, wv2.weight(i));
			}
		}
	}

	/**
	 * Counts the tags of tokens whose head is 0 in the tree as read, without stripRoot.
	 */
	public static void CountRoots(String sFile) {
		Counter<String> counter = new Counter<String>();
		for (String sLine : new FileEnum(sFile)) {
			DepTree dt = new DepTree(sLine);
			for (int i = 0; i < dt.length(); i++) {
				if (dt.head(i) == 0) {
					counter.increment(dt.sentence().tag(i));
				}
			}
		}
		for (String sTag : counter.keySet()) {
			System.out.println(WordUtils.padRight(sTag, 20)+counter.count(sTag));
		}
	}

	/**
	 * Labels each global token -1 if its tag is in possibleRoot and 1 otherwise, using the same
	 * "tokenId<tab>label" format as RootLabels.
	 */
	public static void SimpleNARTag(String sTreeFile) {
		int iTok = 0;
		for (String sLine : new FileEnum(sTreeFile)) {
			DepTree dt = new DepTree(sLine);
			dt.stripRoot();
			for (int i = 0; i < dt.length(); i++) {
				int iNAR = 1;
				if (possibleRoot.contains(dt.sentence().tag(i))) {
					iNAR = -1;
				}
				System.out.println(iTok+"\t"+iNAR);
				iTok++;
			}
		}
		
	}

	public static void CalcNorm(String sModel) {
		FeatureFactory ff = new FeatureFactory();
		SimpleWV wv = new SimpleWV(sModel, ff);
		System.out.println(wv.squaredNorm());
	}

	/**
	 * Keeps lines starting with ROOT and lines without a space. Other lines are kept only if their
	 * fourth space-separated field, the filter list in TreeToPairs' pair layout, is non-empty.
	 */
	public static void CutEmptyEvents(String sExampleFile) {
		for (String sLine : new FileEnum(sExampleFile)) {
			if (sLine.startsWith("ROOT") || !sLine.contains(" ")) {
				System.out.println(sLine);
			}
			else {
				String[] rgsToks = sLine.split(" ");
				if (!rgsToks[3].isEmpty()) {
					System.out.println(sLine);
				}
			}
		}
	}

	/**
	 * Lines starting with "1" are printed once and all others iDupNeg times, so 0 drops them.
	 */
	public static void DupData(String sTrainFile, int iDupNeg) {
		for (String sLine : new FileEnum(sTrainFile)) {
			if (sLine.startsWith("1")) {
				System.out.println(sLine);
			}
			else {
				for (int i = 0; i < iDupNeg; i++) {
					System.out.println(sLine);
				}
			}
		}
	}

}
