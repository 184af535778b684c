/*
 * Tests drive PDMulti's command-line entry point with generated labelled feature files in a
 * temporary folder and check the files it writes. The first test trains, saves a model and
 * classifies a test file in one run, then reloads the model to print per-label scores and to
 * classify a line whose feature index lies beyond the training range. The second starts a server
 * thread that trains and listens on a free port, waits until it accepts connections, queries it
 * through PDMultiClient, and then runs main as a client against that port. Both rely on data
 * giving labels in a repeating pos, neg, neu cycle, which GOLD spells out.
 */
package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDMultiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Six lines from data carry label i % 3, so the expected guesses cycle through the labels
	 * twice.
	 */
	private static final List<String> GOLD = Arrays.asList("pos", "neg", "neu", "pos", "neg", "neu");

	private File write(String sName, String sText) throws IOException {
		File f = tmp.newFile(sName);
		Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Features 1-3 mark pos, 4-6 neg, 7-9 neu; 0 is shared noise. */
	private File data(String sName, int iLines) throws IOException {
		String[] labels = { "pos", "neg", "neu" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iLines; i++) {
			int l = i % 3;
			// Each label owns three features and cycles through them every three lines: for i = 4,
			// l = 1 and (4 / 3) % 3 = 1, so a = 1 + 3 + 1 = 5, giving "neg 0:1 5:1"; over 18 lines
			// each label-feature pair appears twice.
			int a = 1 + 3 * l + (i / 3) % 3;
			sb.append(labels[l]).append(" 0:1 ").append(a).append(":1\n");
		}
		return write(sName, sb.toString());
	}

	private List<String> lines(File f) throws IOException {
		return Files.readAllLines(f.toPath());
	}

	@Test
	public void trainSaveLoadAndClassify() throws Exception {
		File train = data("train.txt", 18);
		File test = data("test.txt", 6);
		File model = new File(tmp.getRoot(), "model");
		File out = new File(tmp.getRoot(), "out");
		PDMulti.main(new String[] { "--train", train.getPath(), "--modelout", model.getPath(),
				"--test", test.getPath(), "--testout", out.getPath(), "--verbose", "0" });
		assertEquals(GOLD, lines(out));
		List<String> lModel = lines(model);
		// Training uses feature indices 0 through 9, ten in all, and the labels appear in the
		// order of the first three lines.
		assertEquals("10", lModel.get(0));
		assertEquals("pos neg neu", lModel.get(1));

		File outScores = new File(tmp.getRoot(), "outScores");
		PDMulti.main(new String[] { "--modelin", model.getPath(), "--test", test.getPath(),
				"--testout", outScores.getPath(), "--printScores" });
		List<String> lScores = lines(outScores);
		assertEquals(6, lScores.size());
		String[] rgs = lScores.get(1).split(" ");
		assertEquals(3, rgs.length);
		assertTrue(rgs[0].startsWith("pos:") && rgs[1].startsWith("neg:") && rgs[2].startsWith("neu:"));
		// the neg line scores neg highest
		double dNeg = Double.parseDouble(rgs[1].substring(4));
		assertTrue(lScores.get(1), dNeg > Double.parseDouble(rgs[0].substring(4)));
		assertTrue(lScores.get(1), dNeg > Double.parseDouble(rgs[2].substring(4)));

		// feature 11 never occurred in training: within pos's scores it would read neg's
		// feature 1, so it must be ignored
		File outUnseen = new File(tmp.getRoot(), "outUnseen");
		// Feature 1 still marks pos, so pos stays the expected guess as long as feature 11 adds
		// nothing.
		PDMulti.main(new String[] { "--modelin", model.getPath(), "--test", write("unseen.txt", "pos 0:1 1:1 11:5\n").getPath(),
				"--testout", outUnseen.getPath() });
		assertEquals(Arrays.asList("pos"), lines(outUnseen));
	}

	@Test
	public void serverAnswersClient() throws Exception {
		File train = data("train.txt", 18);
		File test = data("test.txt", 6);
		int iPort;
		// Binding port 0 lets the system pick a free port; the socket is closed again so the
		// server thread can bind that number.
		try (ServerSocket ss = new ServerSocket(0)) {
			iPort = ss.getLocalPort();
		}
		String sPort = Integer.toString(iPort);
		Thread server = new Thread(() -> {
			try {
				PDMulti.main(new String[] { "--train", train.getPath(), "--port", sPort, "--verbose", "0" });
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		// the server accepts until the process ends
		server.setDaemon(true);
		server.start();
		// The loop polls every 50 ms for up to 20 seconds; a connection that opens proves the
		// server listens and is closed at once, and after the deadline the assertion fails the
		// test.
		long lEnd = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket s = new Socket("localhost", iPort)) {
				break;
			} catch (IOException e) {
				assertTrue("server did not start", System.currentTimeMillis() < lEnd);
				Thread.sleep(50);
			}
		}
		PDMultiClient client = PDMultiClient.client("localhost", iPort);
		// Labels are indexed in first-seen order, so index 2 is neu.
		assertEquals("neu", client.voc().lookup(2));
		// gold and guess are label indices, neg being 1; a label outside the vocabulary gives gold
		// -1.
		LabeledVector lv = client.classify("neg 0:1 5:1");
		assertEquals(1, lv.gold());
		assertEquals(1, lv.guess());
		assertEquals(-1, client.classify("other 8:1").gold());
		client.close();

		File out = new File(tmp.getRoot(), "out");
		// With --port but no --train or --modelin, main classifies the test file through the
		// running server.
		PDMulti.main(new String[] { "--port", sPort, "--test", test.getPath(), "--testout", out.getPath() });
		assertEquals(GOLD, lines(out));
	}
}
