/*
 * Caches one Operation per source and target pair so repeated lookups return the same instance,
 * and holds a separate end-of-sentence operation built with an empty source, which makes it a
 * no-op.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;

import java.util.HashMap;
import java.util.Map;

public class OperationBank {

	Map<Pair<String, String>, Operation> bank;
	Operation eos;

	public OperationBank(String sEOS) {
		this.bank = new HashMap<Pair<String, String>, Operation>();
		eos = new Operation(sEOS);
	}

	public Operation get(String segString, String tokString) {
		Pair<String, String> search = Pair.of(segString, tokString);
		Operation toRet = this.bank.get(search);

		if (toRet == null) {
			toRet = new Operation(segString, tokString);
			this.bank.put(search, toRet);
		}
		return toRet;
	}

	public Operation getEndOfSentence() {
		return eos;
	}
}
