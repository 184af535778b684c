/*
 * Tests the word-segmentation commands. WordSeg samples a segmentation of a three-utterance file
 * and writes a file that CheckSeg can then score, and CheckSeg on a hand-made file gives known
 * scores. captureOut swaps System.out for a buffer around a Runnable and restores it in finally.
 */
package ca.selmetor.ict.nlp.structpred.WordSeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String captureOut(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	public void wordSegSamplesASegmentationOfEachUtterance() throws Exception {
		File in = tmp.newFile("in.txt");
		Files.write(in.toPath(), "the dog\na dog\nthe cat\n".getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "segs.txt");
		String sOut = captureOut(() -> Commands.WordSeg(in.getPath(), out.getPath()));
		// (?s) lets the dots match newlines, so the P/R/F summary may sit on any line of the
		// output.
		assertTrue(sOut, sOut.matches("(?s).*P=[0-9.]+ R=[0-9.]+ F=[0-9.]+.*"));
		List<String> lines = Files.readAllLines(out.toPath());
		// The last three lines hold one segmentation per utterance, in input order.
		List<String> segs = lines.subList(lines.size() - 3, lines.size());
		String[] gold = { "the dog", "a dog", "the cat" };
		for (int i = 0; i < 3; i++) {
			// Each line is the gold side, then " : ", then the sampled side, and the gold side
			// keeps the input spacing.
			String[] parts = segs.get(i).split(" : ");
			assertEquals(gold[i], parts[0]);
			// the sampled side holds the same characters, split anywhere
			assertEquals(gold[i].replace(" ", ""), parts[1].replace(" ", ""));
		}
		// CheckSeg scores the written file, skipping the sampler's summary before the segmentations
		String sCheck = captureOut(() -> Commands.CheckSeg(out.getPath()));
		assertTrue(sCheck, sCheck.contains("Corpus  P "));
	}

	@Test
	public void checkSegScoresWordSpansAndLexicon() throws Exception {
		File in = tmp.newFile("segs.txt");
		// Worked numbers: corpus P = 2/3 = 66.67 and R = 2/4 = 50.00; lexicon P = 2/3 and R = 2/3,
		// both 66.67.
		Files.write(in.toPath(), "the dog : the dog\nthe cat : thecat\n".getBytes(StandardCharsets.UTF_8));
		String sOut = captureOut(() -> Commands.CheckSeg(in.getPath()));
		// 4 gold words, 3 proposed, 2 right; gold lexicon {the,dog,cat}, proposed {the,dog,thecat}
		assertTrue(sOut, sOut.contains("Corpus  P 66.67 R 50.00"));
		assertTrue(sOut, sOut.contains("Lexicon P 66.67 R 66.67"));
	}
}
