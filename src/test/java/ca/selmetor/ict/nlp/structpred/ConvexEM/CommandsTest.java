/*
 * Holds helpers shared with other tests: capture swaps a standard stream for a buffer while a job
 * runs, and makeMst writes random toy POS corpora. The tests check ToyTask's output on a fixed
 * two-sentence corpus, and tagging of an unambiguous test set with hand-set transition weights
 * after GenObjFile. They also check TestStrEdit's alignments and path mass, and TestInterface's
 * per-class expectation table.
 */
package ca.selmetor.ict.nlp.structpred.ConvexEM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Unlike Runnable, this lets lambdas throw checked exceptions.
	 */
	public interface Job { void run() throws Exception; }

	/** Runs the job and returns what it printed on stdout (bOut) or stderr. */
	public static String capture(boolean bOut, Job job) throws Exception {
		// The old stream is restored in finally, so a failing job does not leave later output
		// going to the buffer.
		PrintStream old = bOut ? System.out : System.err;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Encoding and decoding both use UTF-8, so the returned text matches what was printed.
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
	 * A toy POS corpus in MST layout (words, tags, heads, blank line); "fly" and "watch" are
	 * both NN and VBZ.
	 */
	public static File makeMst(File f, int iSents, long lSeed) throws Exception {
		Random r = new Random(lSeed);
		String[] dets = {"the", "a"}, nouns = {"dog", "cat", "fly", "watch"}, verbs = {"runs", "sleeps", "fly", "watch"};
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < iSents; i++) {
			List<String> w = new ArrayList<String>(), t = new ArrayList<String>(), h = new ArrayList<String>();
			// One sentence in three has a second clause, joined with "and"/CC.
			int iClauses = r.nextInt(3) == 0 ? 2 : 1;
			for (int c = 0; c < iClauses; c++) {
				if (c > 0) { w.add("and"); t.add("CC"); }
				w.add(dets[r.nextInt(2)]); t.add("DT");
				if (r.nextBoolean()) { w.add("big"); t.add("JJ"); }
				w.add(nouns[r.nextInt(4)]); t.add("NN");
				w.add(verbs[r.nextInt(4)]); t.add("VBZ");
			}
			// Word 0 gets head 0 and every later word head 1.
			for (int j = 0; j < w.size(); j++) h.add(j == 0 ? "0" : "1");
			lines.add(String.join("\t", w));
			lines.add(String.join("\t", t));
			lines.add(String.join("\t", h));
			lines.add("");
		}
		Files.write(f.toPath(), lines);
		return f;
	}

	@Test
	public void toyTaskPrintsShortSentencesWithACoordination() throws Exception {
		File mst = tmp.newFile("toy.mst");
		Files.write(mst.toPath(), Arrays.asList(
				"a\tdog\truns\tand\ta\tcat\tsleeps", "DT\tNN\tVBZ\tCC\tDT\tNN\tVBZ", "0\t1\t1\t1\t1\t1\t1", "",
				"the\tdog\truns", "DT\tNN\tVBZ", "0\t1\t1", ""));
		// The first sentence has seven words and a coordination; the second has three.
		String sOut = capture(true, () -> Commands.ToyTask(mst.getPath()));
		String[] rgs = sOut.trim().split("\\R");
		assertEquals(2, rgs.length);
		assertEquals("a dog runs and a cat sleeps", rgs[0]);
		// The second printed line is a ratio of zero over one.
		assertEquals("0 / 1 = 0.0000", rgs[1]);
	}

	@Test
	public void objectFileTagsWithReplacementWeights() throws Exception {
		File train = makeMst(tmp.newFile("train.mst"), 40, 1);
		File test = makeMst(tmp.newFile("test.mst"), 10, 2);
		String sObj = new File(tmp.getRoot(), "pos.obj").getPath();
		// TestCRF builds the same tagger and stops there.
		Commands.TestCRF(train.getPath(), "unused", 2, 0.1);
		Commands.GenObjFile(train.getPath(), 2, sObj);
		assertTrue(new File(sObj).length() > 0);
		// Transition weights that prefer DT JJ NN VBZ order settle the NN/VBZ ambiguity.
		File model = tmp.newFile("pos.model");
		// Each line names a weight and gives its value; "TRN~X~Y" entries favour tag Y after tag
		// X.
		Files.write(model.toPath(), Arrays.asList("TRN~DT~NN 1.0", "TRN~JJ~NN 1.0", "TRN~DT~JJ 1.0", "TRN~NN~VBZ 1.0"));
		String sErr = capture(false, () -> Commands.TestPosTagger(sObj, model.getPath(), test.getPath()));
		// TestPosTagger reports its accuracies on standard error.
		assertTrue(sErr, sErr.contains("1.0000 tag accuracy"));
		assertTrue(sErr, sErr.contains("10 / 10 = 1.0000 sentence accuracy"));
	}

	@Test
	public void strEditAlignsAndSumsPathMass() throws Exception {
		String sOut = capture(true, () -> Commands.TestStrEdit());
		List<String> lines = Arrays.asList(sOut.split("\\R"));
		int iVit = lines.indexOf("Viterbi alignment");
		// The two lines after the header show the aligned strings, with '-' marking a gap.
		assertEquals("s - t - r e s s -", lines.get(iVit + 1).trim());
		assertEquals("s u t o r e s s u", lines.get(iVit + 2).trim());
		// The line after the 5-best header holds the best score.
		assertEquals("-3.0", lines.get(lines.indexOf("5-best alignment") + 1));
		String sMass = lines.get(lines.size() - 1);
		assertTrue(sMass, sMass.startsWith("Mass assigned to one-best: "));
		// The mass is parsed after the colon and must lie strictly between 0 and 1.
		double dMass = Double.parseDouble(sMass.substring(sMass.indexOf(':') + 1).trim());
		assertTrue(sMass, dMass > 0 && dMass < 1);
	}

	@Test
	public void interfaceGivesPerClassExpectations() throws Exception {
		String sOut = capture(true, () -> Commands.TestInterface());
		List<String> lines = Arrays.asList(sOut.split("\\R"));
		// First pair, class 0: the start transition of class 0 fires once, class 1 features never
		// (first column), while the expectation over both classes halves it (second column).
		int i = 0;
		while (!lines.get(i).startsWith("TRN~start~0")) i++;
		// Columns are separated by whitespace and printed with two decimals.
		assertTrue(lines.get(i), lines.get(i).matches("TRN~start~0\\s+1\\.00\\s+0\\.50"));
		int j = 0;
		while (!lines.get(j).startsWith("TRN~start~1")) j++;
		assertTrue(lines.get(j), lines.get(j).matches("TRN~start~1\\s+0\\.00\\s+0\\.50"));
	}
}
