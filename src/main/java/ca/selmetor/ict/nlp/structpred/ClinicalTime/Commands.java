/*
 * Static command entry points over clinical temporal-annotation documents: each reads one file or
 * a directory of Documents, filters, reorders, reduces or closes their temporal links, and writes
 * XML, one-link-per-line ".tlink" files, or statistics. Many commands share one pattern: create
 * the output directory if absent, build a fresh Document from the input's name and sentences, copy
 * every event and timex, then add only the chosen links before saving under the input's name.
 * Other commands train or apply predictors and score response links against gold ones. No command
 * keeps state between calls, so each can be run alone in any order.
 */
package ca.selmetor.ict.nlp.structpred.ClinicalTime;

import ca.selmetor.ict.nlp.structpred.ClinicalTime.Document.Event;
import ca.selmetor.ict.nlp.structpred.ClinicalTime.Document.Extent;
import ca.selmetor.ict.nlp.structpred.ClinicalTime.Document.TLink;
import ca.selmetor.ict.nlp.structpred.ClinicalTime.Document.Timex;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PairSndComparer;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Graph.AdjacencyList;
import ca.selmetor.ict.nlp.structpred.Common.Graph.Edge;
import ca.selmetor.ict.nlp.structpred.Common.Graph.Edmonds;
import ca.selmetor.ict.nlp.structpred.Common.Graph.Node;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Math.PrecRec;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Commands {

	/**
	 * Parses one document and echoes it as XML on standard output, which shows how the parser and
	 * writer round-trip a file.
	 */
	public static void LoadDoc(String sFile) {
		Document d = new Document(sFile);
		d.saveToXml(System.out);
	}

	/**
	 * Rewrites every document of the input directory unchanged, one output file per document under
	 * the same name; mkdirs runs first so the per-file streams have a parent directory.
	 */
	public static void ReprintDir(String sInDir, String sOutDir) throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sInDir)) {
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, d.name()).getPath());
			d.saveToXml(out);
			out.close();
		}
	}

	/**
	 * Keeps only intra-sentence links: a link survives when both ends carry the same sentence id,
	 * so a link between sentences 3 and 4 is dropped while events and timexes are all kept.
	 */
	public static void ReprintLocals(String sInDir, String sOutDir) throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sInDir)) {
			Document dOut = new Document(d.name(), d.sentences());
			for (Event e : d.events()) dOut.addEvent(e);
			for (Timex t : d.timexes()) dOut.addTimex(t);
			for (Document.TLink l : d.tlinks()) {
				if (l.from().sentId() == l.to().sentId()) {
					dOut.addTlink(l);
				}
			}
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, d.name()).getPath());
			dOut.saveToXml(out);
			out.close();
		}
	}

	/**
	 * Keeps only links whose id begins with "SECTIME"; the prefix test is case-sensitive, so an id
	 * spelled "Sectime1" would be dropped.
	 */
	public static void ReprintSectimes(String sInDir, String sOutDir) throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sInDir)) {
			Document dOut = new Document(d.name(), d.sentences());
			for (Event e : d.events()) dOut.addEvent(e);
			for (Timex t : d.timexes()) dOut.addTimex(t);
			for (Document.TLink l : d.tlinks()) {
				if (l.id().startsWith("SECTIME")) {
					dOut.addTlink(l);
				}
			}
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, d.name()).getPath());
			dOut.saveToXml(out);
			out.close();
		}
	}

	/**
	 * Keeps the union of the two filters above: a link passes if it is a SECTIME link or lies
	 * within one sentence, and a link meeting both is added once.
	 */
	public static void ReprintSecLocal(String sInDir, String sOutDir) throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sInDir)) {
			Document dOut = new Document(d.name(), d.sentences());
			for (Event e : d.events()) dOut.addEvent(e);
			for (Timex t : d.timexes()) dOut.addTimex(t);
			for (Document.TLink l : d.tlinks()) {
				if (l.id().startsWith("SECTIME") || l.from().sentId() == l.to().sentId()) {
					dOut.addTlink(l);
				}
			}
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, d.name()).getPath());
			dOut.saveToXml(out);
			out.close();
		}
	}

	/**
	 * Reports to standard error the cross-sentence links that are not section-time links, the
	 * complement of what ReprintSecLocal keeps, except that the SECTIME test here goes through
	 * isSectime rather than the id prefix.
	 */
	public static void PrintGlobals(String sFile) {
		Document d = new Document(sFile);
		for (TLink l : d.tlinks()) {
			if (!l.isSectime(d) && l.from().sentId() != l.to().sentId()) {
				System.err.println(l + " : " + l.from().text() + " -> " + l.to().text());
			}
		}
	}

	/**
	 * Writes the links in reverse order and renumbers them from TL0, so the last input link
	 * becomes TL0; ends and types are copied unchanged, only ids and order change.
	 */
	public static void ReverseDir(String sInDir, String sOutDir) throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sInDir)) {
			Document dOut = new Document(d.name(), d.sentences());
			for (Event e : d.events()) dOut.addEvent(e);
			for (Timex t : d.timexes()) dOut.addTimex(t);
			List<TLink> links = new ArrayList<TLink>(d.tlinks());
			Collections.reverse(links);
			int iIndex = 0;
			for (TLink l : links) {
				dOut.addTlink(new TLink("TL" + iIndex++, l.from(), l.to(), l.type()));
			}
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, d.name()).getPath());
			dOut.saveToXml(out);
			out.close();
		}
	}

	/**
	 * Like ReverseDir but in a random order from Collections.shuffle with its default randomness,
	 * so two runs give different orders and different TL ids for the same link.
	 */
	public static void ShuffleDir(String sInDir, String sOutDir) throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sInDir)) {
			Document dOut = new Document(d.name(), d.sentences());
			for (Event e : d.events()) dOut.addEvent(e);
			for (Timex t : d.timexes()) dOut.addTimex(t);
			List<TLink> links = new ArrayList<TLink>(d.tlinks());
			Collections.shuffle(links);
			int iIndex = 0;
			for (TLink l : links) {
				dOut.addTlink(new TLink("TL" + iIndex++, l.from(), l.to(), l.type()));
			}
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, d.name()).getPath());
			dOut.saveToXml(out);
			out.close();
		}
	}

	/**
	 * Reduces each document's links to a minimum branching: extents become nodes, links become
	 * weighted directed edges, and only links whose edges survive Edmonds' algorithm are written
	 * out.
	 */
	public static void MinimizeGraph(String sInDir, String sOutDir) throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sInDir)) {
			// Both vocabularies map objects to dense indices; the link index is stored as the edge
			// code so a surviving edge can be turned back into its TLink.
			IVocab<TLink> linkVoc = new Vocabulary<TLink>();
			IVocab<Extent> extentVoc = new Vocabulary<Extent>();

			List<Node> nodes = new ArrayList<Node>();
			System.err.println("Minimizing " + d.name());
			Document dOut = new Document(d.name(), d.sentences());
			for (Event e : d.events()) dOut.addEvent(e);
			for (Timex t : d.timexes()) dOut.addTimex(t);
			AdjacencyList g = new AdjacencyList();
			for (Document.TLink l : d.tlinks()) {
				int iLink = linkVoc.lookupIndex(l);
				int iFrom = extentVoc.lookupIndex(l.from());
				int iTo = extentVoc.lookupIndex(l.to());
				// The extent index can exceed the current node count by a new extent, so the list
				// is grown until it holds a node at that index; both loops keep node position
				// equal to extent index.
				while (iFrom >= nodes.size()) {
					nodes.add(new Node(nodes.size(), nodes.size()));
				}
				while (iTo >= nodes.size()) {
					nodes.add(new Node(nodes.size(), nodes.size()));
				}
				// SECTIME links cost 5 against 1 for others, so the branching prefers ordinary
				// links when both can reach a node.
				double dCost = 1.0;
				if (l.id().startsWith("SECTIME")) dCost = 5;
				// OVERLAP yields edges both ways, BEFORE points from the later end to the earlier,
				// AFTER from the first end to the second; any other type adds no edge and so never
				// reaches the output.
				if (l.type().equals("OVERLAP")) {
					g.addEdge(nodes.get(iFrom), nodes.get(iTo), dCost, iLink);
					g.addEdge(nodes.get(iTo), nodes.get(iFrom), dCost, iLink);
				} else if (l.type().equals("BEFORE")) {
					g.addEdge(nodes.get(iTo), nodes.get(iFrom), dCost, iLink);
				} else if (l.type().equals("AFTER")) {
					g.addEdge(nodes.get(iFrom), nodes.get(iTo), dCost, iLink);
				}
			}
			// artificial root with expensive edges to every node, so a branching always exists
			Node root = new Node(nodes.size(), -1);
			for (Node n : nodes) {
				// The root edge costs the number of real nodes, e.g. 3 with three extents, which
				// is already cheaper than one SECTIME edge at 5.
				g.addEdge(root, n, nodes.size(), -1);
			}
			// The root is appended only after the loop, so it gets no edge to itself.
			nodes.add(root);
			System.err.printf("Loaded graph with %s nodes and %s edges%n", nodes.size(),
					g.getAllEdges().size());
			Edmonds mst = new Edmonds();
			AdjacencyList gMST = mst.getMinBranching(root, g);
			for (Edge e : gMST.getAllEdges()) {
				System.err.println(e);
				// edges from the artificial root carry no link
				if (e.code != -1) dOut.addTlink(linkVoc.lookup(e.code));
			}
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, dOut.name()).getPath());
			dOut.saveToXml(out);
			out.close();
		}
	}

	/**
	 * Copies all links into a fresh document and lets Document.minimize reduce them, instead of
	 * the explicit branching used by MinimizeGraph.
	 */
	public static void MinTime(String sInDir, String sOutDir) throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sInDir)) {
			System.err.println("Minimizing " + d.name());
			Document dOut = new Document(d.name(), d.sentences());
			for (Event e : d.events()) dOut.addEvent(e);
			for (Timex t : d.timexes()) dOut.addTimex(t);
			for (TLink l : d.tlinks()) {
				dOut.addTlink(l);
			}
			dOut.minimize();
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, dOut.name()).getPath());
			dOut.saveToXml(out);
			out.close();
		}
	}

	/**
	 * Minimizes a single document's links before writing them as a dot graph, so the drawing shows
	 * the reduced graph rather than every annotated link.
	 */
	public static void PrintDot(String sInFile, String sOutFile) throws IOException {
		Document d = new Document(sInFile);
		PrintStream out = ItWriter.getOutStream(sOutFile);
		d.minimize();
		d.saveToDot(out);
		out.close();
	}

	/**
	 * Replaces each document's links with their closure in place and writes the result; the input
	 * Document objects are modified, not copied.
	 */
	public static void PrintClosure(String sInDir, String sOutDir) throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sInDir)) {
			System.err.println("Closing " + d.name());
			d.takeClosure();
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, d.name()).getPath());
			d.saveToXml(out);
			out.close();
		}
	}

	/**
	 * Writes one ".sectime" file of training example strings per document, named by swapping the
	 * document's extension, using a predictor built on the "secmodels" name.
	 */
	public static void BuildSectimeTrainingSet(String sDocDir, String sOutDir)
			throws IOException {
		SecTimePredictor pred = new SecTimePredictor("secmodels");
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sDocDir)) {
			List<String> examples = pred.trainingStrings(d);
			String sOut =
					new File(fOutDir, WordUtils.changeExtension(d.name(), "sectime"))
							.getAbsolutePath();
			ItWriter.write(examples, sOut);
		}
	}

	/**
	 * Counts SECTIME links by anchor kind and by position relative to the hospital-course line,
	 * and checks that the SECTIME anchors are exactly the event ids.
	 */
	public static void CountTlinks(String sDocDir) {
		Counter<String> counts = new Counter<String>();
		for (Document d : Document.collection(sDocDir)) {
			int iCourseLine = d.getHospitalCourseLine();
			String sAdmission = d.admissionID();
			String sDischarge = d.dischargeID();
			int iMaxAdm = 0;
			int iMinDis = d.length();
			Set<String> events = new HashSet<String>();
			for (Document.Event e : d.events()) {
				events.add(e.id());
			}
			Set<String> sectimeAnchors = new HashSet<String>();
			for (Document.TLink link : d.tlinks()) {
				String sRec = "";
				// Unlike the Reprint filters, this prefix test upper-cases the id first, so
				// "sectime" ids count as well.
				if (link.id().toUpperCase().startsWith("SECTIME")) {
					sectimeAnchors.add(link.from().id());
					if (link.to().id().equals(sAdmission)) {
						sRec += "ADMISSION";
						iMaxAdm = Math.max(link.from().sentId(), iMaxAdm);
					} else if (link.to().id().equals(sDischarge)) {
						sRec += "DISCHARGE";
						iMinDis = Math.min(link.from().sentId(), iMinDis);
					} else {
						sRec += "OTHER";
						System.out.println("Error with " + link + " in doc " + d.name()
								+ " couldn't find " + sAdmission + " or " + sDischarge);
					}
					// Keys join anchor kind and position, e.g. a link to the discharge id from
					// sentence 12 with the course line at 10 counts under "DISCHARGE_GT".
					if (link.from().sentId() < iCourseLine) {
						sRec += "_LT";
					} else if (link.from().sentId() == iCourseLine) {
						sRec += "_EQ";
					} else {
						sRec += "_GT";
					}
					counts.increment(sRec);
				}
			}
			// Set equality ignores order and duplicates; on a mismatch both differences are
			// printed, events without a SECTIME link with their extents, and SECTIME sources that
			// are not events.
			if (!events.equals(sectimeAnchors)) {
				System.err.println("Warning: doc " + d.name() + " has mismatching events "
						+ events.size() + " and sectime anchors "
						+ sectimeAnchors.size());
				Set<String> eventMinusAnchor = new HashSet<String>(events);
				eventMinusAnchor.removeAll(sectimeAnchors);
				System.err.println("E-A = " + eventMinusAnchor);
				for (String id : eventMinusAnchor) {
					System.err.println(d.getExtent(id));
				}
				Set<String> anchorMinusEvent = new HashSet<String>(sectimeAnchors);
				anchorMinusEvent.removeAll(events);
				System.err.println("A-E = " + anchorMinusEvent);
			}
		}
		System.out.println(counts.prettyPrint());
	}

	/**
	 * Thin wrapper: builds a SecTimePredictor under the given model name and trains it on all
	 * documents with regularization dC over iNumFolds folds, writing into sOutDir.
	 */
	public static void TrainSectimePredictor(String sDocDir, double dC, int iNumFolds,
			String sOutDir, String sModelName) throws IOException {
		SecTimePredictor pred = new SecTimePredictor(sModelName);
		pred.train(Document.collection(sDocDir), dC, iNumFolds, sOutDir);
	}

	public static void TrainReferencePredictor(String sDocDir, double dC, int iNumFolds,
			String sOutDir, String sModelName) throws IOException {
		ReferenceTlinkPredictor pred = new ReferenceTlinkPredictor(sModelName);
		pred.train(Document.collection(sDocDir), dC, iNumFolds, sOutDir);
	}

	/**
	 * Unlike the other two trainers, the output directory goes to the constructor here and not to
	 * train.
	 */
	public static void TrainAfterPredictor(String sDocDir, double dC, int iNumFolds,
			String sOutDir, String sModelName) throws IOException {
		AfterTlinkPredictor pred = new AfterTlinkPredictor(sOutDir, sModelName);
		pred.train(Document.collection(sDocDir), dC, iNumFolds);
	}

	/**
	 * Replaces each document's links with those read from its ".tlink" file, minimizes them and
	 * writes the survivors back as ".tlink" lines; every read link gets the id "FAKE", as ids are
	 * not part of the written line.
	 */
	public static void MinimizeTLinks(String sDocDir, String sTlinkDirIn,
			String sTlinkDirOut) throws IOException {
		File fOutDir = new File(sTlinkDirOut);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sDocDir)) {
			d.clearTlinks();
			for (String sLine : new FileEnum(new File(sTlinkDirIn,
					d.name() + ".tlink").getPath())) {
				TLink l = d.buildTlink("FAKE", sLine);
				d.addTlink(l);
			}
			int iOldSize = d.tlinks().size();
			d.minimize();
			int iNewSize = d.tlinks().size();
			System.err.println("Minimized " + d.name() + " from " + iOldSize + " to "
					+ iNewSize);
			PrintStream out =
					ItWriter.getOutStream(new File(fOutDir, d.name() + ".tlink").getPath());
			for (TLink l : d.tlinks()) {
				out.println(l.dotTlink());
			}
			out.close();
		}
	}

	/**
	 * Same flow as MinimizeTLinks, but the links are closed instead of minimized, so the printed
	 * count grows rather than shrinks.
	 */
	public static void CloseTLinks(String sDocDir, String sTlinkDirIn,
			String sTlinkDirOut) throws IOException {
		File fOutDir = new File(sTlinkDirOut);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sDocDir)) {
			d.clearTlinks();
			for (String sLine : new FileEnum(new File(sTlinkDirIn,
					d.name() + ".tlink").getPath())) {
				TLink l = d.buildTlink("FAKE", sLine);
				d.addTlink(l);
			}
			int iOldSize = d.tlinks().size();
			d.takeClosure();
			int iNewSize = d.tlinks().size();
			System.err.println("Closed " + d.name() + " from " + iOldSize + " to "
					+ iNewSize);
			PrintStream out =
					ItWriter.getOutStream(new File(fOutDir, d.name() + ".tlink").getPath());
			for (TLink l : d.tlinks()) {
				out.println(l.dotTlink());
			}
			out.close();
		}
	}

	/**
	 * Turns ".tlink" line files back into XML documents, replacing existing links and numbering
	 * the read ones TL0, TL1 and so on in file order.
	 */
	public static void XmlWrap(String sDocDir, String sTlinkDir, String sDocOut)
			throws IOException {
		File fOutDir = new File(sDocOut);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sDocDir)) {
			d.clearTlinks();
			int iIndex = 0;
			for (String sLine : new FileEnum(new File(sTlinkDir,
					d.name() + ".tlink").getPath())) {
				TLink l = d.buildTlink("TL" + iIndex++, sLine);
				d.addTlink(l);
			}
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, d.name()).getPath());
			d.saveToXml(out);
			out.close();
		}
	}

	/**
	 * Scores response documents against gold ones by minimal-graph matching: each side's graph is
	 * minimized, and a minimal link counts as matched when it lies in the other side's closure.
	 */
	public static void EvaluateDocs(String sGoldDir, String sRespDir) {
		int iRecallMatch = 0;
		int iRecallToMatch = 0;
		int iPrecMatch = 0;
		int iPrecToMatch = 0;
		// PairEnum pairs the two collections by position, so both directories must list the same
		// documents in the same order; the assert checks the names only when assertions are
		// enabled.
		for (Pair<Document, Document> pdd : PairEnum.of(
				Document.collection(sGoldDir), Document.collection(sRespDir))) {
			assert (pdd.fst.name().equals(pdd.snd.name()));
			SimpleTimeGraph gGold = new SimpleTimeGraph(pdd.fst.tlinks());
			SimpleTimeGraph gResp = new SimpleTimeGraph(pdd.snd.tlinks());
			gGold.computeMinimalGraph(pdd.fst);
			gResp.computeMinimalGraph(pdd.snd);
			Pair<Integer, Integer> pMinMatchRecall = gGold.minInClosure(gResp);
			Pair<Integer, Integer> pMinMatchPrecision = gResp.minInClosure(gGold);
			iPrecToMatch += pMinMatchPrecision.fst;
			iPrecMatch += pMinMatchPrecision.snd;
			iRecallToMatch += pMinMatchRecall.fst;
			iRecallMatch += pMinMatchRecall.snd;
			// Per-document scores divide in double arithmetic, so a document with no minimal links
			// prints NaN instead of throwing.
			double recall = ((double) pMinMatchRecall.snd) / pMinMatchRecall.fst;
			double prec =
					((double) pMinMatchPrecision.snd) / pMinMatchPrecision.fst;
			System.err
					.printf(
							"%s : recall  %s / %s = %1.4f; precision %s / %s = %1.4f; f-measure = %1.4f%n",
							pdd.fst.name(), pMinMatchRecall.snd, pMinMatchRecall.fst,
							recall, pMinMatchPrecision.snd, pMinMatchPrecision.fst, prec,
							2 * prec * recall / (prec + recall));
		}
		// The final line micro-averages by summing matched and total counts over all documents
		// before dividing, so larger documents weigh more than in a mean of the per-document
		// scores.
		double recall = ((double) iRecallMatch) / iRecallToMatch;
		double prec =
				((double) iPrecMatch) / iPrecToMatch;
		System.err
		.printf(
				"%s : recall  %s / %s = %1.4f; precision %s / %s = %1.4f; f-measure = %1.4f%n",
				"Final", iRecallMatch, iRecallToMatch,
				recall, iPrecMatch, iPrecToMatch, prec,
				2 * prec * recall / (prec + recall));
	}

	/**
	 * Micro-averaged precision and recall of response ".tlink" files against the documents' own
	 * links, comparing links as set members.
	 */
	public static void EvaluateTLink(String sDocDir, String sTlinkDir) {
		PrecRec pr = new PrecRec();
		for (Document d : Document.collection(sDocDir)) {
			List<TLink> gold = new ArrayList<TLink>();
			for (TLink l : d.tlinks()) {
				// Gold and response links are both normalized before being placed in HashSets, so
				// that matching works on the normalized form. Gold links take the response's id,
				// so SECTIME links are normalized alike on both sides.
				TLink n = new TLink("FAKE", l.from(), l.to(), l.type());
				n.normalize();
				gold.add(n);
			}
			List<TLink> resp = new ArrayList<TLink>();
			for (String sLine : new FileEnum(new File(sTlinkDir,
					d.name() + ".tlink").getPath())) {
				TLink l = d.buildTlink("FAKE", sLine);
				// Checks that parsing and reprinting a line is lossless; only active when
				// assertions are enabled.
				assert sLine.equals(l.dotTlink()) : "Weird "+sLine+" != "+l.dotTlink();
				l.normalize();
				resp.add(l);
			}
			// Converting to HashSets drops duplicates, so a link repeated in a file counts once on
			// either side.
			pr.addSet(new HashSet<TLink>(gold), new HashSet<TLink>(resp));
		}
		System.err.println(pr.microRecord() + " : " + pr.microScore());
	}

	/**
	 * Lists every cross-sentence event pair as a candidate link, labelled with its gold type when
	 * one exists and with an empty type otherwise.
	 */
	public static void PrintLinkCandidates(String sDocDir, String sOutDir)
			throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sDocDir)) {
			Map<String, String> index = new HashMap<String, String>();
			for (TLink l : d.tlinks()) {
				// Normalizing mutates the document's own links; it brings them to the same form as
				// the candidates so their signatures match in the index.
				l.normalize();
				index.put(TLink.sig(l), l.type());
			}
			List<TLink> links = new ArrayList<TLink>();
			for (Event e1 : d.events()) {
				for (Event e2 : d.events()) {
					// compareTo below zero keeps one ordering of each pair, so events A and B in
					// sentences 1 and 2 give one candidate, not two; same-sentence pairs are
					// skipped.
					if (e1.compareTo(e2) < 0 && e1.sentId() != e2.sentId()) {
						String sType = index.get(TLink.sig(e1, e2));
						if (sType == null)
							sType = "";
						links.add(new TLink("FAKE", e1, e2, sType));
					}
				}
			}
			PrintStream out =
					ItWriter.getOutStream(new File(fOutDir, d.name() + ".tlink").getPath());
			for (TLink l : links) {
				out.println(l.dotTlink());
			}
			out.close();
		}
	}

	/**
	 * Writes documents holding only cross-sentence, non-SECTIME links, the same selection
	 * PrintGlobals prints; the list is copied first because clearTlinks empties the collection
	 * being filtered.
	 */
	public static void PrintGlobalDoc(String sDocDir, String sOutDir)
			throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sDocDir)) {
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, d.name()).getPath());
			List<TLink> oldlinks = new ArrayList<TLink>(d.tlinks());
			d.clearTlinks();
			for (TLink l : oldlinks) {
				if (!l.isSectime(d) && l.from().sentId() != l.to().sentId()) {
					d.addTlink(l);
				}
			}
			d.saveToXml(out);
			out.close();
		}
	}

	/**
	 * Dumps each document's links as ".tlink" lines, the format MinimizeTLinks, CloseTLinks,
	 * XmlWrap and EvaluateTLink read back.
	 */
	public static void PrintTlinks(String sDocDir, String sOutDir)
			throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document d : Document.collection(sDocDir)) {
			PrintStream out =
					ItWriter.getOutStream(new File(fOutDir, d.name() + ".tlink").getPath());
			for (TLink l : d.tlinks()) {
				out.println(l.dotTlink());
			}
			out.close();
		}
	}

	/**
	 * Keeps links whose id starts with sPrefix when sOp is anything other than "allbut", and keeps
	 * the rest when it is "allbut"; with prefix "SECTIME", "allbut" keeps every non-SECTIME link.
	 */
	public static void Select(String sDocDir, String sOp, String sPrefix, String sOutDir)
			throws IOException {
		File fOutDir = new File(sOutDir);
		if (!fOutDir.exists()) fOutDir.mkdirs();
		boolean bOnly = true;
		if (sOp.equals("allbut")) bOnly = false;
		for (Document d : Document.collection(sDocDir)) {
			List<TLink> oldLinks = new ArrayList<TLink>(d.tlinks());
			d.clearTlinks();
			for (TLink l : oldLinks) {
				if ((bOnly && l.id().startsWith(sPrefix)) ||
						(!bOnly && !l.id().startsWith(sPrefix))) {
					d.addTlink(l);
				}
			}
			PrintStream out = ItWriter.getOutStream(new File(fOutDir, d.name()).getPath());
			d.saveToXml(out);
			out.close();

		}
	}

	/**
	 * Builds test documents in stages: stripped copies of the input get section-time links, then
	 * reference-predictor links and posterior-file links, all ranked by score before being added
	 * and written as XML under sBaseDir/xml.
	 */
	public static void TestPiecewise(String sDocDir, String sBaseDir, int iNumFolds)
			throws IOException {
		List<Document> docsIn = Document.collection(sDocDir);
		List<Document> docsOut = new ArrayList<Document>();
		for (Document d : docsIn) {
			Document dOut = new Document(d.name(), d.sentences());
			for (Event e : d.events()) dOut.addEvent(e);
			for (Timex t : d.timexes()) dOut.addTimex(t);
			docsOut.add(dOut);
		}
		// One counter serves all documents so every generated TL id is unique across the whole
		// run.
		int iId = 0;
		SecTimePredictor stp = new SecTimePredictor("secmodels");
		stp.augmentTestDocs(docsOut, iNumFolds, sBaseDir);
		List<File> tlinkdirs = Arrays.asList();
		for (Document dOut : docsOut) {
			for (File fDir : tlinkdirs) {
				System.err.println("Adding " + fDir.getName() + " to " + dOut.name());
				File fFile = new File(fDir, dOut.name() + ".tlink");
				if (fFile.exists()) {
					for (String sLine : new FileEnum(fFile.getPath())) {
						TLink link = dOut.buildTlink("TL" + iId++, sLine);
						if (link != null) dOut.addTlink(link);
					}
				} else {
					System.err.println("Warning: missing file " + fFile.getPath());
				}
			}
		}
		List<File> posteriors = Arrays.asList(
				new File(sBaseDir, "event_event"), new File(sBaseDir, "event_timex"));
		ReferenceTlinkPredictor rtp = new ReferenceTlinkPredictor("refmodel");
		// primeForTest must run before testLinks, which reads per-document predictions under
		// sBaseDir.
		rtp.primeForTest(docsOut, iNumFolds, sBaseDir);
		for (Document dOut : docsOut) {
			Set<String> notOrphans = new HashSet<String>();
			List<Pair<TLink, Double>> links = new ArrayList<Pair<TLink, Double>>();
			for (Pair<TLink, Double> l : rtp.testLinks(dOut, sBaseDir)) {
				links.add(l);
				notOrphans.add(l.fst.to().id());
				notOrphans.add(l.fst.from().id());
			}
			for (File fDir : posteriors) {
				File fFile = new File(fDir, WordUtils.changeExtension(dOut.name(),
						"posterior"));
				if (fFile.exists()) {
					for (String sLine : new FileEnum(fFile.getPath())) {
						// posterior lines: score =#= ... =#= tlink
						String[] rgsToks = sLine.split("=#=");
						// Token 0 holds the score and token 2 the link; a line with fewer than
						// three tokens throws ArrayIndexOutOfBoundsException, and a link the
						// document cannot build is skipped.
						TLink link = dOut.buildTlink("TL" + iId++, rgsToks[2]);
						if (link != null) {
							links.add(Pair.of(link, Double.parseDouble(rgsToks[0])));
							notOrphans.add(link.to().id());
							notOrphans.add(link.from().id());
						}
					}
				} else {
					System.err.println("Warning: missing file " + fFile.getPath());
				}
			}
			// Sorts by score in descending order, so higher-scoring links are added first.
			Collections.sort(links,
					Collections.reverseOrder(new PairSndComparer<TLink, Double>()));
			for (Pair<TLink, Double> pld : links.subList(0, links.size())) {
				dOut.addTlink(pld.fst);
			}
		}
		File fOutDir = new File(sBaseDir, "xml");
		if (!fOutDir.exists()) fOutDir.mkdirs();
		for (Document dOut : docsOut) {
			System.err.println(dOut.name());
			PrintStream ps = ItWriter.getOutStream(new File(fOutDir, dOut.name()).getPath());
			dOut.saveToXml(ps);
			ps.close();
		}
	}

	/**
	 * Prints one row per document with link counts keyed by the first two characters of the link
	 * id, e.g. "SE" for SECTIME ids.
	 */
	public static void LinkStats(String sDocDir) {
		// The first pass gathers every prefix into a sorted TreeSet so every row lists the same
		// columns in the same order; ids shorter than two characters throw from substring.
		Set<String> mainSet = new TreeSet<String>();
		for (Document d : Document.collection(sDocDir)) {
			Counter<String> counter = new Counter<String>();
			for (TLink l : d.tlinks()) {
				counter.increment(l.id().substring(0, 2));
			}
			for (String k : counter.keySet()) {
				mainSet.add(k);
			}
		}

		for (Document d : Document.collection(sDocDir)) {
			Counter<String> counter = new Counter<String>();
			for (TLink l : d.tlinks()) {
				counter.increment(l.id().substring(0, 2));
			}
			// Names are padded to 10 characters and counts to 3, keeping the columns aligned while
			// values stay within those widths.
			System.out.print(WordUtils.padRight(d.name(), 10));
			for (String key : mainSet) {
				System.out.print("  " + key + ":"
						+ WordUtils.padLeft(Integer.toString(counter.count(key)), 3));
			}
			System.out.println();
		}
	}

}
