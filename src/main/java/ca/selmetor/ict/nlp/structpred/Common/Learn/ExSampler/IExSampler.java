/*
 * An iterable source of training examples with a known count.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler;

public interface IExSampler<T> extends Iterable<T> {

	int size();
	
}
