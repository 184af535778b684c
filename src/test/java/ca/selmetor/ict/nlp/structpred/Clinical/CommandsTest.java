/*
 * Tests for the Clinical Commands methods. Each test hands a Commands call to run, which sends
 * System.out and System.err into buffers while it runs; run returns the standard output and keeps
 * the error text in m_sErr for assertions. corpus writes a small synthetic clinical corpus into
 * the temporary folder through write and dir, and sets m_iGold to its number of gold concepts, so
 * a test that reads m_iGold must call corpus first. fScore pulls the F value out of the "P .. R ..
 * F .." reports that the commands print.
 */
package ca.selmetor.ict.nlp.structpred.Clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Perceptron;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AccEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PerceptronTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PosTagExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.SparseDataTagDict;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest {
	/**
	 * JUnit gives each test a fresh temporary root and deletes it afterwards, so the fixed file
	 * names used here never collide across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lets a lambda throw checked exceptions, which Runnable does not allow.
	 */
	interface Job {
		void run() throws Exception;
	}

	/**
	 * Error text of the latest run call, replaced by each call, so a test must assert on it before
	 * it runs the next job. If the job throws, it keeps the previous call's text.
	 */
	String m_sErr;

	/** Runs a job, returns its standard output and keeps its standard error in m_sErr. */
	private String run(Job job) throws Exception {
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Both streams encode as UTF-8 to match the decoding at the end of run, so non-ASCII
		// output such as "café" comes back intact.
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
		// Creates missing parent directories, so names such as "gold/a.con" work.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private String dir(String sName) {
		File f = new File(tmp.getRoot(), sName);
		// mkdirs does nothing for an existing directory, so dir serves both to create output
		// directories and to name ones already written.
		f.mkdirs();
		return f.getPath();
	}

	/**
	 * The placeholders {P}, {T} and {R} stand for a problem, a test and a treatment: FILLS, LABELS
	 * and SEMTYPES are indexed by that same type number 0, 1, 2.
	 */
	private static final String[] TEMPLATES = { "The patient reports {P} .", "He denies {P} .", "A {T} showed {P} .",
			"She was given {R} for {P} .", "No {P} on {T} ." };
	private static final String[][] FILLS = { { "chest pain", "fever", "nausea", "cough" },
			{ "ct scan", "ekg", "mri" }, { "aspirin", "lasix", "oxygen" } };
	private static final String[] LABELS = { "problem", "test", "treatment" };
	private static final String[] SEMTYPES = { "T047", "T060", "T121" };
	/**
	 * Set by corpus: 6 documents of 4 sentences, each skipping one template. Summed over the
	 * skipped templates this gives 6+7+7+6+6+6 = 38 concepts.
	 */
	int m_iGold;

	/**
	 * Six i2b2-style documents (a header line and four sentences) with their UMLS, cTAKES, NegEx,
	 * tag and word feature files, and the file list naming the directories. UMLS marks exactly
	 * the gold spans.
	 */
	private String corpus() throws Exception {
		// Nine parallel entries, one per element of files: 0 concepts, 1 text, 2 UMLS, 3 cTAKES, 4
		// NegEx, 5 tags, 6 to 8 word features. Only word1 gets content; word2 and word3 are
		// written empty.
		String[] rgsDirs = { "con", "txt", "umls", "ctakes", "neg", "tag", "word1", "word2", "word3" };
		String[] rgsExt = { "con", "txt", "umls", "ann", "neg", "txt", "feat", "feat", "feat" };
		m_iGold = 0;
		for (int iDoc = 0; iDoc < 6; iDoc++) {
			StringBuilder[] files = new StringBuilder[9];
			for (int i = 0; i < 9; i++) files[i] = new StringBuilder();
			files[1].append("HISTORY OF PRESENT ILLNESS :\n");
			files[5].append("NN IN JJ NN :\n");
			for (int iSent = 0; iSent < 4; iSent++) {
				int iLine = iSent + 2;
				List<String> lsToks = new ArrayList<>();
				// Document iDoc, sentence iSent takes template (iDoc+iSent) mod 5, so document 0
				// starts with "The patient reports {P} .".
				for (String sTok : TEMPLATES[(iDoc + iSent) % TEMPLATES.length].split(" ")) {
					int iType = sTok.equals("{P}") ? 0 : sTok.equals("{T}") ? 1 : sTok.equals("{R}") ? 2 : -1;
					if (iType < 0) {
						if (sTok.equals("denies") || sTok.equals("No"))
							files[4].append(String.format("c=\"%s\" %d:%d %d:%d||t=\"NEG\"%n", sTok.toLowerCase(), iLine, lsToks.size(), iLine, lsToks.size()));
						lsToks.add(sTok);
						continue;
					}
					String sFill = FILLS[iType][(iDoc * 3 + iSent) % FILLS[iType].length];
					int iLeft = lsToks.size();
					lsToks.addAll(Arrays.asList(sFill.split(" ")));
					String sSpan = String.format("c=\"%s\" %d:%d %d:%d||t=\"", sFill, iLine, iLeft, iLine, lsToks.size() - 1);
					// The same span goes to the concept, UMLS and cTAKES files, so the UMLS and
					// chunk annotations match the gold spans exactly.
					files[0].append(sSpan + LABELS[iType] + "\"\n");
					files[2].append(sSpan + SEMTYPES[iType] + "\"\n");
					files[3].append(sSpan + "NP\"\n");
					m_iGold++;
				}
				files[1].append(String.join(" ", lsToks)).append("\n");
				List<String> lsTags = new ArrayList<>();
				for (String sTok : lsToks) lsTags.add(sTok.equals(".") ? "." : "NN");
				files[5].append(String.join(" ", lsTags)).append("\n");
				// One word feature per sentence, marking token 0 of its line.
				files[6].append(String.format("%d:0\tFIRST%n", iLine));
			}
			for (int i = 0; i < 9; i++)
				write(rgsDirs[i] + "/doc" + iDoc + "." + rgsExt[i], files[i].toString());
		}
		StringBuilder sb = new StringBuilder();
		// The file list is a single line of the nine directory paths, in the order of rgsDirs.
		for (String sDir : rgsDirs) sb.append(sb.length() > 0 ? " " : "").append(dir(sDir));
		return write("filelist.txt", sb + "\n");
	}

	private static double fScore(String sText, String sPrefix) {
		// Pattern.quote makes prefixes such as "Final\t511\t" or "\n\n" match literally. Only the
		// first match counts, and a missing report fails the test with the whole text shown.
		Matcher m = Pattern.compile(Pattern.quote(sPrefix) + "P [0-9.]+ R [0-9.]+ F ([0-9.]+)").matcher(sText);
		assertTrue(sText, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void umlsAndCtakesOutputsBecomeConceptLines() throws Exception {
		String sUml = write("a.uml", "c=\"chest pain\" 3:4 3:5||T047,T184||Chest Pain\nc=\"discharge\" 1:0 1:0||T000||Discharge\n"
				+ "c=\"fever\" 2:1 2:1||T184||NONE\n");
		// Input lines are not in position order; the word-feature output comes out sorted (1:0,
		// 2:1, 3:4, 3:5), with one line per token of a span and spaces in names turned to
		// underscores.
		assertEquals("c=\"chest pain\" 3:4 3:5||t=\"Chest Pain\"\n", run(() -> Commands.umlToCon(sUml)));
		assertEquals("c=\"chest pain\" 3:4 3:5||t=\"T047,T184\"\nc=\"discharge\" 1:0 1:0||t=\"T000\"\n"
				+ "c=\"fever\" 2:1 2:1||t=\"T184\"\n", run(() -> Commands.umlToConSem(sUml)));
		String sSel = write("sel.txt", "T047\tDisease or Syndrome\n");
		assertEquals("c=\"chest pain\" 3:4 3:5||t=\"T047,T184\"\n", run(() -> Commands.umlToConSemSelect(sUml, sSel)));
		// The "noise" line is not in concept form and gives no output; the type keeps only its
		// last dotted part.
		String sCtakes = write("a.ctakes", "c=\"chest pain\" 3:4 3:5||t=\"edu.mayo.bmi.uima.chunker.type.NP\"\nnoise\n");
		assertEquals("c=\"chest pain\" 3:4 3:5||t=\"NP\"\n", run(() -> Commands.ctakesToCon(sCtakes)));
		String sOut = run(() -> Commands.umlsToWordFeatures(sUml, "MN"));
		assertEquals("1:0\tMN_Discharge\n2:1\tMN_NONE\n3:4\tMN_Chest_Pain\n3:5\tMN_Chest_Pain\n", sOut);
	}

	@Test
	public void conceptFilesBecomeBioDerivationsThatTrainAndTestATagger() throws Exception {
		corpus();
		String sIob = dir("iob");
		run(() -> Commands.ConToIOB_1FilePerDoc(dir("con"), dir("txt"), sIob));
		List<String> lsLines = Files.readAllLines(new File(sIob, "doc0.iob").toPath());
		assertEquals("The\tpatient\treports\tchest\tpain\t.", lsLines.get(3));
		assertEquals("O\tO\tO\tB-problem\tI-problem\tO", lsLines.get(4));

		// the chunk files of cTAKES (.txt.ann) split into train, dev and test by document
		for (int i = 0; i < 6; i++)
			Files.copy(new File(dir("ctakes"), "doc" + i + ".ann").toPath(), new File(dir("ann"), "doc" + i + ".txt.ann").toPath());
		String sPrefix = new File(tmp.getRoot(), "chunks").getPath();
		String sHtml = run(() -> Commands.ConvertConceptsToIOB(dir("ann"), dir("txt"), 2, 1, sPrefix));
		assertTrue(sHtml, sHtml.contains("The patient reports [chest pain]<sub>NP</sub> .<br>"));
		// 30 is six documents of five lines each, header included; the split is by whole
		// documents, giving 15, 10 and 5 lines.
		assertTrue(m_sErr, m_sErr.contains("Loaded 15 train, 10 dev and 5 test (30 total)"));
		assertTrue(new FileEnum(sPrefix + ".tst").iterator().next().startsWith("HISTORY"));

		// Documents 0 to 2 train, document 3 is dev, and documents 4 and 5 are test.
		String sTrain = write("train.mst", readAll(sIob, 0, 1, 2));
		String sDev = write("dev.mst", readAll(sIob, 3));
		String sTest = write("test.mst", readAll(sIob, 4, 5));
		String sModel = new File(tmp.getRoot(), "bio.model").getPath();
		sHtml = run(() -> Commands.TrainTestDerivationTagger(sTrain, sDev, sTest, 1, sModel));
		assertTrue(new File(sModel).length() > 0);
		// (?s) lets .* run across the lines of the error text.
		assertTrue(m_sErr, m_sErr.matches("(?s).*Accuracy of test is [01]\\.[0-9]{4}.*"));
		assertTrue(m_sErr, fScore(m_sErr, "") > 0);
		assertTrue(sHtml, sHtml.contains("<table border=1>"));

		sHtml = run(() -> Commands.LeaveOneDocOutTrain(sIob, 1, sModel));
		assertEquals(6, sHtml.split("<h2>Doc").length - 1);
		assertTrue(m_sErr, m_sErr.contains("Split 5: "));
	}

	private String readAll(String sDir, int... rgiDocs) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i : rgiDocs)
			sb.append(new String(Files.readAllBytes(new File(sDir, "doc" + i + ".iob").toPath()), StandardCharsets.UTF_8));
		return sb.toString();
	}

	@Test
	public void phrasalTaggerTrainsWithMiraAndTheSavedTaggerTagsAndIsScored() throws Exception {
		String sList = corpus();
		String sModel = new File(tmp.getRoot(), "phr.model").getPath();
		String sConsOut = dir("consout");
		run(() -> Commands.TrainTestPhrasalTagger(sList, 0, 3, sModel, sConsOut, 1, 2, 511, "MIRA", 0.01, 1, 1));
		assertTrue(m_sErr, m_sErr.contains("MIRA training with k=1 and 2 iterations"));
		// The prefix selects the final report line rather than the earlier per-iteration reports.
		assertTrue(m_sErr, fScore(m_sErr, "Final\t511\t") > 50);
		// test fold 0 of 3 holds the first two documents
		assertEquals(new HashSet<>(Arrays.asList("doc0.con", "doc1.con")), new HashSet<>(Arrays.asList(new File(sConsOut).list())));
		assertTrue(new File(sModel + ".obj").exists());
		// each token of a concept gets its own emission features, as the score cache scores them
		assertTrue(Files.readAllLines(new File(sModel).toPath()).stream().anyMatch(s -> s.startsWith("Wi~fever~problem ")));

		// the saved tagger tags all documents, and its output is scored against the gold files
		String sTagged = dir("tagged");
		run(() -> Commands.TestPhrasalTagger(sList, sModel + ".obj", sTagged));
		assertEquals(6, new File(sTagged).list().length);
		run(() -> Commands.EvalOutput(dir("con"), sTagged));
		// The evaluator's gold count must equal the 38 concepts that corpus wrote.
		assertTrue(m_sErr, m_sErr.contains("Gold=" + m_iGold));
		double dF = fScore(m_sErr, "");
		assertTrue(m_sErr, dF > 50);
		String sOut = run(() -> Commands.EvalCrossFold(sList, sTagged, 3));
		// The cross-fold summary follows a blank line, so the prefix "\n\n" skips the per-fold
		// lines, which start with the fold number.
		assertEquals(dF, fScore(sOut, "\n\n"), 1e-9);
		assertTrue(sOut, sOut.startsWith("0\tP "));

		// n-best output: the oracle over three options scores at least as high as the 1-best
		String sNbest = dir("nbest");
		run(() -> Commands.NBestTestPhrasalTagger(sList, sModel + ".obj", 3, sNbest));
		// The report before "1-Best" is the n-best oracle; the one after it is the 1-best score.
		assertTrue(m_sErr, fScore(m_sErr.split("1-Best")[0], "") >= fScore(m_sErr.split("1-Best")[1], ""));
		assertTrue(new FileEnum(new File(sNbest, "doc0.con").getPath()).iterator().next().startsWith("###S\t1\t3"));
		sOut = run(() -> Commands.OracleScore(dir("con"), sNbest));
		assertTrue(sOut, fScore(sOut, "") >= dF);
	}

	@Test
	public void oracleScorePicksTheBestOptionOfEachSentence() throws Exception {
		write("gold/a.con", "c=\"fever\" 1:2 1:2||t=\"problem\"\nc=\"ekg\" 2:0 2:0||t=\"test\"\n");
		// Each "###S" line gives the sentence and its number of options. In each "###O" line the
		// fourth field matches the count of concept lines that follow it: 1, 1, 0 and 2 here.
		write("kbest/a.con", "###S\t1\t2\n###O\t1\t0\t1\t3.5\nc=\"no fever\" 1:1 1:2||t=\"problem\"\n"
				+ "###O\t1\t1\t1\t3.0\nc=\"fever\" 1:2 1:2||t=\"problem\"\n"
				+ "###S\t2\t2\n###O\t2\t0\t0\t1.0\n###O\t2\t1\t2\t0.5\nc=\"ekg\" 2:0 2:0||t=\"test\"\nc=\"x\" 2:1 2:1||t=\"test\"\n");
		String sOut = run(() -> Commands.OracleScore(dir("gold"), dir("kbest")));
		// sentence 1 takes its second option; sentence 2 its second (P 1/2 R 1 beats P 1 R 0)
		assertEquals("P 66.67 R 100.00 F 80.00\n", sOut);
	}

	@Test
	public void foldsAndDocumentComparisonsFollowTheFileList() throws Exception {
		String sList = corpus();
		// Six documents over three folds give two documents each; fold 1 holds documents 2 and 3,
		// and its training set is the other four.
		assertEquals("[2, 2, 2] = 6\n", run(() -> Commands.TestFolds(sList, 3)));
		String sOut = run(() -> Commands.MakeFold(sList, 1, 3, "TEST"));
		assertEquals(new File(dir("con"), "doc2.con").getAbsolutePath() + "\n"
				+ new File(dir("con"), "doc3.con").getAbsolutePath() + "\n", sOut);
		assertEquals(4, run(() -> Commands.MakeFold(sList, 1, 3, "TRAIN")).split("\n").length);

		// a second annotation set differing in one concept label
		for (int i = 0; i < 6; i++) {
			String s = new String(Files.readAllBytes(new File(dir("con"), "doc" + i + ".con").toPath()), StandardCharsets.UTF_8);
			// Changing only the first "problem" label of document 0 makes exactly one concept
			// differ.
			write("con2/doc" + i + ".con", i == 0 ? s.replaceFirst("problem", "test") : s);
		}
		sOut = run(() -> Commands.CompareConcepts(dir("txt"), dir("con"), dir("con2")));
		// One table per text line: six documents of five lines.
		assertEquals(30, sOut.split("<table").length - 1);
		assertEquals(1, sOut.split("#0000FF").length - 1);
		assertEquals(1, sOut.split("#FF0000").length - 1);

		sOut = run(() -> Commands.ConceptLengthHistogram(new File(dir("con"), "doc0.con").getPath()));
		assertTrue(sOut, sOut.startsWith("(problem, 1)\t"));
	}

	@Test
	public void derivationFilesAreCountedAugmentedAndPatternMatched() throws Exception {
		String sMst = write("a.mst", "lasix\t40\tmg\ton\tMarch\t5\t,\t2009\t.\nB-treatment\tI-treatment\tI-treatment\tO\tB-test\tI-test\tO\tO\tO\n\n"
				+ "He\tdenies\tpain\t.\nO\tO\tB-problem\tO\n\n");
		String sOut = run(() -> Commands.CountCommonWordsDeriv(sMst));
		// "." occurs once in each of the two sentences.
		assertTrue(sOut, sOut.contains(".\t2\n"));
		// The double space yields no empty token.
		assertEquals("a\t2\nb\t1\n", run(() -> Commands.CountCommonWords(write("w.txt", "a  b\na\n"))));

		sOut = run(() -> Commands.AugmentWithDerivation(sMst, sMst));
		// Augmenting a file with itself repeats each tag row as an extra row under the original.
		assertTrue(sOut, sOut.startsWith("lasix\t40\tmg\ton\tMarch\t5\t,\t2009\t.\nB-treatment\tI-treatment\tI-treatment\tO\tB-test\tI-test\tO\tO\tO\n"
				+ "B-treatment\tI-treatment\tI-treatment\tO\tB-test\tI-test\tO\tO\tO\n"));

		// only the sentence whose concepts overlap a date or measure pattern prints
		sOut = run(() -> Commands.TestPatternTagger(sMst));
		// Only the first sentence has a date ("March 5 , 2009") and a measure ("40 mg") next to
		// its concepts.
		assertEquals(1, sOut.split("<table").length - 1);
		assertTrue(sOut, sOut.contains(">DATE<") && sOut.contains(">MEASUR<") && sOut.contains(">treatment<"));

		// a POS tagger trained and saved here adds its tags as an aux row
		String sPos = write("pos.mst", "He\tdenies\tpain\t.\nPRP\tVBZ\tNN\t.\n\nShe\thas\tpain\t.\nPRP\tVBZ\tNN\t.\n\n");
		Vocabulary<String> voc = new Vocabulary<>();
		PosTagExtractor tfex = new PosTagExtractor(1, new StrStrFeaturesFactory(voc));
		List<Derivation> lTrain = new ArrayList<>();
		for (Derivation d : Derivation.ReadFromMST(new FileEnum(sPos), tfex.eos())) lTrain.add(d);
		DPTagger tagger = new DPTagger(EmptyWeights.getInstance(), tfex, new SparseDataTagDict(lTrain, 1), 50, 1);
		Perceptron lrn = new Perceptron(1000);
		String sObj = new File(tmp.getRoot(), "pos.obj").getPath();
		run(() -> PerceptronTrainer.train(tagger, lrn, lTrain, lTrain, 3, new AccEvaluator(), sObj + ".w"));
		// The learner's completed weights replace the tagger's empty weights before saving, so the
		// saved object tags with the trained model.
		tagger.replaceWeights(lrn.complete().wv());
		tagger.save(sObj);
		sOut = run(() -> Commands.AugmentWithPOS(sObj, write("b.mst", "He\tdenies\tpain\t.\nO\tO\tB-problem\tO\n\n")));
		assertEquals("He\tdenies\tpain\t.\nO\tO\tB-problem\tO\nPRP\tVBZ\tNN\t.\n\n", sOut);
	}

	@Test
	public void assertionClassifierTrainsSavesAndReloads() throws Exception {
		String[] rgsLabels = { "absent", "present", "possible" };
		String[] rgsCues = { "denies", "reports", "possible" };
		StringBuilder sbKey = new StringBuilder();
		StringBuilder sbFeats = new StringBuilder();
		StringBuilder sbSplit = new StringBuilder();
		for (int iDoc = 0; iDoc < 6; iDoc++) {
			// Document d falls in fold d mod 3, so fold 2 holds doc2 and doc5.
			sbSplit.append(String.format("fold%d\tdoc%d.txt%n", iDoc % 3, iDoc));
			for (int i = 0; i < 6; i++) {
				int iLab = (iDoc + i) % 3;
				String sId = String.format("doc%d:%d:0", iDoc, i);
				// Instance i of document d has label (d+i) mod 3 and carries that label's cue word
				// as a feature, so labels are fully predictable and accuracy is 1.0.
				sbKey.append(String.format("%s\t#con\t%s%ndoc%d:%d:1\tpain\t%s%n", sId, rgsLabels[iLab], iDoc, i, rgsLabels[iLab]));
				sbFeats.append(String.format("x\t%s\tW_%s W_pain%nx\tdoc%d:%d:1\tT_%s%n", sId, rgsCues[iLab], iDoc, i, i));
			}
		}
		String sKey = write("key.txt", sbKey.toString());
		String sFeats = write("feats.txt", sbFeats.toString());
		String sSplit = write("split.txt", sbSplit.toString());
		String sModel = new File(tmp.getRoot(), "ast.model").getPath();
		String sOut = run(() -> Commands.ClassifyAst(1, 2, sKey, sFeats, sSplit, "Pegasos", 5, sModel));
		assertTrue(m_sErr, m_sErr.contains("Using 2 train docs, 2 dev and 2 test docs"));
		assertTrue(m_sErr, m_sErr.contains("Final accuracy 1.0000"));
		// test documents are doc2 and doc5
		assertEquals(12, sOut.split("\n").length);
		assertTrue(sOut, sOut.startsWith("doc2:0:0\tpossible\tpossible\tabsent:"));
		String sResp = write("resp.txt", sOut);
		assertEquals("1.0000\n", run(() -> Commands.EvalAst(sResp)));

		// the saved decoder classifies every instance of the key file again
		sOut = run(() -> Commands.TestAst(sKey, sFeats, sModel + ".obj"));
		// Six documents of six instances each.
		assertEquals(36, sOut.split("\n").length);
		String sAll = write("all.txt", sOut);
		run(() -> Commands.EvalBlankAst(sKey, sAll));
		assertTrue(m_sErr, m_sErr.contains("Scored 36 / 36 = 100.0000"));

		// feature ids rewritten to the paths of an older feature file
		String sNew = write("new.txt", "x\tnew/set/doc0:1:2\tW_a\n");
		String sOld = write("old.txt", "y\told/set/doc0:5:5\tW_b\n");
		// The path prefix comes from the older file, while the document name and offsets stay
		// those of the new id.
		assertEquals("x\told/set/doc0:1:2\tW_a\n", run(() -> Commands.FixNewBerry(sNew, sOld)));
	}

	@Test
	public void textUtilitiesRewriteAndCountTheirInput() throws Exception {
		assertEquals("a b\nc\n", run(() -> Commands.CleanFile(write("m.txt", "  a   b  \nc \n"))));
		String sBrown = write("brown.txt", "0110\tpain\n0111\tfever\n10\tgiven\n");
		// With 2-bit prefixes the clusters "01" and "10" get ids 0 and 1; "cough" has no cluster
		// and prints as null.
		assertEquals("0 1 null\n", run(() -> Commands.BrownAnnotate(write("t.txt", "pain given cough\n"), sBrown, 2)));
		assertEquals("0\tfever\n0\tpain\n1\tgiven\n", run(() -> Commands.BuildClusterMap(sBrown, 2)));
		assertTrue(run(() -> Commands.TestXor()).contains(" : Hello"));
		assertEquals("pain\n", run(() -> Commands.CountDupWords(write("d.con", "c=\"pain and pain\" 1:0 1:2||t=\"problem\"\n"))));
		// 13 = 1 + 4 + 8, the set bits; PrintMask turns that list back into 13.
		assertEquals("1 4 8 \n", run(() -> Commands.PrintFeats(13)));
		assertEquals("13\n", run(() -> Commands.PrintMask("1 4 8")));
		assertTrue(run(() -> Commands.TestTrie()).contains("car : -1\n"));
		String sNegex = write("negex.txt", "no sign of\tx\tPREN\ndenies\tx\tPREN\n");
		assertTrue(run(() -> Commands.TestTrieFile(sNegex)).endsWith("PREN\n"));
		String sTxt = write("s.txt", "He denies chest pain\nNo sign of fever\n");
		// The dictionary match ignores case ("No sign of") and reports inclusive token offsets 0
		// to 2.
		assertEquals("1 : c=\"denies\" 1 1||t=\"PREN\"\n2 : c=\"no sign of\" 0 2||t=\"PREN\"\n",
				run(() -> Commands.DictionaryTagFile(sNegex, sTxt, "NEGEX")));
		String sUmls = write("umls.txt", "chest pain\tT047\nfever\tT184\n");
		String sExpect = "1 : c=\"chest pain\" 2 3||t=\"T047\"\n2 : c=\"fever\" 3 3||t=\"T184\"\n";
		assertEquals(sExpect, run(() -> Commands.DictionaryTagFile(sUmls, sTxt, "UMLS")));
		assertEquals(sExpect, run(() -> Commands.DictionaryTagUMLS(sUmls, sTxt)));
		// A dictionary line with no type column takes the given tag name as its type.
		assertEquals("2 : c=\"fever\" 3 3||t=\"DRUG\"\n", run(() -> Commands.DictionaryTagFile(write("dr.txt", "fever\n"), sTxt, "DRUG")));
		// Dose tokens are removed, so "5 MG" leaves an empty line.
		assertEquals("aspirin\n\n", run(() -> Commands.CleanDrugs(write("drugs.txt", "aspirin 81 mg\n5 MG\n"))));
		String sWeird = run(() -> Commands.CheckForWeirdness(write("w.txt", "cafe\ncafé\n")));
		assertTrue(sWeird, sWeird.startsWith("Weird character ") && sWeird.contains(" in line 2 of ") && !sWeird.contains(" in line 1 "));
		Set<String> seen = new HashSet<>(Arrays.asList(run(() -> Commands.RandomSelect(3, 3)).split("\n")));
		// Drawing 3 of 3 must give each of 1, 2 and 3 exactly once.
		assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), seen);
		assertEquals("&amp;\t2\n", run(() -> Commands.CountXML(write("x.xml", "a &amp; b &amp;\n"))));
	}
}
