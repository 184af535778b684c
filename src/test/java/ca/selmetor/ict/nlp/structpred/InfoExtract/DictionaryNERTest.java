/*
 * Runs DictionaryNER's main on small phrase lists and input text, then compares the brat .ann it
 * writes. The config names each list file with its label, and the files are resolved next to the
 * config. Each .txt in the input folder gets an .ann and a saved .txt in the output folder.
 */
package ca.selmetor.ict.nlp.structpred.InfoExtract;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryNERTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String sName, String sText) throws Exception {
		File f = new File(tmp.getRoot(), sName);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** The main annotates each .txt file with the longest list phrases, lists found beside the config. */
	@Test
	public void mainAnnotatesWithLongestMatch() throws Exception {
		write("lists/city.txt", "New York\nNew York City\nYork\n");
		write("lists/name.txt", "John\n");
		File conf = write("lists/dn.conf", "list = city.txt:CITY\nlist = name.txt:PER\n");
		write("in/a.txt", "John flew to New York City .\nYork is old .\n");
		String sOut = new File(tmp.getRoot(), "out").getPath();
		DictionaryNER.main(new String[] { "-config", conf.getPath(), "-inDir", new File(tmp.getRoot(), "in").getPath(),
				"-outDir", sOut });
		// "New York City" starts after "John flew to " at 13 and ends at 26, winning over the
		// shorter "New York" and the nested "York". The second line begins after 28 characters and
		// a newline, so its "York" runs from 29 to 33.
		assertEquals("T1\tPER 0 4\tJohn\nT2\tCITY 13 26\tNew York City\nT3\tCITY 29 33\tYork\n",
				new String(Files.readAllBytes(new File(sOut, "a.ann").toPath()), StandardCharsets.UTF_8));
	}

	/** The saved ann offsets point into the saved txt, also when the input line has extra spaces or tabs. */
	@Test
	public void savedOffsetsMatchSavedText() throws Exception {
		write("lists/city.txt", "New York\n");
		File conf = write("lists/dn.conf", "list = city.txt:CITY\n");
		write("in/a.txt", "I  flew to\tNew York .\n");
		String sOut = new File(tmp.getRoot(), "out").getPath();
		DictionaryNER.main(new String[] { "-config", conf.getPath(), "-inDir", new File(tmp.getRoot(), "in").getPath(),
				"-outDir", sOut });
		assertEquals("T1\tCITY 10 18\tNew York\n",
				new String(Files.readAllBytes(new File(sOut, "a.ann").toPath()), StandardCharsets.UTF_8));
		assertEquals("New York", new String(Files.readAllBytes(new File(sOut, "a.txt").toPath()), StandardCharsets.UTF_8)
				.substring(10, 18));
	}
}
