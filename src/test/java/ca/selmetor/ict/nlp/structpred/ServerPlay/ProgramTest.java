/*
 * Runs end-to-end client/server tests. Each starts the server program in a background thread on a
 * free port, waits until the port accepts a connection, then calls a client and checks the labels
 * or tags it gets back. One test starts a PDMulti classifier server through a command file, using
 * a model trained just before. The other starts an NER server straight from arguments, with a
 * tagger trained from a two-sentence brat corpus. The tests share only the temp folder.
 */
package ca.selmetor.ict.nlp.structpred.ServerPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.PDMulti;
import ca.selmetor.ict.nlp.structpred.InfoExtract.Commands;

public class ProgramTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Binding port 0 lets the OS pick an unused port. The socket is closed on return, so the
	 * number is handed back unbound for the server to take.
	 */
	static int freePort() throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/** Starts the program in a daemon thread, since a server runs until the process ends. */
	static void startAndWait(String[] args, int iPort) throws Exception {
		// The thread is marked daemon before start, so it does not keep the JVM alive after the
		// tests.
		Thread t = new Thread(() -> Program.main(args));
		t.setDaemon(true);
		t.start();
		// Connection attempts are retried every 50 ms for up to 20 seconds. The first connect that
		// succeeds counts as the server being ready, and after the deadline the assert fails the
		// test.
		long lEnd = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket s = new Socket("localhost", iPort)) {
				return;
			} catch (IOException e) {
				assertTrue("server did not start", System.currentTimeMillis() < lEnd);
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void commandFileStartsPDMultiServerThatClassifiesForAClient() throws Exception {
		File train = tmp.newFile("train.txt");
		// In training, feature 1 appears only with pos and feature 2 only with neg, so the model
		// can learn them apart.
		Files.write(train.toPath(), Arrays.asList("pos 0:1 1:1", "neg 0:1 2:1", "pos 1:1", "neg 2:1"));
		File model = new File(tmp.getRoot(), "model");
		PDMulti.main(new String[] { "--train", train.getPath(), "--modelout", model.getPath(), "--verbose", "0" });
		int iPort = freePort();
		File cmds = tmp.newFile("cmds.txt");
		Files.write(cmds.toPath(), Arrays.asList("% a comment line is skipped",
				"PDMultiServer --modelin " + model.getPath() + " --port " + iPort));
		startAndWait(new String[] { "-f", cmds.getPath() }, iPort);

		File test = tmp.newFile("test.txt");
		// The test lines hold feature 2 alone and feature 1 with feature 0, so the learned split
		// gives neg then pos.
		Files.write(test.toPath(), Arrays.asList("neg 2:1", "pos 1:1 0:1"));
		File out = new File(tmp.getRoot(), "out");
		// With --port, PDMulti acts as a client and writes one guess per test line, in order, to
		// the output file.
		PDMulti.main(new String[] { "--port", "" + iPort, "--test", test.getPath(), "--testout", out.getPath() });
		List<String> guesses = Files.readAllLines(out.toPath());
		assertEquals(Arrays.asList("neg", "pos"), guesses);
	}

	@Test
	public void nerServerStartedByTheProgramTagsForNERClient() throws Exception {
		String sRoot = tmp.getRoot().getPath();
		tmp.newFolder("brat");
		tmp.newFolder("in");
		Files.write(new File(sRoot, "brat/a.txt").toPath(), Arrays.asList("John Smith visited Paris .", "Mary lives in London ."));
		// Offsets count over the whole file: the first line is 26 characters plus its newline, so
		// Mary starts at 27 and London spans 41 to 47.
		Files.write(new File(sRoot, "brat/a.ann").toPath(), Arrays.asList("T1\tPER 0 10\tJohn Smith", "T2\tLOC 19 24\tParis",
				"T3\tPER 27 31\tMary", "T4\tLOC 41 47\tLondon"));
		File conf = tmp.newFile("ner.conf");
		Files.write(conf.toPath(), Arrays.asList("in_prefix = " + sRoot + "/brat", "tgt = PER", "tgt = LOC",
				"percep_it = 3", "verbose = 0"));
		Commands.TrainTagger(conf.getPath(), 0, 1, sRoot + "/model.txt");
		File tagConf = tmp.newFile("tag.conf");
		Files.write(tagConf.toPath(), Arrays.asList("tgt = PER", "tgt = LOC", "verbose = 0", "weights = " + sRoot + "/model.txt"));
		// The input folder holds only the first training sentence, so its two spans are the
		// expected tags.
		Files.write(new File(sRoot, "in/a.txt").toPath(), Arrays.asList("John Smith visited Paris ."));

		int iPort = freePort();
		startAndWait(new String[] { "NERServer", "-conf", tagConf.getPath(), "-port", "" + iPort }, iPort);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.out;
		// NERClient prints its tags to stdout, which is captured here and restored in finally.
		System.setOut(new java.io.PrintStream(bytes, true));
		try {
			Commands.NERClient(sRoot + "/in", iPort, 0);
		} finally {
			System.setOut(old);
		}
		String sOut = bytes.toString();
		assertTrue(sOut, sOut.contains("PER 0 10\tJohn Smith"));
		assertTrue(sOut, sOut.contains("LOC 19 24\tParis"));
	}
}
