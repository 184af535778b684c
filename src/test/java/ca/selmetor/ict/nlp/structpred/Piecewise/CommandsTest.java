/*
 * Tests the Piecewise commands that derive per-token labels from dependency trees, turn trees into
 * head-candidate pairs, and train and test binary and latent SVM models over token features. It
 * also covers converting between model formats and reading training logs. setUp builds one shared
 * set of inputs from five small trees with 26 tokens: a token feature file, a 15-name feature
 * list, NAR and NAH label files, and the pair file with its CutEmptyEvents copy. Most commands
 * print their output, so tests capture stdout or stderr and split it into lines or pull numbers
 * out with number().
 */
package ca.selmetor.ict.nlp.structpred.Piecewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lets capture() take lambdas whose bodies throw checked exceptions.
	 */
	interface Job { void run() throws Exception; }

	/** Runs the job and returns what it printed on stdout (bOut) or stderr. */
	static String capture(boolean bOut, Job job) throws Exception {
		// Only the chosen stream is swapped, so the job's other stream still reaches the console;
		// finally puts it back even when the job throws.
		PrintStream old = bOut ? System.out : System.err;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos, true, "UTF-8");
		if (bOut) System.setOut(ps); else System.setErr(ps);
		try {
			job.run();
		} finally {
			if (bOut) System.setOut(old); else System.setErr(old);
		}
		return bos.toString("UTF-8");
	}

	/**
	 * Tokens are word_tag_head, with each head given as a position in the tree where 0 is ROOT.
	 * Four trees have five tokens and the last has six, 26 in all, numbered globally from 0 in the
	 * label files.
	 */
	static final String[] TREES = {
		"ROOT_ROOT_-1 John_NNP_2 saw_VBD_0 the_DT_4 dog_NN_2 ._._2",
		"ROOT_ROOT_-1 The_DT_2 cat_NN_3 sleeps_VBZ_0 quietly_RB_3 ._._3",
		"ROOT_ROOT_-1 She_PRP_2 will_MD_0 run_VB_2 fast_RB_3 ._._2",
		"ROOT_ROOT_-1 Dogs_NNS_2 bark_VBP_0 at_IN_2 cats_NNS_3 ._._2",
		"ROOT_ROOT_-1 He_PRP_2 says_VBZ_0 she_PRP_4 left_VBD_2 early_RB_4 ._._2"};
	/**
	 * Tag ids are positions in this sorted list plus one, so they run from 1 to 13.
	 */
	static final List<String> TAGS = Arrays.asList(".", "DT", "IN", "MD", "NN", "NNP", "NNS", "PRP", "RB", "VB", "VBD", "VBP", "VBZ");

	/**
	 * Paths of the files setUp writes, shared by the tests.
	 */
	String trees, feats, featList, nar, nahBin, pairs, train;

	/**
	 * Files.write ends each listed line with the system line separator, which lines() later splits
	 * on with \R.
	 */
	File file(String sName, List<String> lines) throws Exception {
		File f = new File(tmp.getRoot(), sName);
		Files.write(f.toPath(), lines);
		return f;
	}

	String path(String sName) {
		return new File(tmp.getRoot(), sName).getPath();
	}

	/**
	 * Trees, one token-feature line per token (tag id, then 14 = first and 15 = last), the
	 * 15-line feature list, NAR labels from RootLabels, NAH labels and the TreeToPairs examples.
	 */
	@Before
	public void setUp() throws Exception {
		trees = file("trees.txt", Arrays.asList(TREES)).getPath();
		List<String> lFeats = new ArrayList<String>();
		for (String sTree : TREES) {
			String[] rgs = sTree.split(" ");
			for (int i = 1; i < rgs.length; i++) {
				// For example the first token, NNP at list position 5, gives "1 6:1 14:1".
				String sLine = "1 " + (TAGS.indexOf(rgs[i].split("_")[1]) + 1) + ":1";
				if (i == 1) sLine += " 14:1";
				if (i == rgs.length - 1) sLine += " 15:1";
				lFeats.add(sLine);
			}
		}
		feats = file("tokfeats.txt", lFeats).getPath();
		List<String> lList = new ArrayList<String>();
		for (String sTag : TAGS) lList.add("t=" + sTag);
		lList.add("first");
		lList.add("last");
		featList = file("featlist.txt", lList).getPath();
		nar = file("nar.txt", lines(capture(true, () -> Commands.RootLabels(trees, true, false)))).getPath();
		List<String> lNah = new ArrayList<String>();
		for (String s : lines(capture(true, () -> Commands.NAHLabels(trees, false))))
			lNah.add(s.substring(0, s.lastIndexOf('\t')));
		nahBin = file("nah.bin", lNah).getPath();
		pairs = file("pairs.txt", lines(capture(true, () -> Commands.TreeToPairs(trees, nar, 1000)))).getPath();
		train = file("train.txt", lines(capture(true, () -> Commands.CutEmptyEvents(pairs)))).getPath();
	}

	static List<String> lines(String s) {
		List<String> l = new ArrayList<String>(Arrays.asList(s.split("\\R")));
		// Splitting an empty string yields one empty element, which would read as one blank line,
		// so empty output becomes an empty list.
		if (l.size() == 1 && l.get(0).isEmpty()) l.clear();
		return l;
	}

	static double number(String sText, String sRegex) {
		// The value of the last match is kept, since each find overwrites d. A NaN left over means
		// no match and fails the assertion.
		Matcher m = Pattern.compile(sRegex + " ?([-0-9.]+)").matcher(sText);
		double d = Double.NaN;
		while (m.find()) d = Double.parseDouble(m.group(1));
		assertFalse(sRegex + " not in " + sText, Double.isNaN(d));
		return d;
	}

	@Test
	public void labelJobsMarkRootsHeadsAndHeadDirections() throws Exception {
		// Only VBD, VBZ, VBP and MD tokens are listed; "left" (23) is the one that is not a root.
		assertEquals(Arrays.asList("1\t-1", "7\t-1", "11\t-1", "16\t-1", "21\t-1", "23\t1"), lines(FileText(nar)));
		// The inner capture swallows the labels on stdout, while the outer one keeps the precision
		// and recall NAHLabels prints on stderr.
		String sErr = capture(false, () -> capture(true, () -> Commands.NAHLabels(trees, true)));
		assertTrue(sErr, sErr.contains("Prec 1.0000, Rec 0.5000"));
		List<String> lHtol = lines(capture(true, () -> Commands.HtolLabels(trees, 1, false)));
		// One label line per token.
		assertEquals(26, lHtol.size());
		// The heads one to the left: dog, quietly, run, fast, cats, early.
		assertEquals(6, lHtol.stream().filter(s -> s.endsWith("\t1")).count());
		List<String> lHtor = lines(capture(true, () -> Commands.HtorLabels(trees, 5, true)));
		// Token 0's head is the very next token, to its right.
		assertEquals("0\t1", lHtor.get(0));
		assertEquals(8, lHtor.stream().filter(s -> s.endsWith("\t1")).count());
		assertEquals("0\t1", lines(capture(true, () -> Commands.SimpleNARTag(trees))).get(0));
		// Two of the five roots are VBZ, hence the count of 2.
		assertEquals("VBZ                 2", lines(capture(true, () -> Commands.CountRoots(trees))).get(3));
		assertTrue(capture(true, () -> Commands.CollectPos(trees)).startsWith("[., DT, IN, MD, NN, NNP, NNS, PRP, RB, ROOT, VB"));
	}

	/**
	 * Reads the whole file as UTF-8 text.
	 */
	static String FileText(String sFile) throws Exception {
		return new String(Files.readAllBytes(new File(sFile).toPath()), "UTF-8");
	}

	@Test
	public void treeToPairsListsEveryCandidateHeadWithItsFilters() throws Exception {
		List<String> l = lines(FileText(pairs));
		// Each token is paired with every other token of its tree and with ROOT as candidate
		// heads: 4 × (5 × 5) + 6 × 6 = 136.
		assertEquals("136", l.get(0));
		// A tree's line comes before its pairs.
		assertEquals(TREES[0], l.get(1));
		assertEquals("0 -1 1 HTOR,HTOR1,HTOR5,ROOT 1 1", l.get(2));
		assertEquals("0 1 -1 NONE  1", l.get(3));
		// A pair whose filter column is empty.
		assertTrue(l.contains("4 3 1   1"));
		// CutEmptyEvents drops the five pairs with no filter.
		List<String> lTrain = lines(FileText(train));
		// Removing those five pairs shortens the file by exactly five lines, while every tree line
		// stays.
		assertEquals(l.size() - 5, lTrain.size());
		assertFalse(lTrain.contains("4 3 1   1"));
		assertTrue(lTrain.contains(TREES[4]));
	}

	@Test
	public void binaryTrainersLearnNotAHeadAndTestBinaryScoresThem() throws Exception {
		// An empty file passed as the extra model argument.
		String sEmpty = file("empty.model", new ArrayList<String>()).getPath();
		Commands.TrainBinary(feats, nahBin, 20, 0.01, 1.0, 1.0, 1.0, path("pa.model"));
		Commands.TrainEGBinary(feats, nahBin, 200, 0.5, 1.0, 1.0, path("eg.model"));
		// a run that stops before the gap closes still saves its model
		Commands.TrainEGBinary(feats, nahBin, 1, 0.5, 1.0, 1.0, path("eg1.model"));
		assertTrue(new File(path("eg1.model")).exists());
		Commands.TrainDaleBinary(feats, nahBin, 1.0, 1.0, path("dale.model"));
		for (String sModel : new String[] {"pa.model", "eg.model", "dale.model"}) {
			String sErr = capture(false, () -> Commands.TestBinary(feats, nahBin, path(sModel), sEmpty, 0.0, path("res.txt")));
			// The perceptron keeps its best iteration on a three-example dev sample.
			assertTrue(sModel + sErr, number(sErr, "Accuracy:") > (sModel.equals("pa.model") ? 0.7 : 0.99));
			// The other trainers must reproduce the gold labels exactly in res.txt.
			if (!sModel.equals("pa.model"))
				assertEquals(lines(FileText(nahBin)), lines(FileText(path("res.txt"))));
		}
	}

	@Test
	public void crossfoldTrainsTenFoldsAndPredictsEveryToken() throws Exception {
		String sOut = capture(true, () -> Commands.CrossfoldTrainBinary(feats, nahBin, 20, 0.01, 1.0, path("cf.model")));
		List<String> l = lines(sOut);
		// One prediction per token, 26 lines, each "index\tlabel".
		assertEquals(26, l.size());
		assertEquals("0\t1", l.get(0));
		// Fold models are saved as the model path with ".0" to ".9" appended, and BuildAverage
		// reads them back by that count.
		for (int i = 0; i < 10; i++) assertTrue(new File(path("cf.model." + i)).exists());
		Commands.BuildAverage(path("cf.model"), 10, path("avg.model"));
		assertTrue(new File(path("avg.model")).length() > 0);
	}

	@Test
	public void latentSvmTrainSavesAModelThatTestLSVMScoresOnPairs() throws Exception {
		// A zero start model of the full 9 x 16 size, which Pegasos copies.
		String sZero = file("zero.model", Arrays.asList("143 0.0")).getPath();
		String sErr = capture(false, () -> Commands.LatentSvmTrain(0.01, 1.0, 1.0, feats, train, featList, sZero, path("lsvm.model")));
		assertTrue(new File(path("lsvm.model.9")).exists());
		assertTrue(number(sErr, "Acc:") > 0.9);
		// TestLSVM reads the TreeToPairs file itself, tree lines included.
		sErr = capture(false, () -> Commands.TestLSVM(feats, pairs, path("lsvm.model")));
		assertTrue(sErr, number(sErr, "Acc:") > 0.9);
		assertTrue(sErr, number(sErr, "Rec:") > 0.8);
	}

	@Test
	public void subSampleTrainEGConvergesToAnAccurateModel() throws Exception {
		String sEmpty = file("empty.model", new ArrayList<String>()).getPath();
		String sErr = capture(false, () -> Commands.SubSampleTrainEG(0.5, 1.0, 1.0, feats, train, featList, sEmpty, path("eg.model")));
		assertTrue(sErr.contains("Finished."));
		// The averaged model's accuracy, printed after the last run.
		assertTrue(sErr, number(sErr, "acc:") > 0.9);
		assertTrue(new File(path("eg.model")).length() > 0);
	}

	@Test
	public void daleTrainersSaveModelsThatFullTestRunsOnTrees() throws Exception {
		String sEmpty = file("empty.model", new ArrayList<String>()).getPath();
		Commands.DynWeightSVM(1.0, 1.0, feats, train, featList, sEmpty, 1, path("dyn.model"));
		Commands.LatentSvmTrainEG(0.5, 1.0, 1.0, feats, train, featList, sEmpty, 1, path("leg.model"));
		// These labels come from RootLabels with its third flag set, unlike the NAR file built in
		// setUp, and train the NAR model FullTest uses.
		List<String> lNar = lines(capture(true, () -> Commands.RootLabels(trees, true, true)));
		String sNarBin = file("narrule.bin", lNar).getPath();
		Commands.TrainDaleBinary(feats, sNarBin, 1.0, 1.0, path("nar.model"));
		for (String sModel : new String[] {"dyn.model", "leg.model"}) {
			String sErr = capture(false, () -> Commands.FullTest(trees, feats, featList, path(sModel), path("nar.model"), true));
			// 26 is the token count and 136 the candidate pair count from the pair file.
			assertTrue(sErr, sErr.contains("K 26 T 136"));
			assertTrue(sErr, number(sErr, " R") > 80.0);
		}
	}

	@Test
	public void liblinearModelsConvertToBlockModels() throws Exception {
		String sLl = file("nah.ll", Arrays.asList("solver_type L2R_L2LOSS_SVC_DUAL", "nr_class 2", "label -1 1",
				"nr_feature 2", "bias 1", "w", "0.5", "-0.25", "0.75")).getPath();
		String sLin = file("nah.lin", lines(capture(true, () -> Commands.LiblinearToMyModel(sLl)))).getPath();
		// Signs flip because -1 is listed first, and the bias moves to index 0.
		assertEquals(Arrays.asList("0\t-0.75", "1\t-0.5", "2\t0.25"), lines(FileText(sLin)));
		String sRoot = file("root.my", lines(capture(true, () -> Commands.BinWgtToMyWgt(sLin, "ROOT", featList)))).getPath();
		// ROOT's block starts at 7 × 16 = 112, and the written weights have four decimals.
		assertEquals(Arrays.asList("112\t-0.7500", "113\t-0.5000", "114\t0.2500"), lines(FileText(sRoot)));
		String sList = file("wl.txt", Arrays.asList("ROOT\t" + sRoot)).getPath();
		// A list naming only ROOT gives the same lines as the single conversion.
		assertEquals(lines(FileText(sRoot)), lines(capture(true, () -> Commands.MultiBinWgtToMyWgt(sList, featList))));
		String sBin = file("b.bin", Arrays.asList("3\t-1", "4\t1", "5\t-1")).getPath();
		// Label -1 lines get the given weight 2.0 and label 1 lines get 1.0.
		assertEquals(Arrays.asList("2.0", "1.0", "2.0"), lines(capture(true, () -> Commands.MakeLLWeights(sBin, 2.0))));
		List<String> lLl = lines(capture(true, () -> Commands.MyBinaryToLiblinear(feats, nahBin)));
		assertEquals("-1 11:1", lLl.get(1));
		String sLlFile = file("data.ll", lLl).getPath();
		// Ten of the 26 tokens head another token, the lines labeled -1 in the NAH file.
		assertEquals(26 + 10, lines(capture(true, () -> Commands.DupData(sLlFile, 2))).size());
	}

	@Test
	public void blockModelToolsReadTrainerSavedModels() throws Exception {
		// A model as the trainers save it ("index weight"): NAH block 0..15 and HTOL block 16..31.
		List<String> lModel = new ArrayList<String>();
		// Indices 0 to 15 weigh 1.0 and 16 to 31 weigh 2.0.
		for (int i = 0; i < 32; i++) lModel.add(i + " " + (i < 16 ? 1.0 : 2.0));
		String sModel = file("block.model", lModel).getPath();
		List<String> lNorms = lines(capture(true, () -> Commands.PrintNorms(sModel, featList)));
		// Sixteen weights of 1.0 give 16 and sixteen of 2.0 give 64, squared sums that add to 80.
		assertEquals("NAH : 16.0000 : 1.0000", lNorms.get(1));
		assertEquals("HTOL : 64.0000 : 2.0000", lNorms.get(2));
		assertEquals("Total norm is 80.0000", lNorms.get(3));
		capture(true, () -> Commands.SeparateModels(sModel, featList, path("sep")));
		List<String> lHtol = lines(FileText(path("sep.HTOL.model")));
		assertEquals(16, lHtol.size());
		// The separated block is renumbered from 0, so global index 31 becomes 15.
		assertEquals("15\t2.0", lHtol.get(15));
		List<String> lAdj = lines(capture(true, () -> Commands.AdjustComponentModelSize(sModel, 16, 20)));
		// Resizing blocks from 16 to 20 moves HTOL's first weight from index 16 to 20.
		assertEquals("20\t2.0", lAdj.get(16));
		String sNorm = capture(true, () -> Commands.CalcNorm(sModel));
		// CalcNorm prints the same squared total, 80.
		assertEquals(80.0, Double.parseDouble(sNorm.trim()), 1e-9);
		String sSmall = file("small.model", Arrays.asList("0\t9", "40\t3")).getPath();
		List<String> lMerged = lines(capture(true, () -> Commands.MergeModels(sSmall, sModel)));
		assertEquals("0\t9.0000", lMerged.get(0));
		assertEquals("40\t3.0000", lMerged.get(lMerged.size() - 1));
		// Only the first file's two indices come out, with its values.
		assertEquals(2, lMerged.size());
	}

	@Test
	public void shaneModelsMapColumnsToFilters() throws Exception {
		String sShane = file("shane.txt", Arrays.asList("a\t1\t2\t3\t4\t5\t6\t7\t8", "b\t9\t10\t11\t12\t13\t14\t15\t16")).getPath();
		List<String> l = lines(capture(true, () -> Commands.ShaneWgtToMyWgt(sShane)));
		// Block size is the row count (2); HTOL takes column 6 and ROOT column 2.
		assertEquals(Arrays.asList("0\t1.0000", "1\t9.0000", "2\t6.0000", "3\t14.0000"), l.subList(0, 4));
		// Indices 14 and 15 are ROOT's block, starting at 7 × 2 and filled from column 2.
		assertEquals(Arrays.asList("14\t2.0000", "15\t10.0000"), l.subList(14, 16));
		// HTOR alone comes from column 3.
		assertEquals(Arrays.asList("0\t3.0000", "1\t11.0000"), lines(capture(true, () -> Commands.ShaneWgtToSingle(sShane, "HTOR"))));
	}

	@Test
	public void coverageStatsCountKeptAndFilteredArcs() throws Exception {
		// Each token keeps its gold head and the token before it (1-based, 0 = ROOT).
		List<String> lFilt = new ArrayList<String>();
		for (String sTree : TREES) {
			String[] rgs = sTree.split(" ");
			List<String> lTabs = new ArrayList<String>();
			for (int i = 1; i < rgs.length; i++) {
				int iHead = Integer.parseInt(rgs[i].split("_")[2]);
				// The first token keeps only its gold head. Each later token keeps its gold head
				// and the token before it, smaller index first, or one entry when the two
				// coincide.
				lTabs.add(i == 1 || iHead == i - 1 ? "" + iHead : Math.min(iHead, i - 1) + "," + Math.max(iHead, i - 1));
			}
			lFilt.add(String.join("\t", lTabs));
		}
		String sFilt = file("filt.txt", lFilt).getPath();
		String sErr = capture(false, () -> Commands.CalcRedCov(trees, sFilt));
		// Of 136 candidates, 136 − 95 = 41 stay in the filter file, and every one of the 26 gold
		// heads is among them, so R is 100.
		assertTrue(sErr, sErr.contains("CF 95  CK 26  K 26 T 136"));
		assertEquals(100.0, number(sErr, " R"), 1e-9);

		// FastLinTest with gold token labels (none for HTOL1 and HTOL5): no gold arc is filtered.
		List<String> lIndex = new ArrayList<String>();
		String[][] jobs = {{"NAH"}, {"HTOL", "100"}, {"HTOR", "100"}, {"HTOL1"}, {"HTOR1", "1"}, {"HTOL5"}, {"HTOR5", "5"}, {"ROOT"}};
		for (String[] job : jobs) {
			String sBin;
			if (job[0].equals("NAH")) sBin = nahBin;
			else if (job.length == 1 && job[0].startsWith("HTOL")) sBin = file(job[0] + ".bin", new ArrayList<String>()).getPath();
			else if (job[0].equals("ROOT")) sBin = file("ROOT.bin", lines(capture(true, () -> Commands.RootLabels(trees, false, true)))).getPath();
			else if (job[0].startsWith("HTOL")) sBin = file(job[0] + ".bin", lines(capture(true, () -> Commands.HtolLabels(trees, Integer.parseInt(job[1]), false)))).getPath();
			else sBin = file(job[0] + ".bin", lines(capture(true, () -> Commands.HtorLabels(trees, Integer.parseInt(job[1]), false)))).getPath();
			// The gold labels serve as the .blabel file that FastLinTest finds beside the model.
			Files.copy(new File(sBin).toPath(), new File(path(job[0] + ".blabel")).toPath());
			lIndex.add(job[0] + "\t" + path(job[0] + ".bm"));
		}
		String sIndex = file("index.txt", lIndex).getPath();
		// SimpleNARTag's output serves as the NAR tags.
		String sNar = file("simplenar.txt", lines(capture(true, () -> Commands.SimpleNARTag(trees)))).getPath();
		sErr = capture(false, () -> Commands.FastLinTest(trees, sNar, sIndex));
		// Each of the 26 gold heads survives filtering, so R is 100.
		assertTrue(sErr, sErr.contains("CF 102  CK 26  K 26 T 136"));
		assertEquals(100.0, number(sErr, " R"), 1e-9);
	}

	@Test
	public void logToolsPickMaximaCombosAndGrids() throws Exception {
		String sLog = file("NAH.log", Arrays.asList("   NAH/a.bm Accuracy: 0.9 Precision: 0.5", "   NAH/b.bm Accuracy: 0.95 Precision: 0.4")).getPath();
		// The entry with the larger Accuracy: value wins, and the first column is the log file's
		// name without ".log".
		assertEquals("NAH\tNAH/b.bm\t0.95", capture(true, () -> Commands.PrintMax(sLog, "Accuracy:", 1, false)).trim());
		String sOpts = file("opts.txt", Arrays.asList("NAH\ta", "NAH\tb", "HTOL\tc", "HTOL\td", "HTOL\te")).getPath();
		Commands.MakeAllCombos(sOpts, path("combo"));
		// Options are grouped by their first column: two NAH and three HTOL options give 2 × 3 = 6
		// combinations numbered 0 to 5. The first combination takes the first option of each
		// group.
		assertEquals(Arrays.asList("NAH\ta", "HTOL\tc"), lines(FileText(path("combo.0"))));
		assertTrue(new File(path("combo.5")).exists());
		assertFalse(new File(path("combo.6")).exists());
		String sGrid = file("grid.log", Arrays.asList("m.1e-4.10 Acc: 0.95", "m.5.100 Acc: 0.9")).getPath();
		// The two numbers after "m." in each model name become grid coordinates, here 1e-4 and 10,
		// printed with eight decimals and followed by the score.
		assertEquals(Arrays.asList("0.00010000 10.00000000 0.95", "5.00000000 100.00000000 0.9"),
				lines(capture(true, () -> Commands.PlotGrid(sGrid, "Acc:"))));
	}

	@Test
	public void examplesEndingOnATreeLineAreRead() throws Exception {
		// A last tree whose pairs were all cut leaves its tree line at the end of the file.
		List<String> l = lines(FileText(train));
		l.add(TREES[0]);
		String sEnds = file("ends.txt", l).getPath();
		String sHtol = file("htol.bin", lines(capture(true, () -> Commands.HtolLabels(trees, 100, false)))).getPath();
		// The trailing tree line, with no pairs after it, must not change what CheckExamples
		// reports.
		assertEquals(lines(capture(true, () -> Commands.CheckExamples(train, sHtol, "HTOL"))),
				lines(capture(true, () -> Commands.CheckExamples(sEnds, sHtol, "HTOL"))));
	}

	@Test
	public void exampleAndFeatureToolsReadThePairFile() throws Exception {
		String sHtol = file("htol.bin", lines(capture(true, () -> Commands.HtolLabels(trees, 100, false)))).getPath();
		List<String> l = lines(capture(true, () -> Commands.CheckExamples(train, sHtol, "HTOL")));
		// The sentence-final periods head left, yet no pair names HTOL for them.
		assertEquals(Arrays.asList("Mismatch at token 4, examples say 0, bin says 1 ", "Mismatch at token 9, examples say 0, bin says 1 ",
				"Mismatch at token 14, examples say 0, bin says 1 ", "Mismatch at token 19, examples say 0, bin says 1 ",
				"Mismatch at token 25, examples say 0, bin says 1 "), l);
		// The feature list here already ends with the new feature's name, so it takes id 16.
		List<String> lList = new ArrayList<String>(lines(FileText(featList)));
		lList.add("loglen");
		String sList2 = file("featlist2.txt", lList).getPath();
		List<String> lAug = lines(capture(true, () -> Commands.AugmentTokFeatsWithSentLen(trees, feats, sList2)));
		// Token 0 is in a five-token tree, so loglen is ln 5 ≈ 1.6094. Token 21, "says" (VBZ, id
		// 13), is in the six-token tree, so its value is ln 6 ≈ 1.7918.
		assertEquals("1 6:1 14:1 16:1.6094", lAug.get(0));
		assertEquals("1 13:1 16:1.7918", lAug.get(21));
		Commands.PrintPairVoc(path("pairvoc.txt"));
		// PrintPairVoc writes one line per pair feature name, 4234 in all.
		assertEquals(4234, lines(FileText(path("pairvoc.txt"))).size());
		String sW = file("pairw.txt", Arrays.asList("0\t0.5", "2\t1")).getPath();
		// Names are padded to ten characters and weights printed with eight decimals; index 0 is
		// BIAS and index 2 is "#:#:<".
		assertEquals(Arrays.asList("BIAS      \t0.50000000", "#:#:<     \t1.00000000"),
				lines(capture(true, () -> Commands.AnnotatePairWeights(sW, path("pairvoc.txt")))));
		assertTrue(capture(false, () -> Commands.TestGeo()).contains("Estimated p: 0.0099"));
	}
}
