/*
 * Builds 24 synthetic bracketed trees, then runs the ITG reorder program on them twice: once to
 * train, score and save a model, and once in test-only mode that must reproduce the trained test
 * line from the saved model alone. The run helper swaps System.out and System.err around
 * Program.main, and the scores are pulled out of the stderr text by line prefix and regex.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgramTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs main, returning what it printed to stderr; stdout (the per-tree comparison) is dropped. */
	private String run(String... args) throws Exception {
		// Both streams are restored in finally, so a throwing main still leaves later tests with
		// the real console.
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		// The buffer is decoded as UTF-8 at the end, so the writer uses the same charset.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			Program.main(args);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		return err.toString("UTF-8");
	}

	/**
	 * Normal-form ITG trees (left-branching A, right-branching B) in which a noun followed by its
	 * adjective is inverted.
	 */
	private String np(Random r) {
		// Half the time this returns two tab-separated items: a determiner leaf and an inverted B
		// node holding noun then adjective. Otherwise it returns one C leaf with determiner and
		// noun, so the caller splits on tab to get one or two items.
		String[] n = { "cat", "dog", "house", "car" }, a = { "big", "red", "old" }, d = { "the", "a" };
		if (r.nextBoolean())
			return "(C " + d[r.nextInt(2)] + ")\t(B (C " + n[r.nextInt(4)] + ") (C " + a[r.nextInt(3)] + "))";
		return "(C " + d[r.nextInt(2)] + " " + n[r.nextInt(4)] + ")";
	}

	@Test
	public void trainsSavesAndTestsOnlyFromSavedModel() throws Exception {
		// A fixed seed makes the tree set, and so the split and scores the asserts expect, the
		// same on every run.
		Random r = new Random(3);
		String[] v = { "sees", "likes", "has" };
		List<String> trees = new ArrayList<String>();
		// Each tree has 3 to 5 items: one or two from each noun phrase and the verb leaf between
		// them.
		for (int i = 0; i < 24; i++) {
			List<String> items = new ArrayList<String>();
			for (String s : np(r).split("\t"))
				items.add(s);
			items.add("(C " + v[r.nextInt(3)] + ")");
			for (String s : np(r).split("\t"))
				items.add(s);
			String sTree = items.get(0);
			// The items are folded left-branching, so items x, y, z give (A (A x y) z).
			for (int j = 1; j < items.size(); j++)
				sTree = "(A " + sTree + " " + items.get(j) + ")";
			trees.add(sTree);
		}
		File f = tmp.newFile("trees.txt");
		Files.write(f.toPath(), trees, StandardCharsets.UTF_8);
		String sModel = new File(tmp.getRoot(), "itg.model").getPath();

		String sErr = run("-trees", f.getPath(), "-numFolds", "4", "-percepIt", "2", "-modelOut", sModel);
		// With 4 folds the test part is 24/4 = 6 trees; the other 18 are split 17 and 1.
		assertTrue(sErr, sErr.contains("Loaded 24 trees divided into 17 train, 1 dev and 6 test."));
		// the eager baseline never inverts; the trained parser does, and reorders better
		String sBase = line(sErr, "Baseline tst: ");
		assertTrue(sBase, sBase.contains("B-pairs=P 100.00 R 0.00"));
		String sTrained = line(sErr, "Trained tst:  ");
		assertTrue(sErr, reorderErr(sTrained) < reorderErr(sBase));
		// the objective that picks the best iteration is the reorder error
		assertEquals(reorderErr(sTrained) / 100, Double.parseDouble(sTrained.replaceAll(".*Objective=([0-9.]+).*", "$1")), 1e-4);
		assertTrue(sTrained, !sTrained.contains("B-pairs=P 100.00 R 0.00"));
		assertTrue(new File(sModel).length() > 0);

		// the saved model alone gives the same test scores
		sErr = run("-trees", f.getPath(), "-numFolds", "4", "-testOnly", "-modelOut", sModel);
		assertTrue(sErr, !sErr.contains("Best dev accuracy"));
		// The whole trained test line must match character for character.
		assertEquals(sTrained, line(sErr, "Trained tst:  "));
	}

	/**
	 * Splits on \n or \r\n and returns the first line with the prefix. The two spaces in the
	 * Trained prefix are part of the match.
	 */
	private static String line(String sText, String sPrefix) {
		for (String sLine : sText.split("\\r?\\n"))
			if (sLine.startsWith(sPrefix))
				return sLine;
		throw new AssertionError("No line " + sPrefix + " in " + sText);
	}

	/**
	 * Takes the number after ReorderER= up to the next comma. If the line does not match,
	 * replaceAll returns it unchanged and parseDouble throws.
	 */
	private static double reorderErr(String sLine) {
		return Double.parseDouble(sLine.replaceAll(".*ReorderER=\\s*([0-9.]+),.*", "$1"));
	}
}
