/*
 * Checks Word2Vec training from the command line and the round trip of vectors through the packed
 * format. The first test trains on one sentence repeated 100 times plus a word seen once, using
 * min-count 2, and reads the text output back. The second converts a text vector file whose first
 * word lies outside ASCII, then loads it again.
 */
package ca.selmetor.ict.nlp.structpred.Deep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Word2VecTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainTrainsAndWritesOneVectorPerWordAboveMinCount() throws Exception {
		File corpus = tmp.newFile("corpus.txt");
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 100; i++)
			lines.add("the cat sat on the mat");
		// "rare" occurs once, below -min-count 2, so it must not get a vector.
		lines.add("rare");
		Files.write(corpus.toPath(), lines);
		File out = new File(tmp.getRoot(), "vec.txt");
		Word2Vec.main(new String[] { "-train", corpus.getPath(), "-output", out.getPath(), "-size", "8",
				"-min-count", "2" });
		List<String> vecs = Files.readAllLines(out.toPath());
		// The header gives the vocabulary size and then the dimension: five distinct words in the
		// repeated sentence, and -size 8.
		assertEquals("5 8", vecs.get(0).trim());
		Set<String> words = new HashSet<String>();
		for (String s : vecs.subList(1, vecs.size())) {
			String[] rgs = s.trim().split(" ");
			// Each vector line is the word followed by its 8 components.
			assertEquals(9, rgs.length);
			words.add(rgs[0]);
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("the", "cat", "sat", "on", "mat")), words);
		assertTrue(!words.contains("rare"));
	}

	@Test
	public void packedVectorsAfterANonAsciiWordLoadBack() throws Exception {
		File txt = tmp.newFile("v.txt");
		// The first word is one code point stored as a surrogate pair, so its char count and its
		// encoded byte length differ; reading back "b", which comes after it, shows the record
		// that follows is located correctly.
		Files.write(txt.toPath(), java.util.Arrays.asList("2 2", "\uD83D\uDE00 1 2", "b 3 4"));
		File tp = new File(tmp.getRoot(), "v.tp");
		Word2VecMaps.loadTxtVectors(txt.getPath()).savePackedVectors(tp.getPath());
		assertArrayEquals(new float[] { 3, 4 }, Word2VecMaps.loadPackedVectors(tp.getPath()).getWordVector("b"), 0f);
	}
}
