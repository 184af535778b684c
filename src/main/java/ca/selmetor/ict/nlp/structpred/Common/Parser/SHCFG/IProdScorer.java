/*
 * Scores a production over the span iLeft, iMid, iRight of the sentence given to initialize.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;

public interface IProdScorer {

	public abstract void initialize(Sentence input);

	public abstract double score(Production p, int iLeft, int iMid, int iRight);
}
