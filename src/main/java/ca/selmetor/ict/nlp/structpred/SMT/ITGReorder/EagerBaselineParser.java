/*
 * Baseline parser that ignores weights and features. It builds a left-branching tree of A nodes
 * over one C leaf per input word, so the words stay in source order. It returns empty features and
 * cannot supply a feature extractor.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Node;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.NonTerminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Terminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Tree;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Parser that eagerly attaches only to the left just as a baseline</p>
 */
public class EagerBaselineParser implements ICfgParser {

	@Override
	public Tree parse(List<String> input) {
		// Create a list of terminals
		List<Terminal> terminals = new ArrayList<Terminal>();
		for(String w : input)
			terminals.add(new Terminal("C", "", w, null));
		// Eagerly attach from the left
		Node leftChild = terminals.get(0);
		for(Terminal t : terminals.subList(1, terminals.size())) {
			NonTerminal parent = new NonTerminal("A", "", null);
			parent.addChild(leftChild);
			parent.addChild(t);
			leftChild = parent;
		}
		Tree tree = new Tree(leftChild);
		assert(tree.input().equals(input));
		return new Tree(leftChild);
	}

	@Override
	public void replaceWeights(IWeights wv) {
	}

	@Override
	public IFeatures extractFeatures(Tree gold) {
		return EmptyFeatures.getInstance();
	}

	@Override
	public ICfgFeatureExtractor fex() {
		throw new UnsupportedOperationException();
	}

}
