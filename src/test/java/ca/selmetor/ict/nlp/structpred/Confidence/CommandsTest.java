/*
 * Generates ten small labelled documents with a fixed seed and runs TrainTestConfidence with both
 * classifier types, capturing what it prints. Since one feature fixes the label, every fold and
 * the summary must report perfect accuracy, precision and recall.
 */
package ca.selmetor.ict.nlp.structpred.Confidence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
	 * Ten documents doc_train0..9 of lines "label s:sent feat:val ..."; label 0 (true) goes with
	 * feature 1 and label 1 with feature 2, plus a noise feature.
	 */
	private File makeDocs() throws Exception {
		// A fixed seed gives the same documents on every run.
		Random r = new Random(2);
		for (int d = 0; d < 10; d++) {
			List<String> lines = new ArrayList<String>();
			for (int s = 0; s < 3; s++)
				for (int k = 0; k < 3; k++) {
					boolean bGood = r.nextBoolean();
					// A coin flip picks the label; feature 1 or 2 follows it exactly, while one of
					// features 3 to 5 is noise.
					lines.add(String.format("%s s:%d %d:1 %d:1", bGood ? "0" : "1", s, bGood ? 1 : 2, 3 + r.nextInt(3)));
				}
			Files.write(tmp.getRoot().toPath().resolve("doc_train" + d), lines);
		}
		return tmp.getRoot();
	}

	private List<String> run(String sType, File dir) throws Exception {
		String sOut = ca.selmetor.ict.nlp.structpred.ConvexEM.CommandsTest.capture(true,
				() -> Commands.TrainTestConfidence(sType, dir.getPath(), 2, 1.0, 1.0));
		return Arrays.asList(sOut.split("\\R"));
	}

	@Test
	public void trainsAndTestsSimpleAndSequenceClassifiers() throws Exception {
		File dir = makeDocs();
		for (String sType : new String[] {"simple", "seq"}) {
			List<String> lines = run(sType, dir);
			// Nine folds, then the micro and average summaries.
			assertEquals(11, lines.size());
			for (String s : lines.subList(0, 9))
				assertTrue(s, s.startsWith("Accuracy: 1.0000, MajAcc: "));
			assertTrue(lines.get(9), lines.get(9).startsWith("Micro accuracy: 1.0000"));
			assertTrue(lines.get(9), lines.get(9).endsWith("PrecRec: P 100.00 R 100.00 F 100.00"));
		}
	}
}
