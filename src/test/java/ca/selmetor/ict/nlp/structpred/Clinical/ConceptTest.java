/*
 * Tests Concept's text form, its BIO tag projection and extraction, and SemiMarkovConceptBridge's
 * conversion between concepts and a Derivation. Each test builds its own sentence, so no state is
 * shared and the tests may run in any order.
 */
package ca.selmetor.ict.nlp.structpred.Clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class ConceptTest {

	@Test
	public void conceptLinesParseAndPrintBack() {
		// A concept line holds the quoted text, then sentence:left and sentence:right word
		// positions, then the label field after "||". Here 12:3 to 12:4 spans words 3 and 4.
		String sLine = "c=\"chest pain\" 12:3 12:4||t=\"problem\"";
		Concept c = new Concept(sLine);
		assertEquals("chest pain", c.str);
		assertEquals("problem", c.label);
		assertEquals(12, c.lSent);
		assertEquals(3, c.left);
		assertEquals(4, c.right);
		// The size is counted inclusively, so 4 - 3 + 1 = 2 words.
		assertEquals(2, c.size());
		assertEquals(sLine, c.toString());
		assertEquals(c, new Concept(c.toString()));
		assertEquals(c.hashCode(), new Concept(sLine).hashCode());
		// the emotion files name the label field e, and it prints back as read
		String sEmot = "c=\"I am \"sorry\"\" 3:0 3:0||e=\"guilt\"";
		Concept e = new Concept(sEmot);
		// Only the outer quotes are stripped, and the quotes inside the text are kept.
		assertEquals("I am \"sorry\"", e.str);
		assertEquals("guilt", e.label);
		assertEquals(sEmot, e.toString());
		// The text and span match, yet the label is read from a t field instead of an e field, and
		// the test expects the two concepts to differ.
		assertTrue(!e.equals(new Concept("c=\"I am \"sorry\"\" 3:0 3:0||t=\"guilt\"")));
		// boundary-less concepts of the same sentence and label are equal whatever their span
		assertEquals(new Concept("c=\"sorry\" 3:3 3:3||e=\"guilt\"").boundaryLessVersion(), e.boundaryLessVersion());
		// a line not in concept form has no text or label, which ClinicalDoc reports and drops
		Concept bad = new Concept("garbage");
		assertEquals("", bad.label);
		assertEquals("", bad.str);
	}

	@Test
	public void bioTagsProjectAndExtractTheSameConcepts() {
		List<String> lsWords = Arrays.asList("She was given Aspirin for chest pain .".split(" "));
		// The constructor takes the text, label, sentence, left word and right word. The lowercase
		// "aspirin" must still equal what extract builds from the word "Aspirin".
		Set<Concept> gold = new HashSet<>(Arrays.asList(new Concept("aspirin", "treatment", 4, 3, 3),
				new Concept("chest pain", "problem", 4, 5, 6)));
		List<String> lsTags = Concept.project(gold, lsWords);
		// Aspirin at word 3 gets B-treatment, and chest pain at words 5 and 6 gets B-problem then
		// I-problem. Every other word gets O.
		assertEquals(Arrays.asList("O", "O", "O", "B-treatment", "O", "B-problem", "I-problem", "O"), lsTags);
		assertEquals(gold, Concept.extract(4, lsWords, lsTags));
		// an I tag of another label starts a new concept
		Set<Concept> cons = Concept.extract(1, Arrays.asList("a", "b", "c"), Arrays.asList("B-x", "I-y", "I-y"));
		// The results are compared as TreeSets, so Concept must be Comparable.
		assertEquals(new TreeSet<>(Arrays.asList(new Concept("a", "x", 1, 0, 0), new Concept("b c", "y", 1, 1, 2))),
				new TreeSet<>(cons));
	}

	@Test
	public void bridgeBuildsGoldDerivationAndReadsConceptsBack() {
		List<String> lsWords = Arrays.asList("She was given Aspirin for chest pain .".split(" "));
		List<Concept> gold = Arrays.asList(new Concept("c=\"chest pain\" 4:5 4:6||t=\"problem\""),
				new Concept("c=\"aspirin\" 4:3 4:3||t=\"treatment\""));
		List<List<Concept>> aux = new ArrayList<>();
		// aux holds one concept list per extra source, and the second source is null.
		aux.add(Arrays.asList(new Concept("c=\"chest pain\" 4:5 4:6||t=\"T047\"")));
		aux.add(null);
		List<Set<String>> tokFeats = new ArrayList<>();
		// This list has two more entries than there are words. The built input keeps one entry per
		// word, and entry 0 still holds FIRST.
		for (int i = 0; i < lsWords.size() + 2; i++) tokFeats.add(new HashSet<String>());
		tokFeats.get(0).add("FIRST");
		ClinicalSentence cs = new ClinicalSentence(lsWords, gold, new ArrayList<List<String>>(), aux, tokFeats,
				false, Arrays.asList("HISTORY", ":"), null);
		SemiMarkovFeatureExtractor tfex = new SemiMarkovFeatureExtractor(1, new StrStrFeaturesFactory(new Vocabulary<String>()));
		Derivation d = SemiMarkovConceptBridge.DerivFromConceptSet(cs, tfex);

		List<Operation> ops = d.ops();
		// The eight words give seven operations, because chest pain is a single operation at index
		// 5. The closing no-op brings the count to eight.
		assertEquals(8, ops.size());
		assertEquals("O_", ops.get(0).tgt());
		assertEquals("O_was", ops.get(1).tgt());
		assertEquals("Aspirin->treatment", ops.get(3).toString());
		assertEquals("O_for", ops.get(4).tgt());
		assertEquals("chest pain->problem", ops.get(5).toString());
		assertTrue(ops.get(7).isNoOp());

		Input in = d.input();
		// The spans of each extra source are indexed by the concept's last word. T047 ends at word
		// 6, so word 4 has nothing, and the null source has nothing anywhere.
		assertEquals("T047", in.getAuxSpans().get(0).get(6).label());
		assertNull(in.getAuxSpans().get(0).get(4));
		assertNull(in.getAuxSpans().get(1).get(5));
		assertEquals(lsWords.size(), in.getAuxTokFeats().size());
		assertTrue(in.getAuxTokFeats().get(0).contains("FIRST"));
		assertEquals(Arrays.asList("HISTORY", ":"), in.header());

		// the concepts read back are the gold ones
		assertEquals(new HashSet<>(gold), SemiMarkovConceptBridge.ConceptsFromDeriv(d, 4));
		assertEquals(new TreeSet<>(Arrays.asList("problem", "treatment")), SemiMarkovConceptBridge.LabelSetFromDeriv(d));

		// projecting onto a fresh derivation skips a concept overlapping an earlier one
		Derivation dResp = new Derivation(in);
		Set<Concept> resp = new HashSet<>(gold);
		// The span 6..7 shares word 6 with chest pain (5..6), so it is skipped and the projection
		// matches the gold derivation.
		resp.add(new Concept("pain .", "test", 4, 6, 7));
		SemiMarkovConceptBridge.ProjectConceptsOntoDeriv(resp, dResp, tfex);
		assertEquals(d, dResp);
	}
}
