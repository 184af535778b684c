/*
 * Tests the Emot commands on a generated corpus of ten short notes. Before each test, makeData
 * writes each note's sentences, its concept (.con) file of labelled lines and a resource config
 * naming the feature types, a thesaurus and an emotion lexicon. The run helper captures stdout as
 * its result and stores stderr in m_sErr, which the tests read after each call. The tests then
 * cover label statistics, fold creation, the one-classifier-per-concept and latent taggers,
 * cross-validation, feature printing and error reports.
 */
package ca.selmetor.ict.nlp.structpred.Emot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	interface Job {
		void run() throws Exception;
	}

	/**
	 * stderr of the latest run call; each call overwrites it.
	 */
	String m_sErr;
	/**
	 * Paths of the sentence folder, the concept folder and the resource config, set by makeData.
	 */
	String m_sSents, m_sCons, m_sRes;

	/** Runs a job, returns its standard output and keeps its standard error in m_sErr. */
	private String run(Job job) throws Exception {
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		m_sErr = err.toString("UTF-8");
		return out.toString("UTF-8");
	}

	private String write(String sName, String sText) throws Exception {
		File f = new File(tmp.getRoot(), sName);
		// Creates folders such as "sents/" or "resp/" on demand.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private String path(String sName) {
		return new File(tmp.getRoot(), sName).getPath();
	}

	private static String read(String sFile) throws Exception {
		return new String(Files.readAllBytes(new File(sFile).toPath()), StandardCharsets.UTF_8);
	}

	private static final String[] LABELS = { "love", "guilt", "instructions" };
	private static final String[][] TEXTS = {
			{ "i love you all so much", "my dear family i love you" },
			{ "i am sorry for everything", "forgive me i am sorry" },
			{ "please give my car to john", "please pay the bank bills" } };

	private static final String BOTH = "sorry i love you";

	private static String con(String sText, int iLine, String sLabel) {
		// One concept line: the quoted text, its line number as start and end with offset 0, and
		// the label; %n ends it with the platform separator.
		return String.format("c=\"%s\" %d:0 %d:0||e=\"%s\"%n", sText, iLine, iLine, sLabel);
	}

	/**
	 * Ten notes of three lines: a labelled line, a neutral line, another labelled line. Note 0 has
	 * a fourth line carrying two labels.
	 */
	@Before
	public void makeData() throws Exception {
		for (int k = 0; k < 10; k++) {
			// For k = 1, sA is "forgive me i am sorry" (guilt) and sB is "please give my car to
			// john" (instructions).
			String sA = TEXTS[k % 3][k % 2], sB = TEXTS[(k + 1) % 3][(k / 3) % 2];
			String sName = String.format("note%02d", k);
			String sCons = con(sA, 1, LABELS[k % 3]) + con(sB, 3, LABELS[(k + 1) % 3]);
			// Note 0's fourth line carries both love and guilt, giving the one two-label sentence.
			if (k == 0)
				sCons += con(BOTH, 4, "love") + con(BOTH, 4, "guilt");
			write("sents/" + sName + ".txt", sA + "\nthe weather was cold\n" + sB + "\n" + (k == 0 ? BOTH + "\n" : ""));
			write("cons/" + sName + ".con", sCons);
		}
		m_sSents = path("sents");
		m_sCons = path("cons");
		// The thesaurus groups "dear_family" under the heading "fam".
		write("thes.txt", "fam\n\t\tdear_family\n");
		// The lexicon marks "sorry" with sadness 1 and joy 0, so only sadness should fire.
		write("emotlex.txt", "sorry\tsadness\t1\nsorry\tjoy\t0\n");
		// One feature type or resource per line, with the resource path after a tab.
		m_sRes = write("res.cfg", "# test config\nUNIGRAM\nBIGRAM\nTHESAURUS\t" + path("thes.txt") + "\nEMOTLEX\t"
				+ path("emotlex.txt") + "\n");
	}

	@Test
	public void statisticsCountLabelSetsPerSentence() throws Exception {
		String sOut = run(() -> Commands.CountOverlap(m_sCons));
		// 20 sentences carry one label, note 0's last line two, and the 10 neutral lines none
		// (sentence numbers start at 1, so no phantom sentence 0 is counted).
		assertTrue(sOut, sOut.contains("1\t20\n"));
		assertTrue(sOut, sOut.contains("2\t1\n"));
		assertTrue(sOut, sOut.contains("0\t10\n"));
		assertTrue(sOut, sOut.contains("1\t[guilt, love]"));
		sOut = run(() -> Commands.LabelStats(m_sSents, m_sCons));
		// The ten neutral lines form the empty label set.
		assertTrue(sOut, sOut.contains("[]\t10\n"));
		assertTrue(sOut, sOut.contains("[guilt, love]\t1\n"));
	}

	@Test
	public void makeFoldsPutsEachNoteInOneTestFold() throws Exception {
		run(() -> Commands.MakeFolds(m_sSents, m_sCons, path("folds")));
		List<String> lsTest = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			String[] rgsTest = new File(path("folds/fold." + i + "/test/sents")).list();
			// Ten notes in ten folds leave exactly one note in each fold's test set.
			assertEquals(1, rgsTest.length);
			lsTest.add(rgsTest[0]);
			String sCon = rgsTest[0].replace(".txt", ".con");
			assertEquals(read(path("cons/" + sCon)), read(path("folds/fold." + i + "/test/cons/" + sCon)));
			// The other nine concept files go to the fold's training set.
			assertEquals(9, new File(path("folds/fold." + i + "/train/cons")).list().length);
			assertFalse(Arrays.asList(new File(path("folds/fold." + i + "/train/sents")).list()).contains(rgsTest[0]));
		}
		// Ten distinct test notes show every note is tested exactly once.
		assertEquals(10, new java.util.HashSet<String>(lsTest).size());
	}

	@Test
	public void oneClassifierPerConceptTrainsSavesAndTestsFromModels() throws Exception {
		// Trains and tests fold 0 and saves one model per label as prefix.fold.label.
		run(() -> Commands.OneClassifierPerConcept(m_sSents, m_sCons, m_sRes, 0, 1.0, path("out"), path("m/ocpc")));
		assertTrue(m_sErr, m_sErr.contains("P 100.00 R 100.00 F 100.00"));
		// models are saved with feature names
		String sModel = read(path("m/ocpc.0.love"));
		// The unigram feature appears by name followed by its weight.
		assertTrue(sModel, sModel.contains("1G~love "));
		String[] rgsOut = new File(path("out")).list();
		assertEquals(1, rgsOut.length);

		// testing reads all the saved models back into one vocabulary
		String sNote = rgsOut[0].replace(".con", ".txt");
		// Copies the held-out note's text and gold concepts into fresh folders for the standalone
		// test and the evaluation.
		write("test/" + sNote, read(path("sents/" + sNote)));
		write("gold/" + rgsOut[0], read(path("cons/" + rgsOut[0])));
		run(() -> Commands.OneCPCTest(path("m/ocpc.0"), m_sRes, path("test"), path("resp")));
		assertTrue(m_sErr, m_sErr.contains("Loading guilt model"));
		// Models read back from disk must reproduce the output of the training run.
		assertEquals(read(path("out/" + rgsOut[0])), read(path("resp/" + rgsOut[0])));
		String sOut = run(() -> Commands.EvalOutput(path("gold"), path("resp")));
		assertTrue(sOut, sOut.contains("\tP 100.00 R 100.00 F 100.00"));
		sOut = run(() -> Commands.PerLabelAnalysis(path("gold"), path("resp")));
		assertTrue(sOut, sOut.contains("\ttotal\tRight="));
		// The overall scores come just before the total line for the response folder.
		assertTrue(sOut, sOut.contains("\tP 100.00 R 100.00 F 100.00\n" + path("resp") + "\ttotal"));
	}

	@Test
	public void latentTaggerTrainsOnWholeSentencesAndTestsFromSavedModel() throws Exception {
		// "ALT" makes the tagger train its initial weights itself
		run(() -> Commands.LatentTagger(m_sSents, m_sCons, m_sRes, 0, 0.01, path("lat"), "ALT"));
		String sModel = read(path("lat/models/latent.0.model"));
		// the model is saved by feature name, so LatentTest can read concepts off it
		assertTrue(sModel, sModel.startsWith("BIAS~"));
		String sConName = new File(path("lat/output")).list()[0];
		String sNote = sConName.replace(".con", ".txt");
		write("test/" + sNote, read(path("sents/" + sNote)));
		run(() -> Commands.LatentTest(path("lat/models/latent.0.model"), m_sRes, path("test"), path("resp")));
		// Concept names come back sorted.
		assertTrue(m_sErr, m_sErr.contains("Found 3 concepts: [guilt, instructions, love]"));
		assertEquals(read(path("lat/output/" + sConName)), read(path("resp/" + sConName)));
		// The reloaded model reproduces both the training-run output and the gold concepts.
		assertEquals(read(path("cons/" + sConName)), read(path("resp/" + sConName)));
	}

	@Test
	public void crossValidationOfBothTaggersScoresEveryNote() throws Exception {
		String sOut = run(() -> Commands.CrossValOneCPC(m_sSents, m_sCons, m_sRes, 1.0, path("cv"), path("cvm/ocpc")));
		// Cross-validation leaves one output file per note.
		assertEquals(10, new File(path("cv")).list().length);
		assertTrue(sOut, sOut.startsWith("===\n" + path("cv") + "\tRight="));
		// 20 single-label lines plus note 0's two labels give 22 gold labels.
		assertTrue(sOut, sOut.contains("Gold=22\t"));

		// each fold's latent tagger starts from that fold's one-per-concept models
		for (int i = 0; i < 10; i++) {
			final int iFold = i;
			// Converts each fold's per-concept models into init.<fold>.model, which CrossValLatent
			// finds through the "init" prefix.
			run(() -> Commands.OCPCtoLatent(m_sSents, m_sCons, path("cvm/ocpc." + iFold), path("init." + iFold + ".model")));
		}
		String sInit = read(path("init.3.model"));
		// The latent feature name holds the concept as well as the per-concept model's feature.
		assertTrue(sInit, sInit.contains("1G~love~love "));
		sOut = run(() -> Commands.CrossValLatent(m_sSents, m_sCons, m_sRes, 0.01, path("cvl"), path("init")));
		assertEquals(10, new File(path("cvl/output")).list().length);
		assertTrue(sOut, sOut.startsWith("===\n" + path("cvl/output") + "\tRight="));
		assertTrue(sOut, sOut.contains("Gold=22\t"));
	}

	@Test
	public void printFeaturesUsesResources() throws Exception {
		run(() -> Commands.PrintFeatures(m_sSents, m_sRes, path("feats")));
		// note01 opens with "forgive me i am sorry", which gives a sentence-start bigram with
		// "forgive" and, through the lexicon, sadness for "sorry".
		String sOut = read(path("feats/note01.txt"));
		assertTrue(sOut, sOut.startsWith("BIAS:1.000000 "));
		assertTrue(sOut, sOut.contains(" 2G~<b>~forgive:1.000000 "));
		assertTrue(sOut, sOut.contains("EMOT~sadness:1.000000"));
		assertFalse(sOut, sOut.contains("EMOT~joy"));
		// note03 contains "my dear family", which the thesaurus maps to "fam".
		sOut = read(path("feats/note03.txt"));
		assertTrue(sOut, sOut.contains("THSRS~fam:1.000000"));
	}

	@Test
	public void bagOfFeaturesReadsTokenValuePairsAndNormalizes() throws Exception {
		// "a:b:4" is split at its last colon, so the feature is "a:b" with value 4.
		write("bag/b.txt", "f1:3 a:b:4\n");
		String sRes = write("bag.cfg", "BAG\nNORMALIZE\n");
		run(() -> Commands.PrintFeatures(path("bag"), sRes, path("bagfeats")));
		// Normalizing (3, 4) by its length 5 gives 0.6 and 0.8.
		assertEquals("f1:0.600000 a:b:0.800000\n", read(path("bagfeats/b.txt")));
	}

	@Test
	public void characterGramsCoverEveryPositionOfTheWord() throws Exception {
		// Character trigrams, so "love" yields "lov" and "ove".
		String sRes = write("cng.cfg", "CHARACTERGRAMS\t3\n");
		Vocabulary<String> voc = new Vocabulary<String>();
		EmotTagFeatureExtractor tfex = new EmotTagFeatureExtractor(new StrStrFeaturesFactory(voc), 0,
				new EmotResourceManager(sRes), 0, 0, 1, false);
		String sFeats = tfex.extractSingleWordBase(new Input(Arrays.asList("love")), 0).toFeatures().toReadable(voc);
		assertTrue(sFeats, sFeats.contains("CNG~lov:"));
		assertTrue(sFeats, sFeats.contains("CNG~ove:"));
	}

	@Test
	public void errorReportsCompareGoldAndResponse() throws Exception {
		// The response labels note01's first line as love where gold says guilt; every other note
		// gets an empty response.
		write("resp/note01.con", con(TEXTS[1][1], 1, "love"));
		for (int k = 0; k < 10; k++)
			if (k != 1)
				write(String.format("resp/note%02d.con", k), "");
		String sOut = run(() -> Commands.AnalyzeErrors(m_sSents, m_sCons, path("resp")));
		assertTrue(sOut, sOut.contains("<H2>note01.txt</H2>"));
		// The wrong response label appears in red and the missed gold label in blue.
		assertTrue(sOut, sOut.contains("<td>resp</td><td bgcolor=\"#FF0000\" colspan=1>love</td>"));
		assertTrue(sOut, sOut.contains("<td>gold</td><td bgcolor=\"#0000FF\" colspan=1>guilt</td>"));
		sOut = run(() -> Commands.DebugErrors(m_sSents, m_sCons, path("resp")));
		assertTrue(sOut, sOut.contains("<td>resp</td><td bgcolor=\"#FF0000\" colspan=1>love</td>"));
	}

	@Test
	public void checkForDupesFlagsNearCopies() throws Exception {
		// An exact copy of note04 should be flagged, while the unrelated text should not.
		write("other/copy.txt", read(path("sents/note04.txt")));
		write("other/far.txt", "a completely different text\n");
		run(() -> Commands.CheckForDupes(m_sSents, path("other")));
		assertTrue(m_sErr, m_sErr.contains("Suspicious pair: " + path("sents/note04.txt") + " and " + path("other/copy.txt")));
		assertFalse(m_sErr, m_sErr.contains("far.txt"));
	}
}
