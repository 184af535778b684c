/*
 * Runs the temporal-annotation Commands end to end on four generated XML records, which setUp
 * writes to a fresh temporary folder before every test. Each command reads that folder and writes
 * into its own subfolder of the temporary root. Tests that need console output run the command
 * through capture, which keeps System.out and System.err in m_out and m_err. The results are
 * checked through TLINK lines pulled out by regex, through .tlink lines, or through the printed
 * counts.
 */
package ca.selmetor.ict.nlp.structpred.ClinicalTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String m_docs;
	private String m_out;
	private String m_err;

	/**
	 * Each row makes one record, and the row count sets how many records setUp writes. Columns 0
	 * to 2 are used as problems and columns 3 and 4 as treatments.
	 */
	private static final String[][] SYMS = { { "chest pain", "fever", "cough", "aspirin", "antibiotics" },
			{ "headache", "nausea", "rash", "ibuprofen", "fluids" },
			{ "abdominal pain", "vomiting", "diarrhea", "morphine", "ondansetron" },
			{ "dyspnea", "wheezing", "edema", "lasix", "oxygen" } };

	/**
	 * One record in the xml form Document reads: E0 = E4 (same problem twice), E1 = E5, E3 given
	 * with E4, E6 with E5, E2 (with T2) before admission T0, E5 and E6 before discharge T1.
	 */
	private static String record(int k) {
		String[] s = SYMS[k];
		// The index k sets the single day digit of both date lines, which becomes the text of
		// timexes T0 and T1.
		String[] lines = { "Admission Date :", "2010-01-0" + (k + 1), "Discharge Date :", "2010-01-1" + (k + 1),
				"HISTORY OF PRESENT ILLNESS :", "The patient had " + s[0] + " and " + s[1] + " .",
				"She reported " + s[2] + " yesterday .", "Hospital Course :",
				"He was given " + s[3] + " for the " + s[0] + " .", "The " + s[1] + " resolved after " + s[4] + " ." };
		// The columns are id, index into lines, text and type. The text is located by its first
		// occurrence in that line.
		String[][] ev = { { "E0", "5", s[0], "PROBLEM" }, { "E1", "5", s[1], "PROBLEM" }, { "E2", "6", s[2], "PROBLEM" },
				{ "E3", "8", s[3], "TREATMENT" }, { "E4", "8", s[0], "PROBLEM" }, { "E5", "9", s[1], "PROBLEM" },
				{ "E6", "9", s[4], "TREATMENT" } };
		String[][] tx = { { "T0", "1", lines[1] }, { "T1", "3", lines[3] }, { "T2", "6", "yesterday" } };
		// The columns are id, from id, to id and type. SECTIME links tie each event to admission
		// T0 or discharge T1, and the TL links cover the rest.
		String[][] ln = { { "TL0", "E0", "E1", "OVERLAP" }, { "TL1", "E2", "T2", "OVERLAP" }, { "TL2", "E0", "E4", "OVERLAP" },
				{ "TL3", "E1", "E5", "OVERLAP" }, { "TL4", "E6", "E5", "OVERLAP" }, { "TL5", "E6", "E2", "AFTER" },
				{ "TL6", "E2", "E3", "BEFORE" }, { "TL7", "E3", "E4", "OVERLAP" }, { "SECTIME0", "E0", "T0", "OVERLAP" },
				{ "SECTIME1", "E1", "T0", "OVERLAP" }, { "SECTIME2", "E2", "T0", "BEFORE" },
				{ "SECTIME3", "E3", "T0", "OVERLAP" }, { "SECTIME4", "E4", "T0", "OVERLAP" },
				{ "SECTIME5", "E5", "T1", "BEFORE" }, { "SECTIME6", "E6", "T1", "BEFORE" } };
		// offs holds the character offset of each line's first character inside the CDATA text.
		int[] offs = new int[lines.length];
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
				+ "<ClinicalNarrativeTemporalAnnotation>\n<TEXT><![CDATA[\n");
		for (int i = 0, c = 1; i < lines.length; c += lines[i].length() + 1, i++) {
			offs[i] = c;
			sb.append(lines[i]).append('\n');
		}
		sb.append("]]></TEXT>\n<TAGS>\n");
		// Maps each event and timex id to its text, so the TLINK lines can fill fromText and
		// toText.
		java.util.Map<String, String> texts = new java.util.HashMap<String, String>();
		for (String[] x : ev) {
			// The start is the line's offset plus the position of the text in that line, and the
			// end adds the text's length.
			int iLine = Integer.parseInt(x[1]), iStart = offs[iLine] + lines[iLine].indexOf(x[2]);
			texts.put(x[0], x[2]);
			sb.append(String.format("<EVENT id=\"%s\" start=\"%d\" end=\"%d\" text=\"%s\" modality=\"FACTUAL\" "
					+ "polarity=\"POS\" type=\"%s\" />\n", x[0], iStart, iStart + x[2].length(), x[2], x[3]));
		}
		for (String[] x : tx) {
			int iLine = Integer.parseInt(x[1]), iStart = offs[iLine] + lines[iLine].indexOf(x[2]);
			texts.put(x[0], x[2]);
			// The val attribute simply repeats the text.
			sb.append(String.format("<TIMEX3 id=\"%s\" start=\"%d\" end=\"%d\" text=\"%s\" type=\"DATE\" val=\"%s\" "
					+ "mod=\"NA\" />\n", x[0], iStart, iStart + x[2].length(), x[2], x[2]));
		}
		for (String[] x : ln) {
			sb.append(String.format("<TLINK id=\"%s\" fromID=\"%s\" fromText=\"%s\" toID=\"%s\" toText=\"%s\" "
					+ "type=\"%s\" />\n", x[0], x[1], texts.get(x[1]), x[2], texts.get(x[2]), x[3]));
		}
		return sb.append("</TAGS>\n</ClinicalNarrativeTemporalAnnotation>\n").toString();
	}

	@Before
	public void setUp() throws Exception {
		// This runs before each test, so every test starts from unmodified records in a new
		// folder.
		File fDocs = tmp.newFolder("docs");
		for (int k = 0; k < SYMS.length; k++)
			write(new File(fDocs, "rec" + k + ".xml"), record(k));
		m_docs = fDocs.getPath();
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The path is only built here, under the temporary root, and the command creates it.
	 */
	private String out(String sName) {
		return new File(tmp.getRoot(), sName).getPath();
	}

	private interface Job {
		void run() throws Exception;
	}

	/** runs a command, keeping what it printed in m_out and m_err */
	private void capture(Job job) throws Exception {
		// The old streams are restored in finally even if the job throws. In that case m_out and
		// m_err are not updated.
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream(), bErr = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bOut, true));
		System.setErr(new PrintStream(bErr, true));
		try {
			job.run();
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		m_out = bOut.toString();
		m_err = bErr.toString();
	}

	/**
	 * The dot does not cross newlines, so each match stays on one TLINK line even with the greedy
	 * .* parts.
	 */
	private static final Pattern TLINK = Pattern.compile("<TLINK id=\"([^\"]*)\" fromID=\"([^\"]*)\" .*toID=\"([^\"]*)\" .*type=\"([^\"]*)\"");

	/** the links of an xml file as "id from to type" */
	private static List<String> links(String sXml) {
		List<String> toRet = new ArrayList<String>();
		Matcher m = TLINK.matcher(sXml);
		while (m.find())
			toRet.add(m.group(1) + " " + m.group(2) + " " + m.group(3) + " " + m.group(4));
		return toRet;
	}

	private static Set<String> ids(List<String> links) {
		Set<String> toRet = new TreeSet<String>();
		for (String s : links)
			toRet.add(s.split(" ")[0]);
		return toRet;
	}

	private static Set<String> set(String... s) {
		return new TreeSet<String>(java.util.Arrays.asList(s));
	}

	@Test
	public void loadDocAndReprintDirWriteTheDocumentBack() throws Exception {
		capture(() -> Commands.LoadDoc(new File(m_docs, "rec0.xml").getPath()));
		// The printed document must be exactly the generated XML.
		assertEquals(record(0), m_out);
		Commands.ReprintDir(m_docs, out("re"));
		assertEquals(record(2), read(new File(out("re"), "rec2.xml")));
	}

	@Test
	public void reprintFiltersKeepLocalOrSectimeLinks() throws Exception {
		Commands.ReprintLocals(m_docs, out("loc"));
		Commands.ReprintSectimes(m_docs, out("sec"));
		Commands.ReprintSecLocal(m_docs, out("secloc"));
		String sLoc = read(new File(out("loc"), "rec1.xml"));
		assertEquals(set("TL0", "TL1", "TL4", "TL7"), ids(links(sLoc)));
		// events and timexes are all kept
		assertEquals(7, sLoc.split("<EVENT ").length - 1);
		Set<String> sec = ids(links(read(new File(out("sec"), "rec1.xml"))));
		assertEquals(set("SECTIME0", "SECTIME1", "SECTIME2", "SECTIME3", "SECTIME4", "SECTIME5", "SECTIME6"), sec);
		Set<String> both = new TreeSet<String>(sec);
		both.addAll(set("TL0", "TL1", "TL4", "TL7"));
		assertEquals(both, ids(links(read(new File(out("secloc"), "rec1.xml")))));
	}

	@Test
	public void printGlobalsAndPrintGlobalDocKeepCrossSentenceNonSectimeLinks() throws Exception {
		capture(() -> Commands.PrintGlobals(new File(m_docs, "rec0.xml").getPath()));
		// PrintGlobals is expected to report the four cross-sentence non-SECTIME links, not
		// counting a line that mentions a version if one is printed. TL5 (E6 AFTER E2) appears as
		// type : from text -> to text.
		assertEquals(4, m_err.split("\n").length - (m_err.contains("version") ? 1 : 0));
		assertTrue(m_err, m_err.contains("AFTER : antibiotics -> cough"));
		Commands.PrintGlobalDoc(m_docs, out("glob"));
		assertEquals(set("TL2", "TL3", "TL5", "TL6"), ids(links(read(new File(out("glob"), "rec0.xml")))));
	}

	@Test
	public void reverseAndShuffleRenumberTheSameLinks() throws Exception {
		Commands.ReverseDir(m_docs, out("rev"));
		Commands.ShuffleDir(m_docs, out("shuf"));
		List<String> orig = links(record(3));
		List<String> rev = links(read(new File(out("rev"), "rec3.xml")));
		List<String> shuf = links(read(new File(out("shuf"), "rec3.xml")));
		assertEquals(orig.size(), rev.size());
		for (int i = 0; i < orig.size(); i++) {
			// Both outputs renumber the links TL0 onward in output order, so the ids are stripped
			// before the contents are compared.
			assertEquals("TL" + i, rev.get(i).split(" ")[0]);
			assertEquals("TL" + i, shuf.get(i).split(" ")[0]);
			// the reversed list holds the original links from last to first
			assertEquals(orig.get(orig.size() - 1 - i).replaceFirst("^\\S+", ""), rev.get(i).replaceFirst("^\\S+", ""));
		}
		Set<String> a = new HashSet<String>(), b = new HashSet<String>();
		for (String s : orig) a.add(s.replaceFirst("^\\S+", ""));
		for (String s : shuf) b.add(s.replaceFirst("^\\S+", ""));
		// The shuffled links are the same set as the original, ignoring ids.
		assertEquals(a, b);
	}

	@Test
	public void minimizeGraphKeepsTheCheapestBranching() throws Exception {
		capture(() -> Commands.MinimizeGraph(m_docs, out("mg")));
		List<String> kept = links(read(new File(out("mg"), "rec0.xml")));
		// ten extents; T1 can only be entered from the root, so nine links remain, and only the two
		// SECTIME links that reach T0 and leave T1 are worth their cost of 5
		assertEquals(9, kept.size());
		int iSec = 0;
		for (String s : kept)
			if (s.startsWith("SECTIME")) iSec++;
		assertEquals(kept.toString(), 2, iSec);
		// The eleven nodes are the ten extents plus the root.
		assertTrue(m_err.contains("Loaded graph with 11 nodes and 35 edges"));
	}

	@Test
	public void minTimeAndPrintDotKeepTheMinimalGraph() throws Exception {
		capture(() -> Commands.MinTime(m_docs, out("mt")));
		// Nine of record 0's fifteen links remain.
		assertEquals(set("TL1", "TL3", "TL4", "SECTIME0", "SECTIME1", "SECTIME2", "SECTIME3", "SECTIME4", "SECTIME5"),
				ids(links(read(new File(out("mt"), "rec0.xml")))));
		String sDot = out("rec0.dot");
		Commands.PrintDot(new File(m_docs, "rec0.xml").getPath(), sDot);
		String s = read(new File(sDot));
		// The dot graph is named after the file name without its extension.
		assertTrue(s.startsWith("digraph rec0 {"));
		// BEFORE is drawn one way, OVERLAP both ways; the implied E6 after E2 is gone
		assertTrue(s.contains("E5->T1\n") && !s.contains("T1->E5"));
		assertTrue(s.contains("E2->T2\nT2->E2\n"));
		assertFalse(s.contains("E2->E6"));
	}

	@Test
	public void printClosureAddsTheInducedLinks() throws Exception {
		capture(() -> Commands.PrintClosure(m_docs, out("close")));
		List<String> l = links(read(new File(out("close"), "rec0.xml")));
		// The closure grows record 0 from 15 to 45 links and renumbers them all with TL. E0
		// follows E2 because E2 is before T0 while E0 overlaps T0.
		assertEquals(45, l.size());
		assertTrue(l.toString(), l.contains("TL44 T0 T1 BEFORE"));
		assertTrue(l.toString(), l.contains("TL15 E0 E2 AFTER"));
	}

	@Test
	public void sectimeTrainingSetAndCounts() throws Exception {
		Commands.BuildSectimeTrainingSet(m_docs, out("st"));
		List<String> lines = Files.readAllLines(new File(out("st"), "rec0.sectime").toPath());
		// There is one line per event. Sentences are numbered from 1 and words from 0, so cough on
		// line index 6 at word 2 becomes 7:2. Its SECTIME2 BEFORE T0 gives ADM_BEFORE.
		assertEquals(7, lines.size());
		assertEquals("EVENT=\"cough\" 7:2 7:2||type=\"PROBLEM\"||modality=\"FACTUAL\"||polarity=\"POS\"||ADM_BEFORE",
				lines.get(2));
		// E6 is last, and its SECTIME6 BEFORE T1 gives DIS_BEFORE.
		assertTrue(lines.get(6).endsWith("||DIS_BEFORE"));
		capture(() -> Commands.CountTlinks(m_docs));
		// The counts are summed over all four records, so each is a multiple of four.
		assertTrue(m_out, m_out.contains("ADMISSION_LT\t12") && m_out.contains("ADMISSION_GT\t8")
				&& m_out.contains("DISCHARGE_GT\t8"));
	}

	private static double finalAcc(String sErr) {
		Matcher m = Pattern.compile("Final acc = ([0-9.]+)").matcher(sErr);
		assertTrue(sErr, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void trainSectimeAndReferenceThenTestPiecewise() throws Exception {
		String sBase = out("base");
		// The arguments are the documents, a double, the fold count, the output base and the model
		// subfolder. The 14 training items equal the events of two records at 7 each.
		capture(() -> Commands.TrainSectimePredictor(m_docs, 1.0, 2, sBase, "secmodels"));
		assertTrue(m_err.contains("Fold 1 : 14 train."));
		assertTrue(m_err, finalAcc(m_err) >= 50);
		assertTrue(new File(sBase, "secmodels/fold.1.model").length() > 0);
		// every event of the held-out record gets its predicted SECTIME link
		assertEquals(7, links(read(new File(sBase, "xml/rec2.xml"))).size());

		capture(() -> Commands.TrainReferencePredictor(m_docs, 1.0, 2, sBase, "refmodel"));
		assertTrue(m_out, m_out.contains("OTHER\t32") && m_out.contains("OVERLAP\t8"));
		assertTrue(m_err, finalAcc(m_err) >= 75);
		assertTrue(new File(sBase, "refmodel/fold.0.model").length() > 0);

		new File(sBase, "event_event").mkdirs();
		// A posterior line holds a probability, a field and a concept pair line, joined by =#=.
		// This line gives cough BEFORE aspirin, which is E2 and E3 of record 0.
		write(new File(sBase, "event_event/rec0.posterior"),
				"0.9=#=x=#=EVENT=\"cough\" 7:2 7:2||EVENT=\"aspirin\" 9:3 9:3||type=\"BEFORE\"\n");
		// both fold models are read into the one feature vocabulary
		capture(() -> Commands.TestPiecewise(m_docs, sBase, 2));
		List<String> l = links(read(new File(sBase, "xml/rec0.xml")));
		assertEquals(7, ids(l).stream().filter(s -> s.startsWith("SECTIME")).count());
		// The test expects E0 OVERLAP E4 under a GL id, while the posterior's E2 BEFORE E3 comes
		// out under a TL id.
		assertTrue(l.toString(), l.contains("GL0 E0 E4 OVERLAP"));
		assertTrue(l.toString(), l.stream().anyMatch(s -> s.endsWith(" E2 E3 BEFORE") && s.startsWith("TL")));
	}

	@Test
	public void trainAfterPredictorUsesTheRuleFile() throws Exception {
		String sBase = out("after");
		new File(sBase).mkdirs();
		// A rule line holds a category, a tab, then two semicolon-separated phrase lists.
		write(new File(sBase, "SemanticallyRelatedEventPhrases.v1.txt"), "OVERLAP\tfever;nausea\tfever;nausea\n");
		capture(() -> Commands.TrainAfterPredictor(m_docs, 1.0, 2, sBase, "aftmodels"));
		assertTrue(m_err.contains("Loaded 1 rules"));
		// BIAS, the rule's category and its number, each conjoined with the four categories
		assertTrue(m_out, m_out.contains("BEFORE\t8") && m_out.contains("12 features"));
		// The 36 training items match two records with 18 cross-sentence event pairs each.
		assertTrue(m_err.contains("Fold 1 : 36 train."));
		assertTrue(new File(sBase, "aftmodels/fold.1.model").length() > 0);
	}

	@Test
	public void tlinkFilesMinimizeCloseWrapAndEvaluate() throws Exception {
		Commands.PrintTlinks(m_docs, out("tl"));
		List<String> tl = Files.readAllLines(new File(out("tl"), "rec0.xml.tlink").toPath());
		assertEquals(15, tl.size());
		assertEquals("EVENT=\"cough\" 7:2 7:2||TIMEX3=\"yesterday\" 7:3 7:3||type=\"OVERLAP\"", tl.get(1));
		// the documents' own links, SECTIME ones included, score full marks
		capture(() -> Commands.EvaluateTLink(m_docs, out("tl")));
		// 60 is 15 links in each of four records.
		assertTrue(m_err, m_err.contains("Right=60 Resp=60 Gold=60"));
		capture(() -> {
			Commands.MinimizeTLinks(m_docs, out("tl"), out("min"));
			Commands.CloseTLinks(m_docs, out("tl"), out("close"));
		});
		// Minimizing and closing give the same counts as MinTime (9) and PrintClosure (45).
		assertTrue(m_err.contains("Minimized rec0.xml from 15 to 9") && m_err.contains("Closed rec0.xml from 15 to 45"));
		assertEquals(45, Files.readAllLines(new File(out("close"), "rec0.xml.tlink").toPath()).size());
		Commands.XmlWrap(m_docs, out("min"), out("wrap"));
		List<String> l = links(read(new File(out("wrap"), "rec0.xml")));
		assertEquals(9, l.size());
		assertEquals("TL0", l.get(0).split(" ")[0]);
		// the minimal graph scores full marks against the gold documents
		capture(() -> Commands.EvaluateDocs(m_docs, out("wrap")));
		// 36 is 9 minimal links in each of four records.
		assertTrue(m_err, m_err.contains("Final : recall  36 / 36 = 1.0000; precision 36 / 36 = 1.0000"));
		// dropping the links of one record loses its minimal links from recall
		write(new File(out("wrap"), "rec0.xml"), record(0).replaceAll("<TLINK id=\"TL[0-9]\".*\n", ""));
		capture(() -> Commands.EvaluateDocs(m_docs, out("wrap")));
		assertFalse(m_err, m_err.contains("rec0.xml : recall  9 / 9"));
	}

	@Test
	public void linkCandidatesAreEvaluatedAgainstGold() throws Exception {
		Commands.PrintLinkCandidates(m_docs, out("cand"));
		List<String> c = Files.readAllLines(new File(out("cand"), "rec0.xml.tlink").toPath());
		// 7 events over 4 sentences: 21 pairs less the 3 within a sentence
		assertEquals(18, c.size());
		// The two chest pain events are E0 and E4, linked by TL2.
		assertTrue(c.contains("EVENT=\"chest pain\" 6:3 6:4||EVENT=\"chest pain\" 9:6 9:7||type=\"OVERLAP\""));
		assertTrue(c.contains("EVENT=\"cough\" 7:2 7:2||EVENT=\"antibiotics\" 10:4 10:4||type=\"BEFORE\""));
		capture(() -> Commands.EvaluateTLink(m_docs, out("cand")));
		// the four labelled candidates per record match gold
		assertTrue(m_err, m_err.contains("Right=16 Resp=72 Gold=60"));
	}

	@Test
	public void selectAndLinkStatsGoByIdPrefix() throws Exception {
		Commands.Select(m_docs, "only", "SECTIME", out("only"));
		Commands.Select(m_docs, "allbut", "SECTIME", out("allbut"));
		// Record 1 has 7 SECTIME links and 8 TL links.
		assertEquals(7, links(read(new File(out("only"), "rec1.xml"))).size());
		assertEquals(8, links(read(new File(out("allbut"), "rec1.xml"))).size());
		capture(() -> Commands.LinkStats(out("allbut")));
		// The stats are grouped by the first two letters of the link id. With SECTIME links
		// filtered out, no SE line is expected.
		assertTrue(m_out, m_out.contains("rec1.xml    TL:  8"));
		assertFalse(m_out, m_out.contains("SE:"));
	}

	@Test
	public void afterAndReferencePredictorsTrainWithADocumentWithoutCandidates() throws Exception {
		// rec4 keeps only E0 and E1, which share a sentence, so it has no cross-sentence candidates
		write(new File(m_docs, "rec4.xml"), record(0).replaceAll("<EVENT id=\"E[2-6]\".*\n|<TLINK .*ID=\"E[2-6]\".*\n", ""));
		String sBase = out("after");
		new File(sBase).mkdirs();
		write(new File(sBase, "SemanticallyRelatedEventPhrases.v1.txt"), "OVERLAP\tfever;nausea\tfever;nausea\n");
		capture(() -> Commands.TrainAfterPredictor(m_docs, 1.0, 2, sBase, "aftmodels"));
		assertTrue(new File(sBase, "aftmodels/fold.1.model").length() > 0);
		capture(() -> Commands.TrainReferencePredictor(m_docs, 1.0, 2, sBase, "refmodel"));
		assertTrue(new File(sBase, "refmodel/fold.1.model").length() > 0);
	}
}
