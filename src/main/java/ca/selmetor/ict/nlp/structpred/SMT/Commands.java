package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryDaleTrainer;
import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryInstance;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Collections.WordMap;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Perceptron;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AccEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.OperationBank;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PerceptronTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.SparseDataTagDict;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.Generics;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.SMT.DMSmooth.DMClassifier;
import ca.selmetor.ict.nlp.structpred.SMT.DMSmooth.DMCount;
import ca.selmetor.ict.nlp.structpred.SMT.DMSmooth.DMCountFactory;
import ca.selmetor.ict.nlp.structpred.SMT.DMSmooth.ShortTermDMCountFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Commands of the SMT program; each one drives a component of this package over files.
 */
public class Commands {

	static final int iBeam = 50;

	/**
	 * Trains the dynamic jump limit on the training derivations and prints its visualisation of
	 * the test derivations to sVisOut. The model is written to "tmp" in the working directory.
	 */
	public static void DLimitTrainTest(String sConfig, String sTrainDerivs, String sTestDerivs, String sVisOut) throws IOException {
		DLimit limit = new DLimit(sConfig, new StrStrFeaturesFactory(new Vocabulary<String>()));
		limit.train(StoredDerivation.ReadFromFile(sTrainDerivs));
		PrintWriter out = ItWriter.getStream(sVisOut, "UTF8");
		limit.eval(StoredDerivation.ReadFromFile(sTestDerivs), out);
		out.close();
	}

	/**
	 * Tests a saved jump limit model on the test derivations.
	 */
	public static void DLimitTest(String sConfig, String sModel, String sTestDerivs, String sVisOut) throws IOException {
		DLimit limit = new DLimit(sConfig, new StrStrFeaturesFactory(new Vocabulary<String>()));
		limit.loadModel(sModel);
		PrintWriter out = ItWriter.getStream(sVisOut, "UTF8");
		limit.eval(StoredDerivation.ReadFromFile(sTestDerivs), out);
		out.close();
	}

	/**
	 * Trains the maxent reordering model on "src ||| tgt ||| p1 p2 p3 n1 n2 n3" count lines, with
	 * word classes ("word<TAB>class") for both sides, and saves it.
	 */
	public static void DMSmoothTrain(String sCountFile, String sSrcClusters, String sTgtClusters, double dC, int iMinFreq, double dOneAccept, String sVocFile, String sModelOut) throws IOException {
		DMClassifier dm = new DMClassifier(dC, iMinFreq, dOneAccept, sVocFile, new ShortTermDMCountFactory(),
				new WordMap(sSrcClusters), new WordMap(sTgtClusters));
		dm.train(sCountFile);
		dm.saveToFile(sModelOut);
	}

	/**
	 * Writes the count table with the model's smoothed probabilities in place of the counts, and
	 * reports the counts' log-likelihood under the model.
	 */
	public static void DMSmoothApply(String sModel, String sSrcClusters, String sTgtClusters, String sCountFile, String sOut) throws IOException {
		DMClassifier dm = new DMClassifier(1.0, 0, 1.0, null, null, new WordMap(sSrcClusters), new WordMap(sTgtClusters));
		dm.loadFromFile(sModel);
		DMCountFactory factory = new DMCountFactory(new Vocabulary<String>(), new Vocabulary<String>());
		PrintWriter out = ItWriter.getStream(sOut, "UTF8");
		double dLogProb = 0;
		for (String sLine : new FileEnum(sCountFile, "UTF8")) {
			DMCount count = factory.get(sLine);
			dLogProb += dm.logProb(count);
			out.println(factory.get(count, dm.probs(count.key(), 3)));
		}
		out.close();
		System.err.printf("Log-likelihood of counts: %1.4f%n", dLogProb);
	}

	private static List<Derivation> readMST(String sFile, String sEOS) {
		return Generics.newArrayList(Derivation.ReadFromMST(new FileEnum(sFile, "UTF8"), sEOS));
	}

	/**
	 * Trains a tagger with the perceptron, keeping the best iteration on the dev set, then tags
	 * the test set with the saved model: one line of output per sentence on stdout, and the
	 * accuracy.
	 */
	private static void trainTestTagger(ITagFeatureExtractor tfex, Vocabulary<String> fvoc, ITagDict td, int iMaxPhrase,
			List<Derivation> lTrain, List<Derivation> lDev, List<Derivation> lTest, int iPercepIt, String sModelOut) throws IOException {
		DPTagger tagger = new DPTagger(EmptyWeights.getInstance(), tfex, td, iBeam, iMaxPhrase);
		Pair<Integer, Double> pid = PerceptronTrainer.train(tagger, new Perceptron(), lTrain, lDev, iPercepIt, new AccEvaluator(), sModelOut);
		System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);

		DPTagger trained = new DPTagger(new SimpleWeights(sModelOut, fvoc), tfex, td, iBeam, iMaxPhrase);
		AccEvaluator eval = new AccEvaluator();
		for (Derivation dGold : lTest) {
			Derivation dResp = trained.tag(dGold.input());
			eval.eval(dGold, dResp);
			System.out.println(TokUtils.appendTokens(dResp.output(), " "));
		}
		System.err.println("Test: " + eval.reportStr());
	}

	/**
	 * Truecaser: MST-format derivations, lowercased words over truecased words.
	 */
	public static void TrueCaseTagger(String sTrain, String sDev, String sTest, int iOrder, int iMinFreq, int iPercepIt, String sModelOut) throws IOException {
		Vocabulary<String> fvoc = new Vocabulary<String>();
		TrueCaseFeatureExtractor tfex = new TrueCaseFeatureExtractor(iOrder, new StrStrFeaturesFactory(fvoc));
		List<Derivation> lTrain = readMST(sTrain, tfex.eos());
		trainTestTagger(tfex, fvoc, new TrueCaseDictionary(lTrain, iMinFreq), 1,
				lTrain, readMST(sDev, tfex.eos()), readMST(sTest, tfex.eos()), iPercepIt, sModelOut);
	}

	/**
	 * Arabic POS tagger over MST-format derivations (words, tags, optional aux tag lines).
	 */
	public static void ArabicPosTagger(String sTrain, String sDev, String sTest, int iOrder, int iMinFreq, int iPercepIt, String sModelOut) throws IOException {
		Vocabulary<String> fvoc = new Vocabulary<String>();
		ArTagExtractor tfex = new ArTagExtractor(iOrder, new StrStrFeaturesFactory(fvoc));
		List<Derivation> lTrain = readMST(sTrain, tfex.eos());
		trainTestTagger(tfex, fvoc, new SparseDataTagDict(lTrain, iMinFreq), 1,
				lTrain, readMST(sDev, tfex.eos()), readMST(sTest, tfex.eos()), iPercepIt, sModelOut);
	}

	/**
	 * French POS tagger: the Arabic tagger's word features with French transition features.
	 */
	public static void FrenchPosTagger(String sTrain, String sDev, String sTest, int iOrder, int iMinFreq, int iPercepIt, String sModelOut) throws IOException {
		Vocabulary<String> fvoc = new Vocabulary<String>();
		StrStrFeaturesFactory ff = new StrStrFeaturesFactory(fvoc);
		FrenchTagExtractor tfex = new FrenchTagExtractor(new ArTagExtractor(iOrder, ff), ff);
		List<Derivation> lTrain = readMST(sTrain, tfex.eos());
		trainTestTagger(tfex, fvoc, new SparseDataTagDict(lTrain, iMinFreq), 1,
				lTrain, readMST(sDev, tfex.eos()), readMST(sTest, tfex.eos()), iPercepIt, sModelOut);
	}

	private static List<Derivation> readSegPair(String sTokFile, String sSegFile, int iMaxPhrase, String sEOS) {
		OperationBank bank = new OperationBank(sEOS);
		List<Derivation> toRet = new ArrayList<Derivation>();
		for (SegAligner.Derivation d : new SegAligner(iMaxPhrase).readFromPair(sTokFile, sSegFile, "UTF8"))
			toRet.add(d.toTaggerDerivation(bank));
		return toRet;
	}

	/**
	 * Arabic desegmentation tagger, trained on parallel files of words and of their segmentations
	 * (one sentence a line); prints the desegmented test sentences.
	 */
	public static void DesegTagger(String sTrainTok, String sTrainSeg, String sDevTok, String sDevSeg, String sTestTok, String sTestSeg,
			int iOrder, int iMaxPhrase, int iMinFreq, int iPercepIt, String sModelOut) throws IOException {
		Vocabulary<String> fvoc = new Vocabulary<String>();
		DesegFeatureExtractor tfex = new DesegFeatureExtractor(iOrder, new StrStrFeaturesFactory(fvoc));
		List<Derivation> lTrain = readSegPair(sTrainTok, sTrainSeg, iMaxPhrase, tfex.eos());
		trainTestTagger(tfex, fvoc, new DesegDictionary(lTrain, iMinFreq, iMaxPhrase), iMaxPhrase,
				lTrain, readSegPair(sDevTok, sDevSeg, iMaxPhrase, tfex.eos()),
				readSegPair(sTestTok, sTestSeg, iMaxPhrase, tfex.eos()), iPercepIt, sModelOut);
	}

	/**
	 * Rule-based desegmentation of segmented Arabic text, one sentence a line.
	 */
	public static void MadaDesegment(String sSegFile, String sOut) throws IOException {
		MadaTool mada = new MadaTool();
		PrintWriter out = ItWriter.getStream(sOut, "UTF8");
		for (String sLine : new FileEnum(sSegFile, "UTF8")) {
			List<String> lsWords = new ArrayList<String>();
			for (String sUnit : mada.desegmentables(sLine))
				lsWords.add(mada.simpleDetok(sUnit));
			out.println(TokUtils.appendTokens(lsWords, " "));
		}
		out.close();
	}

	/**
	 * Aligns MT output to its post-edition with the morphological dictionary ("surface<TAB>lemma"
	 * lines). Pairs come from HtmlSentPair blocks, or from tab-separated PostEditEntry lines. One
	 * line of "src,tgt,type" links per pair.
	 */
	public static void PostEditAlign(String sMorphDict, String sPairFile, boolean bHtmlBlocks) {
		PEMorphAlign aligner = new PEMorphAlign(new MorphDictionary(sMorphDict));
		if (bHtmlBlocks) {
			for (HtmlSentPair p : HtmlSentPair.ReadFromFile(sPairFile))
				System.out.println(TokUtils.appendTokens(aligner.align(TokUtils.whiteSpaceTokenize(p.sPort),
						TokUtils.whiteSpaceTokenize(p.sRev)), " "));
		} else {
			for (String sLine : new FileEnum(sPairFile, "UTF8")) {
				PostEditEntry e = new PostEditEntry(sLine);
				System.out.println(TokUtils.appendTokens(aligner.align(TokUtils.whiteSpaceTokenize(e.portageTgt),
						TokUtils.whiteSpaceTokenize(e.revTgt)), " "));
			}
		}
	}

	/**
	 * Trains a pairwise pruning model (SVM) on examples from PruneProBuilder; the bins are the
	 * ascending frequency thresholds.
	 */
	public static void PruneProTrain(String sGoldIndFile, String sAllVecFile, int iAllVecSize, int iFeat, int iDevDiscount, double dC, String sModelOut, int... rgiBins) throws IOException {
		Random rand = new Random(1);
		Pair<List<BinaryInstance>, Integer> pli = PruneProBuilder.buildExamples(sGoldIndFile, sAllVecFile, iAllVecSize, iFeat,
				rand, iDevDiscount, ArrayUtils.makeIntList(rgiBins));
		PrimalDual wv = PrimalDual.SVM(dC, pli.snd * rgiBins.length);
		IExSampler<BinaryInstance> sampler = new ShuffleListExSampler<BinaryInstance>(pli.fst, rand);
		BinaryDaleTrainer.train(wv, sampler, sampler, true, sModelOut);
	}

	/**
	 * Merges phrase tables ("src ||| tgt ||| counts"), summing the counts of repeated pairs.
	 */
	public static void MergePhraseTables(String sOut, String... rgsTables) throws IOException {
		PhraseTable table = new PhraseTable();
		for (String sTable : rgsTables)
			for (String sLine : new FileEnum(sTable, "UTF8"))
				table.addLine(sLine);
		PrintWriter out = ItWriter.getStream(sOut, "UTF8");
		for (PhraseTable.Entry e : table.entries())
			out.println(e);
		out.close();
		System.err.printf("Wrote %s entries for %s source phrases%n", table.numEntries(), table.numSource());
	}

	/**
	 * Reads and checks phrase alignments from parallel files and a pal file, and prints them in
	 * canonical form.
	 */
	public static void ReadPhraseAlignments(String sLang1File, String sLang2File, String sPalFile) {
		int iCount = 0;
		for (PhraseAlignment pa : PhraseAlignment.ReadFromTriple(sLang1File, sLang2File, sPalFile)) {
			System.out.println(pa);
			System.out.println();
			iCount++;
		}
		System.err.printf("Read %s phrase alignments%n", iCount);
	}

	private static void printKBest(int iSent, CarmelLattice lat, int k) {
		for (MTHype hype : lat.extractKBest(k))
			System.out.printf("%s ||| %s ||| %s%n", iSent, hype, hype.palString());
	}

	/**
	 * Prints the k best paths of each lattice in a Carmel lattice file: "sentence ||| words |||
	 * score ||| phrase alignment".
	 */
	public static void LatticeKBest(String sLatFile, int k) {
		int iSent = 0;
		for (CarmelLattice lat : CarmelLattice.LatticesFromFile(sLatFile, new Vocabulary<String>(), new Vocabulary<String>()))
			printKBest(iSent++, lat, k);
	}

	/**
	 * Decodes each lattice toward its reference (one a line) by BLEU: type picks model, BLEU or
	 * their sum/difference (weighted by dBleuFactor). Prints the chosen hypotheses and the corpus
	 * BLEU.
	 */
	public static void LatticeBleuOracle(String sLatFile, String sRefFile, int iOrder, double dRefSrcRatio, CarmelLattice.MB type, double dBleuFactor) {
		// The decoding background starts from a four-token pseudo-sentence, so no count is zero.
		BleuScorer background = new BleuScorer(iOrder);
		background.foldIn(". . . .", ". . . .");
		BleuScorer corpus = new BleuScorer(iOrder);
		Iterator<String> refs = new FileEnum(sRefFile, "UTF8").iterator();
		for (Pair<CarmelLattice, BleuMatcher> plm : PairEnum.of(
				CarmelLattice.LatticesFromFile(sLatFile, new Vocabulary<String>(), new Vocabulary<String>()),
				BleuMatcher.getMatchers(sRefFile, iOrder))) {
			CarmelLattice lat = plm.fst;
			lat.bleuAnnotate(plm.snd);
			MTHype hype = lat.bleuDecode(background, dRefSrcRatio, type, dBleuFactor);
			String sRef = refs.next();
			String sHyp = TokUtils.appendTokens(hype.toks(), " ");
			background.foldIn(sRef, sHyp);
			corpus.foldIn(sRef, sHyp);
			System.out.println(hype);
		}
		corpus.calcBleu(true);
	}

	/**
	 * Decodes each source line through the external decoder command (which writes a Carmel lattice
	 * to sTmpLatFile), prunes the lattice to dDensity edges per source word and prints its k best
	 * paths.
	 */
	public static void CanoeDecode(String sSrcFile, String sLatticeCmd, String sTmpLatFile, double dDensity, int k) {
		CanoeCaller caller = new CanoeCaller(dDensity, sLatticeCmd, sTmpLatFile, null);
		int iSent = 0;
		for (String sSrc : new FileEnum(sSrcFile, "UTF8")) {
			String sLat = caller.decodeToLattice(sSrc);
			for (CarmelLattice lat : CarmelLattice.LatticesFromFile(sLat, new Vocabulary<String>(), new Vocabulary<String>())) {
				lat.densityPrune(caller.density(), TokUtils.whiteSpaceTokenize(sSrc).length);
				printKBest(iSent, lat, k);
			}
			iSent++;
		}
	}
}
