/*
 * Gives an object an integer position, which index-based cost lookups use.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn.CostFunc;

public interface IIndexed {
	int index();
}
