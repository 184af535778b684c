/*
 * Accepts a derivation only when the set of concept labels it yields equals a fixed label set
 * exactly. Order and repeats are ignored, so labels joy, joy match {joy}, while any extra or
 * missing label rejects it.
 */
package ca.selmetor.ict.nlp.structpred.Emot;

import ca.selmetor.ict.nlp.structpred.Clinical.Concept;
import ca.selmetor.ict.nlp.structpred.Clinical.SemiMarkovConceptBridge;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IDerivationMatcher;

import java.util.HashSet;
import java.util.Set;

public class LabelSetDerivMatcher implements IDerivationMatcher {

	Set<String> m_labels;

	public LabelSetDerivMatcher(Set<String> set) {
		// Copied so that later changes to the caller's set do not alter matching.
		m_labels = new HashSet<String>(set);
	}

	@Override
	public boolean matches(Derivation deriv) {
		Set<Concept> concepts = SemiMarkovConceptBridge.ConceptsFromDeriv(
				deriv, 1);
		Set<String> labels = new HashSet<String>();
		for (Concept c : concepts)
			labels.add(c.label);
		return m_labels.equals(labels);
	}

	@Override
	public String toString() {
		return m_labels.toString();
	}
}
