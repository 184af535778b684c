package ca.selmetor.ict.nlp.structpred.SMT;

/**
 * The constants differ only in which hypothesis the oracle margin is measured against.
 */
public enum MiraBackground
{
	/**
	 * Maximize the margin between the oracle correction and the model's 1-best
	 * hypothesis.
	 */
	Model,

	/**
	 * Maximize the margin between the oracle correction and the <i>current</i> pivot
	 * hypothesis.
	 */
	Oracle,
	
	/**
	 * Push down the current pivot rather than the model 1-best.
	 */
	Orange
}
