package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Tagger.Templates.ISemiMarkovTemplate;

/**
 * Marker interface that adds no methods to the semi-Markov template contract.
 */
public interface ISparseTemplate extends ISemiMarkovTemplate {
}
