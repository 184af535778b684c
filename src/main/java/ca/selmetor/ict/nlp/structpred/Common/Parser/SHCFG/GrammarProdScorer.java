/*
 * Scores a production by building its name from the sentence, the span and the skeleton
 * vocabulary, then looking that name up in a Grammar.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;

public class GrammarProdScorer implements IProdScorer {
	Grammar grammar = null;
	GramSkel skeleton = null;
	Sentence input = null;
	
	public GrammarProdScorer(Grammar g, GramSkel skel) {
		grammar = g;
		skeleton = skel;
	}

	@Override
	public void initialize(Sentence inpt) {
		// score() reads this sentence, so initialize must be called first.
		input = inpt;
	}

	@Override
	public double score(Production p, int iLeft, int iMid, int iRight) {
		return grammar.score(p.name(input, iLeft, iMid, iRight,	skeleton.voc()));
	}	
}
