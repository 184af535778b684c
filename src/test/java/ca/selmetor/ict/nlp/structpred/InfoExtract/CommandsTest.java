/*
 * Runs the command-line entry points of the information-extraction package end to end. Each test
 * writes small inputs into a JUnit temporary folder, runs one or more commands on them, and checks
 * the files or printed text they leave behind. Commands take paths and write into folders the test
 * names, so later steps of a test read what earlier steps wrote. The brat pipeline test, for
 * example, converts CoNLL to brat, trains on that output, tags copies of the raw text and scores
 * the result against the gold. Commands that only print are run through a helper that swaps
 * System.out for an in-memory stream and returns the UTF-8 text.
 */
package ca.selmetor.ict.nlp.structpred.InfoExtract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.selmetor.ict.nlp.structpred.entitylink.MiniDictionary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String CONLL = "-DOCSTART- O\n\nJohn B-PER\nSmith I-PER\nvisited O\nParis B-LOC\n. O\n\n"
			+ "Mary B-PER\nlives O\nin O\nLondon B-LOC\n. O\n\n-DOCSTART- O\n\n"
			+ "Acme B-ORG\nCorp I-ORG\nhired O\nBob B-PER\nin O\nBerlin B-LOC\n. O\n\n"
			+ "@USER O\nmet O\nAlice B-PER\nin O\nRome B-LOC\n. O\n";

	/**
	 * Parent folders are created first, so names such as "raw/0000.txt" land in a subfolder of the
	 * temporary root; text is always written as UTF-8.
	 */
	private File write(String sName, String sText) throws IOException {
		File f = new File(tmp.getRoot(), sName);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Lets stdout() take lambdas whose bodies throw checked exceptions.
	 */
	private interface Job {
		void run() throws Exception;
	}

	/**
	 * The previous System.out is restored in the finally block, so a command that throws still
	 * leaves standard output as it was for the next test. The captured bytes are decoded with the
	 * same charset the PrintStream encoded them with.
	 */
	private String stdout(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF8"));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF8");
	}

	/** CoNLL to brat, train a tagger, tag, fix @USER, evaluate and list the brat dirs. */
	@Test
	public void bratTaggingPipeline() throws Exception {
		final String root = tmp.getRoot().getPath();
		File conll = write("train.conll", CONLL);
		// CoNLL2Brat prints a count per entity type, and the four PER spans give the line
		// "PER\t4".
		String sCounts = stdout(() -> Commands.CoNLL2Brat(conll.getPath(), root + "/brat"));
		assertTrue(sCounts, sCounts.contains("PER\t4"));
		// Each sentence becomes one line of its tokens joined by single spaces.
		assertEquals("John Smith visited Paris .\nMary lives in London .\n", read(new File(root, "brat/0000.txt")));
		// "Acme Corp" opens the second document, so its span runs from 0 to 9 (4 + 1 + 4
		// characters).
		assertTrue(read(new File(root, "brat/0001.ann")).contains("ORG 0 9\tAcme Corp"));
		// Four spans in the first document plus five in the second give 9.
		assertEquals("9", stdout(() -> Commands.CountSpans(root + "/brat")).trim());

		// The config reads its training documents from the brat folder written above, so this step
		// depends on CoNLL2Brat having run.
		File conf = write("ner.conf", "in_prefix = " + root + "/brat\ntgt = PER\ntgt = LOC\ntgt = ORG\n"
				+ "percep_it = 3\ninit_wv_size = 1000\nlc_backoff\nverbose = 0\n");
		Commands.TrainTagger(conf.getPath(), 0, 1, root + "/model.txt");
		// The saved model is text, so a feature built from the word Paris and the LOC label can be
		// found by name.
		assertTrue(read(new File(root, "model.txt")).contains("Wi~Paris~LOC"));

		// The tagger runs on copies of the gold text without the .ann files, so any spans it
		// writes come from the model alone.
		write("raw/0000.txt", read(new File(root, "brat/0000.txt")));
		write("raw/0001.txt", read(new File(root, "brat/0001.txt")));
		File tagConf = write("tag.conf", "tgt = PER\ntgt = LOC\ntgt = ORG\nlc_backoff\nverbose = 0\n");
		Commands.RunTagger(tagConf.getPath(), root + "/model.txt", root + "/raw", root + "/out");
		// Training and tagging the same two documents gives perfect per-type scores: each of the
		// four PER spans is found, proposed once and present in gold.
		String sScores = stdout(() -> Commands.EvaluateBratFilesByType(root + "/brat", root + "/out"));
		assertTrue(sScores, sScores.contains("PER  => Right=4 Resp=4 Gold=4"));
		Commands.EvaluateBratFiles0(root + "/brat", root + "/out", root + "/eval.txt");
		assertTrue(read(new File(root, "eval.txt")).startsWith("Right=9 Resp=9 Gold=9"));

		// In the second document "@USER" starts after the first line's 31 characters and its
		// newline, so its span runs from 32 to 37.
		Commands.TagAndPlankFix(tagConf.getPath(), root + "/model.txt", root + "/raw", root + "/fix");
		assertTrue(read(new File(root, "fix/0001.ann")).contains("PER 32 37\t@USER"));
		Commands.StripUserFromBrat(root + "/fix", root + "/strip");
		assertTrue(!read(new File(root, "strip/0001.ann")).contains("@USER"));
		Commands.PlankifyBrat(root + "/fix", root + "/plank");
		assertTrue(read(new File(root, "plank/0001.txt")).startsWith("Acme Corp"));

		// One file per entity type holds the gold strings of that type, here the four place names.
		// They are sorted before comparing, so the check does not depend on the order the
		// dictionary is written in.
		Commands.TrainDictionaryNER(root + "/brat", root + "/dict");
		assertEquals(Arrays.asList("Berlin", "London", "Paris", "Rome"),
				sorted(read(new File(root, "dict/LOC")).split("\n")));
		Commands.BratToListFields(root + "/brat", root + "/fields");
		// The expected output for the first document lists types alphabetically with their strings
		// joined by " ||| ". ORG, which has no span there, shows as "[Empty]".
		assertTrue(read(new File(root, "fields/0000.txt")).startsWith("LOC : London ||| Paris\nORG : [Empty]\n"));
	}

	/**
	 * Sorts in place through the fixed-size list view of the array, which is enough because the
	 * list is only read afterwards.
	 */
	private static List<String> sorted(String[] rgs) {
		List<String> l = Arrays.asList(rgs);
		java.util.Collections.sort(l);
		return l;
	}

	/** An aspect tagger trained on SemEval-style XML finds the terms again. */
	@Test
	public void aspectTaggerRoundTrip() throws Exception {
		// The from/to attributes are character offsets into the sentence text with an exclusive
		// end: "pizza" follows "The " and runs from 4 to 9.
		File xml = write("aspect.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sentences>\n"
				+ "<sentence id=\"1\"><text>The pizza was great but the service was slow.</text><aspectTerms>"
				+ "<aspectTerm term=\"pizza\" polarity=\"positive\" from=\"4\" to=\"9\"/>"
				+ "<aspectTerm term=\"service\" polarity=\"negative\" from=\"28\" to=\"35\"/></aspectTerms></sentence>\n"
				+ "<sentence id=\"2\"><text>Don't order the pasta.</text><aspectTerms>"
				+ "<aspectTerm term=\"pasta\" polarity=\"negative\" from=\"16\" to=\"21\"/></aspectTerms></sentence>\n"
				+ "</sentences>\n");
		File conf = write("aspect.conf", "tgt = term\npercep_it = 4\ninit_wv_size = 1000\nverbose = 0\n");
		String root = tmp.getRoot().getPath();
		Commands.TrainAspectTagger(xml.getPath(), conf.getPath(), root + "/aspect.model");
		Commands.AspectTag(conf.getPath(), root + "/aspect.model", xml.getPath(), root + "/tagged.xml");
		String sTagged = read(new File(root, "tagged.xml"));
		// Tagging writes the term back with its offsets but leaves polarity empty, so the check
		// expects polarity="".
		assertTrue(sTagged, sTagged.contains("term=\"pasta\" polarity=\"\" from=\"16\" to=\"21\""));
		// AspectErrors reports on System.err, so stderr is swapped here the same way stdout()
		// swaps stdout, and it is restored in finally.
		PrintStream old = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true));
		try {
			Commands.AspectErrors(xml.getPath(), root + "/tagged.xml");
		} finally {
			System.setErr(old);
		}
		assertTrue(bytes.toString(), bytes.toString().contains("Sentence-level accuracy: 2 / 2"));
	}

	/** DateTest reports only the lines whose dates DateFinder misses. */
	@Test
	public void dateTestReportsMisses() throws Exception {
		// Each line is a tokenized sentence followed by its expected date mentions, separated by
		// tabs; a line with no tab expects none.
		File in = write("dates.txt", "We met on January 5 , 2009 and on Monday , Feb. 2nd .\tJanuary 5 , 2009\tMonday , Feb. 2nd\n"
				+ "The 3rd of March 2010 came before 2010-04-01 .\t3rd of March 2010\t2010-04-01\n"
				+ "Nothing here .\n"
				+ "No Feb 30 , 2009 .\tFeb 30 , 2009\n");
		String sOut = stdout(() -> Commands.DateTest(in.getPath()));
		// Cases are counted from 0. The first three lines pass; the third passes because nothing
		// is expected and nothing is found. Only case 3 fails, because DateFinder returns no span
		// for the impossible date February 30.
		assertEquals("Test case 3 failed; [Feb 30 , 2009] != []", sOut.trim());
	}

	/** Line-by-line tokenizing splits sentences and keeps the original text of each token. */
	@Test
	public void tokenizeByLine() throws Exception {
		File in = write("in.txt", "Don't go to the U.S. now!  It's 3.5 km.\nDr. Who and co\n");
		String root = tmp.getRoot().getPath();
		// "U.S.", "Dr.", "3.5" and "Don't" stay whole, while "!" and the final "." split off and
		// end sentences. Two input lines therefore give three output lines.
		Commands.TokenizeByLine(in.getPath(), root + "/out.txt", true);
		assertEquals("Don't go to the U.S. now !\nIt's 3.5 km .\nDr. Who and co\n", read(new File(root, "out.txt")));
	}

	/** TokenAll through the JFlex tokenizer and through the Perl tokenizer's script. */
	@Test(timeout = 60000)
	public void tokenAll() throws Exception {
		String root = tmp.getRoot().getPath();
		write("in/a.txt", "Hello world. I'd say so!\nSecond line\n");
		File jflex = write("jflex.conf", "sentence_split = true\nword_split = true\n");
		Commands.TokenAll(root + "/in", jflex.getPath(), root + "/jout");
		// The JFlex tokenizer splits the clitic "'d" from "I" and separates closing punctuation
		// from the word before it.
		assertEquals("Hello world .\nI 'd say so !\nSecond line\n", read(new File(root, "jout/a.txt")));
		// The script path is resolved against the directory the tests run in, and its absolute
		// form goes into the config.
		File script = new File("stubs/tokenize.pl");
		File perl = write("perl.conf", "tokenizer_class = ca.selmetor.ict.nlp.tokenizer.PerlTokenizer\nscript_file = "
				+ script.getAbsolutePath() + "\n");
		Commands.TokenAll(root + "/in", perl.getPath(), root + "/pout");
		assertEquals("Hello world .\nI 'd say so !\nSecond line\n", read(new File(root, "pout/a.txt")));
		// a script that answers line by line, on a document larger than the pipes hold
		String sLine = "one more line of a long document\n";
		// 20000 lines of 33 characters give 660,000 bytes. The 60-second timeout turns a hang into
		// a test failure rather than a stuck build.
		write("big/b.txt", String.join("", Collections.nCopies(20000, sLine)));
		File echo = write("echo.pl", "print while <STDIN>;\n");
		File echoConf = write("echo.conf", "tokenizer_class = ca.selmetor.ict.nlp.tokenizer.PerlTokenizer\nscript_file = "
				+ echo.getPath() + "\n");
		Commands.TokenAll(root + "/big", echoConf.getPath(), root + "/bout");
		// The echo script returns its input unchanged, so the output must equal the input text
		// exactly.
		assertEquals(read(new File(root, "big/b.txt")), read(new File(root, "bout/b.txt")));
	}

	/** The bag-of-words classifier learns from .cats files and writes its guesses for the test fold. */
	@Test
	public void trainClassifier() throws Exception {
		String root = tmp.getRoot().getPath();
		String[] docs = { "great food loved it", "terrible service awful", "loved the great wine",
				"awful terrible meal", "great great place", "awful food" };
		for (int i = 0; i < docs.length; i++) {
			// Even-numbered documents are labeled pos and odd ones neg, under the key "sent" that
			// the config names as gold_cats_key.
			write("bow/d" + i + ".txt", docs[i] + "\n");
			write("bow/d" + i + ".cats", "sent\t" + (i % 2 == 0 ? "pos" : "neg") + "\n");
		}
		File conf = write("bow.conf", "doc_dir = " + root + "/bow\ngold_cats_key = sent\nout_dir = " + root
				+ "/bowout\ntgt = pos\ntgt = neg\nbow\nbowlc\nverbose = 0\n");
		Commands.TrainClassifier(conf.getPath(), 0, 3, root + "/bow.model");
		// The guessed .cats files go to the config's out_dir and reuse the gold key.
		assertEquals("sent\tpos\n", read(new File(root, "bowout/d0.cats")));
		assertEquals("sent\tneg\n", read(new File(root, "bowout/d1.cats")));
	}

	/** NERClient sends files to an NERServer and prints the entities with their links. */
	@Test
	public void nerServerAnswersClient() throws Exception {
		final String root = tmp.getRoot().getPath();
		write("brat/a.txt", "John Smith visited Paris .\nMary lives in London .\n");
		write("brat/a.ann", "T1\tPER 0 10\tJohn Smith\nT2\tLOC 19 24\tParis\nT3\tPER 27 31\tMary\nT4\tLOC 41 47\tLondon\n");
		File conf = write("ner.conf", "in_prefix = " + root + "/brat\ntgt = PER\ntgt = LOC\npercep_it = 3\n"
				+ "init_wv_size = 1000\nverbose = 0\n");
		Commands.TrainTagger(conf.getPath(), 0, 1, root + "/model.txt");
		File tagConf = write("tag.conf", "tgt = PER\ntgt = LOC\nverbose = 0\nweights = " + root + "/model.txt\n");
		write("in/a.txt", "John Smith visited Paris .\n");
		final NERConfig ner = new NERConfig(tagConf.getPath());
		final MiniDictionary dict = new MiniDictionary();
		dict.loadingDictionary(write("dict.txt", "Paris\t0.8\tParis_(France)\n").getPath(), false);
		// Port 0 lets the system pick a free port, which the client reads back through
		// getLocalPort.
		final ServerSocket server = new ServerSocket(0);
		// The server side runs on its own thread and handles one accepted connection, while the
		// client runs on the test thread, so both ends make progress.
		Thread accept = new Thread(() -> {
			try {
				new NERServer(server.accept(), ner, dict, 0).run();
			} catch (IOException e) {
			}
		});
		accept.start();
		String sOut = stdout(() -> Commands.NERClient(root + "/in", server.getLocalPort(), 0));
		// Waits at most 10 seconds for the server thread before closing the listening socket.
		accept.join(10000);
		server.close();
		// Each entity line holds the id, type, offsets and text, then the mention text again and
		// its dictionary link. The PER span has no dictionary entry and ends in an empty field,
		// while Paris maps to Paris_(France). Ids in the reply start from T0.
		assertEquals("a.txt\nT0\tPER 0 10\tJohn Smith\tJohn Smith\t\nT1\tLOC 19 24\tParis\tParis\tParis_(France)\n", sOut);
	}

	/** Country words come from the shipped demonyms list and feed a string normalizer. */
	@Test
	public void countryMapperToStringNormalizer() throws Exception {
		File out = new File(tmp.getRoot(), "norm.txt");
		Commands.CountryMapperToStringNormalizer(out.getPath());
		// The normalizer file pairs each country word with its country, separated by a tab.
		assertTrue(read(out).contains("Canucks\tCanada\n"));
		assertTrue(stdout(() -> Commands.PrintCountryWords()).contains("\nCanadians\n"));
	}

	/** Entity vectors of tagged spans, their nearest neighbours and the accuracy marks. */
	@Test
	public void entityVectorsAndNeighbours() throws Exception {
		String root = tmp.getRoot().getPath();
		write("brat/a.txt", "John Smith visited Paris .\nMary lives in London .\n");
		write("brat/a.ann", "T1\tPER 0 10\tJohn Smith\nT2\tLOC 19 24\tParis\nT3\tPER 27 31\tMary\nT4\tLOC 41 47\tLondon\n");
		File conf = write("ner.conf", "in_prefix = " + root + "/brat\ntgt = PER\ntgt = LOC\npercep_it = 3\n"
				+ "init_wv_size = 1000\nverbose = 0\n");
		Commands.TrainTagger(conf.getPath(), 0, 1, root + "/model.txt");
		File tagConf = write("tag.conf", "tgt = PER\ntgt = LOC\nverbose = 0\n");
		Commands.PrintEntityVectors(tagConf.getPath(), root + "/model.txt", root + "/brat", root + "/vec.txt", "-1");
		String[] lines = read(new File(root, "vec.txt")).split("\n");
		// One vector line is written per gold span, and a.ann has four.
		assertEquals(4, lines.length);
		// Each line starts with a key: the file name, the sentence index, and the bracketed span
		// with its type between two context tokens on either side. The key is padded with %EOS% at
		// the sentence start and followed by a tab and the vector.
		assertTrue(lines[0], lines[0].startsWith("a.txt:0:.. %EOS% %EOS% [John Smith:PER] visited Paris ..\t"));
		// Using the same file on both sides makes every entity its own nearest neighbour at k = 1.
		Commands.FindKNnearestEntities(root + "/vec.txt", root + "/vec.txt", 1, root + "/knn.txt");
		// each entity's nearest neighbour is itself
		String[] knn = read(new File(root, "knn.txt")).split("\n");
		// Neighbour lines follow their query line, indented by one tab.
		assertEquals("\t" + knn[0], knn[1].substring(0, knn[0].length() + 1));
		// The response file names only the first query.
		write("resp.txt", knn[0] + "\n");
		Commands.AccuracyAnnotateKNs(root + "/knn.txt", root + "/resp.txt", root + "/g.out", root + "/r.out");
		String sGold = read(new File(root, "g.out"));
		// The gold-side output marks that query [Fine] and marks the Paris entity, which the
		// response leaves out, with [Rec].
		assertTrue(sGold.startsWith("[Fine]\t" + knn[0]));
		assertTrue(sGold.contains("[Rec]\ta.txt:0:.. Smith visited [Paris:LOC]"));
		// the trained weights put a name, not a verb, at the top for PER
		File wConf = write("w.conf", "tgt = PER\ntgt = LOC\nverbose = 0\nweights = " + root + "/model.txt\n");
		String sFill = stdout(() -> Commands.FindMaxFiller(wConf.getPath(), "PER", root + "/brat/a.txt"));
		// Either PER mention may score highest, so both are accepted.
		assertTrue(sFill, sFill.startsWith("John Smith : ") || sFill.startsWith("Mary : "));
	}

	/** Small text-file jobs: true-casing, merging, word lists, line splitting, Huffman codes, gazetteers. */
	@Test
	public void textFileUtilities() throws Exception {
		String root = tmp.getRoot().getPath();
		write("tc/f.txt", "THE PRESIDENT OF FRANCE SPOKE\nYesterday the President of France spoke\n");
		Commands.CheapTrueCase(root + "/tc", root + "/tcout");
		// The all-caps line takes its casing from the mixed-case line, so "THE" becomes "the" and
		// "PRESIDENT" becomes "President".
		assertEquals("the President of France spoke\nYesterday the President of France spoke\n", read(new File(root, "tcout/f.txt")));
		write("m1/x.txt", "old\nkept\n");
		write("m2/x.txt", "new\nignored\n");
		// The output keeps the first line of the second folder's file and the remaining lines of
		// the first folder's.
		Commands.MergeFilesAtFirstLine(root + "/m1", root + "/m2", root + "/m3");
		assertEquals("new\nkept\n", read(new File(root, "m3/x.txt")));
		Commands.MapToWordList(write("map.txt", "b\ta\nc\tb\n").getPath(), root + "/wl.txt");
		// Words from both columns of the map appear once each, sorted.
		assertEquals("a\nb\nc\n", read(new File(root, "wl.txt")));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 1500; i++) {
			sb.append(i == 0 ? "" : " ").append("w");
		}
		// 1500 words on one line come out as a 1000-word line and a 500-word line.
		Commands.SplitLongLines(write("long.txt", sb.toString()).getPath(), root + "/long.out");
		String[] parts = read(new File(root, "long.out")).split("\n");
		assertEquals(1000, parts[0].split(" ").length);
		assertEquals(500, parts[1].split(" ").length);
		Commands.HuffmanCode(write("huff.txt", "a a a b b c\n").getPath(), 0, root + "/huff.out");
		// "a" is the most frequent word (3 of 6), so after its count it gets the one-bit code 0.
		assertTrue(read(new File(root, "huff.out")).startsWith("a\t3\t0\t"));
		Commands.BuildGazetteer(root + "/gaz.txt", write("city.txt", "Paris\nNew-York\n").getPath(),
				write("name.txt", "Paris\n").getPath());
		// Each entry lists the categories named by the files it appears in, so Paris, found in
		// both the city and name lists, gets "city name"; entries are sorted.
		assertEquals("New-York\tcity\nParis\tcity name\n", read(new File(root, "gaz.txt")));
	}

	/** Sentence splitting alone ends sentences at final punctuation and keeps the word before a line break. */
	@Test
	public void tokenAllSentenceSplitOnly() throws Exception {
		String root = tmp.getRoot().getPath();
		write("sin/a.txt", "We saw the dog. It ran off fast.\n");
		File conf = write("sent.conf", "sentence_split = true\nword_split = false\n");
		Commands.TokenAll(root + "/sin", conf.getPath(), root + "/sout");
		// With word_split off, periods stay attached to their words and only sentence breaks are
		// added.
		assertEquals("We saw the dog.\nIt ran off fast.\n", read(new File(root, "sout/a.txt")));
	}
}
