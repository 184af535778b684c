/*
 * Declares a parser with its own weight vector: it parses a sentence, extracts the feature vector
 * of a tree, and builds a parser from the averaged weights.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse;

import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IWeightVector;

public interface IDepParser {

    public DepTree parse(Sentence s);

    public IWeightVector weights();

    public HashRealFV extractFeatures(DepTree dtTree);

    public IDepParser getAverage();
}
