/*
 * Command-line tasks for a document coder. Each document's candidate codes are treated as a
 * sequence, and a DP tagger marks which candidates apply. TrainCoder and TestCoder both read a
 * tab-separated feature file into one Derivation per document plus a shared per-document feature
 * index. They also read a label file into gold code lists, keyed by the same document vocabulary.
 * TrainCoder shuffles documents into folds, trains on one side through PassAggressTrainer with
 * Pegasos weights, then reloads the saved model and scores the held-out fold. TestCoder scores a
 * saved model on a whole file, and the remaining commands re-score or inspect the
 * gold-tab-response lines these two print.
 */
package ca.selmetor.ict.nlp.structpred.DocCoder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StringFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Pegasos;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Math.PrecRec;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AccEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PassAggressTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Commands {
	
	static final int iOrder = 10;
	/**
	 * Given to the test taggers in the slot where training passes 500.
	 */
	static final int iBeam = 1000000000;
	static final int iPhrase = 1;
	static final int iPercepIt = 5;
	static final double dLambda  = .1;
	
	/**
	 * Adds a second auxiliary list, with "S" for candidates whose features contain exactly
	 * "SYMPTOM" and "D" otherwise. It must come after the code list, because IndexFeatureExtractor
	 * reads codes from aux index 0 and this list from index 1.
	 */
	private static void addSympStream(Input in, List<StringFeatures> curFeatList) {
		List<String> lsSymps = new ArrayList<String>();
		for (StringFeatures fv : curFeatList)
			if (fv.feats().contains("SYMPTOM"))
				lsSymps.add("S");
			else lsSymps.add("D");
		in.addAuxList(lsSymps);
	}

	public static void TrainCoder(
			String sTrainFeats, 
			String sTrainLabels, 
			int iFold, 
			int iNumFolds,
			String sModelOut) throws IOException {
		
		Vocabulary<String> voc = new Vocabulary<String>();
		IFeaturesFactory ff = new StrStrFeaturesFactory(voc);
		
		List<List<StringFeatures>> featList = new ArrayList<List<StringFeatures>>();
		// The extractor keeps a reference to featList, which getFeaturesAndSequences fills
		// afterwards. This is how the extractor sees every document's features.
		ITagFeatureExtractor fex = new IndexFeatureExtractor(featList, Commands.iOrder, ff);
		
		// Maps raw document ids to dense indices. The same index addresses featList, lAll and the
		// gold tag lists.
		IVocab<Integer> docIdVoc = new Vocabulary<Integer>();
		List<Derivation> lAll = new ArrayList<Derivation>();

		getFeaturesAndSequences(sTrainFeats, voc, featList, fex, docIdVoc, lAll);
		List<List<String>> llsGoldTags = getGoldTags(sTrainLabels, docIdVoc);
		
		
		Random rand = new Random(0);
		List<Integer> liDoc = new ArrayList<Integer>();
		for (int i=0; i<docIdVoc.size(); i++) liDoc.add(i);
		// Seed 0 makes the fold split repeatable between runs.
		Collections.shuffle(liDoc, rand);
		MakeFolds.Instance<Integer> folds = MakeFolds.make(liDoc, iFold, iNumFolds, 0);
		
		List<Derivation> lTrain = new ArrayList<Derivation>();
		for (int iDoc : folds.lTrain)
			if (iDoc < lAll.size()) // ditch those with empty derivations
				lTrain.add(lAll.get(iDoc));
		
		System.err.printf("Training on %s examples out of %s possible%n", 
				lTrain.size(), 
				folds.lTrain.size());
		
		int iCandidates = 0;
		// The average below divides by the fold's full training size. For example, 3000 candidates
		// over 100 fold documents prints 30.000.
		for (Derivation d : lTrain)
			iCandidates += d.input().length();
		System.err.printf("Found on average %1.3f candidates per training document.%n", 
				(double)iCandidates / (double)folds.lTrain.size());

		Pegasos wv = new Pegasos(10000, Commands.dLambda);
		ITagDict dict = new RepeatOrDeleteDict();
		IEvaluator eval = new AccEvaluator();

		
		// Shares wv.wv() with the trainer, so its updates are visible to this tagger.
		DPTagger tagger = new DPTagger(wv.wv(), fex, dict, 500, iPhrase);
		
		// lTrain serves as both training and evaluation data. The test tagger below reads its
		// weights back from sModelOut through the same vocabulary voc.
		PassAggressTrainer.train(tagger, wv, lTrain, lTrain, Commands.iPercepIt, eval, sModelOut);
		
		PrecRec pr = new PrecRec();
		Set<String> empty = new HashSet<String>();
		
        //And test:
		DPTagger testTagger = new DPTagger(
				new SimpleWeights(sModelOut, voc),
					fex, dict, iBeam, iPhrase);
        for (int index : folds.lTest) {
        	// A document with no label line gets an empty gold set.
        	Set<String> gold = index < llsGoldTags.size()
        			? new HashSet<String>(llsGoldTags.get(index)) : new HashSet<String>();
        	// A document without a derivation answers with no codes, so all of its gold codes
        	// count as misses.
        	Set<String> resp = empty;
        	if (index < lAll.size()) { // ditch those with empty derivations
        		Derivation d = testTagger.tag(lAll.get(index).input());
        		resp = new HashSet<String>();
        		List<String> lsOut = d.output();
        		// Aux list 0 holds one code per candidate, aligned with the output tags. For
        		// example, outputs ["", "1", ""] over codes [a, b, c] give {b}.
        		List<String> lsCodes = (List) d.input().getAuxTags().get(0);
        		// Collect the codes of the candidates tagged as present
        		for (int i=0; i<lsOut.size(); i++)
        			if (!lsOut.get(i).isEmpty()) resp.add(lsCodes.get(i));
        	}
            pr.addSet(gold, resp);
            // One "gold TAB response" line per document, the format the Score* commands read back.
            System.out.println(TokUtils.appendTokens(gold, " ") 
            			+ "\t" + TokUtils.appendTokens(resp, " "));
        }
        System.err.println(pr.microScore());
	}

	/**
	 * Each line is one candidate: a label ("1" means present, anything else absent), a
	 * "docId:code" field, and space-separated features, separated by tabs. A document starts when
	 * its id gets a fresh dense index. Its lines must therefore be contiguous: for ids 7, 7, 9,
	 * the second 7 is appended to document 0, and 9 opens document 1, which flushes document 7.
	 */
	private static void getFeaturesAndSequences(String sTrainFeats,
			Vocabulary<String> voc, List<List<StringFeatures>> featList,
			ITagFeatureExtractor fex, IVocab<Integer> docIdVoc,
			List<Derivation> lAll) {
		
		List<String> curSrc = null, curAlt = null, curTgt = null;
 		List<StringFeatures> curFeatList = null;
 		for (String sLine : new FileEnum(sTrainFeats)) {
 			String[] rgsToks = sLine.split("\t");
 			boolean bPresent = rgsToks[0].equals("1");
 			int iDocId = Integer.parseInt(rgsToks[1].split(":")[0]);
 			String sCode = rgsToks[1].split(":")[1];
 			String sFeats = rgsToks[2];
 			// Assemble S; T; O
 			int iDoc = docIdVoc.lookupIndex(iDocId);
 			// Relies on an unseen id receiving the next index, equal to featList.size().
 			if (iDoc >= featList.size()) { // new doc
 				if (curSrc != null && curTgt != null) {
 					// The Input's index is its position in lAll, which matches its featList entry,
 					// because both are appended once per document. extractEmBase uses that index
 					// to find the features. The null check skips only the very first document.
 					Input in = new Input(curSrc, lAll.size());
					in.addAuxList(curAlt);
					addSympStream(in, curFeatList);
					lAll.add(new Derivation(in, curTgt, fex.eos()));
 				}
 				curAlt = new ArrayList<String>();
 				curSrc = new ArrayList<String>();
 				curTgt = new ArrayList<String>();
 				curFeatList = new ArrayList<StringFeatures>();
 				featList.add(curFeatList);
 			}
 			int iTok = curFeatList.size(); // aka current length
 			StringFeatures fv = new StringFeatures(voc);
 			curFeatList.add(fv);
 			// Every feature gets value 1.0.
 			for (String sFeat : sFeats.split(" ")) fv.append(sFeat, 1.0);
 			curAlt.add(sCode);
 			// Sources are the positions "0", "1", and so on. A present candidate's target is its
 			// own position and an absent one's is "". Labels 1, 0, 1 give targets ["0", "", "2"].
 			curSrc.add(Integer.toString(curSrc.size()));
			if (bPresent) curTgt.add(Integer.toString(iTok));
			else curTgt.add("");
 		}
 		// Without this flush the last document would never become a Derivation.
 		if (curSrc != null && curTgt != null) {// add final doc
			Input in = new Input(curSrc, lAll.size());
			in.addAuxList(curAlt);
			addSympStream(in, curFeatList);
			lAll.add(new Derivation(in, curTgt, fex.eos()));
		}
 		// The printed count is the number of distinct documents.
 		System.err.printf("Extracted %s trainable examples%n", docIdVoc.size());
	}

	/**
	 * Each line is a document id, a tab, and space-separated codes.
	 */
	private static List<List<String>> getGoldTags(String sTrainLabels,
			IVocab<Integer> docIdVoc) {
		// Extract gold tag list.
 		List<List<String>> llsGoldTags = new ArrayList<List<String>>();
 		for (String sLine : new FileEnum(sTrainLabels)) {
 			String[] rgsToks = sLine.split("\t");
 			int iDocId = Integer.parseInt(rgsToks[0]);
 			int iDoc = docIdVoc.lookupIndex(iDocId);
 			// Pads with empty lists so the index exists. Documents without a label line keep an
 			// empty list.
 			while (llsGoldTags.size() <= iDoc)
 				llsGoldTags.add(new ArrayList<String>());
 			List<String> lsTags = llsGoldTags.get(iDoc);
 			// Checked only when assertions are enabled: each document id appears on at most one
 			// line.
 			assert(lsTags.isEmpty());
 			for (String sTag : rgsToks[1].split(" "))
 				lsTags.add(sTag);
 		}
 		System.err.printf("Extracted %s total examples%n", docIdVoc.size());
 		return llsGoldTags;
	}
	
	public static void TestCoder(
			String sFeats, 
			String sLabels,
			String sModel) {
		
		Vocabulary<String> voc = new Vocabulary<String>();
		IFeaturesFactory ff = new StrStrFeaturesFactory(voc);
		List<List<StringFeatures>> featList = new ArrayList<List<StringFeatures>>();
		ITagFeatureExtractor fex = new IndexFeatureExtractor(featList, Commands.iOrder, ff);
		IVocab<Integer> docIdVoc = new Vocabulary<Integer>();
		List<Derivation> lAll = new ArrayList<Derivation>();
		getFeaturesAndSequences(sFeats, voc, featList, fex, docIdVoc, lAll);
		List<List<String>> llsGoldTags = getGoldTags(sLabels, docIdVoc);
        PrecRec pr = new PrecRec();
        ITagDict dict = new RepeatOrDeleteDict();
        
        //And test:
        DPTagger testTagger = new DPTagger(
				new SimpleWeights(sModel, voc),
					fex, dict, Commands.iBeam, Commands.iPhrase);
        // Only indices below llsGoldTags.size() are scored and printed.
        for (int index = 0; index < llsGoldTags.size(); index++) {
        	Set<String> gold = new HashSet<String>(llsGoldTags.get(index));
        	Set<String> resp = new HashSet<String>();
        	if (index >= lAll.size()) {
        		pr.addSet(gold, resp); // documents without derivations
        	} else {
	    		Derivation d = testTagger.tag(lAll.get(index).input());
	    		List<String> lsOut = d.output();
	    		List<String> lsCodes = (List) d.input().getAuxTags().get(0);
	    		// Collect the codes of the candidates tagged as present
	    		for (int i=0; i<lsOut.size(); i++)
	    			if (!lsOut.get(i).isEmpty()) resp.add(lsCodes.get(i));
	            pr.addSet(gold, resp);
        	}
            System.out.printf("%s\t%s%n", 
					TokUtils.appendTokens(gold, " "),
					TokUtils.appendTokens(resp, " "));
        }
        System.err.println(pr.microScore());
	}

	/**
	 * Micro-scores a printed output file. A line without a second column counts as an empty
	 * response.
	 */
	static public void ScoreOutput(String sOutFile) {
		PrecRec pr = new PrecRec();
		Set<String> empty = new HashSet<String>();
		for (String sLine : new FileEnum(sOutFile)) {
			String[] rgsToks = sLine.split("\t");
			Set<String> gold = new HashSet<String>(Arrays.asList(rgsToks[0].split(" ")));
			// retainAll on this empty set leaves it unchanged in the sibling methods, so one
			// instance serves every line.
			Set<String> resp = empty;
			if (rgsToks.length > 1)
					resp = new HashSet<String>(Arrays.asList(rgsToks[1].split(" ")));
			pr.addSet(gold, resp);
		}
		System.err.println(pr.microScore());
	}
	
	/**
	 * Scores only one code: with gold {A, B}, response {B, C} and code B, both sets shrink to {B}.
	 */
	static public void ScoreOutputCode(String sOutFile, String sCode) {
		PrecRec pr = new PrecRec();
		Set<String> empty = new HashSet<String>();
		Set<String> code = new HashSet<String>(Arrays.asList(new String [] {sCode}));
		for (String sLine : new FileEnum(sOutFile)) {
			String[] rgsToks = sLine.split("\t");
			Set<String> gold = new HashSet<String>(Arrays.asList(rgsToks[0].split(" ")));
			Set<String> resp = empty;
			if (rgsToks.length > 1)
					resp = new HashSet<String>(Arrays.asList(rgsToks[1].split(" ")));
			gold.retainAll(code);
			resp.retainAll(code);
			pr.addSet(gold, resp);
		}
		System.err.println(pr.microRecord());
		System.err.println(pr.microScore());
	}
	
	/**
	 * Same as ScoreOutputCode, but the kept codes are read one per line from sLowCodeFile, such as
	 * GetLowFreqCodes output.
	 */
	static public void ScoreOutputLowCodes(String sOutFile, String sLowCodeFile) {
		PrecRec pr = new PrecRec();
		Set<String> empty = new HashSet<String>();
		Set<String> codes = new HashSet<String>();
		for (String sLine : new FileEnum(sLowCodeFile)) codes.add(sLine);
		for (String sLine : new FileEnum(sOutFile)) {
			String[] rgsToks = sLine.split("\t");
			Set<String> gold = new HashSet<String>(Arrays.asList(rgsToks[0].split(" ")));
			Set<String> resp = empty;
			if (rgsToks.length > 1)
					resp = new HashSet<String>(Arrays.asList(rgsToks[1].split(" ")));
			gold.retainAll(codes);
			resp.retainAll(codes);
			pr.addSet(gold, resp);
		}
		System.err.println(pr.microRecord());
		System.err.println(pr.microScore());
	}

	/**
	 * Pairs the two files line by line. It prints both lines joined by "|||" when the gold file's
	 * second column differs from the output's first column after trimming.
	 */
	static public void ConfirmGoldTags(String sGoldFile, String sOutFile) {
		for (Pair<String, String> pss : PairEnum.of(new FileEnum(sGoldFile), new FileEnum(sOutFile))) {
			String sGold = pss.fst;
			String sResp = pss.snd;
			if (!sGold.split("\t")[1].trim().equals(sResp.split("\t")[0].trim()))
				System.out.println(sGold + "|||" + sResp);
		}
	}

	/**
	 * Prints codes that occur at most 9 times in the gold file's second column.
	 */
	static public void GetLowFreqCodes(String sGoldFile) {
		Counter<String> counts = new Counter<String>();
		for (String sLine : new FileEnum(sGoldFile))
			for (String sCode : sLine.split("\t")[1].split(" "))
				counts.increment(sCode);
		for (String sKey : counts.keySet()) {
			if (counts.count(sKey) < 10)
				System.out.println(sKey);
		}

	}
	
}
