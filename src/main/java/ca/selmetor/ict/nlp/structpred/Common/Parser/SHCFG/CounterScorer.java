/*
 * Gives every production a score of zero at any span, and ignores the sentence.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;

public class CounterScorer implements IProdScorer {

	@Override
	public void initialize(Sentence input) {
	}

	@Override
	public double score(Production p, int iLeft, int iMid, int iRight) {
		return 0;
	}	
}
