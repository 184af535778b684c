/*
 * Runs command-line jobs for a sentence-level emotion labelling task, where each note is a
 * sentence file paired with a concept (.con) file of labels. The training commands load notes
 * through EmotNote.GetNotes, shuffle them with a Random seeded by RSEED and take one of ten folds
 * from MakeFolds. They then train either one binary SVM per label (OneClassifierPerConcept) or a
 * latent semi-Markov tagger (LatentTagger), and write a .con response file per test note.
 * EvalOutput and PerLabelAnalysis score such directories against gold by comparing concepts in
 * their boundaryLessVersion form. The remaining commands reload saved models, print statistics or
 * features, copy folds to disk, render HTML error views and flag near-duplicate notes.
 */
package ca.selmetor.ict.nlp.structpred.Emot;

import ca.selmetor.ict.nlp.structpred.Clinical.Concept;
import ca.selmetor.ict.nlp.structpred.Clinical.SemiMarkovConceptBridge;
import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryDaleTrainer;
import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryInstance;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Pegasos;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Math.PrecRec;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AnotOTagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Command-line commands.
 *
 */
public class Commands
{
	/**
	 * Seed for every Random built here, so the shuffles in OneClassifierPerConcept, MakeFolds and
	 * LatentTagger give the same note order whenever GetNotes returns the same list, and fold i
	 * means the same notes in each command.
	 */
	final static int RSEED = 1;

	/**
	 * Tag for tokens that carry no concept; LatentTest also skips feature names that start with it
	 * when it recovers concept names from a model file.
	 */
	final static String OUTSIDE = "O_";

	/**
	 * How often do concepts overlap?
	 *
	 * @param sConDir
	 */
	public static void CountOverlap(String sConDir)
	{
		// Maps the number of distinct labels on a sentence to how many sentences have that number,
		// while conSetHistogram counts each exact label set.
		Counter<Integer> conCountHistogram = new Counter<Integer>();
		Counter<Set<String>> conSetHistogram = new Counter<Set<String>>();
		FilenameFilter conFilter = new FilenameFilter()
		{

			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".con");
			}
		};
		for(String sFile : new File(sConDir).list(conFilter))
		{
			String sFullFile = new File(sConDir, sFile).getAbsolutePath();
			List<Set<String>> lConSets = new ArrayList<Set<String>>();
			for(String sLine : new FileEnum(sFullFile))
			{
				Concept c = new Concept(sLine);
				// Grows the list so that the sentence number can be used directly as an index; a
				// file with concepts only in sentences 3 and 5 gets six slots, and sentences 1, 2
				// and 4 keep empty sets that count toward the zero bucket.
				while(lConSets.size() <= c.lSent)
					lConSets.add(new TreeSet<String>());
				lConSets.get(c.lSent).add(c.label);
			}
			// The list only reaches the highest sentence that has a concept, so unlabelled
			// sentences after it in the same file are not counted at all.
			int iMaxSent = lConSets.size();
			// Sentences count from 1, so index 0 holds no sentence.
			for(int i = 1; i < iMaxSent; i++)
			{
				conCountHistogram.increment(lConSets.get(i).size());
				conSetHistogram.increment(lConSets.get(i));
			}
		}
		System.out.println(conCountHistogram.prettyPrint());
		System.out.println();
		// TreeSet keys make equal label sets equal keys whatever order their concepts were read
		// in, so each distinct set prints once with its total.
		for(Set<String> key : conSetHistogram.keySet())
			System.out.println(conSetHistogram.count(key)+"\t"+key);
	}

	/**
	 * Counts how many sentences carry each exact set of gold labels, reading labels from sConDir
	 * for the sentences in sSentDir.
	 */
	public static void LabelStats(String sSentDir, String sConDir)
	{
		Counter<Set<String>> labels = new Counter<Set<String>>();
		for(EmotNote n : EmotNote.GetNotes(sSentDir, sConDir))
			for(EmotNote.EmotSent s : n.sentences())
				labels.increment(s.labels());
		System.out.println(labels.prettyPrint());
	}

	/**
	 * Scores a response directory against gold like EvalOutput, but also keeps one PrecRec per
	 * label that accumulates across all files, and prints a line per label before the overall
	 * line.
	 */
	public static void PerLabelAnalysis(String sGoldDir, String sOutDir)
	{
		File fGold = new File(sGoldDir);
		File fResp = new File(sOutDir);

		PrecRec pr = new PrecRec();
		Map<String, PrecRec> prMap = new TreeMap<String, PrecRec>();

		List<String> lsGold = Arrays.asList(fGold.list(EmotNote.GetConFilter()));
		List<String> lsResp = Arrays.asList(fResp.list(EmotNote.GetConFilter()));
		Collections.sort(lsGold);
		Collections.sort(lsResp);

		// A differing file count is reported as an unfinished run and nothing is scored.
		if(lsGold.size() != lsResp.size())
		{
			System.out.println(sOutDir+"\t"+"Not finished");
			return;
		}

		// Files are paired by position after sorting, so the nth gold name meets the nth response
		// name; the assert only checks this when assertions are enabled.
		for(Pair<String, String> pss : PairEnum.of(lsGold, lsResp))
		{
			assert pss.fst.equals(pss.snd);

			Set<Concept> sGold = new HashSet<Concept>();
			Map<String, Set<Concept>> goldMap = new HashMap<String, Set<Concept>>();
			Map<String, Set<Concept>> respMap = new HashMap<String, Set<Concept>>();
			for(String sLine : new FileEnum(new File(sGoldDir, pss.fst).getAbsolutePath()))
			{
				Concept conGold = new Concept(sLine);
				sGold.add(conGold.boundaryLessVersion());
				// The first time a label appears in gold, an empty response set is created for it
				// as well, and the response loop mirrors this, so both maps always share the same
				// keys and addSet never receives null.
				Set<Concept> labelSpecSet = goldMap.get(conGold.label);
				if(labelSpecSet == null)
				{
					labelSpecSet = new HashSet<Concept>();
					goldMap.put(conGold.label, labelSpecSet);
					respMap.put(conGold.label, new HashSet<Concept>());
				}
				labelSpecSet.add(conGold.boundaryLessVersion());
			}
			Set<Concept> sResp = new HashSet<Concept>();

			for(String sLine : new FileEnum(new File(sOutDir, pss.snd).getAbsolutePath()))
			{
				Concept conResp = new Concept(sLine);
				sResp.add(conResp.boundaryLessVersion());
				Set<Concept> labelSpecSet = respMap.get(conResp.label);
				if(labelSpecSet == null)
				{
					labelSpecSet = new HashSet<Concept>();
					respMap.put(conResp.label, labelSpecSet);
					goldMap.put(conResp.label, new HashSet<Concept>());
				}
				labelSpecSet.add(conResp.boundaryLessVersion());
			}
			// Iterating the gold keys also covers labels seen only in the response, because of the
			// mirrored insertion above.
			for(String sLabel : goldMap.keySet())
			{
				PrecRec prSpec = prMap.get(sLabel);
				if(prSpec == null)
				{
					prSpec = new PrecRec();
					prMap.put(sLabel, prSpec);
				}
				prSpec.addSet(goldMap.get(sLabel), respMap.get(sLabel));
			}
			pr.addSet(sGold, sResp);
		}

		// Prints one line per label in alphabetical order, then a final line for all labels
		// together.
		for(String sLabel : new TreeSet<String>(prMap.keySet()))
		{
			PrecRec prSpec = prMap.get(sLabel);
			System.out.println(
					sOutDir+"\t"+
					sLabel+"\t"+
					prSpec.microRecord()+"\t"+
					prSpec.microScore());

		}
		System.out.println(sOutDir+"\t"+"total"+"\t"+pr.microRecord()+"\t"+pr.microScore());
	}

	/**
	 * Runs folds 0 to 9, each writing its test notes into the same sOutDir, then scores that
	 * directory against the gold concept directory.
	 */
	public static void CrossValOneCPC(String sSentDir, String sConDir, String sResConfig, double c, String sOutDir, String sOutModel) throws IOException
	{
		for(int i=0; i<10; i++)
		{
			System.err.println(i);
			OneClassifierPerConcept(sSentDir, sConDir, sResConfig, i, c, sOutDir, sOutModel);
		}
		System.out.println("===");
		EvalOutput(sConDir, sOutDir);
	}

	/**
	 * Trains one balanced binary SVM per label on the training fold, saves each model in readable
	 * form, and writes the positive labels for each test sentence; a negative iFold asks MakeFolds
	 * for fold 0 of 1 instead of fold iFold of 10.
	 */
	public static void OneClassifierPerConcept(String sSentDir, String sConDir, String sResConfig, int iFold, double c, String sOutDir, String sOutModel) throws IOException
	{
		EmotResourceManager res = new EmotResourceManager(sResConfig);
		// One vocabulary serves both training and test feature extraction in this call, so feature
		// codes in test vectors index the same weights.
		Vocabulary<String> fvoc = new Vocabulary<String>();
		List<EmotNote> lAllNote = EmotNote.GetNotes(sSentDir, sConDir);

		// The same Random drives the note shuffle and every ShuffleListExSampler below, so a run
		// repeats exactly for the same input.
		Random rand = new Random(RSEED);
		Collections.shuffle(lAllNote, rand);
		MakeFolds.Instance<EmotNote> folds;
		if(iFold >= 0)
			folds = MakeFolds.make(lAllNote, iFold, 10, 0);
		else
			folds = MakeFolds.make(lAllNote, 0, 1, 0);

		// handle directory creation for saving models and results.
		File fModelDir = new File(sOutModel).getParentFile();
		// getParentFile is null when sOutModel has no directory part, and then nothing is created.
		if(fModelDir != null && ! fModelDir.exists()) fModelDir.mkdirs();
		File fOutDir = new File(sOutDir);
		if(! fOutDir.exists()) fOutDir.mkdirs();

		List<EmotNote.EmotSent> lsTrainSents = new ArrayList<EmotNote.EmotSent>();
		for(EmotNote note : folds.lTrain) lsTrainSents.addAll(note.sentences());
		// Labels are gathered only from the training fold, so a label seen only in test notes gets
		// no classifier and is never predicted.
		Set<String> allConcepts = new TreeSet<String>();
		for(EmotNote.EmotSent sent : lsTrainSents)
			for(String con: sent.labels())
				allConcepts.add(con);

		// train the binary classifier for each concept
		Map<String, IWeights> classifierBank = new TreeMap<String, IWeights>();
		for(String con : allConcepts)
		{
			System.err.println("Training '"+con+"' classifier... ");
			int iTrue = 0, iFalse = 0;
			for(EmotNote.EmotSent sent : lsTrainSents)
				if(sent.labels().contains(con)) iTrue++; else iFalse++;
			// Costs are inverse to class size, so each class's costs sum to 10; with 50 positives
			// and 950 negatives, positives cost 0.2 and negatives about 0.0105. iTrue is at least
			// 1 because con came from these sentences, and when every sentence carries con,
			// dFalseCost goes unused since no negative instance is built.
			double dTrueCost = 10.0/iTrue, dFalseCost = 10.0/iFalse;

			// handle balance
			if(res.nobalance())
			{
				// Without balancing, every example costs 20/N, keeping the same total of 20; for
				// 1000 sentences each costs 0.02.
				dTrueCost = 20.0/(iTrue+iFalse);
				dFalseCost = 20.0/(iTrue+iFalse);
			}
			else
				System.err.printf("Positive weight: 1/%s, negative weight, 1/%s%n", iTrue, iFalse);

			// populate examples and train
			List<BinaryInstance> lTrain = new ArrayList<BinaryInstance>();
			// The last argument is the list size before the add, which gives each instance its
			// 0-based position as an id.
			for(EmotNote.EmotSent sent : lsTrainSents)
				if(sent.labels().contains(con))
					lTrain.add(new BinaryInstance(sent.bowFeats(fvoc, res), true, dTrueCost, lTrain.size()));
				else
					lTrain.add(new BinaryInstance(sent.bowFeats(fvoc, res), false, dFalseCost, lTrain.size()));
			ShuffleListExSampler<BinaryInstance> trainSamp = new ShuffleListExSampler<BinaryInstance>(lTrain, rand);
			// The weight vector is sized after all training features for this label have been
			// added to fvoc, so every code seen in training falls inside it.
			PrimalDual wv = PrimalDual.SVM(c, fvoc.size());
			// Model files are named prefix.fold.label; OneCPCTest takes the label as the text
			// after the last '.', and a fold of -1 gives prefix.-1.label.
			String sModelFile = sOutModel+"."+iFold+"."+con;
			BinaryDaleTrainer.train(wv, trainSamp, trainSamp, false, sModelFile);

			// convert to readable
			List<String> lsOut = new ArrayList<String>();
			// The trainer writes feature codes, and this loop rewrites the same file with each
			// code replaced by its feature string from fvoc and the weight given to six decimals,
			// so the file can be read back against a different vocabulary.
			for(String sLine : new FileEnum(sModelFile))
			{
				String[] rgsToks = sLine.split("\\s+");
				int iFtCode = Integer.parseInt(rgsToks[0]);
				double dWt = Double.parseDouble(rgsToks[1]);
				lsOut.add(String.format("%s %1.6f", fvoc.lookup(iFtCode), dWt));
			}
			ItWriter.write(lsOut, sModelFile);

			// The in-memory weights, not the rewritten file, are what score the test fold below.
			classifierBank.put(con, wv.wv());
		}

		// For each label, counts test sentences where the classifier's decision agrees with gold,
		// either a true positive or a true negative; dividing by iTestCnt gives accuracy, so 190
		// agreements over 200 sentences prints 95.0.
		Counter<String> conAccuracyCounter = new Counter<String>();
		PrecRec pr = new PrecRec();
		int iTestCnt = 0;
		for(EmotNote note : folds.lTest)
		{
			List<String> toPrint = new ArrayList<String>();
			for(EmotNote.EmotSent sent : note.sentences())
			{
				IFeatures fv = sent.bowFeats(fvoc, res);
				Set<String> resp = new TreeSet<String>();
				for(String con : allConcepts)
				{
					IWeights wv = classifierBank.get(con);
					// Only a strictly positive score predicts the label; a score of exactly 0
					// counts as negative.
					if(wv.score(fv) > 0)
					{
						if(sent.labels().contains(con))
							conAccuracyCounter.increment(con);
						resp.add(con);
						toPrint.add(sent.printConcept(con, res.bagOfFeats()));
					}
					else if(! sent.labels().contains(con))
						conAccuracyCounter.increment(con);
				}
				iTestCnt++;
				pr.addSet(sent.labels(), resp);
			}
			// The response file takes the gold concept file's name, and it is written even when no
			// label fired, so file counts stay equal for EvalOutput.
			ItWriter.write(toPrint, new File(sOutDir, new File(note.output()).getName()).getAbsolutePath());
		}
		for(String con: allConcepts)
			System.err.printf("%s:%1.1f ", con.substring(0, Math.min(5, con.length())), 100.0*conAccuracyCounter.count(con)/iTestCnt);
		System.err.println();
		System.err.println(pr.microRecord());
		System.err.println(pr.microScore());
	}

	/**
	 * Loads every model file whose name starts with the prefix's file name, treats the text after
	 * its last '.' as the label, and writes the positive labels per sentence for unlabelled notes.
	 */
	public static void OneCPCTest(String sModelPrefix, String sResConfig, String sSentDir, String sOutDir) throws IOException
	{
		// handle out dir
		File fOutDir = new File(sOutDir);
		if(! fOutDir.exists()) fOutDir.mkdirs();

		EmotResourceManager res = new EmotResourceManager(sResConfig);

		// The prefix is resolved to an absolute path first, so a bare prefix with no directory is
		// looked up in the working directory.
		String sInDir = new File(sModelPrefix).getAbsoluteFile().getParentFile().getAbsolutePath();
		final String sPrefix = new File(sModelPrefix).getName();
		System.err.printf("Reading models from %s with prefix %s%n", sInDir, sPrefix);
		FilenameFilter modelFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(sPrefix);
			}
		};

		Vocabulary<String> fvoc = new Vocabulary<String>();

		Set<String> allConcepts = new TreeSet<String>();
		Map<String, IWeights> classifierBank = new TreeMap<String, IWeights>();
		// When files from several folds share the prefix, they name the same label and each put
		// replaces the last, so the label keeps whichever file list returned last.
		for(String sFile : new File(sInDir).list(modelFilter))
		{
			String[] rgsParts = sFile.split("[.]");
			String sCon = rgsParts[rgsParts.length-1];
			allConcepts.add(sCon);
			System.err.printf("Loading %s model... ", sCon);
			// All models load into one shared vocabulary, so the feature strings they contain map
			// to the same codes that bowFeats produces below.
			SimpleWeights wv = new SimpleWeights(new File(sInDir, sFile).getAbsolutePath(), fvoc);
			classifierBank.put(sCon, wv);
		}

		// Notes are read without a concept directory, since this command predicts labels for
		// unlabelled input.
		List<EmotNote> lTest = EmotNote.GetNotes(sSentDir);
		for(EmotNote note : lTest)
		{
			List<String> toPrint = new ArrayList<String>();
			for(EmotNote.EmotSent sent : note.sentences())
			{
				IFeatures fv = sent.bowFeats(fvoc, res);
				for(String con : allConcepts)
				{
					IWeights wv = classifierBank.get(con);
					if(wv.score(fv) > 0)
						toPrint.add(sent.printConcept(con, res.bagOfFeats()));
				}
			}
			// The output name is the input file's name with its extension changed to con.
			ItWriter.write(toPrint, new File(sOutDir, WordUtils.changeExtension(new File(note.input()).getName(), "con")).getAbsolutePath());
		}

	}

	/**
	 * Writes each sentence's bag-of-words features in readable form, one line per sentence, to a
	 * file named like the input note.
	 */
	public static void PrintFeatures(String sSentDir, String sResConfig, String sOutDir) throws IOException
	{
		File fOutDir = new File(sOutDir);
		if(! fOutDir.exists()) fOutDir.mkdirs();

		EmotResourceManager res = new EmotResourceManager(sResConfig);
		Vocabulary<String> fvoc = new Vocabulary<String>();

		List<EmotNote> lTest = EmotNote.GetNotes(sSentDir);
		for(EmotNote note : lTest)
		{
			List<String> toPrint = new ArrayList<String>();
			for(EmotNote.EmotSent sent : note.sentences())
			{
				IFeatures feats = sent.bowFeats(fvoc, res);
				toPrint.add(feats.toReadable(fvoc));
			}
			String sOut = new File(sOutDir, new File(note.input()).getName()).getAbsolutePath();
			ItWriter.write(toPrint, sOut);
		}
	}

	/**
	 * Copies each of the ten folds to sOutDir/fold.i/{train,test}/{sents,cons} using the external
	 * cp command, after the same RSEED shuffle used by the training commands, so these directories
	 * hold the same folds they train on.
	 */
	public static void MakeFolds(String sSentDir, String sConDir, String sOutDir)
	{
		List<EmotNote> lAllNote = EmotNote.GetNotes(sSentDir, sConDir);
		Random rand = new Random(RSEED);
		Collections.shuffle(lAllNote, rand);

		for(int iFold=0; iFold<10; iFold++)
		{
			System.err.println("Making fold "+iFold);
			// MakeFolds here names the imported class, not this method, because only a type can be
			// qualified with a member name this way.
			MakeFolds.Instance<EmotNote> folds = MakeFolds.make(lAllNote, iFold, 10, 0);
			File fDir = new File(sOutDir, "fold."+iFold);
			if(! fDir.exists()) fDir.mkdirs();
			File fTrainDir = new File(fDir, "train");
			{
				File fTrainSentDir = new File(fTrainDir, "sents");
				if(! fTrainSentDir.exists()) fTrainSentDir.mkdirs();
				File fTrainConDir = new File(fTrainDir, "cons");
				if(! fTrainConDir.exists()) fTrainConDir.mkdirs();
				for(EmotNote note : folds.lTrain)
				{
					// Declared outside the try so the finally block can close the streams and
					// destroy the process; when both copies start, that is the second one.
					Process process = null;
					try {
						process = new ProcessBuilder("cp",
								note.input(),
								new File(fTrainSentDir, new File(note.input()).getName()).getPath()).start();
						process.waitFor();
						// Anything cp prints on standard output is echoed to this program's
						// standard output.
						BufferedReader brOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
						String line;
						while((line = brOut.readLine()) != null) System.out.println(line);
						process = new ProcessBuilder("cp",
								note.output(),
								new File(fTrainConDir, new File(note.output()).getName()).getPath()).start();
						brOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
						while((line = brOut.readLine()) != null) System.out.println(line);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try
						{
							process.getOutputStream().close();
							process.getInputStream().close();
							process.getErrorStream().close();
						} catch(Exception e) {
							e.printStackTrace();
						}
						process.destroy();
					}
				}
			}
			File fTestDir = new File(fDir, "test");
			{
				File fTestSentDir = new File(fTestDir, "sents");
				if(! fTestSentDir.exists()) fTestSentDir.mkdirs();
				File fTestConDir = new File(fTestDir, "cons");
				if(! fTestConDir.exists()) fTestConDir.mkdirs();
				for(EmotNote note : folds.lTest)
				{
					try {
						Process process = new ProcessBuilder("cp",
								note.input(),
								new File(fTestSentDir, new File(note.input()).getName()).getPath()).start();
						BufferedReader brOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
						String line;
						while((line = brOut.readLine()) != null) System.out.println(line);
						process = new ProcessBuilder("cp",
								note.output(),
								new File(fTestConDir, new File(note.output()).getName()).getPath()).start();
						brOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
						while((line = brOut.readLine()) != null) System.out.println(line);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Import a One per Concept model to a latent concept model,
	 * by adding <label>_<concepts> features where they occur
	 * in the one per concept model.
	 *
	 * @param sSentDir
	 * @param sConDir
	 * @param sModelPrefix
	 * @param sModelOut
	 * @throws IOException
	 */
	public static void OCPCtoLatent(String sSentDir, String sConDir, String sModelPrefix, String sModelOut) throws IOException
	{
		// Labels are gathered from every note, not from a fold, so a model file is expected for
		// every label in the data.
		Set<String> allConcepts = new TreeSet<String>();
		for(EmotNote note : EmotNote.GetNotes(sSentDir, sConDir))
			for(EmotNote.EmotSent sent : note.sentences())
				for(String con: sent.labels())
					allConcepts.add(con);

		Vocabulary<String> voc = new Vocabulary<String>();
		IFeaturesFactory ff = new StrStrFeaturesFactory(voc);
		SimpleWeights wvInit = new SimpleWeights(10000);
		for(String sLabel : allConcepts)
			for(String sLine : new FileEnum(sModelPrefix+"."+sLabel))
			{
				String[] rgsToks = sLine.split("\\s+");
				String sFeat = rgsToks[0];
				// Each weight is scaled down by 100, so a one-per-concept weight of 2.5 becomes
				// 0.025 in the latent model.
				double dVal = Double.parseDouble(rgsToks[1])/100;
				// The feature is keyed by the pair of feature string and label, so the same word
				// gets a separate weight for each concept.
				wvInit.add(ff.getSingleFeature(sFeat, sLabel), dVal);
			}
		wvInit.saveToFile(sModelOut, voc);
	}

	/**
	 * Runs LatentTagger for folds 0 to 9 and scores the shared output subdirectory; each fold
	 * receives sInModel.i.model, which never equals "ALT", so every fold starts from a saved model
	 * file.
	 */
	public static void CrossValLatent(String sSentDir, String sConDir, String sResConfig, double lambda, String sOutDir, String sInModel) throws IOException
	{
		for(int i=0; i<10; i++)
		{
			System.err.println("Fold "+i);
			LatentTagger(sSentDir, sConDir, sResConfig, i, lambda, sOutDir, sInModel+"."+i+".model");
		}
		System.out.println("===");
		EvalOutput(sConDir, new File(sOutDir, "output").getPath());
	}

	/**
	 * Train a model for the latent concept model.
	 *
	 * @param sSentDir
	 * @param sConDir
	 * @param sResConfig
	 * @param iFold
	 * @param lambda
	 * @param sOutDir
	 * @param sInModel
	 * @throws IOException
	 */
	public static void LatentTagger(String sSentDir, String sConDir, String sResConfig, int iFold, double lambda, String sOutDir, String sInModel) throws IOException {
		// Trains a latent semi-Markov tagger by alternating oracle derivations and Pegasos
		// training, then tags the test fold.
		EmotResourceManager res = new EmotResourceManager(sResConfig);

		// Writes trained models under models, tagged labels under output, and span-level responses
		// and oracle spans under debug/resp and debug/gold.
		String sModelDir = new File(sOutDir, "models").getPath();
		String sDebugDir = new File(sOutDir, "debug").getPath();
		String sConOutDir = new File(sOutDir, "output").getPath();
		File fModelDir = new File(sModelDir);
		if(! fModelDir.exists()) fModelDir.mkdirs();
		File fConsDir = new File(sConOutDir);
		if(! fConsDir.exists()) fConsDir.mkdirs();
		File fOutDirGold = new File(sDebugDir, "gold");
		if(! fOutDirGold.exists())
			fOutDirGold.mkdirs();
		File fOutDirResp = new File(sDebugDir, "resp");
		if(! fOutDirResp.exists())
			fOutDirResp.mkdirs();

		List<EmotNote> lAllNote = EmotNote.GetNotes(sSentDir, sConDir);
		Random rand = new Random(RSEED);
		Collections.shuffle(lAllNote, rand);
		// Unlike OneClassifierPerConcept, the fold is always iFold of 10, with no case for a
		// negative fold.
		MakeFolds.Instance<EmotNote> folds = MakeFolds.make(lAllNote, iFold, 10, 0);
		List<EmotNote.EmotSent> lsTrainSents = new ArrayList<EmotNote.EmotSent>();
		for(EmotNote note : folds.lTrain) lsTrainSents.addAll(note.sentences());
		List<EmotNote.EmotSent> lsTestSents = new ArrayList<EmotNote.EmotSent>();
		for(EmotNote note : folds.lTest) lsTestSents.addAll(note.sentences());
		System.err.printf("Training on %s, testing on %s%n",
				lsTrainSents.size(), lsTestSents.size());
		Set<String> allConcepts = new TreeSet<String>();
		for(EmotNote.EmotSent sent : lsTrainSents)
			for(String con: sent.labels())
				allConcepts.add(con);

		// One outer round of retraining, 20 iterations for the initial model and 50 per outer
		// round.
		int iMaxIt = 1;
		int iInitIt = 20;
		int iInternalIt = 50;
		final int iBeam = 100000;
		final int iMaxPhrase = 30;
		final int iOrder = 0;
		final double dLambda = lambda;
		final double dRecFactor = 5;
		final boolean bScale = false;
		// With initTime at 0, the warm-start Pegasos at the top of each round is never built, and
		// each round starts from fresh weights.
		final int initTime = 0;

		final Vocabulary<String> voc = new Vocabulary<String>();
		IFeaturesFactory ff = new StrStrFeaturesFactory(voc);
		EmotTagFeatureExtractor tfex = new EmotTagFeatureExtractor(ff, iOrder, res, dRecFactor, 1.0, allConcepts.size(), bScale);

		// The tag dictionary for free tagging allows every training label plus OUTSIDE, while the
		// per-sentence dictionaries below allow only that sentence's gold labels.
		AnotOTagDict dictAll = new AnotOTagDict(allConcepts, OUTSIDE);

		List<Derivation> lTrain = new ArrayList<Derivation>();

		// train on whole sentence
		SimpleWeights wvTag = null, wvInit = null;
		// Any value other than "ALT" is read as a model file path; "ALT" instead trains an initial
		// model from the sentences whose derivation can be built directly.
		if(! sInModel.equals("ALT"))
		{
			wvTag = wvInit = new SimpleWeights(sInModel, voc);
		}
		else
		{
			// first, initial training on whole sentence cons
			List<Derivation> lInitTrain = new ArrayList<Derivation>();
			for(EmotNote.EmotSent sent : lsTrainSents)
			{
				// A one-label sentence becomes a single span of the whole trimmed sentence
				// carrying that label, and a sentence with no labels tags each token OUTSIDE;
				// sentences with two or more labels are skipped, since one whole-sentence span
				// holds only one label.
				if(sent.labels().size() <= 1)
				{
					// one con sentence, train true tag
					Input in = new Input(Arrays.asList(TokUtils.whiteSpaceTokenize(sent.sentence())));
					Derivation dInit = new Derivation(in);
					if(sent.labels().size() == 1)
						dInit.add(new Operation(sent.sentence().trim(), sent.labels().toArray(new String[0])[0]));
					else
						for(String s : in.inSeq())
							dInit.add(new Operation(s, OUTSIDE));
					// Every training derivation ends with the extractor's end-of-sentence
					// operation before finish is called.
					dInit.add(new Operation(tfex.eos()));
					dInit.finish();
					lInitTrain.add(dInit);
				}
			}
			Pegasos peg = new Pegasos(10000, dLambda);
			IExSampler<Derivation> lTrainShuf;

			lTrainShuf = new ShuffleListExSampler<Derivation>(lInitTrain, rand);
			DPTagger tagger = new DPTagger(peg.wv(), tfex, dictAll, iBeam, iMaxPhrase);
			try {
				// The trainer writes its model to a temporary file, which is read back into voc
				// and then deleted.
				File f = File.createTempFile("init", "model");
				TrainSetMatchingSVM.train(tagger, peg, tfex, lTrainShuf, iInitIt, f.getAbsolutePath());
				wvTag = wvInit = new SimpleWeights(f.getAbsolutePath(), voc);
				f.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// do matching on the whole training set
		int iNumPunt = 0;
		double dTotalLoss = 0;
		PrecRec pr = new PrecRec();
		// Measures the starting model: each training sentence gets an oracle derivation, a hinge
		// loss term and a label-set precision/recall entry.
		for(EmotNote.EmotSent sent : lsTrainSents)
		{
			Input in = new Input(Arrays.asList(TokUtils.whiteSpaceTokenize(sent.sentence())));
			DPTagger tagger = new DPTagger(wvInit, tfex, new AnotOTagDict(sent.labels(), OUTSIDE), iBeam, iMaxPhrase);

			// find best matching
			tfex.setGoldDerivation(null);
			// Searches only over the sentence's gold labels for the best derivation whose label
			// set matches them; when none is found, the sentence adds no training example but
			// still counts toward pr.
			Pair<Derivation, Double> pdd = tagger.bestMatchingDerivation(in, new LabelSetDerivMatcher(sent.labels()));
			Derivation dOracle = pdd.fst;
			double dGoldScore = pdd.snd;
			if(dOracle != null)
			{
				lTrain.add(dOracle);

				// With the oracle set as gold, tagging with every label allowed returns the
				// derivation treated as maximum-loss; its hinge term is max(0, loss + its score -
				// oracle score), so loss 2, score 1.5 and oracle score 3 add 0.5.
				tfex.setGoldDerivation(dOracle);
				if(! MathUtils.almostEqual(tfex.calcLoss(dOracle), 0.0))
					iNumPunt++;
				tagger = new DPTagger(wvInit, tfex, dictAll, iBeam, iMaxPhrase);

				// find maximum-loss derivation
				Derivation dMaxLoss = tagger.tag(in);
				double dMaxLossScore = wvInit.score(tagger.extractFeatures(dMaxLoss));
				dTotalLoss += Math.max(0, tfex.calcLoss(dMaxLoss) + dMaxLossScore - dGoldScore);
			}
			// When no oracle was found, tagger is still the one restricted to the sentence's gold
			// labels, so the response below can use only those labels.
			tfex.setGoldDerivation(null);

			// get the best labels according to the tagger
			Derivation dResp = tagger.tag(in);
			Set<String> sRespLabels = SemiMarkovConceptBridge.LabelSetFromDeriv(dResp);
			pr.addSet(sent.labels(), sRespLabels);
		}
		// The SVM objective is the mean hinge loss over sentences that have an oracle, plus
		// lambda/2 times the squared weight norm.
		double dObj = dTotalLoss/lTrain.size() + dLambda/2 * wvInit.squaredNorm();
		System.err.println("Detected "+iNumPunt+" non-zero-loss sentences");
		System.err.printf("SVM objetive after iteration -1 is %1.4f, loss=%1.2f, norm=%1.2f%n",
				dObj, dTotalLoss/lTrain.size(), wvInit.squaredNorm());
		System.err.println(pr.microScore());


		String sOutModel = new File(sModelDir, "latent."+iFold+".model").getPath();

		// Each round trains fresh Pegasos weights on the current oracles, reloads them from
		// sOutModel, recomputes oracles and the objective with the new weights, and then tags the
		// test fold.
		for(int it=0; it<iMaxIt; it++)
		{
			Pegasos wvLearn = new Pegasos(10000, dLambda);
			if(initTime > 0)
				wvLearn = new Pegasos(10000, dLambda, wvTag);

			IExSampler<Derivation> lTrainShuf;

			lTrainShuf = new ShuffleListExSampler<Derivation>(lTrain, rand);
			DPTagger tagger = new DPTagger(wvLearn.wv(), tfex, dictAll, iBeam, iMaxPhrase);
			TrainSetMatchingSVM.train(tagger, wvLearn, tfex, lTrainShuf, iInternalIt, sOutModel);

			wvTag = new SimpleWeights(sOutModel, voc);

			// The oracle list is refilled with derivations found under the new weights; with one
			// round, the refill only feeds the report printed after it.
			lTrain.clear();
			// do matching on the whole training set
			double dTotalLoss1 = 0;
			int iNumPunt1 = 0;
			PrecRec pr1 = new PrecRec();
			for(EmotNote.EmotSent sent : lsTrainSents)
			{
				Input in = new Input(Arrays.asList(TokUtils.whiteSpaceTokenize(sent.sentence())));
				DPTagger tagger1 = new DPTagger(wvTag, tfex, new AnotOTagDict(sent.labels(), OUTSIDE), iBeam, iMaxPhrase);

				// find best matching
				tfex.setGoldDerivation(null);
				Pair<Derivation, Double> pdd = tagger1.bestMatchingDerivation(in, new LabelSetDerivMatcher(sent.labels()));
				Derivation dOracle = pdd.fst;
				double dGoldScore = pdd.snd;
				if(dOracle != null)
				{
					lTrain.add(dOracle);

					tfex.setGoldDerivation(dOracle);
					if(! MathUtils.almostEqual(tfex.calcLoss(dOracle), 0.0))
						iNumPunt1++;
					tagger1 = new DPTagger(wvTag, tfex, dictAll, iBeam, iMaxPhrase);

					// find maximum-loss derivation
					Derivation dMaxLoss = tagger1.tag(in);
					double dMaxLossScore = wvTag.score(tagger1.extractFeatures(dMaxLoss));
					dTotalLoss1 += Math.max(0, tfex.calcLoss(dMaxLoss) + dMaxLossScore - dGoldScore);
				}
				tfex.setGoldDerivation(null);

				// get the best labels according to the tagger
				Derivation dResp = tagger1.tag(in);
				Set<String> sRespLabels = SemiMarkovConceptBridge.LabelSetFromDeriv(dResp);
				pr1.addSet(sent.labels(), sRespLabels);
			}
			System.err.println("Detected "+iNumPunt1+" non-zero-loss sentences");
			System.err.printf("SVM objetive after iteration %s is %1.4f, loss=%1.2f, norm=%1.2f%n",
					it, dTotalLoss1/lTrain.size() + dLambda/2 * wvTag.squaredNorm(), dTotalLoss1/lTrain.size(), wvTag.squaredNorm());
			System.err.println(pr1.microScore());
			System.err.println();

			pr1 = new PrecRec();
			// A single tagger that allows every label serves all test sentences.
			DPTagger tagger1 = new DPTagger(wvTag, tfex, dictAll, iBeam, iMaxPhrase);
			boolean bOnlyDist = false;
			for(EmotNote note : folds.lTest)
			{
				List<String> toPrint = new ArrayList<String>();
				List<String> toDebugResp = new ArrayList<String>();
				List<String> toDebugGold = new ArrayList<String>();
				for(EmotNote.EmotSent sent : note.sentences())
				{
					Input in = new Input(Arrays.asList(TokUtils.whiteSpaceTokenize(sent.sentence())));
					Derivation dResp = tagger1.tag(in);
					Set<String> resp = SemiMarkovConceptBridge.LabelSetFromDeriv(dResp);
					for(String label : resp)
						toPrint.add(sent.printConcept(label, bOnlyDist));
					// The debug response lists the spans of the tagged derivation with the
					// sentence index, and the debug gold lists the spans of the best derivation
					// that matches the gold labels.
					for(Concept con : SemiMarkovConceptBridge.ConceptsFromDeriv(dResp, sent.index()))
						toDebugResp.add(con.toString());
					// best derivation matching the gold labels, falling back to the response
					DPTagger tspec = new DPTagger(wvTag, tfex, new AnotOTagDict(sent.labels(), OUTSIDE), iBeam, iMaxPhrase);
					Derivation dGold = tspec.bestMatchingDerivation(in, new LabelSetDerivMatcher(sent.labels())).fst;
					if(dGold == null) dGold = dResp;
					for(Concept con : SemiMarkovConceptBridge.ConceptsFromDeriv(dGold, sent.index()))
						toDebugGold.add(con.toString());
					pr1.addSet(sent.labels(), resp);
				}

				// Each file is named like the note's gold concept file, so EvalOutput can pair it
				// by sorted name.
				String sConName = new File(note.output()).getName();
				ItWriter.write(toPrint, new File(sConOutDir, sConName).getAbsolutePath());
				ItWriter.write(toDebugResp, new File(fOutDirResp, sConName).getAbsolutePath());
				ItWriter.write(toDebugGold, new File(fOutDirGold, sConName).getAbsolutePath());
			}
			System.err.println(pr1.microScore());
			System.err.println(pr1.microRecord());
		}
	}

	/**
	 * Tags unlabelled notes with a saved latent model and writes the predicted labels as .con
	 * files.
	 */
	public static void LatentTest(String sModelFile, String sResConfig, String sSentDir, String sOutDir) throws IOException
	{
		// handle out dir
		File fOutDir = new File(sOutDir);
		if(! fOutDir.exists()) fOutDir.mkdirs();

		EmotResourceManager res = new EmotResourceManager(sResConfig);

		Vocabulary<String> voc = new Vocabulary<String>();
		IFeaturesFactory ff = new StrStrFeaturesFactory(voc);
		SimpleWeights wv = new SimpleWeights(sModelFile, voc);

		Set<String> allConcepts = new TreeSet<String>();
		for(String sLine : new FileEnum(sModelFile))
		{
			// Takes the first token of each model line and keeps the part after its last '~' as
			// the label, so a feature written a~b~LABEL yields LABEL.
			String[] rgsToks = sLine.split("\\s+")[0].split("[~]");
			String sConcept = rgsToks[rgsToks.length-1];
			if(! sConcept.startsWith(OUTSIDE))
				allConcepts.add(sConcept);
		}

		System.err.printf("Found %s concepts: %s%n", allConcepts.size(), allConcepts);

		// The beam is 1000 here against 100000 in training, and the extractor gets 0 and 0 where
		// training passed 5 and 1.0.
		final int iBeam = 1000;
		final int iMaxPhrase = 30;
		final int iOrder = 0;
		EmotTagFeatureExtractor tfex = new EmotTagFeatureExtractor(ff, iOrder, res, 0, 0, allConcepts.size(), false);

		AnotOTagDict dictAll = new AnotOTagDict(allConcepts, OUTSIDE);
		DPTagger tagger = new DPTagger(wv, tfex, dictAll, iBeam, iMaxPhrase);

		List<EmotNote> lTest = EmotNote.GetNotes(sSentDir);
		for(EmotNote note : lTest)
		{
			List<String> toPrint = new ArrayList<String>();
			for(EmotNote.EmotSent sent : note.sentences())
			{
				Input in = new Input(Arrays.asList(TokUtils.whiteSpaceTokenize(sent.sentence())));
				Derivation dResp = tagger.tag(in);
				Set<String> resp = SemiMarkovConceptBridge.LabelSetFromDeriv(dResp);
				for(String con : resp)
					toPrint.add(sent.printConcept(con, false));
			}
			ItWriter.write(toPrint, new File(sOutDir, WordUtils.changeExtension(new File(note.input()).getName(), "con")).getAbsolutePath());
		}

	}

	/**
	 * Outputs a single score over all concepts.
	 *
	 * @param sGoldDir
	 * @param sOutDir
	 */
	public static void EvalOutput(String sGoldDir, String sOutDir)
	{
		File fGold = new File(sGoldDir);
		File fResp = new File(sOutDir);

		PrecRec pr = new PrecRec();

		List<String> lsGold = Arrays.asList(fGold.list(EmotNote.GetConFilter()));
		List<String> lsResp = Arrays.asList(fResp.list(EmotNote.GetConFilter()));
		Collections.sort(lsGold);
		Collections.sort(lsResp);

		// As in PerLabelAnalysis, differing file counts mean an unfinished run.
		if(lsGold.size() != lsResp.size())
		{
			System.out.println(sOutDir+"\t"+"Not finished");
			return;
		}
		// Sorted gold and response names are paired by position; the assert only checks that they
		// match when assertions are enabled.
		for(Pair<String, String> pss : PairEnum.of(lsGold, lsResp))
		{
			assert pss.fst.equals(pss.snd);

			Set<Concept> sGold = new HashSet<Concept>();
			for(String sLine : new FileEnum(new File(sGoldDir, pss.fst).getAbsolutePath()))
			{
				Concept conGold = new Concept(sLine);
				sGold.add(conGold.boundaryLessVersion());
			}
			Set<Concept> sResp = new HashSet<Concept>();

			for(String sLine : new FileEnum(new File(sOutDir, pss.snd).getAbsolutePath()))
				sResp.add(new Concept(sLine).boundaryLessVersion());

			pr.addSet(sGold, sResp);
		}
		// Prints the directory, the micro record and the micro score on one tab-separated line.
		System.out.println(sOutDir+"\t"+pr.microRecord()+"\t"+pr.microScore());
	}

	/**
	 * Print an HTML comparison of gold and response
	 * boundary-less concepts for each sentence.
	 *
	 * @param sSentDir
	 * @param sGoldConDir
	 * @param sRespConDir
	 */
	public static void AnalyzeErrors(String sSentDir, String sGoldConDir, String sRespConDir)
	{
		// Reads the same sentence directory twice with gold and response concepts, and pairs notes
		// and then sentences by their position in GetNotes order.
		List<EmotNote> lGoldNote = EmotNote.GetNotes(sSentDir, sGoldConDir);
		List<EmotNote> lRespNote = EmotNote.GetNotes(sSentDir, sRespConDir);
		for(Pair<EmotNote, EmotNote> pnn : PairEnum.of(lGoldNote, lRespNote))
		{
			// Each note gets an HTML heading, with a horizontal rule after each sentence and two
			// after each note.
			System.out.printf("<H2>%s</H2>%n", new File(pnn.fst.m_sInputFile).getName());
			for(Pair<EmotNote.EmotSent, EmotNote.EmotSent> pss : PairEnum.of(pnn.fst.sentences(), pnn.snd.sentences()))
			{
				assert pss.fst.sentence().equals(pss.snd.sentence());
				List<String> lsInput = Arrays.asList(TokUtils.whiteSpaceTokenize(pss.fst.sentence()));
				Set<Concept> goldSet = pss.fst.boundarylessConcepts();
				Set<Concept> respSet = pss.snd.boundarylessConcepts();
				System.out.println(Concept.compareConceptSets(lsInput, goldSet, respSet));
				System.out.println("<HR>");
			}
			System.out.println("<HR>");
			System.out.println("<HR>");
		}
	}

	/**
	 * Does the same as AnalyzeErrors but compares concepts with their boundaries, so a correct
	 * label on the wrong span shows as an error.
	 */
	public static void DebugErrors(String sSentDir, String sGoldConDir, String sRespConDir)
	{
		List<EmotNote> lGoldNote = EmotNote.GetNotes(sSentDir, sGoldConDir);
		List<EmotNote> lRespNote = EmotNote.GetNotes(sSentDir, sRespConDir);
		for(Pair<EmotNote, EmotNote> pnn : PairEnum.of(lGoldNote, lRespNote))
		{
			System.out.printf("<H2>%s</H2>%n", new File(pnn.fst.m_sInputFile).getName());
			for(Pair<EmotNote.EmotSent, EmotNote.EmotSent> pss : PairEnum.of(pnn.fst.sentences(), pnn.snd.sentences()))
			{
				assert pss.fst.sentence().equals(pss.snd.sentence());
				List<String> lsInput = Arrays.asList(TokUtils.whiteSpaceTokenize(pss.fst.sentence()));
				Set<Concept> goldSet = pss.fst.concepts();
				Set<Concept> respSet = pss.snd.concepts();
				System.out.println(Concept.compareConceptSets(lsInput, goldSet, respSet));
				System.out.println("<HR>");
			}
			System.out.println("<HR>");
			System.out.println("<HR>");
		}
	}

	/**
	 * Compares every training note with every test note as token sequences and prints pairs that
	 * are close in length and edit distance.
	 */
	public static void CheckForDupes(String sTrainSents, String sTestSents)
	{
		List<EmotNote> lTrain = EmotNote.GetNotes(sTrainSents);
		List<EmotNote> lTest = EmotNote.GetNotes(sTestSents);
		for(EmotNote nTrain : lTrain)
		{
			String sTrainDoc = nTrain.doc();
			List<String> sTrainDocSeq = Arrays.asList(TokUtils.whiteSpaceTokenize(sTrainDoc));
			for(EmotNote nTest : lTest)
			{
				String sTestDoc = nTest.doc();
				List<String> sTestDocSeq = Arrays.asList(TokUtils.whiteSpaceTokenize(sTestDoc));
				// check for length overlap
				if(Math.abs(sTrainDocSeq.size() - sTestDocSeq.size()) < 0.5 * Math.max(sTrainDocSeq.size(), sTestDocSeq.size()))
				{
					// check for edit distance
					int iEdits = ArrayUtils.editDistance(sTrainDocSeq, sTestDocSeq);
					// A pair is flagged when fewer edits than half the longer length turn one note
					// into the other.
					if(iEdits < 0.5 * Math.max(sTrainDocSeq.size(), sTestDocSeq.size()))
					{
						System.err.printf("Suspicious pair: %s and %s%n", nTrain.m_sInputFile, nTest.m_sInputFile);
						System.err.println("------");
						System.err.println(sTrainDoc);
						System.err.println("------");
						System.err.println(sTestDoc);
						System.err.println("======");
					}
				}
			}
		}
	}

}
