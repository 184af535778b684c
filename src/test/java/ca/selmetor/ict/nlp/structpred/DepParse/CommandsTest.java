/*
 * Tests the dependency-parsing command-line utilities in Commands by running each one on small
 * files and checking what it prints. capture points System.out or System.err at a UTF-8 buffer
 * while a job runs, and nesting two captures collects both streams. The mst helper writes the
 * SENTS fixtures as four-line MST blocks: words, tags, heads and a derived one-letter aux tag
 * line. A class-level setup writes train (all eight sentences) and dev (the first four) into a
 * shared folder and runs split-merge EM once. The split-merge and split-tagging tests read its
 * grammars and its log, so they rely on that setup having run first.
 */
package ca.selmetor.ict.nlp.structpred.DepParse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PosTagExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.SparseDataTagDict;

public class CommandsTest {
	/**
	 * shared lives for the whole class, so the corpora and EM grammars written in splitMerge stay
	 * on disk across tests, while tmp is emptied per test.
	 */
	@ClassRule
	public static TemporaryFolder shared = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lets lambdas that throw checked exceptions be passed to capture, which Runnable would not
	 * allow.
	 */
	interface Job { void run() throws Exception; }

	/** Runs the job and returns what it printed on stdout (bOut) or stderr. */
	static String capture(boolean bOut, Job job) throws Exception {
		PrintStream old = bOut ? System.out : System.err;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Autoflush sends each println straight into the buffer, so nothing stays unwritten when
		// the stream is swapped back.
		PrintStream ps = new PrintStream(bos, true, "UTF-8");
		if (bOut) System.setOut(ps); else System.setErr(ps);
		try {
			job.run();
		} finally {
			// Restoring in finally keeps a failing job from leaving the stream redirected for the
			// tests that follow.
			if (bOut) System.setOut(old); else System.setErr(old);
		}
		// Decoded with the same charset the PrintStream used, so non-ASCII output survives.
		return bos.toString("UTF-8");
	}

	// words, tags, heads; the aux line maps each tag to its first letter
	static final String[][] SENTS = {
		{"The dog barked .", "DT NN VBD .", "2 3 0 3"},
		{"A cat slept .", "DT NN VBD .", "2 3 0 3"},
		{"The cat saw a dog .", "DT NN VBD DT NN .", "2 3 0 5 3 3"},
		{"The dog saw the cat .", "DT NN VBD DT NN .", "2 3 0 5 3 3"},
		{"A man walked the dog .", "DT NN VBD DT NN .", "2 3 0 5 3 3"},
		{"The man slept .", "DT NN VBD .", "2 3 0 3"},
		{"The big dog saw a man .", "DT JJ NN VBD DT NN .", "3 3 4 0 6 4 4"},
		{"A small cat barked .", "DT JJ NN VBD .", "3 3 4 0 4"},
	};

	/**
	 * Writes sentences iFrom (inclusive) to iTo (exclusive) with spaces turned into tabs; each
	 * block ends in a newline and blocks are separated by one blank line.
	 */
	static File mst(File dir, String sName, int iFrom, int iTo) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = iFrom; i < iTo; i++) {
			// The extra newline goes only between blocks, so the file neither starts with a blank
			// line nor ends with an extra one.
			if (sb.length() > 0) sb.append("\n");
			sb.append(SENTS[i][0].replace(' ', '\t')).append("\n");
			sb.append(SENTS[i][1].replace(' ', '\t')).append("\n");
			sb.append(SENTS[i][2].replace(' ', '\t')).append("\n");
			// Builds the aux line by reducing each run of capitals to its first letter and turning
			// '.' into 'P', e.g. "DT JJ NN VBD ." becomes "D J N V P".
			sb.append(SENTS[i][1].replaceAll("([A-Z])[A-Z]*", "$1").replace('.', 'P').replace(' ', '\t')).append("\n");
		}
		File f = new File(dir, sName);
		Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
		return f;
	}

	/**
	 * Each argument becomes one line of the file, written in UTF-8 with the platform line
	 * separator.
	 */
	static File lines(File dir, String sName, String... rgsLines) throws Exception {
		File f = new File(dir, sName);
		Files.write(f.toPath(), Arrays.asList(rgsLines));
		return f;
	}

	static String train, dev, gramPref, smOut;

	/** One split-merge EM run on a two-word corpus, whose grammars the split tagging test reads. */
	@BeforeClass
	public static void splitMerge() throws Exception {
		File dir = shared.getRoot();
		train = mst(dir, "train.mst", 0, 8).getPath();
		// dev is a subset of train, so the trained models are expected to score 1.0 on it.
		dev = mst(dir, "dev.mst", 0, 4).getPath();
		// Two identical sentences "dogs bark" tagged NN VB, with "dogs" headed by "bark" and
		// "bark" by the root.
		File tiny = lines(dir, "tiny.mst", "dogs\tbark", "NN\tVB", "2\t0", "", "dogs\tbark", "NN\tVB", "2\t0");
		// EM writes its grammars as this prefix plus "_<round>.gram", as
		// splitMergeEMLearnsWordSplits checks.
		gramPref = new File(dir, "tiny").getPath();
		// The same tiny file is used for both the training and the held-out argument; the printed
		// log is kept for later assertions.
		smOut = capture(true, () -> Commands.SplitMergeEM(tiny.getPath(), tiny.getPath(), gramPref));
	}

	@Test
	public void treebankToSingleLinesSentencesAndPos() throws Exception {
		// The first tree is spread over two lines under an unlabelled outer bracket, and the
		// output is expected to put each tree on one line under TOP.
		File mrg = lines(tmp.getRoot(), "tb.mrg", "( (S (NP (DT The) (NN dog))", "     (VP (VBD barked)) (. .)) )",
				"( (S (NP (DT A) (NN cat)) (VP (VBD saw) (NP (DT a) (NN dog))) (. .)))");
		File line = new File(tmp.getRoot(), "tb.line");
		Commands.Treebank2SingleLine(mrg.getPath(), line.getPath());
		assertEquals(Arrays.asList("(TOP (S (NP (DT The) (NN dog)) (VP (VBD barked)) (. .)))",
				"(TOP (S (NP (DT A) (NN cat)) (VP (VBD saw) (NP (DT a) (NN dog))) (. .)))"), Files.readAllLines(line.toPath()));
		// Removing "\r" lets the expected strings hold on platforms whose line separator is CRLF.
		assertEquals("The dog barked .\nA cat saw a dog .\n", capture(true, () -> Commands.Tree2Snt(line.getPath())).replace("\r", ""));
		assertEquals("The_DT dog_NN barked_VBD ._.\nA_DT cat_NN saw_VBD a_DT dog_NN ._.\n", 
				capture(true, () -> Commands.Tree2PosTrain(line.getPath())).replace("\r", ""));
	}

	@Test
	public void tagFileConversions() throws Exception {
		File pos = lines(tmp.getRoot(), "fx.pos", "and\\/or_CC 1\\/2_CD (_-LRB- )_-RRB- x_NN");
		// The escaped "and\/or" is split into "and", "/" and "or", each tagged CC, while "1\/2"
		// stays whole, and -LRB-/-RRB- become literal brackets.
		assertEquals("and_CC /_CC or_CC 1\\/2_CD (_( )_) x_NN", capture(true, () -> Commands.FixTagFileTokenization(pos.getPath())).trim());
		File pos2 = lines(tmp.getRoot(), "a.pos", "The_DT dog_NN", "It_PRP ran_VBD");
		String sMalt = capture(true, () -> Commands.PosToPreMalt(pos2.getPath()));
		// One "word TAB tag" row per token, with a blank line closing each sentence.
		assertEquals("The\tDT\ndog\tNN\n\nIt\tPRP\nran\tVBD\n\n", sMalt.replace("\r", ""));
		assertEquals("DT NN\nPRP VBD\n", capture(true, () -> Commands.ExtractGoldPos(pos2.getPath())).replace("\r", ""));
		File malt = lines(tmp.getRoot(), "a.malt", "The\tDT\t2", "dog\tNN\t0", "");
		// Malt rows of word, tag and head are transposed into the three MST lines.
		assertEquals("The\tdog\nDT\tNN\n2\t0\n\n", capture(true, () -> Commands.Malt2MST(malt.getPath())).replace("\r", ""));
	}

	@Test
	public void mstRewritesAndSelections() throws Exception {
		File d = mst(tmp.getRoot(), "d.mst", 0, 3);
		String sLines = capture(true, () -> Commands.MST2Line(d.getPath()));
		// MST2Line starts each sentence with a ROOT token whose head is -1, then writes
		// word_tag_head for every token.
		assertTrue(sLines.startsWith("ROOT_ROOT_-1 The_DT_2 dog_NN_3 barked_VBD_0 ._._3"));
		// With limit 4, sentences 0 and 1 (four tokens each) are kept and sentence 2 (six tokens,
		// containing "saw") is dropped.
		String sSel = capture(true, () -> Commands.SelectTrainingData(d.getPath(), 4));
		assertEquals(2, sSel.split("barked|slept").length - 1);
		assertTrue(!sSel.contains("saw"));
		// One line of replacement tags per sentence of d, with six tokens on the third to match
		// its length.
		File tags = lines(tmp.getRoot(), "t", "a b c d", "e f g h", "i j k l m n");
		String sAug = capture(true, () -> Commands.AugmentMSTWithTags(d.getPath(), tags.getPath()));
		// The new tag line is appended after the existing aux line.
		assertTrue(sAug.contains("D\tN\tV\tP\na\tb\tc\td"));
		String sRepl = capture(true, () -> Commands.ReplacePosTags(d.getPath(), tags.getPath()));
		// The new tags take the place of the POS line, between the words and the heads.
		assertTrue(sRepl.contains("The\tdog\tbarked\t.\na\tb\tc\td\n2\t3\t0\t3"));
		// Index 0 selects the first aux line, printed space-separated.
		assertEquals("D N V P\nD N V P\nD N V D N P\n", capture(true, () -> Commands.GrabAltTags(d.getPath(), 0)).replace("\r", ""));
		assertEquals("DT NN VBD .\nDT NN VBD .\nDT NN VBD DT NN .\n", capture(true, () -> Commands.ExtratPosString(d.getPath())).replace("\r", ""));
		// Each cluster row is a bit string, the word and a count; words missing from the file come
		// out as UNK.
		File koo = lines(tmp.getRoot(), "koo", "0110101\tdog\t5", "1110001\tThe\t9");
		String sKoo = capture(true, () -> Commands.AugmentWithKooClusters(d.getPath(), koo.getPath()));
		// For "The dog barked ." the three added lines hold 4-bit prefixes, 6-bit prefixes and
		// then full strings for the known words.
		assertTrue(sKoo.contains("1110\t0110\tUNK\tUNK\n111000\t011010\tUNK\tUNK\n1110001\t0110101\tUNK\tUNK"));
		// The CoNLL file tags "The" as NN, while the POS file says DT, so only "dog" agrees: 1/2.
		File conll = lines(tmp.getRoot(), "c.conll", "1\tThe\t_\tNN\tNN\t_\t2\tNMOD\t_\t_", "2\tdog\t_\tNN\tNN\t_\t0\tROOT\t_\t_", "");
		File pos = lines(tmp.getRoot(), "c.pos", "The_DT dog_NN");
		String[] rgsOut = new String[1];
		// The inner capture collects stdout and the outer one stderr; the one-element array
		// carries stdout out of the lambda, which cannot assign a local.
		String sErr = capture(false, () -> rgsOut[0] = capture(true, () -> Commands.ReplaceDepTags(conll.getPath(), pos.getPath())));
		assertTrue(rgsOut[0].startsWith("1\tThe\t_\tDT\tNN\t_\t2\tNMOD\t_\t_"));
		assertTrue(sErr.contains("Tagging accuracy 1/2=50.0"));
	}

	@Test
	public void countsAndStatistics() throws Exception {
		String sCnt = capture(true, () -> Commands.TreeCounting(dev));
		assertTrue(sCnt.startsWith("16\t84"));
		assertTrue(sCnt.contains("1\t12\t75.00"));
		assertEquals("14\t84\t6.0", capture(true, () -> Commands.TokenCount(dev)).trim());
		// Five distinct tags in train, printed in sorted order on one line.
		assertEquals("5\n. DT JJ NN VBD \n", capture(true, () -> Commands.CountTags(train)).replace("\r", ""));
		File pos = lines(tmp.getRoot(), "p", "a b c", "a b", "d e f");
		String sMax = capture(true, () -> Commands.MaxCharLen(pos.getPath())).replace("\r", "");
		// The lines have 3, 2 and 3 words, giving a max of 3, a min of 2 and the histogram of one
		// two-word line and two three-word lines.
		assertEquals("Char: 5\tWord max: 3 \t Word min: 2\n2\t1\n3\t2\n", sMax);
		String sShape = capture(true, () -> Commands.TestWordShape(dev));
		assertTrue(sShape.contains("aaa\t11"));
		// Stdout is captured only to silence it; the assertion reads the stderr report.
		String sErr = capture(false, () -> capture(true, () -> Commands.CountDepSplits(train)));
		assertTrue(sErr.contains("VBD\t4\t4\t1.0000"));
	}

	@Test
	public void accuracyAndErrorAnalysis() throws Exception {
		File gold = lines(tmp.getRoot(), "g", "a_DT b_NN", "c_VB");
		File resp = lines(tmp.getRoot(), "r", "a_DT b_VB", "c_VB");
		// "b" is tagged VB against gold NN, so 2 of 3 tags match.
		assertEquals("Tagging accuracy 2/3=66.66666666666667", capture(true, () -> Commands.CheckTaggerAccuracy(gold.getPath(), resp.getPath())).trim());
		File resp1 = mst(tmp.getRoot(), "r1.mst", 0, 2);
		// Compared with resp1, bad differs only in the head of "The" (3 instead of 2) and in the
		// aux tag of "dog".
		File bad = lines(tmp.getRoot(), "bad.mst", "The\tdog\tbarked\t.", "DT\tNN\tVBD\t.", "3\t3\t0\t3", "D\tV\tV\tP", "",
				"A\tcat\tslept\t.", "DT\tNN\tVBD\t.", "2\t3\t0\t3", "D\tN\tV\tP");
		File gpos = lines(tmp.getRoot(), "gpos", "DT NN VBD .", "DT NN VBD .");
		assertTrue(capture(false, () -> Commands.EvaluateTreePair(bad.getPath(), resp1.getPath(), gpos.getPath())).contains("Accuracy = 5 / 6 = 83.33"));
		// All eight tokens with one wrong head give 7/8; the 5/6 above matches the same count with
		// the two "." tokens left out.
		assertEquals("7 / 8 = 0.8750", capture(true, () -> Commands.CheckJKAccuracy(bad.getPath(), resp1.getPath())).trim());
		String sErr = capture(true, () -> Commands.ErrorAnalysis(resp1.getPath(), resp1.getPath(), bad.getPath()));
		assertTrue(sErr.contains("0\t5\tS1: 0\tS2: 1\tDf: 1\tS2 tag: 1\tconf: (N, V)"));
		// The second sentence is entirely right and the first is not, so the whole-sentence rate
		// is 1/2.
		assertTrue(sErr.contains("Sys2 accuracy: 0.8750, whole sentence 0.5000"));
	}

	@Test
	public void flatGrammarExtractionAndParsing() throws Exception {
		File g1 = new File(tmp.getRoot(), "g1.gram");
		// Builds a first-order grammar from train and saves it for printing, the in-out test and
		// loading.
		Commands.SaveFlatGrammar(train, 1, g1.getPath());
		String sGram = capture(true, () -> Commands.PrintGrammar(g1.getPath())).replace("\r", "");
		// "The" starts 5 of the 12 sentences
		assertTrue(sGram.contains("DT~RT~ The\n1 1 1\n\t0 0 0\t-0.8755\n"));
		assertTrue(sGram.contains("~S~ ~L~VBD VBD~R~\n1 1 1\n\t0 0 0\t0.0000\n"));
		assertTrue(capture(false, () -> Commands.TestLevel0InOut(g1.getPath(), 1, dev)).contains("Accuracy 20 / 20 = 100.0000"));
		assertTrue(capture(false, () -> Commands.TestFlatExtraction(train, dev)).contains("Accuracy is 1.0000"));
		// Second-order conversion prints nothing on stdout for this corpus.
		assertEquals("", capture(true, () -> Commands.TestSecondOrderConversion(train)));
		assertTrue(capture(true, () -> Commands.TestSavedGrammar(train, g1.getPath())).contains("Loaded grammar"));

		File g2 = new File(tmp.getRoot(), "g2.gram");
		// Second-order grammar used for the coverage checks below.
		Commands.SaveFlatGrammar(train, 2, g2.getPath());
		// the unseen "cow" has no production; "big" is seen once, so it is covered by unknown-word smoothing
		File d2 = lines(tmp.getRoot(), "d2.mst", "The\tbig\tcat\tbarked\t.", "DT\tJJ\tNN\tVBD\t.", "3\t3\t4\t0\t4", "",
				"The\tcow\tslept\t.", "DT\tNN\tVBD\t.", "2\t3\t0\t3");
		File filt = lines(tmp.getRoot(), "d2.filt", "f1", "f2");
		String sCov = capture(true, () -> Commands.CountMissingProds(d2.getPath(), g2.getPath()));
		// Only the first sentence is printed; the one containing "cow" is left out.
		assertTrue(sCov.startsWith("The\tbig\tcat") && !sCov.contains("cow"));
		// The filter line of each kept sentence is kept too, so only "f1" remains.
		assertEquals("f1", capture(true, () -> Commands.CleanFilters(d2.getPath(), filt.getPath(), g2.getPath())).trim());
	}

	@Test
	public void splitMergeEMLearnsWordSplits() throws Exception {
		// EM writes one grammar before splitting and one after each of rounds 0 to 6.
		for (String s : Arrays.asList("noSplit", "0", "1", "2", "3", "4", "5", "6"))
			assertTrue(new File(gramPref + "_" + s + ".gram").exists());
		String[] rgs = smOut.split("\\R");
		// Both words have probability 0.5, and their print order is not fixed, so either order is
		// accepted.
		assertTrue(rgs[0].equals("~LT~X -> (bark, 0.5)(dogs, 0.5)") || rgs[0].equals("~LT~X -> (dogs, 0.5)(bark, 0.5)"));
		// EM on the first split raises the log likelihood of the corpus, as the words get splits of their own
		assertTrue(smOut.contains("Split 0" + System.lineSeparator() + "0 : -9.4"));
		assertTrue(smOut.contains("39 : -2.8"));
		assertTrue(smOut.contains("Merged X from 64 to 48 splits"));
		// after the first split, each split of X emits one word (up to the smoothing)
		List<String> lsTop = Arrays.stream(rgs).filter(x -> x.startsWith("~LT~X")).collect(java.util.stream.Collectors.toList());
		assertTrue(lsTop.get(1).startsWith("~LT~X -> (dogs, 0.995)(bark, 0.005") && lsTop.get(2).startsWith("~LT~X -> (bark, 0.995)(dogs, 0.005")
				|| lsTop.get(2).startsWith("~LT~X -> (dogs, 0.995)(bark, 0.005") && lsTop.get(1).startsWith("~LT~X -> (bark, 0.995)(dogs, 0.005"));
	}

	@Test
	public void splitTaggingWithASplitGrammar() throws Exception {
		// The same two-sentence corpus the EM grammars were trained on.
		File corpus = lines(tmp.getRoot(), "c.mst", "dogs\tbark", "NN\tVB", "2\t0", "", "dogs\tbark", "NN\tVB", "2\t0");
		String sGram = gramPref + "_2.gram";
		String sExp = capture(true, () -> Commands.SplitTagTrainingData(corpus.getPath(), sGram));
		String[] rgs = sExp.split("\\R");
		// Each token prints as word_X, a numbered split of X and a score written with four
		// decimals.
		assertTrue(rgs[0].matches("dogs_X\tX_[0-9]+\t[01]\\.[0-9]{4}"));
		assertTrue(rgs[1].matches("bark_X\tX_[0-9]+\t[01]\\.[0-9]{4}"));
		// The printed lines are saved as a file so the conversion and tagging commands can read
		// them back.
		File exp = lines(tmp.getRoot(), "exp", rgs);
		String sTags = capture(true, () -> Commands.ConvertGoldTags(exp.getPath()));
		String sFirst = sTags.split("\\R")[0];
		// The first converted line joins the split tags of the first sentence's two tokens.
		assertEquals(rgs[0].split("\t")[1] + " " + rgs[1].split("\t")[1], sFirst);
		// Two sentences of two tokens each give 4 scored tokens.
		assertTrue(capture(false, () -> Commands.TestDetermTagger(exp.getPath(), sGram)).contains("Accuracy = 4 / 4 = 1.0000"));
		String sAug = capture(true, () -> Commands.AugmentFromGrammar(corpus.getPath(), sGram, false));
		// The split tags are appended right after the heads line, with either line separator.
		assertTrue(sAug.contains("2\t0\n" + sFirst.replace(' ', '\t')) || sAug.contains("2\t0\r\n" + sFirst.replace(' ', '\t')));
		File xcorpus = lines(tmp.getRoot(), "x.mst", "dogs\tbark", "X\tX", "2\t0");
		// Here the POS line holds the unsplit tag X, so the split tagger chooses among X's splits.
		String sSimple = capture(true, () -> Commands.SimpleSplitTag(xcorpus.getPath(), sGram));
		assertEquals(sFirst, sSimple.trim());
		String sPrint = capture(true, () -> Commands.PrintGrammar(sGram));
		assertTrue(sPrint.contains("~LT~X dogs\n1 8 1\n") || sPrint.contains("~LT~X dogs\r\n1 8 1"));
	}

	@Test
	public void dependencyParserTrainAndTest() throws Exception {
		// One empty filter line per sentence: eight for train and four for dev.
		File filt = lines(tmp.getRoot(), "train.filt", "", "", "", "", "", "", "", "");
		File dfilt = lines(tmp.getRoot(), "dev.filt", "", "", "", "");
		File gpos = lines(tmp.getRoot(), "dev.gpos", SENTS[0][1], SENTS[1][1], SENTS[2][1], SENTS[3][1]);
		// The parser is trained and reloaded at order 1 and then at order 2.
		for (int iOrder = 1; iOrder <= 2; iOrder++) {
			File model = new File(tmp.getRoot(), "dep" + iOrder);
			// Effectively final copy of the loop variable for the lambdas.
			int iOrd = iOrder;
			String sTrain = capture(true, () -> Commands.DepTrainTest(train, filt.getPath(), dev, dfilt.getPath(), iOrd, model.getPath()));
			assertTrue(sTrain.contains("Best accuracy at iteration 0: 1.0000"));
			String[] rgsOut = new String[1];
			String sErr = capture(false, () -> rgsOut[0] = capture(true, () -> Commands.LoadAndTestDep(model.getPath(), dev, dfilt.getPath(), gpos.getPath(), iOrd)));
			assertTrue(sErr.contains("Accuracy = 16 / 16 = 1.0000"));
			// The parses printed by the reloaded model must reproduce the dev file exactly.
			assertEquals(new String(Files.readAllBytes(new File(dev).toPath()), "UTF-8").trim(), rgsOut[0].replace("\r", "").trim());
		}
		assertTrue(capture(false, () -> capture(true, () -> Commands.CountFeatures(train))).matches("[0-9]+ / 42 = .*"));
		// dev has 20 tokens and 4 root arcs, so keeping only the root arcs gives the 4/20 = 0.2
		// recall checked below.
		assertTrue(capture(false, () -> Commands.TestVine(train, dev, 0.9)).contains("Recall: 1.0"));
		// a target the non-root arcs cannot meet removes every vine, leaving only the root arcs
		assertTrue(capture(false, () -> Commands.TestVine(train, dev, 0.0)).contains("Recall: 0.2\t"));
	}

	@Test
	public void posTaggersTrainSaveLoadAndTag() throws Exception {
		File model = new File(tmp.getRoot(), "tagger.model");
		// trains on the first aux tag line
		String sErr = capture(false, () -> Commands.TrainTestTagger(train, dev, model.getPath(), 1));
		assertTrue(sErr.contains("Best dev accuracy at iteration 0: 1.0000"));
		// The model is saved as readable text containing feature names with the "TRN~" prefix.
		assertTrue(new String(Files.readAllBytes(model.toPath()), "UTF-8").contains("TRN~"));

		File pt = new File(tmp.getRoot(), "pt.model");
		String[] rgsOut = new String[1];
		sErr = capture(false, () -> rgsOut[0] = capture(true, () -> Commands.TestPosTagger(train, "empty", pt.getPath(), 1, 3, "PA", 0, 2)));
		assertTrue(sErr.contains("Fold 0: Test accuracy is 1.0000"));
		// The first printed line holds the tags of the first training sentence.
		assertEquals("DT NN VBD .", rgsOut[0].split("\\R")[0]);

		File bl = new File(tmp.getRoot(), "bl.model");
		assertTrue(capture(false, () -> Commands.TrainTestTagBaseline(train, dev, bl.getPath())).contains("Test accuracy is 1.0000"));
		// A one-tree treebank serves as both training and test data.
		File tb = lines(tmp.getRoot(), "tb", "(TOP (S (NP (DT The) (NN dog)) (VP (VBD barked)) (. .)))");
		assertTrue(capture(false, () -> Commands.TrainTestTagBaselineFromCFT(tb.getPath(), tb.getPath(), bl.getPath())).contains("Test accuracy is 1.0000"));

		// a saved tagger without weights tags from its tag dictionary alone
		ITagFeatureExtractor tfex = new PosTagExtractor(1, new StrStrFeaturesFactory(new Vocabulary<String>()));
		List<Derivation> lTrain = new java.util.ArrayList<Derivation>();
		for (DepTree dt : DepTree.ReadFromMST(train)) {
			Sentence s = dt.sentence();
			// The artificial root is stripped so the derivations hold only the real tokens.
			s.stripRoot();
			lTrain.add(new Derivation(Arrays.asList(s.words()), Arrays.asList(s.tags()), tfex.eos()));
		}
		File obj = new File(tmp.getRoot(), "tagger.obj");
		// Order 1 and beam 50 here must show up in the "Loaded tagger" message below.
		new DPTagger(EmptyWeights.getInstance(), tfex, new SparseDataTagDict(lTrain, 5), 50, 1).save(obj.getPath());
		sErr = capture(false, () -> rgsOut[0] = capture(true, () -> Commands.TagNewData(obj.getPath(), dev)));
		assertTrue(sErr.contains("Loaded tagger, Order = 1, Beam = 50"));
		// One tagged line per dev sentence.
		assertEquals(4, rgsOut[0].trim().split("\\R").length);
		// Accuracy is counted over dev's 20 tokens.
		assertTrue(sErr.matches("(?s).*[0-9]+ / 20 = .*"));
	}

	@Test
	public void foldsAndOverlap() throws Exception {
		String sFolds = capture(true, () -> Commands.TestFolds(train, 3));
		// One row of digits and tabs per training sentence, eight in all.
		assertEquals(8, Arrays.stream(sFolds.split("\\R")).filter(x -> x.matches("[0-9\t]+")).count());
		String sPref = new File(tmp.getRoot(), "fold").getPath();
		// Two folds written as prefix_0.txt and prefix_1.txt; their head lines together number
		// eight, the size of train.
		Commands.PrintFolds(train, 2, 0, sPref);
		String sAll = new String(Files.readAllBytes(new File(sPref + "_0.txt").toPath()), "UTF-8")
				+ new String(Files.readAllBytes(new File(sPref + "_1.txt").toPath()), "UTF-8");
		assertEquals(8, Arrays.stream(sAll.split("\\R")).filter(x -> x.matches("[0-9\t]+")).count());
		// "A cat slept ." is sentence 1 of train, while "A cow slept" occurs nowhere in it, so
		// only the first is reported.
		File other = lines(tmp.getRoot(), "o", "A\tcat\tslept\t.", "DT\tNN\tVBD\t.", "2\t3\t0\t3", "", "A\tcow\tslept", "DT\tNN\tVBD", "2\t3\t0");
		assertEquals("ROOT A cat slept .", capture(true, () -> Commands.CheckTrainTestOverlap(train, other.getPath())).trim());
		String sErr = capture(false, () -> capture(true, () -> Commands.TenFoldTagAux(train, new File(tmp.getRoot(), "tf").getPath(), true, 1)));
		assertTrue(sErr.contains("Backoff selected to be"));
	}

	@Test
	public void smallUtilities() throws Exception {
		// Three empty lines.
		assertEquals("\n\n\n", capture(true, () -> Commands.MakeDummy(3)).replace("\r", ""));
		// "abc".hashCode() is 96354, and an Integer's hash code is its own value.
		assertEquals("96354", capture(true, () -> Commands.PrintJavaHashcode("abc")).trim());
		assertEquals("42", capture(true, () -> Commands.PrintIntegerHashcode(42)).trim());
		assertTrue(capture(true, () -> Commands.TestRegex()).startsWith("alien-Vs-Predator\nCap matches\nHyp matches\n".replace("\n", System.lineSeparator())));
		File f = lines(tmp.getRoot(), "w", "The dog");
		assertEquals("The_%%CFSTCAP% dog_%%CLOWER%", capture(true, () -> Commands.TestWordClasses(f.getPath())).trim());
		File koo = lines(tmp.getRoot(), "koo", "0110\tdog\t5", "1110\tcat\t3");
		// Each bit string is replaced by a random one of length 6, while the word and count are
		// kept.
		String[] rgs = capture(true, () -> Commands.CreateRandomClusters(koo.getPath(), 6, 1)).trim().split("\\R");
		assertTrue(rgs[0].matches("[01]{6}\tdog\t5") && rgs[1].matches("[01]{6}\tcat\t3"));
		assertTrue(capture(true, () -> Commands.TestNewMSTRead(dev)).startsWith("The\tdog\tbarked\t.".replace("\n", System.lineSeparator())));
		// The printed aux tags of the third dev sentence, "The cat saw a dog .".
		assertTrue(capture(true, () -> Commands.ReprintTrees(dev)).contains("D\tN\tV\tD\tN\tP"));
	}
}
