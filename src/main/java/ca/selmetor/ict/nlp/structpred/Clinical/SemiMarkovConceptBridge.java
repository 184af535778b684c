package ca.selmetor.ict.nlp.structpred.Clinical;

import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Converts between concepts and semi-Markov derivations. A concept is one phrasal op whose target
 * is its label; every other token is its own op with the outside target "O_", or "O_" plus the
 * word for a common word, the ops AnotOTagDict offers.
 */
public class SemiMarkovConceptBridge {
	static final String OUTSIDE = "O_";

	static final Set<String> m_commonWords = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			".", ",", ":", "and", "the", "was", "of", "to", "with", "a", "on", "in", "for", "is", "no", "at",
			"/", ")", "(", "mg", "she", "he", "his", "her", "left", "right", "or", "an", "as", "*")));

	public static Set<String> commonWords() {
		return m_commonWords;
	}

	/**
	 * The gold derivation of a sentence, its input carrying the sentence's aux tag rows, aux
	 * concept spans (one map per aux file, each token holding the span that covers it), token
	 * features, header state and sentence features.
	 */
	public static Derivation DerivFromConceptSet(ClinicalSentence cs, ITagFeatureExtractor tfex) {
		Input in = new Input(cs.txt);
		for (List<String> lsAux : cs.auxTags)
			in.addAuxList(lsAux);
		for (List<Concept> lAux : cs.auxConcepts) {
			List<SpanLabel<String>> lSpans = new ArrayList<SpanLabel<String>>(Collections.nCopies(in.length(),
					(SpanLabel<String>) null));
			if (lAux != null) {
				for (Concept c : lAux) {
					SpanLabel<String> sl = new SpanLabel<String>(c.left, c.right, c.str, c.label);
					for (int i = c.left; i <= c.right && i < in.length(); i++)
						lSpans.set(i, sl);
				}
			}
			in.addAuxSpanList(lSpans);
		}
		in.addAuxTokFeats(cs.tokFeats.subList(0, in.length()));
		in.addHeaderInfo(cs.isHeader, cs.header);
		if (cs.sentFeats != null)
			for (String sFeat : cs.sentFeats)
				in.addSentFeat(sFeat);
		Derivation d = new Derivation(in);
		ProjectConceptsOntoDeriv(cs.goldConcepts, d, tfex);
		return d;
	}

	/**
	 * Fills an unfinished derivation over its input with the given concepts (a null collection
	 * counts as none) and finishes it. A concept overlapping an earlier one is skipped.
	 */
	public static void ProjectConceptsOntoDeriv(Collection<Concept> concepts, Derivation d, ITagFeatureExtractor tfex) {
		List<String> lsWords = d.input().inSeq();
		int i = 0;
		if (concepts != null) {
			for (Concept c : new TreeSet<Concept>(concepts)) {
				if (c.left < i) continue;
				while (i < c.left) {
					d.add(outsideOp(lsWords.get(i)));
					i++;
				}
				d.add(new Operation(TokUtils.appendTokens(lsWords.subList(c.left, c.right + 1), " "), c.label, true));
				i = c.right + 1;
			}
		}
		while (i < lsWords.size()) {
			d.add(outsideOp(lsWords.get(i)));
			i++;
		}
		d.add(new Operation(tfex.eos()));
		d.finish();
	}

	private static Operation outsideOp(String sWord) {
		return new Operation(sWord, m_commonWords.contains(sWord) ? OUTSIDE + sWord : OUTSIDE, false);
	}

	/**
	 * The concepts of a derivation, numbered as sentence iSent: every op whose target is not an
	 * outside target. The text is lowercased, as in i2b2 concept files.
	 */
	public static Set<Concept> ConceptsFromDeriv(Derivation d, int iSent) {
		Set<Concept> concepts = new HashSet<Concept>();
		int iTok = 0;
		for (Operation op : d.ops()) {
			if (op.isNoOp()) continue;
			if (!op.tgt().startsWith(OUTSIDE))
				concepts.add(new Concept(op.src().toLowerCase(), op.tgt(), iSent, iTok, iTok + op.srcSize() - 1));
			iTok += op.srcSize();
		}
		return concepts;
	}

	public static Set<String> LabelSetFromDeriv(Derivation d) {
		Set<String> labels = new TreeSet<String>();
		for (Concept c : ConceptsFromDeriv(d, 0))
			labels.add(c.label);
		return labels;
	}
}
