/*
 * Declares a reset, a per-pair derivation evaluation, a text report and a numeric score.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

public interface IEvaluator {

	public void reset();
	public void eval(Derivation g, Derivation h);
	public String reportStr();
	public double score();
	
}
