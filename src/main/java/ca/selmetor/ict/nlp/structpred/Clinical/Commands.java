/*
 * Gathers standalone command routines for a clinical concept-tagging workflow. Each public static
 * method reads its inputs through FileEnum, converts, trains, tags or scores them, and writes to
 * standard output, standard error or files it creates. The groups are converters from concept
 * lines to concept or IOB/MST derivation files; DPTagger training and testing with perceptron,
 * passive-aggressive, MIRA or Pegasos learners; multiclass classification and scoring of
 * tab-separated records; and small counting, cleaning, dictionary-matching and cluster utilities.
 * The class holds no fields, so calls share no state. Within a training method, the trainer must
 * write the weights file before the test step reloads it.
 */
package ca.selmetor.ict.nlp.structpred.Clinical;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.HashTrie;
import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PairBothComparer;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PhrasalMatcher;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ArrayPegasosWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ArraySimpleWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.Feature;
import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.PassAggressWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.PerceptronWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.SimpleWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Mira;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Pegasos;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Perceptron;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Math.PrecRec;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.AnnotatedMultiInstance;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.ArrayMultiDecoder;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.BaseMultiInstance;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.HashMultiDecoder;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.IMultiDecoder;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.MultiPATrainer;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.MultiPercepTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AccEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AnotOTagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.NbestMiraTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PassAggressTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PerceptronTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PosTagExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.SparseDataTagDict;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Commands {

	
	/**
	 * Splits each line on the literal "||" delimiter and prints the first and last fields as
	 * first||t="last". A line is skipped when the last field is NONE, or when the lowercased first
	 * field contains "discharge" or starts with c="right" or c="bid". Example: `c="x" 1:2
	 * 1:3||foo||T1` prints `c="x" 1:2 1:3||t="T1"`.
	 */
	public static void umlToCon(String sUml) {
		for (String sLine : new FileEnum(sUml)) {
			// The class [|] makes each bar literal; an unescaped "||" would be an alternation of
			// empty patterns and would split between every character.
			String[] rgsToks = sLine.split("[|][|]");
			String sFirst = rgsToks[0];
			String sLast = rgsToks[rgsToks.length - 1];
			if (sLast.equals("NONE")) continue;
			if (sFirst.toLowerCase().contains("discharge")) continue;
			if (sFirst.toLowerCase().startsWith("c=\"right\"")) continue;
			if (sFirst.toLowerCase().startsWith("c=\"bid\"")) continue;
			System.out.format("%s||t=\"%s\"%n", sFirst, sLast);
		}
	}
	
	/**
	 * Same output shape as umlToCon, but the label comes from the second-to-last "||" field, and
	 * no line is filtered out.
	 */
	public static void umlToConSem(String sUml) {
		for (String sLine : new FileEnum(sUml)) {
			String[] rgsToks = sLine.split("[|][|]");
			String sFirst = rgsToks[0];
			// A line needs at least two "||" fields here, or the index becomes -1 and the array
			// access throws.
			String sLast = rgsToks[rgsToks.length - 2];
			System.out.format("%s||t=\"%s\"%n", sFirst, sLast);
		}
	}
	
	/**
	 * Keeps only lines whose second-to-last field names at least one allowed code. The allowed
	 * codes are the first tab column of sFileSelect. Example: field "A,B" with allowed set {B}
	 * passes, and the whole "A,B" is printed as t="A,B".
	 */
	public static void umlToConSemSelect(String sUml, String sFileSelect) {
		Set<String> sValidSem = new HashSet<>();
		for (String sLine : new FileEnum(sFileSelect)) {
			sValidSem.add(sLine.split("\t")[0]);
		}

		for (String sLine : new FileEnum(sUml)) {
			String[] rgsToks = sLine.split("[|][|]");
			String sFirst = rgsToks[0];
			String sLast = rgsToks[rgsToks.length - 2];
			boolean bValid = false;
			// Any single comma-separated code in the allowed set is enough; the loop does not stop
			// early, but extra matches change nothing.
			for (String sSem : sLast.split(","))
				if (sValidSem.contains(sSem)) bValid = true;
			if (bValid)
				System.out.format("%s||t=\"%s\"%n", sFirst, sLast);
		}
	}

	/**
	 * Prints only the lines that contain the package-prefix string, with every occurrence of that
	 * prefix removed; all other lines are dropped.
	 */
	public static void ctakesToCon(String sCtakes) {
		for (String sLine : new FileEnum(sCtakes)) {
			if (sLine.contains("edu.mayo.bmi.uima.chunker.type."))
				System.out.println(sLine.replace("edu.mayo.bmi.uima.chunker.type.", ""));
		}
	}

	
	
	/**
	 * Turns concept lines into per-token feature rows. Each line whose first field matches c="..."
	 * s:t s:t adds features built from its remaining "||" fields to every token from left to right
	 * inclusive, keyed by (sentence, token). Every feature is the type prefix, an underscore and
	 * the field text, with spaces turned into underscores. Rows are printed once all lines are
	 * read.
	 */
	public static void umlsToWordFeatures(String sUml, String sType) {
		String sMatch = "^c=[\\\"].*[\\\"] (\\d*):(\\d*) (\\d*):(\\d*)$";
		Pattern conceptPattern = Pattern.compile(sMatch);
		Map<Pair<Integer, Integer>, Set<String>> indexToFeat = new HashMap<>();
		for (String sLine : new FileEnum(sUml)) {
			String[] rgsToks = sLine.split("[|][|]");
			String sFirst = rgsToks[0];
			Matcher m = conceptPattern.matcher(sFirst);
			// With the pattern anchored by ^ and $, find() succeeds only when the whole first
			// field has this shape, and groupCount() is always 4 for it.
			if (m.find() && m.groupCount() == 4) {
				int lSent = Integer.parseInt(m.group(1));
				int left = Integer.parseInt(m.group(2));
				int rSent = Integer.parseInt(m.group(3));
				int right = Integer.parseInt(m.group(4));
				// The assert runs only with -ea; without it, a span crossing sentences is filed
				// under the left sentence.
				assert lSent == rSent;
				int iSent = lSent;

				Set<String> featSet = new HashSet<>();
				for (int i = 1; i < rgsToks.length; i++) {
					String sFeat = rgsToks[i];
					// Field 1 handling depends on sType. MM ignores it. MC keeps the last
					// dot-separated piece minus its final character, so "x.y.NP)" becomes "MC_NP".
					// MN adds nothing, and any other type skips the field.
					if (i == 1) {
						if (!sType.equals("MM")) {
							if (sType.equals("MC")) {
								String[] rgsSubToks = sFeat.split("[.]");
								int iLast = rgsSubToks.length - 1;
								featSet.add(String.format("%s_%s", sType, rgsSubToks[iLast].substring(0,
										rgsSubToks[iLast].length() - 1)).replace(" ", "_"));
							} else if (sType.equals("MN")) {
							}
						}
					} else {
						// For MM, field 2 yields three features: the whole field, the field minus
						// one trailing character, and minus two. Example: "C0012" gives MM_C0012,
						// MM_C001 and MM_C00. A field shorter than two characters makes substring
						// throw.
						if (sType.equals("MM") && i == 2) {
							featSet.add(String.format("%s_%s", sType, sFeat).replace(" ", "_"));
							featSet.add(String.format("%s_%s", sType, sFeat.substring(0, sFeat.length() - 1))
									.replace(" ", "_"));
							featSet.add(String.format("%s_%s", sType, sFeat.substring(0, sFeat.length() - 2))
									.replace(" ", "_"));
						} else if (!sFeat.isEmpty()) {
							featSet.add(String.format("%s_%s", sType, sFeat).replace(" ", "_"));
						}
					}
				}
				// The right index is inclusive: a span 3:5 feeds tokens 3, 4 and 5 of its
				// sentence.
				for (int i = left; i <= right; i++) {
					Pair<Integer, Integer> pIndex = new Pair<>(iSent, i);
					Set<String> globalFeats = indexToFeat.get(pIndex);
					if (globalFeats == null) {
						// LinkedHashSet keeps features of overlapping concepts in first-insertion
						// order per token. Within one concept, order follows the HashSet featSet
						// and is not fixed.
						globalFeats = new LinkedHashSet<>();
						indexToFeat.put(pIndex, globalFeats);
					}
					globalFeats.addAll(featSet);
				}
			} else {
				// Lines that do not match the pattern are reported and contribute no features.
				System.err.printf("Error in `%s` on line `%s`%n", sUml, sLine);
			}
		}
		
		List<Pair<Integer, Integer>> lpIndexes = new ArrayList<>(indexToFeat.keySet());
		// Sorting the keys with PairBothComparer gives a stable row order; HashMap key order alone
		// is not defined.
		Collections.sort(lpIndexes, new PairBothComparer());
		for (Pair<Integer, Integer> pii : lpIndexes) {
			// Each row is "sentence:token", then its features separated by tabs.
			System.out.printf("%s:%s\t%s%n", pii.fst, pii.snd, TokUtils.appendTokens(indexToFeat.get(pii), "\t"));
		}
	}

	
	/**
	 * Builds IOB-tagged derivations from .txt.ann/.txt document pairs and splits them by document
	 * position into train, dev and test. The splits are written to prefix.trn, .dev and .tst in
	 * MST form with a blank line after each derivation. Only gold labels ending in P, plus SBAR,
	 * are kept, and an HTML view of every sentence goes to standard output.
	 */
	public static void ConvertConceptsToIOB(String sConceptDir, String sTextDir, int iNumDev, int iNumTest, String sPrefix) {
		// Create feature extractor
		Vocabulary<String> fvoc = new Vocabulary<>();
		// In this method the extractor serves only to supply the end-of-sequence marker tfex.eos()
		// for each Derivation; no features are computed here.
		ITagFeatureExtractor tfex = new PosTagExtractor(0, new StrStrFeaturesFactory(fvoc));
				
		// Load documents and split
		List<Derivation> lTrain = new ArrayList<>();
		List<Derivation> lDev = new ArrayList<>();
		List<Derivation> lTest = new ArrayList<>();
		List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromDirPair(sConceptDir, ".txt.ann", sTextDir, ".txt");
		int iFileNum = 0;
		int iFileCount = lDocs.size();
		for (ClinicalDoc cd : lDocs) {
			for (ClinicalSentence plc : cd.getSentences(100, null)) {
				Collection<Concept> conSet = null;
				// When a sentence has no gold concepts, conSet stays null and is passed to project
				// as null. The visualization then falls back to plain text.
				if (plc.goldConcepts != null) { // keep only labels ending in P, plus SBAR
					conSet = new HashSet<>();
					for (Concept c : plc.goldConcepts) {
						if (c.label.endsWith("P") || c.label.equals("SBAR")) {
							conSet.add(c);
						}
					}
				}
				List<String> lsTags = Concept.project(conSet, plc.txt);
				Derivation d = new Derivation(plc.txt, lsTags, tfex.eos());
				// The split counts documents, not sentences, so all sentences of one document land
				// in the same set. Example: 10 documents, iNumDev 2 and iNumTest 3 give documents
				// 0-4 to train, 5-6 to dev and 7-9 to test.
				if (iFileNum < iFileCount - iNumDev - iNumTest) {
					lTrain.add(d);
				} else if (iFileNum < iFileCount - iNumTest) {
					lDev.add(d);
				} else {
					lTest.add(d);
				}
				
				// print out the sentence and IOB tags for validation
				List<String> lsToks = d.input().inSeq();
				// Sentences with concepts are shown with their spans marked. The rest are printed
				// as plain tokens followed by an HTML line break, and each document ends with
				// <hr>.
				if (conSet != null && !conSet.isEmpty()) {
					System.out.println(Concept.visualizeConceptSet(d.input().inSeq(), new HashSet<>(conSet)));
				} else {
					System.out.println(TokUtils.appendTokens(lsToks, " "));
					System.out.println("<br>");
				}
			}
			System.out.println("<hr>");
			iFileNum++;
		}
		int iSum = lTrain.size() + lDev.size() + lTest.size();
		System.err.format("Loaded %s train, %s dev and %s test (%s total) %n", lTrain.size(), lDev.size(), lTest.size(), iSum);
		
		// Each of the three writers has its own try block. A failure opening one file is printed
		// and the other files are still attempted, and finally closes whatever was opened.
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(String.format("%s.trn", sPrefix)));
			for (Derivation dt : lTrain) {
				pw.println(dt.printMST());
				pw.println();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (pw != null) pw.close();
		}
		
		pw = null;
		try {
			pw = new PrintWriter(new FileWriter(String.format("%s.dev", sPrefix)));
			for (Derivation dt : lDev) {
				pw.println(dt.printMST());
				pw.println();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (pw != null) pw.close();
		}

		pw = null;
		try {
			pw = new PrintWriter(new FileWriter(String.format("%s.tst", sPrefix)));
			for (Derivation dt : lTest) {
				pw.println(dt.printMST());
				pw.println();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (pw != null) pw.close();
		}
	}

	
	/**
	 * Writes one .iob file per document into sOutDir, named after the document's .con file with
	 * its extension changed. Unlike ConvertConceptsToIOB, every gold concept is projected without
	 * label filtering, and no train/dev/test split is made.
	 */
	public static void ConToIOB_1FilePerDoc(String sConceptDir, String sTextDir, String sOutDir) {
		// Create feature extractor
		Vocabulary<String> fvoc = new Vocabulary<>();
		ITagFeatureExtractor tfex = new PosTagExtractor(0, new StrStrFeaturesFactory(fvoc));
				
		// Load documents and output
		List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromDirPair(sConceptDir, ".con", sTextDir, ".txt");
		for (ClinicalDoc cd : lDocs) {
			PrintWriter pw = null;
			// open the file
			try {
				// The output path is printed to standard error before the file opens, so a failing
				// document can be traced to its name.
				String sFileOut = new File(sOutDir, WordUtils.changeExtension(cd.conFile().getName(), "iob")).getPath();
				System.err.println(sFileOut);
				pw = new PrintWriter(new FileWriter(sFileOut));
				for (ClinicalSentence plc : cd.getSentences(100, null)) { // get the sentences
					// project needs a collection of concepts
					List<String> lsTags = Concept.project(plc.goldConcepts, plc.txt);
					Derivation d = new Derivation(plc.txt, lsTags, tfex.eos());
					pw.println(d.printMST());
					pw.println();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (pw != null) pw.close();
			}
		}
	}

	
	/**
	 * Trains and tests a BIO DPTagger on three MST files. PerceptronTrainer runs iPercepIt passes,
	 * picks the best iteration on dev with AccEvaluator and writes its weights to sModelOut. That
	 * file is then reloaded for testing, which reports token accuracy and concept micro
	 * precision/recall. An HTML comparison of gold and predicted concepts goes to standard output.
	 */
	public static void TrainTestDerivationTagger(String sTrain, String sDev, String sTest, int iOrder, String sModelOut) throws IOException {
		int iPercepIt = 1;
		int iBeam = 50;
		int iMinFreq = 100;

		// Create feature extractor
		Vocabulary<String> fvoc = new Vocabulary<>();
		ITagFeatureExtractor tfex = new BIOFeatureExtractor(iOrder, new StrStrFeaturesFactory(fvoc));
		
		// load documents
		List<Derivation> lTrain = new ArrayList<>();
		List<Derivation> lDev = new ArrayList<>();
		List<Derivation> lTest = new ArrayList<>();
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sTrain), tfex.eos())) {
			lTrain.add(d);
		}
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sDev), tfex.eos())) {
			lDev.add(d);
		}
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sTest), tfex.eos())) {
			lTest.add(d);
		}
		
		// Train model using perceptron
		ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);
		// EmptyWeights is only a starting point for the trainer; the weights used for testing are
		// reloaded from sModelOut below.
		DPTagger tagger = new DPTagger(EmptyWeights.getInstance(), tfex, td, iBeam, 1);	
		Perceptron lrn = new Perceptron(100000);
		Pair<Integer, Double> pid = PerceptronTrainer.train(tagger, lrn, lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
		System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);

		// test model
		DPTagger trained = new DPTagger(new SimpleWeights(sModelOut, fvoc), tfex, td, iBeam, 1);	
		PrecRec pr = new PrecRec();
		int iRight = 0;
		int iTried = 0;
		// iSent stays 1 for every test sentence. Gold and response sets are compared one sentence
		// at a time, so both sides always carry the same index.
		int iSent = 1;
		for (Derivation dGold : lTest) {
			Derivation dResp = trained.tag(dGold.input());
			// The fst of the returned Point is added to the right count and snd to the tried
			// count; their ratio is the token accuracy printed at the end.
			Point rsp = dGold.countMatching(dResp);
			
			Set<Concept> goldSet = Concept.extract(iSent, dGold.input().inSeq(), dGold.output());
			Set<Concept> respSet = Concept.extract(iSent, dResp.input().inSeq(), dResp.output());
			pr.addSet(goldSet, respSet);
			
			// visualize output
			if (goldSet.isEmpty() && respSet.isEmpty()) {
				System.out.println(TokUtils.appendTokens(dResp.input().inSeq(), " "));
				System.out.println("<br>");
			} else {
				List<List<String>> llsInput = new ArrayList<>();
				llsInput.add(dResp.input().inSeq());
				// Auxiliary input rows, such as extra tag layers, are stacked under the tokens so
				// the HTML comparison shows them alongside the concepts.
				for (int i = 0;  i < dResp.input().numAux(); i++) {
					llsInput.add(Arrays.asList(dResp.input().getAuxArray(i)));
				}
				System.out.println(Concept.compareConceptSetsAnot(llsInput, goldSet, respSet, new ArrayList<>()));
			}

			iRight += rsp.fst;
			iTried += rsp.snd;
		}
		// The double division yields NaN instead of throwing when the test set holds no tokens.
		System.err.format("Accuracy of test is %1.4f%n", (double) iRight / (double) iTried);
		System.err.println(pr.microScore());
	}
	
	
	
	/**
	 * Runs a rotating evaluation over the .iob files in sDataDir, one document per file. For each
	 * document index, that document is the test set, the four indices before it (wrapping past
	 * zero) are dev, and the rest are train. A perceptron tagger is trained for 10 iterations into
	 * sModelOut, which each split overwrites. pr, iRight and iTried are never reset, so the scores
	 * printed after each split are cumulative.
	 */
	public static void LeaveOneDocOutTrain(String sDataDir, int iOrder, String sModelOut) throws IOException {
		int iPercepIt = 10;
		int iBeam = 50;
		int iMinFreq = 100;

		// Create feature extractor
		Vocabulary<String> fvoc = new Vocabulary<>();
		ITagFeatureExtractor tfex = new BIOFeatureExtractor(iOrder, new StrStrFeaturesFactory(fvoc));
		
		// load documents
		List<List<Derivation>> llAll = new ArrayList<>();
		File fDataDir = new File(sDataDir);
		FilenameFilter conFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".iob");
			}
		};
		// File.list gives no guaranteed order, so document numbering follows the file system's
		// listing.
		for (String sFile : fDataDir.list(conFilter)) {
			File fFile = new File(sDataDir, sFile);
			ArrayList<Derivation> lDerivs = new ArrayList<>();
			for (Derivation d : Derivation.ReadFromMST(new FileEnum(fFile.getPath()), tfex.eos())) {
				lDerivs.add(d);
			}	
			llAll.add(lDerivs);
		}
		
		PrecRec pr = new PrecRec();
		int iRight = 0;
		int iTried = 0;
		for (int iDocNum = 0; iDocNum < llAll.size(); iDocNum++) {
			System.out.println("<h2>Doc " + iDocNum + "</h2>");
			// Train model using perceptron
			List<Derivation> lTrain = new ArrayList<>();
			List<Derivation> lDev = new ArrayList<>();
			List<Derivation> lTest = new ArrayList<>();
			Set<Integer> devjs = new TreeSet<>();
			// Example with 10 documents and iDocNum 1: j runs -3..0, giving dev indices 7, 8, 9
			// and 0. Test membership is checked first below, so the test document is never also
			// used for dev.
			for (int j = iDocNum - 4; j < iDocNum; j ++) {
				if (j < 0) {
					devjs.add(llAll.size() + j);
				} else devjs.add(j);
			}
			for (int j = 0; j < llAll.size(); j++) {
				if (j == iDocNum) {
					lTest.addAll(llAll.get(j));
				} else if (devjs.contains(j)) { 
					lDev.addAll(llAll.get(j));
				} else {
					lTrain.addAll(llAll.get(j));
				}
			}
			int iSum = lTrain.size() + lDev.size() + lTest.size();
			System.err.format("Split %s: %s train, %s dev and %s test (%s total) %n", iDocNum, lTrain.size(), lDev.size(), lTest.size(), iSum);
			ITagDict td = new SparseDataTagDict(lTrain, iMinFreq);
			DPTagger tagger = new DPTagger(EmptyWeights.getInstance(), tfex, td, iBeam, 1);	
			// The learner is created fresh each split, and PerceptronTrainer writes the best
			// weights to the shared sModelOut that the next lines read back.
			Pair<Integer, Double> pid = PerceptronTrainer.train(tagger, new Perceptron(), lTrain, lDev, 10, new AccEvaluator(), sModelOut);
			System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);

			// test model
			int iSent = 1;
			DPTagger trained = new DPTagger(new SimpleWeights(sModelOut, fvoc), tfex, td, iBeam, 1);	
			for (Derivation dGold : lTest) {
				Derivation dResp = trained.tag(dGold.input());
				Point rsp = dGold.countMatching(dResp);
				
				Set<Concept> goldSet = Concept.extract(iSent, dGold.input().inSeq(), dGold.output());
				Set<Concept> respSet = Concept.extract(iSent, dResp.input().inSeq(), dResp.output());
				pr.addSet(goldSet, respSet);
				
				// visualize output
				if (goldSet.isEmpty() && respSet.isEmpty()) {
					System.out.println(TokUtils.appendTokens(dGold.input().inSeq(), " "));
					System.out.println("<br>");
				} else {
					System.out.println(Concept.compareConceptSets(dResp.input().inSeq(), goldSet, respSet));
				}
	
				iRight += rsp.fst;
				iTried += rsp.snd;
			}
			System.out.println("<hr>");
			// Accuracy is printed as right/tried, with both counts summed over all splits
			// processed so far.
			System.err.format("Accuracy of test is %s / %s = %1.4f%n", iRight, iTried, (double) iRight / (double) iTried);
			System.err.println(pr.microScore());
			System.err.println();
		}
	}
	
	/**
	 * Checks the rule-based TextPatterns output against gold concepts. Each sentence's joined
	 * tokens are run through the patterns, DATE and MEASUR spans are read back from the inline
	 * tags, and a comparison is printed only for sentences where some gold concept overlaps some
	 * pattern span.
	 */
	public static void TestPatternTagger(String sTrainFile) {
		// Create feature extractor
		Vocabulary<String> fvoc = new Vocabulary<>();
		ITagFeatureExtractor tfex = new BIOFeatureExtractor(2, new StrStrFeaturesFactory(fvoc));

		TextPatterns tp = new TextPatterns('.');
		tp.compileTextPatterns();
		// Matches tags like <pDATE> and </pDATE>. Group 1 holds any slashes, so it is empty for an
		// opening tag, and group 2 holds the uppercase tag name.
		Pattern pAnnot = Pattern.compile("<([//]*)p([A-Z]+)>");
		
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sTrainFile), tfex.eos())) {
			String sInput = TokUtils.appendTokens(d.input().inSeq(), " "); 
			String sOutput = tp.applyTextPatternsToPlainText(sInput);

			// iTok counts space-separated words of the pattern output. Tag indices line up with
			// the original tokens only as long as the patterns add no extra spaces.
			int iTok = 0;
			Stack<Integer> inProgress = new Stack<>();
			Set<Concept> annot = new HashSet<>();
			for (String sWord : sOutput.split(" ")) {
				Matcher m = pAnnot.matcher(sWord);
				// A single word may carry several tags, so find() loops. Openings push the current
				// word index and closings pop the most recent one, so nested tags pair last-in,
				// first-out. A closing tag with nothing open throws EmptyStackException.
				while (m.find()) {
					if (m.group(1).isEmpty()) {
						// open tag
						inProgress.push(iTok);
					} else {
						// close tag
						int iStart = inProgress.pop();
						String sName = m.group(2);
						if (sName.equals("DATE") || sName.equals("MEASUR")) {
							// The span ends at the word holding the closing tag, inclusive. The
							// concept has an empty text and sentence -1, matching the -1 used to
							// extract gold concepts below.
							annot.add(new Concept("", sName, -1, iStart, iTok));	
						}
					}
				}
				iTok++;
			}
			
			Set<Concept> concepts = Concept.extract(-1, d.input().inSeq(), d.output());
			boolean bPrint = false;
			for (Concept c : concepts) {
				for (Concept a : annot) {
					// Two spans overlap when the later one starts no later than the earlier one
					// ends. Example: gold 2..4 and pattern 4..6 share token 4, so the sentence is
					// printed.
					if (c.compareTo(a) < 0) { // c before a
						if (a.left <= c.right) {
							bPrint = true;
						}						
					} else { // c after a
						if (c.left <= a.right) {
							bPrint = true;
						}
					}
				}
			}
			if (bPrint) {
				System.out.println(Concept.compareConceptSets(d.input().inSeq(), annot, concepts));	
			}
		}
	}

	
	/**
	 * Counts token frequencies over the inputs of an MST derivation file and prints
	 * "word<TAB>count" in the Counter's sortedKeySet order. The extractor here only supplies the
	 * end-of-sequence marker the reader needs.
	 */
	public static void CountCommonWordsDeriv(String sTrainFile) {
		// Create feature extractor
		Vocabulary<String> fvoc = new Vocabulary<>();
		ITagFeatureExtractor tfex = new BIOFeatureExtractor(2, new StrStrFeaturesFactory(fvoc));	
		
		Counter<String> counter = new Counter<>();
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sTrainFile), tfex.eos())) {
			for (String sWord : d.input().inSeq()) {
				counter.increment(sWord);
			}
		}
		for (String sWord : counter.sortedKeySet()) {
			System.out.printf("%s\t%s%n", sWord, counter.count(sWord));
		}
	}
	
	/**
	 * Same count as CountCommonWordsDeriv, but over raw lines split on runs of spaces. A line
	 * starting with a space yields an empty first token, which the assert catches only when -ea is
	 * on.
	 */
	public static void CountCommonWords(String sTrainFile) {
		Counter<String> counter = new Counter<>();
		for (String sLine : new FileEnum(sTrainFile)) {
			for (String sWord: sLine.split("[ ]+")) {
				assert !sWord.isEmpty();
				counter.increment(sWord);
			}
		}
		for (String sWord : counter.sortedKeySet()) {
			System.out.printf("%s\t%s%n", sWord, counter.count(sWord));
		}
	}
	
	/**
	 * Reloads a saved DPTagger and retags each derivation's tokens. Each derivation is written
	 * back unchanged, with the predicted tags added as one auxiliary row. Tagging runs on
	 * unescaped tokens, while the file keeps the original ones.
	 */
	public static void AugmentWithPOS(String sModel, String sDerivations) {
		// Load model
		DPTagger tagger = DPTagger.load(sModel);
		System.err.printf("Loaded tagger, Order = %s, Beam = %s%n", tagger.order(), tagger.beam());
		
		// Run model
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sDerivations), tagger.tfex().eos())) {
			List<String> lsWords = new ArrayList<>();
			// Entity-escaped tokens are restored before tagging. &quot; alternates between opening
			// and closing quote forms, starting with opening in every sentence.
			boolean bLeftQuote = true;
			for (String sWord : d.input().inSeq()) {
				// These entity patterns contain no regex metacharacters, so replaceAll behaves as
				// a literal replace here.
				String sFixedWord = sWord
						.replaceAll("&apos;", "'")
						.replaceAll("&lt;", "<")
						.replaceAll("&gt;", ">");
				
				// Only a token that is exactly &quot; is turned into a quote; a token that merely
				// contains it keeps the entity text. Example: three &quot; tokens in one sentence
				// become ``, '' and ``.
				if (sFixedWord.equals("&quot;")) {
					if (bLeftQuote) {
						sFixedWord = "``";
						bLeftQuote = false;
					} else {
						sFixedWord = "''";
						bLeftQuote = true;
					}
				} 
				lsWords.add(sFixedWord);
			}
			Input in = new Input(lsWords);
			Derivation dResp = tagger.tag(in);
			List<List<String>> llsAuxTags = new ArrayList<>();
			llsAuxTags.add(dResp.output());
			// The output derivation keeps d.input().inSeq(), the escaped originals, so tokens stay
			// identical to the input file; only the auxiliary tag row comes from the tagger.
			Derivation dOut = new Derivation(d.input().inSeq(), d.output(), llsAuxTags, tagger.tfex().eos());
			System.out.println(dOut.printMST());
			System.out.println();
		}	
	}
	/**
	 * Merges two MST files by position. Each derivation from the first file gains the output tags
	 * of its partner in the second as an extra auxiliary input row, and then it is printed. How
	 * unequal file lengths are paired depends on PairEnum.
	 */
	public static void AugmentWithDerivation(String sPrimeDeriv, String sAugDeriv) {
		Vocabulary<String> fvoc = new Vocabulary<>();
		ITagFeatureExtractor tfex = new BIOFeatureExtractor(0, new StrStrFeaturesFactory(fvoc));
		for (Pair<Derivation, Derivation> pdd : PairEnum.of(Derivation.ReadFromMST(new FileEnum(sPrimeDeriv), tfex.eos()), Derivation.ReadFromMST(new FileEnum(sAugDeriv), tfex.eos()))) {
			Derivation dPrime = pdd.fst;
			Derivation dAug = pdd.snd;
			dPrime.input().addAuxList(dAug.output());
			System.out.println(dPrime.printMST());
			System.out.println();
		}
	}
	
	/**
	 * Runs a saved semi-Markov tagger in n-best mode over every document of every hospital in the
	 * file list. Each document's n-best blocks are written via printNBest to a file in sOutDir
	 * named after its .con file. Two concept scores are kept: 1-best uses the top candidate, and
	 * oracle uses the candidate with the highest token accuracy against gold.
	 */
	public static void NBestTestPhrasalTagger(String sFileList, String sModel, int iNbest, String sOutDir) {
		// Load model
		DPTagger trained = DPTagger.load(sModel);
		// The cast requires the model to have been saved with a SemiMarkovFeatureExtractor; any
		// other extractor throws ClassCastException.
		SemiMarkovFeatureExtractor tfex = (SemiMarkovFeatureExtractor) trained.tfex();
		System.err.printf("Loaded tagger with order %s and feat code %s and %s feats%n", trained.order(), tfex.m_iConMask, trained.weights().size());
		ClinicalFileList cfl = new ClinicalFileList(sFileList);
		PrecRec precRecOracle = new PrecRec();
		PrecRec precRec1Best = new PrecRec();
		int iTested = 0;
		long start = System.currentTimeMillis();
		for (ClinicalFileList.Hospital h : cfl.hospitals()) {
			List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
			for (ClinicalDoc cd : lDocs) {
				PrintWriter pw = null;
				try {
					pw = new PrintWriter(new FileWriter(new File(sOutDir, cd.conFile.getName())));
					
					int iSent = 1;
					// Sentences are built with the model's own maxPhrase as the limit, so test
					// input is segmented the same way the model was configured.
					for (ClinicalSentence cs : cd.getSentences(trained.maxPhrase(), null)) {
						Derivation dGold = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);
						List<Pair<Derivation, Double>> lpdd = trained.nbestTag(dGold.input(), iNbest);
						Set<Concept> conGold = SemiMarkovConceptBridge.ConceptsFromDeriv(dGold, iSent);
						// print out the nbest list
						printNBest(pw, lpdd, iSent);
						
						// score and add the oracle and best
						double dBestAcc = 0.0;
						// Strict > with a start of index 0 keeps the earliest candidate on ties.
						// When every candidate scores 0, the top candidate is used as the oracle.
						// An empty n-best list would make get(0) throw.
						int iBestInd = 0;
						for (int i = 0; i < lpdd.size(); i++) {
							Derivation dResp = lpdd.get(i).fst;
							Point pAcc = dGold.countMatching(dResp);
							// A sentence with no compared tokens gives 0/0 = NaN. NaN never
							// compares greater, so index 0 is chosen.
							double dAcc = (double) pAcc.fst / (double) pAcc.snd;
							if (dAcc > dBestAcc) {
								dBestAcc = dAcc;
								iBestInd = i;
							}
						}
						precRecOracle.addSet(conGold, SemiMarkovConceptBridge.ConceptsFromDeriv(lpdd.get(iBestInd).fst, iSent));
						precRec1Best.addSet(conGold, SemiMarkovConceptBridge.ConceptsFromDeriv(lpdd.get(0).fst, iSent));
						
						iSent ++;
						iTested++;
						// Progress goes to standard error as thousands of sentences tested, e.g.
						// "1 2 3 " after 3000.
						if (iTested % 1000 == 0) {
							System.err.printf("%s ", iTested / 1000);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (pw != null) pw.close();
				}
			}
		}
		long end = System.currentTimeMillis();
		System.err.printf("%nTested %s sentences in %1.1f seconds%n", iTested, (double) (end - start) / 1000.0);
		System.err.println("Oracle");
		System.err.println(precRecOracle.microRecord());
		System.err.println(precRecOracle.microScore());
		System.err.println("1-Best");
		System.err.println(precRec1Best.microRecord());
		System.err.println(precRec1Best.microScore());
	}
	
	/**
	 * Writes one n-best block: a "###S<TAB>sentence<TAB>candidates" header, then for each
	 * candidate a "###O<TAB>sentence<TAB>rank<TAB>conceptCount<TAB>score" line with six decimals,
	 * followed by one line per concept. Example: two candidates with 1 and 0 concepts give ###S 1
	 * 2, ###O 1 0 1 ..., one concept line, then ###O 1 1 0 ....
	 */
	private static void printNBest(PrintWriter pw, List<Pair<Derivation, Double>> lpdd, int iSent) {
		pw.printf("###S\t%s\t%s%n", iSent, lpdd.size());
		for (int i = 0; i < lpdd.size(); i++) {
			Derivation dResp = lpdd.get(i).fst;
			Set<Concept> conResp = SemiMarkovConceptBridge.ConceptsFromDeriv(dResp, iSent);
			pw.printf("###O\t%s\t%s\t%s\t%1.6f%n", iSent, i, conResp.size(), lpdd.get(i).snd);
			for (Concept c : conResp) {
				pw.println(c);
			}	
		}
	}

	/**
	 * Tags every document of every hospital with a saved semi-Markov model, 1-best only. Predicted
	 * concepts are written to a file per document, named after its .con file, and an HTML view
	 * with an empty gold set goes to standard output. No scores are computed.
	 */
	public static void TestPhrasalTagger(String sFileList, String sModel, String sOutDir) {
		// Load model
		DPTagger trained = DPTagger.load(sModel);
		SemiMarkovFeatureExtractor tfex = (SemiMarkovFeatureExtractor) trained.tfex();
		System.err.printf("Loaded tagger with order %s and feat code %s and %s feats%n", trained.order(), tfex.m_iConMask, trained.weights().size());
		ClinicalFileList cfl = new ClinicalFileList(sFileList);
		int iTested = 0;
		long start = System.currentTimeMillis();
		for (ClinicalFileList.Hospital h : cfl.hospitals()) {
			List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
			for (ClinicalDoc cd : lDocs) {
				System.out.format("<h2>%s</h2>", cd.txtFile());
				PrintWriter pw = null;
				try {
					pw = new PrintWriter(new FileWriter(new File(sOutDir, cd.conFile.getName())));
					
					int iSent = 1;
					for (ClinicalSentence cs : cd.getSentences(trained.maxPhrase(), null)) {
						Derivation dGold = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);
						Derivation dResp = trained.tag(dGold.input());
						Set<Concept> conResp = SemiMarkovConceptBridge.ConceptsFromDeriv(dResp, iSent);
						for (Concept c : conResp) {
							pw.println(c);
						}
						
						iSent ++;
						iTested++;
						if (iTested % 1000 == 0) {
							System.err.printf("%s ", iTested / 1000);
						}

						// visualize output
						if (conResp.isEmpty()) {
							System.out.println(TokUtils.appendTokens(dResp.input().inSeq(), " "));
							System.out.println("<br>");
						} else {
							List<List<String>> llsInput = new ArrayList<>();
							llsInput.add(dResp.input().inSeq());
							for (List<String> lsAux : dResp.input().getAuxTags()) {
								llsInput.add(lsAux);
							}
							// The gold set is empty, so the view shows only predicted concepts
							// over the tokens and their auxiliary rows and spans.
							System.out.println(Concept.compareConceptSetsAnot(llsInput, new HashSet<Concept>(), conResp, dResp.input().getAuxSpans()));
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (pw != null) pw.close();
				}
			}
			// start is set once before the hospital loop, so each timing line reports cumulative
			// totals, printed after each hospital finishes.
			long end = System.currentTimeMillis();
			System.err.printf("%nTested %s sentences in %1.1f seconds%n", iTested, (double) (end - start) / 1000.0);
		}
	}

	
	/**
	 * Scores a directory of predicted concept files against a gold directory. Each line in either
	 * file is parsed as a Concept, and each file pair adds one gold set and one response set to a
	 * micro-averaged precision/recall.
	 */
	public static void EvalOutput(String sGoldDir, String sOutDir) {
		File fGold = new File(sGoldDir);
		File fResp = new File(sOutDir);
		PrecRec pr = new PrecRec();
		// Both lists are sorted so files are paired by name. Both directories must hold the same
		// names.
		List<String> lGold = Arrays.asList(fGold.list());
		Collections.sort(lGold);
		List<String> lResp = Arrays.asList(fResp.list());
		Collections.sort(lResp);
		for (Pair<String, String> pss : PairEnum.of(lGold, lResp)) {
			Set<Concept> sGold = new HashSet<>();
			for (String sLine : new FileEnum(new File(sGoldDir, pss.fst).getAbsolutePath())) {
				sGold.add(new Concept(sLine));
			}
			Set<Concept> sResp = new HashSet<>();
			for (String sLine : new FileEnum(new File(sOutDir, pss.snd).getAbsolutePath())) {
				sResp.add(new Concept(sLine));
			}
			pr.addSet(sGold, sResp);
		}
		System.err.println(pr.microRecord());
		System.err.println(pr.microScore());
	}

	/**
	 * For each hospital, prints the test-set size of every fold index and their total. The last
	 * argument to MakeFolds.make is 5, the same value EvalCrossFold and TrainTestPhrasalTagger
	 * pass, so the printed folds are the ones those methods use.
	 */
	public static void TestFolds(String sFileList, int iNumFolds) {
		ClinicalFileList cfl = new ClinicalFileList(sFileList);
		for (ClinicalFileList.Hospital h : cfl.hospitals()) {
			List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
			List<Integer> lTestSizes = new ArrayList<>();
			int iTotal = 0;
			for (int i = 0; i < iNumFolds; i++) {
				MakeFolds.Instance<ClinicalDoc> fold = MakeFolds.make(lDocs, i, iNumFolds, 5);
				lTestSizes.add(fold.lTest.size());
				iTotal += fold.lTest.size();
			}
			System.out.println(lTestSizes + " = " + iTotal);
			
		}
	}
	
	/**
	 * Scores previously written per-document predictions fold by fold, using the same
	 * hospital-wise folds as TrainTestPhrasalTagger. For each test document, the gold .con file
	 * and the response file of the same name in sOutDir feed concept precision/recall. Each
	 * sentence's response concepts are projected onto a derivation for token accuracy. Per-fold
	 * lines are printed, then totals over all folds.
	 */
	public static void EvalCrossFold(String sFileList, String sOutDir, int iNumFolds) {
		ClinicalFileList cfl = new ClinicalFileList(sFileList);
		PrecRec outerPR = new PrecRec();
		int iOuterTried = 0;
		int iOuterRight = 0;
		Vocabulary<String> fvoc = new Vocabulary<>();
		IFeaturesFactory ff = new StrStrFeaturesFactory(fvoc);
		for (int iFold = 0; iFold < iNumFolds; iFold ++) {
			int iTried = 0;
			int iRight = 0;
			PrecRec precRec = new PrecRec();
			for (ClinicalFileList.Hospital h : cfl.hospitals()) {
				List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
				MakeFolds.Instance<ClinicalDoc> fold = MakeFolds.make(lDocs, iFold, iNumFolds, 5);
				for (ClinicalDoc cd : fold.lTest) {
					Set<Concept> conGold = new HashSet<>();
					for (String sLine : new FileEnum(cd.conFile.getAbsolutePath())) {
						conGold.add(new Concept(sLine));
					}
					Set<Concept> conResp = new HashSet<>();
					for (String sLine: new FileEnum(new File(sOutDir, cd.conFile.getName()).getAbsolutePath())) {
						conResp.add(new Concept(sLine));
					}
					precRec.addSet(conGold, conResp);
					outerPR.addSet(conGold, conResp);
					
					int iSent = 1;
					for (ClinicalSentence cs : cd.getSentences(30, null)) {
						// The extractor, built per sentence with order 0, serves only to convert
						// concepts to and from derivations; nothing is tagged here.
						ITagFeatureExtractor tfex = new SemiMarkovFeatureExtractor(0, ff);
						Derivation dGold = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);
						// The response derivation starts from the gold input alone and is then
						// filled by ProjectConceptsOntoDeriv. Token accuracy therefore compares
						// two projections over identical tokens.
						Derivation dResp = new Derivation(dGold.input());
						
						Set<Concept> conRespSent = new HashSet<>();
						for (Concept c : conResp) {
							// Response concepts are picked by lSent matching the 1-based sentence
							// counter, so response files must number sentences the same way
							// getSentences orders them.
							if (c.lSent == iSent) conRespSent.add(c);
						}
						SemiMarkovConceptBridge.ProjectConceptsOntoDeriv(conRespSent, dResp, tfex);
						Point pAcc = dGold.countMatching(dResp);
						iRight += pAcc.fst;
						iTried += pAcc.snd;
						iOuterRight += pAcc.fst;
						iOuterTried += pAcc.snd;
						
						iSent++;
					}
				}
			}
			// 100.0 * iRight is a double, so the division is not integer division; e.g. 950 right
			// of 1000 prints "A 95.00".
			System.out.format("%s\t%s\tA %2.2f%n", iFold, precRec.microScore(), 100.0 * iRight / iTried);
		}
		System.out.format("%n%s\tA %2.2f%n", outerPR.microScore(), 100.0 * iOuterRight / iOuterTried);
	}
	
	/**
	 * Prints the absolute .con paths of one split of one fold, per hospital. DEV and TEST select
	 * those splits, and any other sType prints the training documents. The last argument to
	 * MakeFolds.make is 0 here, where the training and evaluation methods pass 5.
	 */
	public static void MakeFold(String sFileList, int iFold, int iNumFolds, String sType) {
		ClinicalFileList cfl = new ClinicalFileList(sFileList);
		for (ClinicalFileList.Hospital h : cfl.hospitals()) {
			List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
			MakeFolds.Instance<ClinicalDoc> fold = MakeFolds.make(lDocs, iFold, iNumFolds, 0);
			List<ClinicalDoc> lToPrint = fold.lTrain;
			if (sType.equals("DEV")) lToPrint = fold.lDev;
			if (sType.equals("TEST")) lToPrint = fold.lTest;
			for (ClinicalDoc cd : lToPrint) {
				System.out.println(cd.conFile.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Trains a semi-Markov DPTagger on one hospital-wise fold and tests it. The learner is chosen
	 * by sOp. The best dev iteration's weights are written to sModelOut and reloaded for testing.
	 * Test documents get concept files in sConsOut, holding 1-best concepts or n-best blocks
	 * depending on iOutK. Standard error receives token accuracy, overall concept scores and
	 * per-label scores for test, treatment and problem.
	 */
	public static void TrainTestPhrasalTagger(
			String sFileList, 
			int iFold, 
			int iNumFolds, 
			String sModelOut, 
			String sConsOut, 
			int iOrder, 
			int iPercepIt,
			int iConMask,
			String sOp, 
			double dReg,
			int iMiraK,
			int iOutK
			) throws IOException {
		int iBeam = 5000;
		int iPhraseMax = 30;
		// Create feature extractor
		Vocabulary<String> fvoc = new Vocabulary<>();
		// iConMask selects the feature templates; the same mask is echoed in the "Final" line so
		// result lines can be matched to their settings.
		SemiMarkovFeatureExtractor tfex = new SemiMarkovFeatureExtractor(iOrder, 0, iConMask, new StrStrFeaturesFactory(fvoc));
		System.err.println("Selected feature set " + iConMask + " with order " + iOrder + " and " + sOp + " training.");

		// Load documents
		ClinicalFileList cfl = new ClinicalFileList(sFileList);
		List<ClinicalDoc> lTrainDocs = new ArrayList<>();
		List<ClinicalDoc> lDevDocs = new ArrayList<>();
		List<ClinicalDoc> lTestDocs = new ArrayList<>();
		for (ClinicalFileList.Hospital h : cfl.hospitals()) {
			List<ClinicalDoc> lDocs = ClinicalDoc.ReadFromHospital(h);
			// Each hospital is folded separately and the pieces are concatenated, so every split
			// holds documents from every hospital.
			MakeFolds.Instance<ClinicalDoc> fold = MakeFolds.make(lDocs, iFold, iNumFolds, 5);
			lTrainDocs.addAll(fold.lTrain);
			lDevDocs.addAll(fold.lDev);
			lTestDocs.addAll(fold.lTest);
		}
		
		// Load Derivations
		List<Derivation> lTrain = new ArrayList<>();
		List<Derivation> lDev = new ArrayList<>();
		int iTestSnt = 0;
		for (ClinicalDoc cd : lTrainDocs) {
			for (ClinicalSentence cs : cd.getSentences(1000, null)) {
				lTrain.add(SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex));
			}
		}
		for (ClinicalDoc cd : lDevDocs) {
			for (ClinicalSentence cs : cd.getSentences(1000, null)) {
				Derivation d = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);
				lDev.add(d);
				// With PA-dev, dev sentences serve only to choose the best iteration. With any
				// other sOp, they are also added to the training data.
				if (!sOp.equals("PA-dev")) { // add dev to train unless doing PA-dev
					lTrain.add(d);
				}
			}
		}
		// Test sentences are only counted here for the load report; their derivations are built
		// during testing below.
		for (ClinicalDoc cd : lTestDocs) {
			for (ClinicalSentence cs : cd.getSentences(1000, null)) {
				iTestSnt ++;
			}
		}
		int iSum = lTrain.size() + lDev.size() + iTestSnt;
		System.err.format("Loaded %s train, %s dev and %s test (%s total) %n", lTrain.size(), lDev.size(), iTestSnt, iSum);

		// Create tagger
		ITagDict td = new AnotOTagDict(Arrays.asList("test", "treatment", "problem"), SemiMarkovConceptBridge.commonWords());
		DPTagger tagger = new DPTagger(EmptyWeights.getInstance(), tfex, td, 5000, iPhraseMax);
		IEvaluator eval = new AccEvaluator();
		
		// Train
		int iSize = 100*1000;
		// Learner choice by sOp: CRF throws at once; PA and PA-dev use PassAggressTrainer with a
		// Mira learner; MIRA uses NbestMiraTrainer with iMiraK candidates; Pegasos uses
		// PassAggressTrainer with regularizer dReg; any other value runs the perceptron. Each
		// learner is constructed with iSize.
		if (sOp.equals("CRF")) {
			throw new UnsupportedOperationException("CRF training currently broken");
		} else if (sOp.equals("PA") || sOp.equals("PA-dev")) {
			System.err.printf("PA training with %s iterations%n", iPercepIt);
			Pair<Integer, Double> pid = PassAggressTrainer.train(tagger, new Mira(iSize), lTrain, lDev, iPercepIt, eval, sModelOut);
			System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
		} else if (sOp.equals("MIRA")){
			System.err.printf("MIRA training with k=%s and %s iterations%n", iMiraK, iPercepIt);
			Pair<Integer, Double> pid = NbestMiraTrainer.train(tagger, new Mira(iSize), lTrain, lDev, iPercepIt, iMiraK, eval, sModelOut);
			System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
		} else if (sOp.equals("Pegasos")){
			System.err.printf("Pegasos training with lambda=%s and %s iterations%n", dReg, iPercepIt);
			Pair<Integer, Double> pid = PassAggressTrainer.train(tagger, new Pegasos(iSize, dReg), lTrain, lDev, iPercepIt, eval, sModelOut);
			System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
		} else {
			System.err.printf("Percep training with %s iterations%n", iPercepIt);
			Pair<Integer, Double> pid = PerceptronTrainer.train(tagger, new Perceptron(iSize), lTrain, lDev, iPercepIt, eval, sModelOut);
			System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
		}

		// test model
		DPTagger trained = new DPTagger(new SimpleWeights(sModelOut, fvoc), tfex, td, 5000, iPhraseMax);
		PrecRec pr = new PrecRec();
		List<String> lsCons = Arrays.asList("test", "treatment", "problem"); 
		Map<String, PrecRec> precByCon = new HashMap<>();
		for (String sCon : lsCons) precByCon.put(sCon, new PrecRec());
		int iRight = 0;
		int iTried = 0;
		int iEvaled = 0;
		for (ClinicalDoc cd : lTestDocs) {
			PrintWriter pw = null;
			try {
				pw = new PrintWriter(new FileWriter(new File(sConsOut, cd.conFile.getName())));
				
				int iSent = 1;
				System.out.format("<h2>%s</h2>", cd.txtFile());
				for (ClinicalSentence cs : cd.getSentences(1000, null)) {
					Derivation dGold = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);
					// The first n-best candidate is taken as the 1-best answer for scoring, so
					// iOutK must be at least 1. The other candidates are used only when writing
					// n-best output.
					List<Pair<Derivation, Double>> lpdd = trained.nbestTag(dGold.input(), iOutK);
					Derivation dResp = lpdd.get(0).fst;
					Point rsp = dGold.countMatching(dResp);
					
					Set<Concept> goldSet = SemiMarkovConceptBridge.ConceptsFromDeriv(dGold, iSent);
					Set<Concept> respSet = SemiMarkovConceptBridge.ConceptsFromDeriv(dResp, iSent);
					pr.addSet(goldSet, respSet);
					
					// Concepts are split by label for the per-label scores. Concepts with any
					// other label still count in the overall pr but have no per-label entry.
					for (String sCon : lsCons) {
						Set<Concept> conGold = new HashSet<>();
						Set<Concept> conResp = new HashSet<>();
						for (Concept c : goldSet) {
							if (c.label.equals(sCon)) {
								conGold.add(c);
							}
						}
						for (Concept c : respSet) {
							if (c.label.equals(sCon)) {
								conResp.add(c);
							}
						}
						precByCon.get(sCon).addSet(conGold, conResp);
					}
					
					// visualize output
					if (goldSet.isEmpty() && respSet.isEmpty()) {
						System.out.println(TokUtils.appendTokens(dResp.input().inSeq(), " "));
						System.out.println("<br>");
					} else {
						List<List<String>> llsInput = new ArrayList<>();
						llsInput.add(dResp.input().inSeq());
						for (List<String> lsAux : dResp.input().getAuxTags()) {
							llsInput.add(lsAux);
						}
						System.out.println(Concept.compareConceptSetsAnot(llsInput, goldSet, respSet, dResp.input().getAuxSpans()));
					}
					
					// With iOutK 1, the file holds plain concept lines, the same form EvalOutput
					// and EvalCrossFold parse. Otherwise it holds printNBest blocks.
					if (iOutK == 1) { // 1-best output
						for (Concept c : respSet) {
							pw.println(c);
						}
					} else { // nbest output
						printNBest(pw, lpdd, iSent);
					}

					iRight += rsp.fst;
					iTried += rsp.snd;
					iEvaled++;
					iSent ++;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (pw != null) pw.close();
			}
		}
		System.err.println("Evaluated on " + iEvaled);
		System.err.format("Accuracy of test is %1.4f%n", (double) iRight / (double) iTried);
		System.err.println("Final\t" + iConMask + "\t" + pr.microScore());
		System.err.println(pr.microRecord());
		for (String sCon : lsCons) {
			System.err.println(WordUtils.padRight(sCon, 12) + precByCon.get(sCon).microScore());
		}
	}

	
	
	/**
	 * Shows, sentence by sentence, how two concept directories annotate the same texts. Documents
	 * and sentences are paired by position, and each pair is printed as an HTML comparison with
	 * the first directory's concepts as one side and the second's as the other.
	 */
	public static void CompareConcepts(String sTxt, String sCon1, String sCon2) {
		List<ClinicalDoc> lDocs1 = ClinicalDoc.ReadFromDirPair(sCon1, ".con", sTxt, ".txt");
		List<ClinicalDoc> lDocs2 = ClinicalDoc.ReadFromDirPair(sCon2, ".con", sTxt, ".txt");
		for (Pair<ClinicalDoc, ClinicalDoc> pdd : PairEnum.of(lDocs1, lDocs2)) {
			for (Pair<ClinicalSentence, ClinicalSentence> pss : PairEnum.of(pdd.fst.getSentences(30, null), pdd.snd.getSentences(30, null))) {
				List<List<String>> llsInput = new ArrayList<>();
				llsInput.add(pss.fst.txt);

				// A sentence without gold concepts has a null list, so an empty set stands in for
				// it rather than passing null on.
				Set<Concept> conFirst = new HashSet<>();
				if (pss.fst.goldConcepts != null) {
					conFirst.addAll(pss.fst.goldConcepts);
				}
				Set<Concept> conSecond = new HashSet<>();
				if (pss.snd.goldConcepts != null) {
					conSecond.addAll(pss.snd.goldConcepts);
				}
				System.out.println(Concept.compareConceptSetsAnot(llsInput, conFirst, conSecond, new ArrayList<>()));
			}
		}
	}

	/**
	 * Marks which split an instance belongs to in ClassifyAst.
	 */
	enum TDT{train, dev, test};
	
	/**
	 * Classifies records with a saved ArrayMultiDecoder. Key-file lines have three nonblank tab
	 * fields: id, marker and label. A marker starting with # opens a new instance seeded with a
	 * BIAS feature, and later lines without # map their id to that same vector. The feature file
	 * then appends features to the vector of each listed id. One line per instance goes to
	 * standard output: record id, key label, predicted label and all class scores.
	 */
	public static void TestAst(String sTrainKey, String sTrainFeats, String sModel) {
		List<BaseMultiInstance> lTest = new ArrayList<>();
		List<String> lsTestRecs = new ArrayList<>();
		Map<String, HashRealFV> tokMap = new HashMap<>();
		FeatureFactory ff = new FeatureFactory();
		HashRealFV fv = null;
		for (String sLine : new FileEnum(sTrainKey)) {
			List<String> lsToks = new ArrayList<>();
			// Blank tab fields are dropped before indexing, so doubled tabs do not shift columns.
			for (String sTok : sLine.split("\t")) {
				if (!sTok.trim().isEmpty()) lsToks.add(sTok.trim());
			}
			assert lsToks.size() == 3;
			assert fv != null || lsToks.get(1).startsWith("#") : "Bad line: '" + lsToks.get(2) + "'";
			if (lsToks.get(1).startsWith("#")) {
				fv = new HashRealFV();
				fv.append(ff.build("BIAS"));
				BaseMultiInstance cur = new BaseMultiInstance(lsToks.get(2), fv);
				lTest.add(cur);
				lsTestRecs.add(lsToks.get(0));
			}
			// Both opening and continuing lines register their id. The feature lines below can
			// therefore target any id in the group, and all of them grow one shared vector.
			tokMap.put(lsToks.get(0), fv);
		}
		for (String sLine : new FileEnum(sTrainFeats)) {
			String[] rgsTabTok = sLine.split("\t");
			HashRealFV fv1 = new HashRealFV();
			for (String sFeat : rgsTabTok[2].split(" ")) {
				fv1.append(ff.build(sFeat));
			}
			// Field 1 must be an id from the key file; an unknown id makes get return null and the
			// append throws.
			tokMap.get(rgsTabTok[1]).append(fv1);
		}
		System.err.println("Finished loading data.");
		
		// Load model
		ArrayMultiDecoder multiDec = ArrayMultiDecoder.load(sModel);
		System.err.println("Loaded model with " + multiDec.weights().size() + " featurs and " + multiDec.labelVoc().size() + " labels.");
		for (BaseMultiInstance bmi : lTest) {
			// The instances are converted with the model's own label and feature vocabularies, so
			// feature indices match the loaded weights.
			bmi.arrayify(multiDec.labelVoc(), multiDec.featVoc(), false);
		}
				
		// test model
		int iRec = 0;
		for (BaseMultiInstance inst : lTest) {
			List<Pair<AnnotatedMultiInstance, Double>> lpad = multiDec.rank(inst);
			AnnotatedMultiInstance dResp = lpad.get(0).fst;
			// The TreeMap orders scores by label name, so every output line lists classes in the
			// same order regardless of rank.
			Map<String, Double> classScores = new TreeMap<>();
			for (Pair<AnnotatedMultiInstance, Double> pad : lpad) {
				classScores.put(pad.fst.label(), pad.snd);
			}
			StringBuilder sbScores = new StringBuilder();
			for (String key : classScores.keySet()) {
				if (sbScores.length() > 0) sbScores.append(" ");
				sbScores.append(String.format("%s:%1.6f", key, classScores.get(key)));
			}
			
			// lsTestRecs and lTest are appended together, so index iRec pairs each instance with
			// its record id.
			System.out.println(lsTestRecs.get(iRec) + "\t" + inst.label() + "\t" + dResp.label() + "\t" + sbScores.toString());
			iRec++;
			if (iRec % 1000 == 0) System.err.printf("%s ", iRec / 1000);
		}
		System.err.println();
		System.err.println("Done classifying " + iRec + " instances.");
	}
	
	/**
	 * Rewrites the path part of each feature line's id using an older feature file. From the old
	 * file, the third slash-separated part of each id's path maps to the full path. Example: old
	 * id a/b/c.txt:3:4 maps c.txt to a/b/c.txt, so new id q/r/c.txt:5:6 is printed as
	 * a/b/c.txt:5:6 with fields 0 and 2 unchanged.
	 */
	public static void FixNewBerry(String sFeatFile, String sOldFeatFile) {
		
		Map<String, String> fixes = new HashMap<>();
		for (String sLine : new FileEnum(sOldFeatFile)) {
			String sFile = sLine.split("\t")[1].split("[:]")[0];
			String sName = sFile.split("/")[2];
			fixes.put(sName, sFile);
		}
		
		for (String sLine : new FileEnum(sFeatFile)) {
			String[] rgsToks = sLine.split("\t");
			String sId = rgsToks[1];
			String[] rgsColonToks = sId.split(":");
			String sName = rgsColonToks[0].split("/")[2];
			// A name absent from the old file prints as "null" in the path position. An id path
			// with fewer than three slash parts makes index 2 throw.
			System.out.println(rgsToks[0] + "\t" + fixes.get(sName) + ":" + rgsColonToks[1] + ":" + rgsColonToks[2] + "\t" + rgsToks[2]);
		}
			
	}
	
	/**
	 * Trains and tests a multiclass classifier on records grouped by document. Each document is
	 * placed in train, dev or test by its fold name in sTrainTestSplit. Training uses a
	 * perceptron, passive-aggressive, or array-backed Pegasos model chosen by sOpt, with the best
	 * dev iteration saved to sModelOut. The test step reloads that model, prints one line per test
	 * record, reports accuracy and saves the decoder to sModelOut + ".obj".
	 */
	public static void ClassifyAst(int iDevFold, int iTestFold, String sTrainKey, String sTrainFeats, String sTrainTestSplit, String sOpt, int iPercepIt, String sModelOut) {
		Vocabulary<Feature> fvoc = new Vocabulary<>();
		Vocabulary<String> lvoc = new Vocabulary<>();
		int iTrain = 0;
		int iTest = 0;
		int iDev = 0;
		String sDev = "fold" + iDevFold;
		String sTst = "fold" + iTestFold;
		Map<String, TDT> tdtMap = new HashMap<>();
		for (String sLine : new FileEnum(sTrainTestSplit)) {
			List<String> lsToks = new ArrayList<>();
			for (String sTok : sLine.split("\t")) {
				if (!sTok.trim().isEmpty()) lsToks.add(sTok.trim());
			}
			// Split lines need exactly two nonblank fields, a fold name and a file name; other
			// lines are ignored. Any fold other than the dev and test folds counts as train.
			if (lsToks.size() == 2) {
				TDT tdt;
				if (lsToks.get(0).equals(sDev)) {
					tdt = TDT.dev; iDev ++;
				}
				else if (lsToks.get(0).equals(sTst)) {
					tdt = TDT.test; iTest ++;
				}
				else {
					tdt = TDT.train; iTrain ++;
				}
				// The key is the file name up to its first dot. It must equal the id prefix before
				// the first colon in the key file, which is the lookup at the instance step.
				tdtMap.put(lsToks.get(1).split("[.]")[0], tdt);
			}
		}
		System.err.format("Using %s train docs, %s dev and %s test docs%n", iTrain, iDev, iTest);
		
		List<BaseMultiInstance> lTrain = new ArrayList<>();
		List<BaseMultiInstance> lDev = new ArrayList<>();
		List<BaseMultiInstance> lTest = new ArrayList<>();
		List<String> lsTestRecs = new ArrayList<>();
		Set<String> labels = new HashSet<>();
		FeatureFactory ff = new FeatureFactory();
		Map<String, HashRealFV> tokMap = new HashMap<>();
		HashRealFV fv = null;
		BaseMultiInstance cur = null;
		for (String sLine : new FileEnum(sTrainKey)) {
			List<String> lsToks = new ArrayList<>();
			for (String sTok : sLine.split("\t")) {
				if (!sTok.trim().isEmpty()) lsToks.add(sTok.trim());
			}
			// Lines without exactly three nonblank fields are skipped here, unlike TestAst, where
			// they only trip an assert.
			if (lsToks.size() == 3) {
				assert fv != null || lsToks.get(1).startsWith("#") : "Bad line: '" + lsToks.get(2) + "'";
				if (lsToks.get(1).startsWith("#")) {
					fv = new HashRealFV();
					fv.append(ff.build("BIAS"));
					cur = new BaseMultiInstance(lsToks.get(2), fv);
					labels.add(lsToks.get(2));
					String sFileName = lsToks.get(0).split(":")[0];
					TDT tdt = tdtMap.get(sFileName);
					// Dev instances are added to both lDev and lTrain. An instance whose document
					// is missing from the split map has a null tdt and falls into the test branch.
					if (tdt == TDT.train) lTrain.add(cur);
					else if (tdt == TDT.dev) {
						lDev.add(cur);
						lTrain.add(cur);
					} else {
						lTest.add(cur);
						lsTestRecs.add(lsToks.get(0));
					}
				}
				tokMap.put(lsToks.get(0), fv);
			}
		}
		System.err.format("%s train, %s dev, %s test %n", lTrain.size(), lDev.size(), lTest.size());
		for (String sLine : new FileEnum(sTrainFeats)) {
			String[] rgsTabTok = sLine.split("\t");
			HashRealFV fv1 = new HashRealFV();
			for (String sFeat : rgsTabTok[2].split(" ")) {
				fv1.append(ff.build(sFeat));
			}
			tokMap.get(rgsTabTok[1]).append(fv1);
		}
		
		// Do Training
		Pair<Integer, Double> pItAcc;
		if (sOpt.equals("Percep")) {
			IMultiDecoder multiDec = new HashMultiDecoder(labels, new PerceptronWV(), ff);
			pItAcc = MultiPercepTrainer.train(multiDec, lTrain, lDev, iPercepIt, sModelOut);
		} else if (sOpt.equals("PA")) {
			IMultiDecoder multiDec = new HashMultiDecoder(labels, new PassAggressWV(), ff);
			pItAcc = MultiPATrainer.train(multiDec, lTrain, lDev, iPercepIt, sModelOut);
		} else {
			// In the array path, every split is converted before both vocabularies stop growing,
			// so indices exist for all labels and features seen anywhere. The weight array holds
			// one slot per feature-label pair: e.g. 1000 features and 4 labels give 4000 weights,
			// with 0.01 as the second Pegasos argument.
			for (BaseMultiInstance bmi : lTrain) bmi.arrayify(lvoc, fvoc);
			for (BaseMultiInstance bmi : lDev) bmi.arrayify(lvoc, fvoc);
			for (BaseMultiInstance bmi : lTest) bmi.arrayify(lvoc, fvoc);
			fvoc.stopGrowth();
			lvoc.stopGrowth();
			IMultiDecoder multiDec = new ArrayMultiDecoder(new ArrayPegasosWV(fvoc.size()*lvoc.size(), 0.01), fvoc, lvoc);
			pItAcc = MultiPATrainer.train(multiDec, lTrain, lDev, iPercepIt, sModelOut);
			
		}
		System.err.format("Best dev accuracy is %1.4f @ %s%n", pItAcc.snd, pItAcc.fst);
		
		// test model
		int iRight = 0;
		int iTried = 0;
		IMultiDecoder decFinal;
		// Percep and PA both reload into SimpleWV from sModelOut; only the array path needs the
		// frozen fvoc and lvoc to read its weights.
		if (sOpt.equals("Percep")) {
			decFinal = new HashMultiDecoder(labels, new SimpleWV(sModelOut, ff), ff);
		} else if (sOpt.equals("PA")) {
			decFinal = new HashMultiDecoder(labels, new SimpleWV(sModelOut, ff), ff);
		} else {
			decFinal = new ArrayMultiDecoder(new ArraySimpleWV(sModelOut), fvoc, lvoc);
		}
		int iRec = 0;
		for (BaseMultiInstance inst : lTest) {
			List<Pair<AnnotatedMultiInstance, Double>> lpad = decFinal.rank(inst);
			AnnotatedMultiInstance dResp = lpad.get(0).fst;
			Map<String, Double> classScores = new TreeMap<>();
			for (Pair<AnnotatedMultiInstance, Double> pad : lpad) {
				classScores.put(pad.fst.label(), pad.snd);
			}
			StringBuilder sbScores = new StringBuilder();
			for (String key : classScores.keySet()) {
				if (sbScores.length() > 0) sbScores.append(" ");
				sbScores.append(String.format("%s:%1.6f", key, classScores.get(key)));
			}
			if (dResp.labelEquals(inst)) {
				iRight++;
			}
			iTried++;
			System.out.println(lsTestRecs.get(iRec) + "\t" + inst.label() + "\t" + dResp.label() + "\t" + sbScores.toString());
			iRec++;
		}
		double dAccuracy = (double) iRight / (double) iTried;
		// No newline is printed here; the println after the save ends the line.
		System.err.format("Final accuracy %1.4f", dAccuracy);
		decFinal.save(sModelOut + ".obj");
		
		System.err.println();
	}

	/**
	 * Scores an output file from TestAst or ClassifyAst: field 1 (key label) is compared with
	 * field 2 (predicted), and the matching fraction is printed with four decimals.
	 */
	public static void EvalAst(String sOutput) {
		int iTried = 0;
		int iRight = 0;
		for (String sLine : new FileEnum(sOutput)) {
			String[] rgsToks = sLine.split("\t");
			if (rgsToks[1].equals(rgsToks[2])) iRight ++;
			iTried ++;
		}
		System.out.printf("%1.4f%n", (double) iRight / iTried);
	}
	
	/**
	 * Scores a response file against the key. Gold labels are read only from key lines whose
	 * marker starts with #, keyed by record id. Each response line counts as tried, and as right
	 * when its predicted field equals the gold label for its id. An id with no gold label compares
	 * against null and counts as wrong. The result is printed as a percentage.
	 */
	public static void EvalBlankAst(String sKey, String sResponse) {
		Map<String, String> gold = new HashMap<>();
		for (String sLine : new FileEnum(sKey)) {
			String[] rgsToks = sLine.split("\t");
			assert rgsToks.length == 3;
			if (rgsToks[1].startsWith("#")) gold.put(rgsToks[0], rgsToks[2]); 
		}
		int iTried = 0;
		int iRight = 0;
		for (String sLine : new FileEnum(sResponse)) {
			String[] rgsToks = sLine.split("\t");
			assert rgsToks.length == 4;
			if (rgsToks[2].equals(gold.get(rgsToks[0]))) iRight ++;
			iTried ++;
		}
		System.err.printf("Scored %s / %s = %1.4f%n", iRight, iTried, 100.0 * iRight / iTried);
	}
	
	/**
	 * Squeezes runs of spaces to one, then trims leading and trailing spaces. Example: "  a   b "
	 * becomes "a b". Only the space character is affected; tabs stay.
	 */
	public static void CleanFile(String sFile) {
		for (String sLine : new FileEnum(sFile)) {
			System.out.println(sLine.replaceAll("[ ]+", " ").replaceAll("[ ]+$", "").replaceAll("^[ ]+", ""));
		}
	}

	
	/**
	 * Replaces each word of sFile with a numeric cluster id. Each line of the cluster file is a
	 * bit-string path, a tab and a word. The path is cut to iPrefLen characters, and each distinct
	 * prefix gets an index from clusterVoc in first-seen order. Example: with iPrefLen 2, paths
	 * 0110 and 0101 both give prefix 01 and share one index.
	 */
	public static void BrownAnnotate(String sFile, String sBrownFile, int iPrefLen) {
		IVocab<String> clusterVoc = new Vocabulary<>();
		Map<String, Integer> wordMap = new HashMap<>();
		for (String sLine : new FileEnum(sBrownFile)) { 
			String[] rgsToks = sLine.split("\t");
			String sCluster = rgsToks[0].substring(0, Math.min(rgsToks[0].length(), iPrefLen)); 
			wordMap.put(rgsToks[1], clusterVoc.lookupIndex(sCluster));
		}
		System.err.println("Loaded " + clusterVoc.size());
		for (String sLine : new FileEnum(sFile)) {
			StringBuilder sb = new StringBuilder();
			for (String sTok : sLine.split(" ")) {
				if (!sTok.isEmpty()) {
					if (sb.length() != 0) sb.append(" ");
					// A word missing from the cluster file is written as "null". Empty tokens from
					// doubled spaces are reported and skipped, so no extra separators appear.
					sb.append(wordMap.get(sTok));	
				} else {
					System.err.printf("Empty token in %s, line %s%n", sFile, sLine);
				}
			}
			System.out.println(sb.toString());
		}
	}
	
	/**
	 * Prints the cluster map as "index<TAB>word", grouped by index, with the words of each cluster
	 * in sorted order (TreeSet). Indices come from clusterVoc in first-seen order, not from the
	 * prefix bits.
	 */
	public static void BuildClusterMap(String sBrownFile, int iPrefLen) {
		IVocab<String> clusterVoc = new Vocabulary<>();
		Map<String, Integer> wordMap = new HashMap<>();
		int iNumClusters = 1;
		// One slot per possible prefix of iPrefLen binary digits: iPrefLen 4 gives 16 slots. An
		// index reaching the slot count makes get throw.
		for (int i = 0; i < iPrefLen; i++) iNumClusters *= 2;
		List<Set<String>> clusters = new ArrayList<>(iNumClusters);
		for (int i = 0; i < iNumClusters; i++) clusters.add(new TreeSet<String>());
		for (String sLine : new FileEnum(sBrownFile)) { 
			String[] rgsToks = sLine.split("\t");
			String sCluster = rgsToks[0].substring(0, Math.min(rgsToks[0].length(), iPrefLen)); 
			int iClusterIndex = clusterVoc.lookupIndex(sCluster);
			wordMap.put(rgsToks[1], iClusterIndex);
			clusters.get(iClusterIndex).add(rgsToks[1]);
		}
		System.err.println("Loaded " + clusterVoc.size());
		for (int i = 0; i < iNumClusters; i++) {
			Set<String> cluster = clusters.get(i);
			if (!cluster.isEmpty()) {
				for (String sWord : cluster) {
					System.out.printf("%s\t%s%n", i, sWord);
				}
			}
		}
	}
	
	/**
	 * Applies WordUtils.xor with the same key twice and prints both results, so the second can be
	 * checked by eye against the starting string.
	 */
	public static void TestXor() {
		String ss = "Hello";
		String ss1 = "quokka";
		String sXor1 = WordUtils.xor(ss, ss1);
		String sXor2 = WordUtils.xor(sXor1, ss1);
		System.out.println(sXor1 + " : " + sXor2);
	}
	
	/**
	 * Counts concepts by (label, size) from one concept file and prints each pair with its count,
	 * in PairBothComparer order.
	 */
	public static void ConceptLengthHistogram(String sConceptFile) {
		Counter<Pair<String,Integer>> lengthCounter = new Counter<>();
		for (String sLine : new FileEnum(sConceptFile)) {
			Concept c = new Concept(sLine);
			lengthCounter.increment(Pair.of(c.label, c.size()));
		}
		List<Pair<String,Integer>> counts = new ArrayList<>(lengthCounter.keySet());
		Collections.sort(counts, new PairBothComparer());
		for (Pair<String, Integer> iCount : counts) {
			System.out.printf("%s\t%s%n", iCount, lengthCounter.count(iCount));
		}
	}
	
	/**
	 * Checks concept text for repeated words. Each line's text is split on spaces into a fresh
	 * counter, pruneByFreq(2) is applied, and the words that remain are printed.
	 */
	public static void CountDupWords(String sConceptFile) {
		for (String sLine : new FileEnum(sConceptFile)) {
			Counter<String> dupCounter = new Counter<>();
			Concept c = new Concept(sLine);
			String[] rgsToks = c.str.split(" ");
			for (String w : rgsToks) {
				dupCounter.increment(w);
			}
			dupCounter.pruneByFreq(2);
			for (String w: dupCounter.sortedKeySet()) {
				System.out.println(w);
			}
		}
	}
	
	/**
	 * Prints the powers of two set in iMask, in ascending order. Example: 13 prints "1 4 8". A
	 * zero or negative mask prints an empty line.
	 */
	public static void PrintFeats(int iMask) {
		for (int k = 1; k <= iMask; k *=2) {
			if ((iMask & k) > 0) {
				System.out.print(k + " ");
			}
		}
		System.out.println();
	}
	/**
	 * Combines the space-separated numbers with bitwise OR, so "1 4 8" prints 13 and repeated
	 * numbers change nothing. An empty token, such as one from a doubled space, throws
	 * NumberFormatException.
	 */
	public static void PrintMask(String sFeats) {
		int iMask = 0;
		for (String sTok : sFeats.split(" ")) {
			iMask |= Integer.parseInt(sTok);
		}
		System.out.println(iMask);
	}

	/**
	 * Test Trie operation on hardcoded values
	 */
	public static void TestTrie() {
		List<String> toAdd = Arrays.asList("cherry", "chad", "chair", "camp", "ball", "bascket", "break", "breaking");
		List<String> toCheck = Arrays.asList("camp", "car", "br", "break");
		
		HashTrie<Character> dict = new HashTrie<>();
		for (String s : toAdd) {
			List<Character> l = new ArrayList<>();
			for (char c : s.toCharArray()) l.add(c);
			dict.insert(l);
		}
		// The trie's size is reported in nodes, so shared prefixes such as "ch" in cherry, chad
		// and chair are stored once.
		System.out.printf("Added %s words into %s nodes%n", toAdd.size(), dict.size());
		for (String s : toCheck) {
			List<Character> l = new ArrayList<>();
			for (char c : s.toCharArray()) l.add(c);
			// "br" is a prefix of stored words but not itself inserted, so its find result can be
			// set beside that of the full word "break".
			System.out.printf("%s : %s%n", s, dict.find(l));
		}
	}
	
	/**
	 * Test Trie - load values from a file, and try finding one
	 * @param sDictFile
	 */
	public static void TestTrieFile(String sDictFile) {
		HashTrie<String> dict = new HashTrie<>();
		Map<Integer, String> values = new HashMap<>();
		int iAdded = 0;
		for (String sLine : new FileEnum(sDictFile)) {
			String[] rgsToks = sLine.split("\t");
			// Phrases are split on single spaces, so the trie is keyed by words; insert's returned
			// node id becomes the key for the value in the third tab column.
			int iNode = dict.insert(Arrays.asList(rgsToks[0].split(" ")));
			values.put(iNode, rgsToks[2]);
			iAdded++;
		}
		System.out.printf("Inserted %s strings into %s nodes%n", iAdded, dict.size());
		// find gives the node reached by the word sequence. A phrase that was never inserted gives
		// a key with no value, and null is printed.
		System.out.println(values.get(dict.find(Arrays.asList("no sign of".split(" ")))));
	}

	/**
	 * Simple test of dictionary tagger on a files
	 * @param sDict - dictionary with the format of "phrase [tab] label"
	 * @param sTxt - file to be labelled with many sentences on different lines
	 */
	public static void DictionaryTagFile(final String sDict, String sTxt, String sType) {
		long start = System.currentTimeMillis();
		PhrasalMatcher<String> pm = new PhrasalMatcher<>();
		// The dictionary format depends on sType: NEGEX takes the label from the third tab column,
		// UMLS from the second, and any other value treats each whole line as a phrase labelled
		// with sType itself. Phrases and text are both lowercased, so matching ignores case.
		if (sType.equals("NEGEX")) {
			for (String sLine : new FileEnum(sDict)) {
				String[] rgsToks = sLine.split("\t");
				pm.addPhraseToMatcher(rgsToks[0].toLowerCase(), rgsToks[2]);
			}
		} else if (sType.equals("UMLS")){
			for (String sLine : new FileEnum(sDict)) {
				String[] rgsToks = sLine.split("\t");
				pm.addPhraseToMatcher(rgsToks[0].toLowerCase(), rgsToks[1]);
			}
		} else { // use sType instead of label
			for (String sLine : new FileEnum(sDict)) {
				pm.addPhraseToMatcher(sLine.toLowerCase(), sType);
			}
		}
		long end = System.currentTimeMillis();
		System.err.println("Loaded dictionary in " + (end - start) + " milliseconds.");
		
		int iSent = 1;
		start = System.currentTimeMillis();
		for (String sLine : new FileEnum(sTxt)) {
			List<String> lsToks = Arrays.asList(sLine.toLowerCase().split(" "));
			int i = 0;
			// Greedy left-to-right scan: at each position, the longest dictionary phrase starting
			// there wins, and scanning resumes after its last token, so matches never overlap.
			// Example: tokens "no sign of fever" with phrase "no sign of" match 0..2, and i
			// becomes 3.
			while (i < lsToks.size()) {
				SpanLabel<String> sl = pm.longestMatch(i, lsToks);
				if (sl != null) {
					i = sl.right() + 1;
					System.out.println(iSent + " : " + sl);
				} else i++;
			}
			iSent++;
		}
		end = System.currentTimeMillis();
		System.err.printf("Processed %s lines in %d milliseconds%n", iSent - 1, (end - start));
	}
	/**
	 * Simple test of dictionary tagger on a files
	 * @param sDict - dictionary with the format of "phrase [tab] label"
	 * @param sTxt - file to be labelled with many sentences on different lines
	 */
	public static void DictionaryTagUMLS(final String sDict, String sTxt) {
		// Same greedy longest-match scan as DictionaryTagFile, with labels always taken from the
		// second tab column.
		long start = System.currentTimeMillis();
		PhrasalMatcher<String> pm = new PhrasalMatcher<>();
		for (String sLine : new FileEnum(sDict)) {
			String[] rgsToks = sLine.split("\t");
			pm.addPhraseToMatcher(rgsToks[0].toLowerCase(), rgsToks[1]);
		}
		long end = System.currentTimeMillis();
		System.err.println("Loaded dictionary in " + (end - start) + " milliseconds.");
		
		int iSent = 1;
		start = System.currentTimeMillis();
		for (String sLine : new FileEnum(sTxt)) {
			List<String> lsToks = Arrays.asList(sLine.toLowerCase().split(" "));
			int i = 0;
			while (i < lsToks.size()) {
				SpanLabel<String> sl = pm.longestMatch(i, lsToks);
				if (sl != null) {
					i = sl.right() + 1;
					System.out.println(iSent + " : " + sl);
				} else i++;
			}
			iSent++;
		}
		end = System.currentTimeMillis();
		System.err.printf("Processed %s lines in %d milliseconds%n", iSent - 1, (end - start));
	}
	/**
	 * Take in a list of drug names and clean them not to have numbers anymore
	 * @param sDrugFile
	 */
	public static void CleanDrugs(String sDrugFile) {
		for (String sLine : new FileEnum(sDrugFile)) {
			String[] rgsToks = sLine.split(" ");
			int iLast = rgsToks.length - 1;
			// Only trailing tokens are stripped, while each is all digits or "mg" in any case.
			// "aspirin 81 mg" gives "aspirin", "10 mg" gives an empty line, and a number before
			// the drug name stays.
			while (iLast >= 0 && (rgsToks[iLast].matches("[0-9]+") || rgsToks[iLast].toLowerCase().equals("mg"))) {
				iLast--;
			}
			System.out.println(TokUtils.appendTokens(Arrays.asList(rgsToks).subList(0, iLast+1), " "));
		}
	}
	
	public static void CheckForWeirdness(String sFile) {
		int iLine = 1;
		for (String sLine : new FileEnum(sFile)) {
			for (char c : sLine.toCharArray()) {
				// Boxing the char gives its UTF-16 code, so any character above the ASCII range
				// (over 127) is reported, once per occurrence.
				Integer i = new Integer(c);
				if (i > 127) {
					System.out.printf("Weird character '%s' in line %s of %s: '%s'%n", c, iLine, sFile, sLine);
				}
			}
			iLine++;
		}
	}

	/**
	 * Prints iNum distinct random integers from 1 to iMax. Seeding seen with 0 excludes 0 from the
	 * range 0..iMax that nextInt(iMax + 1) covers. iNum must not exceed iMax, or the retry loop
	 * can never find an unused value. The Random is unseeded, so each run differs.
	 */
	public static void RandomSelect(int iNum, int iMax) {
		Random r = new Random();
		HashSet<Integer> seen = new HashSet<>();
		seen.add(0);
		for (int i = 0; i < iNum; i++) {
			int iNew = r.nextInt(iMax + 1);
			while (seen.contains(iNew)) {
				iNew = r.nextInt(iMax + 1);
			}
			seen.add(iNew);
			System.out.println(iNew);
		}
	}
	
	/**
	 * Counts space-separated tokens that start with & and end with ;, such as "&amp;", and prints
	 * them with their counts in the Counter's keySet order.
	 */
	public static void CountXML(String sFile) {
		Counter<String> counter = new Counter<>();
		for (String sLine : new FileEnum(sFile)) {

			for (String sWord : sLine.split(" ")) {
				if (sWord.startsWith("&") && sWord.endsWith(";")) {
					counter.increment(sWord);
				}
			}
		}
		for (String sWord : counter.keySet()) {
			System.out.printf("%s\t%s%n", sWord, counter.count(sWord));
		}
	}
	
	/**
	 * Given a directory with gold concepts, and a directory of nbest outputs with one file per document,
	 * print out the oracle score, picking per sentence the option with the best equally weighted
	 * average of precision and recall
	 * @param sGoldConDir
	 * @param sKBestConDir
	 */
	public static void OracleScore(String sGoldConDir, String sKBestConDir) {
		// With alpha 0.5, recall and precision weigh equally in the score used to pick each
		// sentence's best option.
		double dAlpha = 0.5;
		PrecRec pr = new PrecRec();
		
		FilenameFilter fnf = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".con");
			}
		};
		List<String> lGold = Arrays.asList(new File(sGoldConDir).list(fnf));
		Collections.sort(lGold);
		List<String> lKbest = Arrays.asList(new File(sKBestConDir).list(fnf));
		Collections.sort(lKbest);
		
		for (Pair<String,String> pgk : PairEnum.of(lGold, lKbest)) {
			assert pgk.fst.equals(pgk.snd);
			String sGoldFile = new File(sGoldConDir, pgk.fst).getAbsolutePath();
			String sKbestFile = new File(sKBestConDir, pgk.snd).getAbsolutePath();

			List<Set<Concept>> consBySent = new ArrayList<>();
			for (String sLine : new FileEnum(sGoldFile)) {
				Concept c = new Concept(sLine);
				// Gold concepts are grouped by their sentence number, and the list grows on
				// demand. A concept in sentence 3 creates empty sets for indices 0-2 if they are
				// not there yet.
				while (consBySent.size() <= c.lSent) {
					consBySent.add(new HashSet<Concept>());
				}
				consBySent.get(c.lSent).add(c);
			}
			
			for (KBestConsForSent kbest : KBestConsForSent.IterateFile(sKbestFile, "")) {
				Set<Concept> goldSet = Collections.emptySet();
				// A sentence past the last gold sentence keeps the empty set, so all of its
				// predicted concepts count as false positives.
				if (kbest.index() < consBySent.size()) {
					goldSet = consBySent.get(kbest.index());
				}
				
				Set<Concept> conSet = null;
				double dBestPrecRecAvg = 0.0;
				for (KBestConsForSent.ConOpt option : kbest.options()) {
					PrecRec.Score s = PrecRec.score(goldSet, option.concepts());
					double dPrecRecAvg = dAlpha * s.rec + (1.0-dAlpha) * s.prec;
					// The first option is always taken, then replaced only on a strictly higher
					// score, so ties keep the earlier option. Example: option A with precision 1.0
					// and recall 0.5 scores 0.75, and B with 0.6 and 0.8 scores 0.7, so A is added
					// to the totals.
					if (conSet == null || dPrecRecAvg > dBestPrecRecAvg) {
						dBestPrecRecAvg = dPrecRecAvg;
						conSet = option.concepts();
					}
				}
				pr.addSet(goldSet, conSet);	
			}
		}
		System.out.println(pr.microScore());
	}
	
}
