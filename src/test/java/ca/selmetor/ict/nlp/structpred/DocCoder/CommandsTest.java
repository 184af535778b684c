/*
 * Tests the DocCoder commands TrainCoder and TestCoder on synthetic candidate and label files,
 * reusing the ConvexEM test's capture helper and Job type. The first test makes twelve documents
 * with four candidate codes each, trains on one fold and checks that testing recovers every
 * document's gold codes exactly. The second leaves one document without a label line and runs all
 * four folds.
 */
package ca.selmetor.ict.nlp.structpred.DocCoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.selmetor.ict.nlp.structpred.ConvexEM.CommandsTest.Job;

public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String capture(boolean bOut, Job job) throws Exception {
		return ca.selmetor.ict.nlp.structpred.ConvexEM.CommandsTest.capture(bOut, job);
	}

	@Test
	public void trainsAndTestsCoder() throws Exception {
		// Candidate lines "present<TAB>doc:code<TAB>features"; a candidate is present exactly when
		// it has feature "good". Labels list each document's present codes.
		String[] rgsCodes = {"A1.1", "A1.2", "B2", "C3.4"};
		List<String> feats = new ArrayList<String>(), labels = new ArrayList<String>();
		for (int iDoc = 0; iDoc < 12; iDoc++) {
			List<String> gold = new ArrayList<String>();
			for (int c = 0; c < 4; c++) {
				// A code is absent when iDoc + c is a multiple of 3; for example, document 0 has
				// A1.2 and B2 but not A1.1 or C3.4.
				boolean bPresent = (iDoc + c) % 3 != 0;
				// The "good" or "bad" feature marks presence, w0/w1 varies with iDoc * c, and only
				// B2 gets SYMPTOM.
				feats.add(String.format("%d\t%d:%s\t%s w%d%s", bPresent ? 1 : 0, 500 + iDoc, rgsCodes[c],
						bPresent ? "good" : "bad", (iDoc * c) % 2, c == 2 ? " SYMPTOM" : ""));
				if (bPresent) gold.add(rgsCodes[c]);
			}
			// Document ids run from 500 to 511, with the present codes space-separated.
			labels.add((500 + iDoc) + "\t" + String.join(" ", gold));
		}
		File fFeats = tmp.newFile("feats"), fLabels = tmp.newFile("labels");
		Files.write(fFeats.toPath(), feats);
		Files.write(fLabels.toPath(), labels);
		String sModel = new File(tmp.getRoot(), "model").getPath();

		String sTrain = capture(true, () -> Commands.TrainCoder(fFeats.getPath(), fLabels.getPath(), 0, 4, sModel));
		// The held-out fold has 3 of the 12 documents.
		assertEquals(3, sTrain.split("\\R").length);
		assertTrue(new File(sModel).length() > 0);

		String[] rgsErr = new String[1];
		// The outer capture keeps stdout, and the array receives stderr from the inner one.
		String sTest = capture(true, () -> rgsErr[0] = capture(false,
				() -> Commands.TestCoder(fFeats.getPath(), fLabels.getPath(), sModel)));
		List<String> out = Arrays.asList(sTest.split("\\R"));
		assertEquals(12, out.size());
		for (String s : out) {
			String[] rgs = s.split("\t");
			// The two tab-separated code lists are compared as sets, so their order does not
			// matter.
			assertEquals(s, new java.util.HashSet<String>(Arrays.asList(rgs[0].split(" "))),
					new java.util.HashSet<String>(Arrays.asList(rgs[1].split(" "))));
		}
		assertTrue(rgsErr[0], rgsErr[0].contains("P 100.00 R 100.00 F 100.00"));
	}

	@Test
	public void trainCoderScoresADocumentWithoutLabelLine() throws Exception {
		// Document 503 has candidates but no label line; some fold tests it.
		List<String> feats = new ArrayList<String>(), labels = new ArrayList<String>();
		for (int iDoc = 500; iDoc < 504; iDoc++) {
			// Each document has one present candidate marked "good" and one absent candidate
			// marked "bad".
			feats.add("1\t" + iDoc + ":A1\tgood");
			feats.add("0\t" + iDoc + ":B2\tbad");
			if (iDoc < 503) labels.add(iDoc + "\tA1");
		}
		File fFeats = tmp.newFile("feats"), fLabels = tmp.newFile("labels");
		Files.write(fFeats.toPath(), feats);
		Files.write(fLabels.toPath(), labels);
		String sModel = new File(tmp.getRoot(), "model").getPath();
		// Running every fold makes some fold hold out document 503; the test passes if none of the
		// runs throws.
		for (int iFold = 0; iFold < 4; iFold++) {
			final int k = iFold;
			capture(true, () -> Commands.TrainCoder(fFeats.getPath(), fLabels.getPath(), k, 4, sModel));
		}
	}
}
