/*
 * Accepts any derivation whose concept-label set differs from a fixed set, which is the opposite
 * of LabelSetDerivMatcher. This includes derivations with extra, missing or no labels, and
 * toString prefixes "!" to show the negation.
 */
package ca.selmetor.ict.nlp.structpred.Emot;

import ca.selmetor.ict.nlp.structpred.Clinical.Concept;
import ca.selmetor.ict.nlp.structpred.Clinical.SemiMarkovConceptBridge;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IDerivationMatcher;

import java.util.HashSet;
import java.util.Set;

public class LabelSetMismatcher implements IDerivationMatcher {

	Set<String> m_labels;

	public LabelSetMismatcher(Set<String> labels) {
		// Copied so that later changes to the caller's set do not alter matching.
		m_labels = new HashSet<String>(labels);
	}

	@Override
	public boolean matches(Derivation deriv) {
		Set<Concept> concepts = SemiMarkovConceptBridge.ConceptsFromDeriv(
				deriv, 1);
		Set<String> labels = new HashSet<String>();
		for (Concept c : concepts)
			labels.add(c.label);
		return !m_labels.equals(labels);
	}

	@Override
	public String toString() {
		return "!" + m_labels.toString();
	}
}
