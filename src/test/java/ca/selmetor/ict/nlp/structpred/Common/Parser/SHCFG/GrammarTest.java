/*
 * Builds split-head CFG hypergraphs from small dependency trees through ProjDepParser and checks
 * Grammar. The EM test collects productions, normalizes and splits them, then scores both
 * sentences with SplitInsideOutside and gathers expected counts into a blank copy. It checks that
 * each parent's distribution still sums to 1 after normalizing and after hierarchical smoothing,
 * and that the total inside score does not drop. The second test checks that words seen once are
 * folded into an unknown-word production that unseen words can use.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.ProjDepParser;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IHyperEdge;

public class GrammarTest {

	/**
	 * rgiHeads gives each word's head by 1-based position, 0 for the root: 2, 3, 0 makes "the"
	 * depend on "dog", "dog" on "barked", and "barked" the root.
	 */
	static HyperGraph<CfgEI> hg(String sWords, String sTags, int... rgiHeads) {
		DepTree dt = new DepTree(new Sentence(sWords.split(" "), sTags.split(" ")), rgiHeads);
		return HyperGraph.from(new ProjDepParser(null, null).convertDepTreeToSplitHeadCFG(dt, false));
	}

	/** Sums, per parent and parent split, the probabilities of its productions and middle splits. */
	static Map<String,Double> totals(Grammar g) {
		// Keys are "parent left right"; split entries are log values, so they are exponentiated
		// before being summed over all middle splits and all productions of that parent.
		Map<String,Double> m = new HashMap<String,Double>();
		for (String sSig : g.sortedSigs()) {
			SplitProd sp = g.production(sSig);
			for (int l = 0; l < sp.leftCnt(); l++)
				for (int r = 0; r < sp.rightCnt(); r++)
					for (int iMid = 0; iMid < sp.midCnt(); iMid++)
						m.merge(sp.parent() + " " + l + " " + r, Math.exp(sp.splits()[l][r][iMid]), Double::sum);
		}
		return m;
	}

	@Test
	public void splitGrammarStaysADistributionThroughEM() {
		Grammar g = new Grammar();
		g.collectProds(hg("the dog barked", "DT NN VBD", 2, 3, 0));
		g.collectProds(hg("a cat saw the dog", "DT NN VBD DT NN", 2, 3, 0, 5, 3));
		g.normalize();
		g.split();
		Grammar gCounts = g.blankCopy();
		double dBefore = 0;
		// Both sentences are scored with the split grammar g, while their expected counts go into
		// gCounts, which has g's productions.
		for (HyperGraph<CfgEI> h : new HyperGraph[] {hg("the dog barked", "DT NN VBD", 2, 3, 0), hg("a cat saw the dog", "DT NN VBD DT NN", 2, 3, 0, 5, 3)}) {
			InOutSummary ios = new SplitInsideOutside(h, g).scoreEdges();
			dBefore += ios.insideProb();
			// the expected counts of the edges under one node sum to 1 for each word's tag
			for (SplitProd sp : ios.edges())
				gCounts.collectProds(sp);
		}
		// After normalizing, each parent and split pair must total 1, and hierSmooth must keep it
		// so.
		gCounts.normalize();
		for (double d : totals(gCounts).values())
			assertEquals(1.0, d, 1e-9);
		gCounts.hierSmooth();
		for (double d : totals(gCounts).values())
			assertEquals(1.0, d, 1e-9);
		// An EM step should not lower the inside score of the training data, allowing rounding
		// slack.
		double dAfter = new SplitInsideOutside(hg("the dog barked", "DT NN VBD", 2, 3, 0), gCounts).scoreEdges().insideProb()
				+ new SplitInsideOutside(hg("a cat saw the dog", "DT NN VBD DT NN", 2, 3, 0, 5, 3), gCounts).scoreEdges().insideProb();
		assertEquals(true, dAfter >= dBefore - 1e-9);
	}

	@Test
	public void rareWordsFallBackToTheUnknownWordProduction() {
		Grammar g = new Grammar();
		g.collectProds(hg("the dog barked", "DT NN VBD", 2, 3, 0));
		g.collectProds(hg("the cat barked", "DT NN VBD", 2, 3, 0));
		// dog and cat are seen once, each with a left and a right half
		assertEquals(4, g.simpleUnkSmooth(1.0));
		assertNull(g.production("~LT~NN dog"));
		for (IHyperEdge<CfgEI> he : hg("the cow barked", "DT NN VBD", 2, 3, 0).edges())
			assertNotNull(he.sig(), g.production(he));
		// Both rare words map to one unknown production for NN, so its unnormalized entry is log
		// 2.
		assertEquals(Math.log(2), g.production("~LT~NN *UNK*").splits()[0][0][0], 1e-9);
		// the parser's name for a left arc DT <- NN: half of the ~L~NN nodes take a dependent
		g.normalize();
		// Half of the NN left halves take the DT dependent, so the normalized log score is log
		// 0.5.
		assertEquals(Math.log(0.5), g.score("L", "L", "M", "", "DT", "NN"), 1e-9);
	}
}
