/*
 * Selects how RingInfo sums, multiplies and builds its one and zero.
 */
package ca.selmetor.ict.nlp.structpred.Common.Semiring;

public enum Ring
{
	Viterbi,
	Sum,
	Exp
}
