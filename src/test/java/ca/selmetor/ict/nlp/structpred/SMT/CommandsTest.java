/*
 * Runs the toolkit's command entry points from end to end. Each test writes small synthetic inputs
 * into a JUnit temporary folder, calls one Commands method with their paths, and checks the files
 * that method writes or the text it prints. Printed text is collected by captureOut, which swaps
 * System.out for a UTF-8 buffer around a single job. Generators with fixed Random seeds make the
 * training data the same on every run, so models and outputs can be compared exactly. The lattice
 * tests share one two-state-path lattice text.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the fixed file names
	 * reused across tests never collide.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Unlike Runnable, this lets captureOut take lambdas that throw checked exceptions.
	 */
	interface Job {
		void run() throws Exception;
	}

	/**
	 * Runs the job with standard output sent to an in-memory buffer and returns what it printed,
	 * decoded as UTF-8. The finally block restores the old stream even when the job throws, so
	 * later tests do not print into a stale buffer.
	 */
	private String captureOut(Job r) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on and the buffer is read only after the job returns, so no printed text is
		// left unflushed.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF-8");
	}

	/**
	 * Returns the full path rather than the name, because the Commands methods take paths.
	 */
	private String write(String sName, String sText) throws Exception {
		File f = new File(tmp.getRoot(), sName);
		Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private String write(String sName, List<String> lines) throws Exception {
		// The last line also ends in a newline, so line readers see it as a complete line.
		return write(sName, String.join("\n", lines) + "\n");
	}

	private List<String> read(String sPath) throws Exception {
		return Files.readAllLines(new File(sPath).toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Builds the path of an output file under the temporary root without creating the file.
	 */
	private String path(String sName) {
		return new File(tmp.getRoot(), sName).getPath();
	}

	/**
	 * The cluster file in the DLimit test gives these three word groups the classes 2, 3 and 4.
	 */
	static final String[] NOUNS = { "chat", "chien", "maison", "voiture" };
	static final String[] ADJS = { "grand", "rouge", "vieux" };
	static final String[] OTHERS = { "le", "voit", "et" };

	/**
	 * Decoder derivations of sentences whose noun-adjective pairs are translated adjective first,
	 * so the adjective is reached by a jump.
	 */
	private List<String> derivations(int iNum, Random r) {
		List<String> lines = new ArrayList<String>();
		for (int k = 0; k < iNum; k++) {
			List<String> src = new ArrayList<String>();
			// Words are added singly or as noun-adjective pairs, so a sentence has six or seven
			// words; it has seven when a pair is added at size five.
			while (src.size() < 6) {
				if (r.nextBoolean()) {
					src.add(NOUNS[r.nextInt(NOUNS.length)]);
					src.add(ADJS[r.nextInt(ADJS.length)]);
				} else
					src.add(OTHERS[r.nextInt(OTHERS.length)]);
			}
			// Builds the target order. A word followed by an adjective swaps with it, and i skips
			// the pair so the adjective is not visited again: source "chat rouge le" gives the
			// order 1,0,2.
			List<Integer> order = new ArrayList<Integer>();
			for (int i = 0; i < src.size(); i++) {
				if (i + 1 < src.size() && Arrays.asList(ADJS).contains(src.get(i + 1))) {
					order.add(i + 1);
					order.add(i);
					i++;
				} else
					order.add(i);
			}
			// Each record is the source line, the target line, one state line per decoding step,
			// and a blank separator.
			lines.add(String.join(" ", src));
			List<String> tgt = new ArrayList<String>();
			for (int i : order)
				tgt.add(src.get(i));
			lines.add(String.join(" ", tgt));
			// cov marks covered source positions with '1'. iPrev is the last translated position
			// and is -1 before the first step.
			char[] cov = new char[src.size()];
			Arrays.fill(cov, '0');
			int iPrev = -1;
			// Appending the sentence length adds a final step to the end position, which leaves
			// the coverage unchanged.
			order.add(src.size());
			for (int t = 0; t < order.size(); t++) {
				int j = order.get(t);
				// A state line reads step:coverage:previous:next, and steps start at -1. For the
				// order 1,0,2 over three words, the lines are -1:000:-1:1, 0:010:1:0, 1:110:0:2
				// and 2:111:2:3.
				lines.add((t - 1) + ":" + new String(cov) + ":" + iPrev + ":" + j);
				if (j < src.size()) {
					cov[j] = '1';
					iPrev = j;
				}
			}
			lines.add("");
		}
		return lines;
	}

	@Test
	public void dLimitTrainsThenTestsFromSavedModel() throws Exception {
		// The fixed seed keeps the training and test derivations the same on every run, which the
		// comparison of the two visualisations relies on.
		Random r = new Random(1);
		StringBuilder sbClust = new StringBuilder();
		for (String s : NOUNS)
			sbClust.append(s).append("\t2\n");
		for (String s : ADJS)
			sbClust.append(s).append("\t3\n");
		for (String s : OTHERS)
			sbClust.append(s).append("\t4\n");
		write("clust.txt", sbClust.toString());
		// The config points the cluster feature Clust1 at the word-class file written above.
		String sCfg = write("limit.cfg", "PrecCost = 1.0\nC = 1.0\nClust1 = " + path("clust.txt") + "\n");
		String sTrain = write("train.der", derivations(8, r));
		String sTest = write("test.der", derivations(3, r));
		// DLimit writes its model to "tmp" in the working directory
		File model = new File("tmp");
		// Remembers whether a model file was already there, so the finally block deletes only a
		// file this test created.
		boolean bExisted = model.exists();
		try {
			Commands.DLimitTrainTest(sCfg, sTrain, sTest, path("vis.txt"));
			List<String> vis = read(path("vis.txt"));
			int iJumps = 0;
			for (String sLine : vis) {
				// every gold next position is among the allowed ones
				if (sLine.contains("*"))
					assertTrue(sLine, sLine.contains("(*)"));
				// a gold jump past the next monotone position: "P" is followed by an uncovered
				// position before the gold one
				if (sLine.matches(".*P \\(0\\)\\(\\*\\).*"))
					iJumps++;
			}
			// At least one such jump must appear, which proves the data exercised a non-monotone
			// step.
			assertTrue(iJumps > 0);
			// Decoding again from the saved model must reproduce the first visualisation line for
			// line, so the written model must carry everything testing needs.
			Commands.DLimitTest(sCfg, model.getPath(), sTest, path("vis2.txt"));
			assertEquals(vis, read(path("vis2.txt")));
		} finally {
			if (!bExisted)
				model.delete();
		}
	}

	@Test
	public void dmSmoothTrainsAndWritesSmoothedTable() throws Exception {
		List<String> counts = new ArrayList<String>();
		String[] rgsSrc = { "chat", "chien rouge", "maison", "le grand", "voit", "la maison rouge" };
		String[] rgsTgt = { "cat", "red dog", "house", "the big", "sees", "the red house" };
		// The twelve lines cycle twice through the six phrase pairs. Pairs holding "rouge" or
		// "grand" get counts weighted to the third and fifth values, and the others to the first
		// and fourth.
		for (int i = 0; i < 12; i++) {
			int k = i % rgsSrc.length;
			boolean bAdj = rgsSrc[k].contains("rouge") || rgsSrc[k].contains("grand");
			counts.add(rgsSrc[k] + " ||| " + rgsTgt[k] + " ||| " + (bAdj ? "1 0 5 0 6 1" : "6 1 0 4 0 1"));
		}
		String sCounts = write("counts.txt", counts);
		// Each class file maps a word to its class number, separated by a tab.
		String sSrcCls = write("src.cls", "chat\t1\nchien\t1\nmaison\t1\nrouge\t2\ngrand\t2\nle\t3\nla\t3\nvoit\t4\n");
		String sTgtCls = write("tgt.cls", "cat\t1\ndog\t1\nhouse\t1\nred\t2\nbig\t2\nthe\t3\nsees\t4\n");
		Commands.DMSmoothTrain(sCounts, sSrcCls, sTgtCls, 1.0, 1, 1.0, path("voc.txt"), path("dm.model"));
		// a second run reuses the saved vocabulary and trains the same model
		Commands.DMSmoothTrain(sCounts, sSrcCls, sTgtCls, 1.0, 1, 1.0, path("voc.txt"), path("dm2.model"));
		// Both runs must write identical model files.
		assertEquals(read(path("dm.model")), read(path("dm2.model")));
		// Applies the model to the same counts and must keep one output line per input line, with
		// the phrases unchanged.
		Commands.DMSmoothApply(path("dm.model"), sSrcCls, sTgtCls, sCounts, path("smooth.txt"));
		List<String> out = read(path("smooth.txt"));
		assertEquals(counts.size(), out.size());
		for (int i = 0; i < out.size(); i++) {
			String[] rgsOut = out.get(i).split(" \\|\\|\\| ");
			String[] rgsIn = counts.get(i).split(" \\|\\|\\| ");
			assertEquals(rgsIn[0], rgsOut[0]);
			assertEquals(rgsIn[1], rgsOut[1]);
			String[] rgsP = rgsOut[2].split(" ");
			double[] p = new double[6];
			for (int j = 0; j < 6; j++)
				p[j] = Double.parseDouble(rgsP[j]);
			// The six smoothed values form two three-way distributions, and each must sum to one.
			assertEquals(1.0, p[0] + p[1] + p[2], 1e-4);
			assertEquals(1.0, p[3] + p[4] + p[5], 1e-4);
			// the smoothed distribution follows the counts' most frequent class
			if (rgsIn[2].startsWith("1 0 5"))
				assertTrue(out.get(i), p[2] > p[0] && p[4] > p[3]);
			else
				assertTrue(out.get(i), p[0] > p[2] && p[3] > p[4]);
		}
	}

	/**
	 * Each record is a lowercased line, its cased line and a blank line. The cased line has three
	 * to five common words, one name at a random position, a capitalised first word, and in about
	 * one sentence in four a trailing "NATO".
	 */
	private List<String> truecaseData(int iNum, Random r) {
		String[] names = { "Paris", "London", "John", "Mary" };
		String[] words = { "the", "city", "of", "is", "big", "and", "saw", "a", "man" };
		List<String> lines = new ArrayList<String>();
		for (int k = 0; k < iNum; k++) {
			List<String> s = new ArrayList<String>();
			for (int i = 3 + r.nextInt(3); i > 0; i--)
				s.add(words[r.nextInt(words.length)]);
			s.add(r.nextInt(s.size() + 1), names[r.nextInt(names.length)]);
			s.set(0, Character.toUpperCase(s.get(0).charAt(0)) + s.get(0).substring(1));
			if (r.nextInt(4) == 0)
				s.add("NATO");
			List<String> lower = new ArrayList<String>();
			for (String w : s)
				lower.add(w.toLowerCase());
			lines.add(String.join("\t", lower));
			lines.add(String.join("\t", s));
			lines.add("");
		}
		return lines;
	}

	/**
	 * Takes the second line of each three-line record, the cased or tagged line, and swaps tabs
	 * for spaces to match the printed form.
	 */
	private List<String> goldTags(List<String> mst) {
		List<String> gold = new ArrayList<String>();
		for (int i = 1; i < mst.size(); i += 3)
			gold.add(mst.get(i).replace('\t', ' '));
		return gold;
	}

	@Test
	public void trueCaseTaggerRestoresCase() throws Exception {
		Random r = new Random(7);
		String sTrain = write("tc.train", truecaseData(30, r));
		String sDev = write("tc.dev", truecaseData(5, r));
		List<String> test = truecaseData(6, r);
		String sTest = write("tc.test", test);
		String sOut = captureOut(() -> Commands.TrueCaseTagger(sTrain, sDev, sTest, 2, 1, 4, path("tc.model")));
		List<String> gold = goldTags(test);
		// The tagger prints one line per test sentence, with words separated by spaces.
		List<String> resp = Arrays.asList(sOut.split("\\r?\\n"));
		assertEquals(gold.size(), resp.size());
		int iRight = 0, iTried = 0;
		for (int i = 0; i < gold.size(); i++) {
			String[] rgsGold = gold.get(i).split(" ");
			String[] rgsResp = resp.get(i).split(" ");
			assertEquals(rgsGold.length, rgsResp.length);
			for (int j = 0; j < rgsGold.length; j++) {
				// names and acronyms always get their case back
				if (!rgsGold[j].equals(rgsGold[j].toLowerCase()) && j > 0)
					assertEquals(resp.get(i), rgsGold[j], rgsResp[j]);
				if (rgsGold[j].equals(rgsResp[j]))
					iRight++;
				iTried++;
			}
		}
		// At least 90 percent of all words must be right. This covers the first word, which the
		// strict check above skips.
		assertTrue(sOut, iRight >= 0.9 * iTried);
	}

	/**
	 * Each word always carries the same tag: "dog" is always NN. So every tag can be predicted
	 * from the word alone.
	 */
	private List<String> posData(int iNum, Random r) {
		String[] words = { "the", "a", "city", "man", "dog", "is", "saw", "runs", "big", "red", "and", "of" };
		String[] tags = { "DT", "DT", "NN", "NN", "NN", "VB", "VB", "VB", "JJ", "JJ", "CC", "IN" };
		List<String> lines = new ArrayList<String>();
		for (int k = 0; k < iNum; k++) {
			List<String> w = new ArrayList<String>();
			List<String> t = new ArrayList<String>();
			for (int i = 3 + r.nextInt(4); i > 0; i--) {
				int j = r.nextInt(words.length);
				w.add(words[j]);
				t.add(tags[j]);
			}
			lines.add(String.join("\t", w));
			lines.add(String.join("\t", t));
			lines.add("");
		}
		return lines;
	}

	@Test
	public void arabicAndFrenchPosTaggersTagTestSentences() throws Exception {
		Random r = new Random(3);
		String sTrain = write("pos.train", posData(30, r));
		String sDev = write("pos.dev", posData(5, r));
		List<String> test = posData(6, r);
		String sTest = write("pos.test", test);
		String sAr = captureOut(() -> Commands.ArabicPosTagger(sTrain, sDev, sTest, 2, 1, 4, path("ar.model")));
		// Each tagger must print exactly the gold tag lines, one per test sentence.
		assertEquals(goldTags(test), Arrays.asList(sAr.split("\\r?\\n")));
		String sFr = captureOut(() -> Commands.FrenchPosTagger(sTrain, sDev, sTest, 2, 1, 4, path("fr.model")));
		assertEquals(goldTags(test), Arrays.asList(sFr.split("\\r?\\n")));
	}

	/**
	 * Parallel lines of Arabic-like words and their segmentations, with the "l+ Al" and "p +"
	 * spelling changes.
	 */
	private String[] desegData(int iNum, Random r) {
		String[] stems = { "ktb", "qlm", "byt", "ktAbp", "mdrsp" };
		String[] pre = { "w+", "b+", "l+", "", "" };
		String[] suf = { "+hA", "+h", "", "" };
		StringBuilder sbTok = new StringBuilder();
		StringBuilder sbSeg = new StringBuilder();
		for (int k = 0; k < iNum; k++) {
			List<String> toks = new ArrayList<String>();
			List<String> segs = new ArrayList<String>();
			for (int i = 2 + r.nextInt(3); i > 0; i--) {
				String st = stems[r.nextInt(stems.length)];
				String p = pre[r.nextInt(pre.length)];
				String s = suf[r.nextInt(suf.length)];
				// Adds the "Al+" segment to about one word in three.
				boolean bAl = r.nextInt(3) == 0;
				// the dictionary spells out one change per word, "l+ Al" or "p +"
				if (p.equals("l+") && bAl && st.endsWith("p"))
					s = "";
				List<String> seg = new ArrayList<String>();
				if (!p.isEmpty())
					seg.add(p);
				if (bAl)
					seg.add("Al+");
				seg.add(st);
				if (!s.isEmpty())
					seg.add(s);
				// The surface word joins the segments without their plus signs: "l+ Al+ ktb"
				// becomes "lAlktb", and the next step turns it into "llktb".
				String w = String.join("", seg).replace("+", "");
				if (p.equals("l+") && bAl)
					w = w.replaceFirst("lAl", "ll");
				// A stem ending in "p" before a suffix spells the "p" as "t": "mdrsp +hA" becomes
				// "mdrsthA".
				if (st.endsWith("p") && !s.isEmpty())
					w = w.replace(st + s.substring(1), st.substring(0, st.length() - 1) + "t" + s.substring(1));
				toks.add(w);
				segs.add(String.join(" ", seg));
			}
			sbTok.append(String.join(" ", toks)).append('\n');
			sbSeg.append(String.join(" ", segs)).append('\n');
		}
		// Returns the token text first and the segmentation text second, each line ending in a
		// newline.
		return new String[] { sbTok.toString(), sbSeg.toString() };
	}

	@Test
	public void desegTaggerJoinsSegments() throws Exception {
		Random r = new Random(11);
		String[] train = desegData(40, r);
		String[] dev = desegData(5, r);
		String[] test = desegData(6, r);
		String sOut = captureOut(() -> Commands.DesegTagger(write("tr.tok", train[0]), write("tr.seg", train[1]),
				write("dv.tok", dev[0]), write("dv.seg", dev[1]), write("te.tok", test[0]), write("te.seg", test[1]),
				2, 4, 1, 4, path("ds.model")));
		// The printed text must equal the test token lines exactly, so every surface word,
		// spelling changes included, must be rebuilt from its segments.
		assertEquals(test[0], sOut.replace("\r", ""));
	}

	@Test
	public void madaDesegmentJoinsAffixes() throws Exception {
		// The expected output leaves the "@@LAT@@" token unchanged and still joins "b+ +y" into
		// "by".
		String sIn = write("in.seg", "w+ Al+ ktb +hA l+ qlm\n@@LAT@@x+ b+ +y\n");
		Commands.MadaDesegment(sIn, path("out.txt"));
		assertEquals(Arrays.asList("wAlktbhA lqlm", "@@LAT@@x+ by"), read(path("out.txt")));
	}

	@Test
	public void postEditAlignLinksMtToPostEdition() throws Exception {
		// Each dictionary line maps a word or phrase to its lemma, separated by a tab.
		String sDict = write("morph.txt", "mange\tmanger\nmangeons\tmanger\nle\tle\nla\tle\nchat\tchat\nchats\tchat\n"
				+ "pomme de terre\tpomme de terre\npommes de terre\tpomme de terre\n");
		// The fields are tab-separated, and the last two hold the machine output and its
		// post-edition.
		String sEntries = write("pe.txt", "1\tnews\tfr\ta.rta\ta.mt\tsrc\tle chat mange la pomme de terre\tles chats mangeons la pommes de terre\n"
				+ "2\tnews\tfr\tb.rta\tb.mt\tsrc\tle chien mange\tle chien mange vite\n");
		String sOut = captureOut(() -> Commands.PostEditAlign(sDict, sEntries, false));
		// types: 1 match, 2 shared lemma, 3 shared function-word lemma, 0 other; the dictionary
		// phrase is aligned as one unit
		assertEquals(Arrays.asList("0-0,0-0,0 1-1,1-1,2 2-2,2-2,2 3-3,3-3,1 4-6,4-6,2",
				"0-0,0-0,1 1-1,1-1,1 2-2,2-2,1"), Arrays.asList(sOut.split("\\r?\\n")));
		// With the flag set, the input holds marked-up text. The links stay at positions 0-2, so
		// the tags are not counted as words, and "le" against "la" gets type 3.
		String sHtml = write("pe.html", "1\n<b>le chat</b> mange\nx\nla <i>chats</i> mangeons\ny\n");
		sOut = captureOut(() -> Commands.PostEditAlign(sDict, sHtml, true));
		assertEquals("0-0,0-0,3 1-1,1-1,2 2-2,2-2,2", sOut.trim());
	}

	@Test
	public void pruneProTrainLearnsToPreferGoldVectors() throws Exception {
		Random r = new Random(2);
		List<String> vecs = new ArrayList<String>();
		List<String> gold = new ArrayList<String>();
		// Every fourth vector is gold, with features in [0.5, 1). The others fall in [0, 0.5). The
		// leading value is a random count from 1 to 30.
		for (int i = 0; i < 40; i++) {
			boolean bGood = i % 4 == 0;
			StringBuilder sb = new StringBuilder(Integer.toString(1 + r.nextInt(30)));
			for (int j = 0; j < 4; j++)
				sb.append(String.format(" %.3f", bGood ? 0.5 + r.nextDouble() / 2 : r.nextDouble() / 2));
			vecs.add(sb.toString());
			// Each gold line holds the 1-based vector index and a random value from 1 to 3.
			if (bGood)
				gold.add((i + 1) + " " + (1 + r.nextInt(3)));
		}
		Commands.PruneProTrain(write("gold.ind", gold), write("all.vec", vecs), 40, -1, 0, 1.0, path("prune.model"), 1, 10);
		double[] w = new double[10];
		// Each model line is a feature index and its weight. The array has room for indices 0 to
		// 9.
		for (String sLine : read(path("prune.model"))) {
			String[] rgs = sLine.split(" ");
			w[Integer.parseInt(rgs[0])] = Double.parseDouble(rgs[1]);
		}
		// the four values (features 1-4 of each frequency bin) are higher for gold vectors
		for (int j = 1; j <= 4; j++)
			assertTrue("feature " + j, w[j] + w[j + 5] > 0);
	}

	@Test
	public void mergePhraseTablesSumsCountsAndReadPhraseAlignmentsPrintsThem() throws Exception {
		// Merging adds the counts of shared phrase pairs field by field and keeps the rest. The
		// check compares sets, so output order does not matter.
		String sA = write("a.pt", "le chat ||| the cat ||| 1 2\nle ||| the ||| 3 1\n");
		String sB = write("b.pt", "le chat ||| the cat ||| 2 2\nchien ||| dog ||| 1 1\n");
		Commands.MergePhraseTables(path("merged.pt"), sA, sB);
		assertEquals(new HashSet<String>(Arrays.asList("le chat ||| the cat ||| 3 4", "le ||| the ||| 3 1", "chien ||| dog ||| 1 1")),
				new HashSet<String>(read(path("merged.pt"))));

		String s1 = write("l1", "le chat noir mange\nx\nil dort\n");
		String s2 = write("l2", "the black cat eats\ny\nhe sleeps\n");
		// an empty pal skips its sentence pair
		String sPal = write("pal", "0:0-0:0-0 1:2-2:1-1 2:1-1:2-2 3:3-3:3-3\n\n0:0-1:0-1\n");
		String sOut = captureOut(() -> Commands.ReadPhraseAlignments(s1, s2, sPal));
		assertEquals("le chat noir mange\nthe black cat eats\n0:0-0:0-0 1:2-2:1-1 2:1-1:2-2 3:3-3:3-3\n\n"
				+ "il dort\nhe sleeps\n0:0-1:0-1\n\n", sOut.replace("\r", ""));
	}

	/**
	 * Arcs run from state to state and carry a phrase, its source span and a score. The best path,
	 * "the cat" then "eats", scores -0.5 + -0.2 = -0.7. Next come "the", "cat", "eats" at -0.9 and
	 * "the cat is eating" at -1.4.
	 */
	static final String LATTICE = "FINAL\n"
			+ "(0 (1 \"\\\"the\\\" a=[?;0-0;?] v=[-0.3]\" -0.3))\n"
			+ "(0 (2 \"\\\"the cat\\\" a=[?;0-1;?] v=[-0.5]\" -0.5))\n"
			+ "(1 (2 \"\\\"cat\\\" a=[?;1-1;?] v=[-0.4]\" -0.4))\n"
			+ "(2 (3 \"\\\"eats\\\" a=[?;2-2;?] v=[-0.2]\" -0.2))\n"
			+ "(2 (3 \"\\\"is eating\\\" a=[?;2-2;?] v=[-0.9]\" -0.9))\n"
			+ "(3 (FINAL \"\" 0))\n";

	@Test
	public void latticeKBestListsBestPathsWithAlignments() throws Exception {
		String sLat = write("x.lat", LATTICE + LATTICE);
		String sOut = captureOut(() -> Commands.LatticeKBest(sLat, 3));
		List<String> lines = Arrays.asList(sOut.split("\\r?\\n"));
		// Three best paths for each of the two lattices give six lines.
		assertEquals(6, lines.size());
		assertEquals("0 ||| the cat eats ||| -0.70000000 ||| 1:0-1:0-1 2:2-2:2-2", lines.get(0));
		assertEquals("0 ||| the cat eats ||| -0.90000000 ||| 1:0-0:0-0 2:1-1:1-1 3:2-2:2-2", lines.get(1));
		// Two target words from one source word give the target span 2-3.
		assertEquals("0 ||| the cat is eating ||| -1.40000000 ||| 1:0-1:0-1 2:2-2:2-3", lines.get(2));
		assertEquals("1 ||| the cat eats ||| -0.70000000 ||| 1:0-1:0-1 2:2-2:2-2", lines.get(3));
	}

	@Test
	public void latticeBleuOracleChoosesPathClosestToReference() throws Exception {
		String sLat = write("x.lat", LATTICE + LATTICE);
		// The first reference matches the lower-scoring "is eating" path, and the second matches
		// the best-scoring path.
		String sRefs = write("refs", "the cat is eating\nthe cat eats\n");
		String sOut = captureOut(() -> Commands.LatticeBleuOracle(sLat, sRefs, 4, 1.0, CarmelLattice.MB.BleuOnly, 1.0));
		List<String> lines = Arrays.asList(sOut.split("\\r?\\n"));
		assertTrue(lines.get(0), lines.get(0).startsWith("the cat is eating |||"));
		assertTrue(lines.get(1), lines.get(1).startsWith("the cat eats |||"));
		// When paths are chosen by BLEU alone, each sentence matches its reference, so corpus BLEU
		// is 100.
		assertTrue(lines.get(2), lines.get(2).startsWith("BLEU = 100.00,"));
		// When paths are chosen by model score alone, both sentences get "the cat eats": 6 words
		// against 7 reference words.
		sOut = captureOut(() -> Commands.LatticeBleuOracle(sLat, sRefs, 3, 1.0, CarmelLattice.MB.ModelOnly, 1.0));
		lines = Arrays.asList(sOut.split("\\r?\\n"));
		assertTrue(lines.get(0), lines.get(0).startsWith("the cat eats |||"));
		// the model's choice misses "is eating": 5/6, 3/4, 1/2 and 6 words for 7
		double dBleu = 100 * Math.cbrt(5 / 6.0 * 3 / 4.0 * 1 / 2.0) * Math.exp(1 - 7 / 6.0);
		assertTrue(lines.get(2), lines.get(2).startsWith(String.format("BLEU = %1.2f, 83.3/75.0/50.0 (BP=", dBleu)));
	}

	@Test
	public void canoeDecodeRunsDecoderStandInAndPrintsKBest() throws Exception {
		String sTable = write("pt", "le chat ||| the cat ||| -0.5\nle ||| the ||| -0.3\nchat ||| cat ||| -0.4\n"
				+ "mange ||| eats ||| -0.2\nmange ||| is eating ||| -0.9\n");
		String sSrc = write("src.txt", "le chat mange\nle chat dort\n");
		String sLat = path("tmp.lat");
		// The decoder command is run on each source line, and the lattice it writes at sLat is
		// read back. The unknown word "dort" passes through unchanged.
		String sOut = captureOut(() -> Commands.CanoeDecode(sSrc, "sh stubs/canoe-lattice.sh " + sTable + " " + sLat, sLat, 2.0, 1));
		assertEquals(Arrays.asList("0 ||| the cat eats ||| -0.70000000 ||| 1:0-1:0-1 2:2-2:2-2",
				"1 ||| the cat dort ||| -10.50000000 ||| 1:0-1:0-1 2:2-2:2-2"), Arrays.asList(sOut.split("\\r?\\n")));
		// a decoder that cannot start stops the job, and the lattice left from the last run is not decoded
		assertThrows(RuntimeException.class, () -> Commands.CanoeDecode(sSrc, "no-such-decoder " + sLat, sLat, 2.0, 1));
	}

	@Test
	public void latticeKBestSkipsBlankLines() throws Exception {
		// Blank lines between lattices are skipped, so the two sentences still get the indices 0
		// and 1.
		String sLat = write("b.lat", LATTICE + "\n" + LATTICE + "\n");
		String sOut = captureOut(() -> Commands.LatticeKBest(sLat, 1));
		assertEquals(Arrays.asList("0 ||| the cat eats ||| -0.70000000 ||| 1:0-1:0-1 2:2-2:2-2",
				"1 ||| the cat eats ||| -0.70000000 ||| 1:0-1:0-1 2:2-2:2-2"), Arrays.asList(sOut.split("\\r?\\n")));
	}
}
