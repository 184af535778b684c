package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Tree;

import java.util.List;

/**
 * <p>
 * Encapsulates methods to be overriden by all parsers for a CKY parser
 * </p>
 */
public interface ICfgParser {

	/**
	 * CfgPercepInferencer calls this before every parse, so each parse uses the weights passed in
	 * last.
	 */
	public void replaceWeights(IWeights wv);

	/**
	 * Parse an input string and return a tree
	 */
	public Tree parse(List<String> input);

	/**
	 * Applied to both gold and parsed trees, and their difference is the training gradient.
	 */
	public IFeatures extractFeatures(Tree gold);

	public ICfgFeatureExtractor fex();

}
