/*
 * Classifies a text line and maps class ids back to names; implemented by local models and
 * clients.
 */
package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.ImmutableVocab;

public interface IMulti {
	LabeledVector classify(String sLine);
	String lookup(int iGuess);
	ImmutableVocab<String> voc();
}
