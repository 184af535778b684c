package ca.selmetor.ict.nlp.structpred.Common.Tagger;

/**
 * 
 * Determines which taggings would cost something against
 * gold data.
 *
 */
public interface IDerivationMatcher {

	/**
	 * Decides, for one derivation, whether it counts as matching.
	 */
	boolean matches(Derivation d);

}
