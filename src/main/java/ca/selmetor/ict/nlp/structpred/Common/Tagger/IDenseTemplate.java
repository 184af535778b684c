package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates.ISemiMarkovTemplate;

/**
 * size reports how many feature indices the template uses; setOffset shifts them so they stay
 * distinct from other templates' indices.
 */
public interface IDenseTemplate extends ISemiMarkovTemplate {

	/**
	 * size can vary depending on number of bits with prior discretization, etc.
	 * size may vary and probably needs to be computable from Context, Operation.
	 */
	int size();

	/**
	 * getStr can always return the a human-reproducable description (except the actual index).
	 */
	String getStr(int feat);

	/**
	 * Configure it to not share feature indices with the other templates.
	 */
	void setOffset(int i);
}
