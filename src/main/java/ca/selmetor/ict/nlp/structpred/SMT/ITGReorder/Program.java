package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Collections.WordMap;
import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.IOnlineLearner;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.OnlineTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Perceptron;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/**
 * Runs and tests and ITG parser under a perceptron model.
 *
 */
public class Program
{
	public static void main(String[] args)
	{
		//************************************
		// Standard setup
		//************************************
		Vocabulary<String> fvoc = new Vocabulary<String>();

		//************************************
		// Read config/options
		//************************************
		ConfigUtil config = ConfigUtil.LoadFromArgs(args);
		final boolean bHelp = config.getBoolean("help");
		final String  sTreeFile = config.getString("trees", null, true);
		final int     iNumFolds = config.getInt("numFolds", 10);
		// With no fold given, the last fold (numFolds-1) is held out for testing.
		final int     iFold = config.getInt("fold", iNumFolds-1);

		// Perceptron/learning options
		final int     iPercepIt = config.getInt("percepIt", 15); // TODO: should really be a smarter stopping criterion
		final int     iMaxPhrase = config.getInt("maxPhrase", 7);
		final String  sModelOut = config.getString("modelOut", "out.model");

		final String  sClustFile = config.getString("clusterMap", null);

		// Only load in a previision model for evaluation
		final boolean bTestOnly = config.getBoolean("testOnly");

		// devPcnt is a whole percentage of the trees, so the default 5 keeps 5% for dev.
		final int iDevPcnt = config.getInt("devPcnt", 5); // 5% of trees to dev
		final int iBtwWindow = config.getInt("btwWindow", 5);

		final double dDensity =  config.getDouble("density", 1e8);

		final int iBaselineDistLimit = config.getInt("baselineDistLimit", 7);

		// For feature testing, we should allow the user to choose which
		// collections of features to use during experimentation.
		// By default we will train with all features.
		List<ItgFeatureExtractor.FType> featList = config.getEnumList("f",
				new ArrayList<ItgFeatureExtractor.FType>(EnumSet.allOf(ItgFeatureExtractor.FType.class)),
				ItgFeatureExtractor.FType.class,
				false);

		//************************************
		// Set defaults in the absence of options
		//************************************
		final int iBeam = 5000;
		// This is the perceptron's weight capacity, fixed here rather than read from options.
		final int iNumFeats = 10*1000*1000; // sufficiently large

		// The fixed seed makes the shuffle and the training order repeat from run to run.
		Random rand = new Random(1);

		WordMap clusterMap = null;
		if(sClustFile != null)
			clusterMap = new WordMap(sClustFile);

		//************************************
		// That's all the options
		//************************************
		if(!config.getUnused().isEmpty())
			System.err.println("Warning: Unused opts: "+config.getUnused());

		// Help or a config error prints usage and exits with status 1, before any trees are read.
		if(bHelp || config.error())
		{
			if(config.error())
				System.err.println(config.errLog());
			System.err.println(config.usage());
			System.exit(1);
		}

		System.err.println("Training with features: "+featList);

		//************************************
		// Load intput data
		//************************************
		List<Tree> lTrees = new ArrayList<Tree>();
		// The file holds one tree per line, read as UTF-8.
		for(String sLine : new FileEnum(sTreeFile, "UTF8"))
		{
			Tree t = new Tree(sLine);
			lTrees.add(t);
		}

		// We assume the text is already shuffled and select, but a shuffle will be nice
		Collections.shuffle(lTrees, rand);

		// The split is drawn after the seeded shuffle, so the same seed, fold and counts give the
		// same train, dev and test sets.
		MakeFolds.Instance<Tree> folds = MakeFolds.make(lTrees, iFold, iNumFolds, iDevPcnt);
		List<Tree> lTrain = folds.lTrain;
		List<Tree> lDev = folds.lDev;
		List<Tree> lTest = folds.lTest;

		System.err.printf("Loaded %s trees divided into %s train, %s dev and %s test.%n", lTrees.size(), lTrain.size(), lDev.size(), lTest.size());

		//************************************
		// Report on some baselines
		//************************************
		// "Slow" baseline parser goes through sequence of phrases with no limit
		// In order to make sure we're on the right track, we'll run this baseline on
		// dev and test data to ensure we can regenerate our phrasal derivation trees.
		// Future versions could also just re-order based on this parse.
		CfgPercepInferencer base = new CfgPercepInferencer(new EagerBaselineParser());

		// The eager baseline learns nothing, so it is scored with empty weights.
		System.err.printf("Baseline dev: %s%n", base.eval(lDev, EmptyWeights.getInstance()));
		System.err.printf("Baseline tst: %s%n", base.eval(lTest, EmptyWeights.getInstance()));

		// The baseline tree will produce a target phrase sequence while respecting
		// a source-based distortion limit.  We should like this distortion limit to
		// be small to make it easer to keep derivation space (coverage) reasonable.
		// At the same time, we don't want to discount good derivations: the baseline
		// tree should still be reachable with a small distortion limit.
		int iNumInLimit = 0;

		// This counts test trees whose phrase sequence passes the distortion limit. An empty test
		// set divides 0.0 by 0 and prints NaN.
		SimpleLimit limit = new SimpleLimit(iBaselineDistLimit);
		for(Tree t : lTest)
		{
			List<Point> tgt = CfgPercepInferencer.itgPhrSeq(t);
			if(limit.admits(tgt))
				iNumInLimit++;
		}
		System.err.printf("Baseline test, distortion limit=%s allows %1.2f%% of derivations%n", iBaselineDistLimit, 100.0 * iNumInLimit/lTest.size());

		//************************************
		// More set-up
		//************************************
		IOnlineLearner lrn = new Perceptron(iNumFeats);

		IFeaturesFactory ff = new StrStrFeaturesFactory(fvoc);
		// EnumSet.copyOf throws on an empty list, so the "f" option needs at least one feature
		// type.
		ICfgFeatureExtractor fex = new ItgFeatureExtractor(ff, clusterMap, iBtwWindow, EnumSet.copyOf(featList));

		CfgParser parser = new CfgParser(lrn.wv(), fex, iBeam, iMaxPhrase);

		OnlineTrainer.IInferencer<Tree> inf = new CfgPercepInferencer(parser, dDensity);

		//************************************
		// Training begins
		//************************************
		if(!bTestOnly)
		{
			IExSampler<Tree> exTrain = new ShuffleListExSampler<Tree>(lTrain, rand);
			IExSampler<Tree> exDev = new ListExSampler<Tree>(lDev);
			
			try
			{
				Pair<Integer, Double> pid = OnlineTrainer.train(inf, lrn, exTrain, exDev, iPercepIt, sModelOut);
				System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// A failed training run exits with status 1, so no test score is printed.
				System.exit(1);
			}
		}

		//************************************
		// Evaluate on test data
		//************************************
		SimpleWeights wvTest = new SimpleWeights(sModelOut, fvoc);
		// The test weights are read back from sModelOut. Under testOnly that file must already
		// exist.
		wvTest.normalize();

		System.err.printf("Trained tst:  %s%n", inf.eval(lTest, wvTest));
	}
}
