/*
 * Trains a dependency parser with a perceptron and keeps the weights that score best on a
 * development set. A first-order parser is built unless iOrder is 2, which adds a second-order
 * extractor. Training trees are paired with their filter strings and reshuffled each epoch with a
 * fixed seed. Each tree the parser gets wrong causes a weight update from the gold and predicted
 * feature vectors. After each epoch the averaged parser is scored by head accuracy on the dev set,
 * and any new best is written to sModelOut.
 */
package ca.selmetor.ict.nlp.structpred.DepParse;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.PerceptronWV;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.IDepParser;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.PairFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.ProjDepParser;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.SOProjDepParser;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.TripleFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class DependencyParser {
	public double train(Iterable<DepTree> trainSet,
			Iterable<String> trainFilter, Iterable<DepTree> devSet,
			Iterable<String> devFilter, int iOrder, String sModelOut) {
		int iPercepIt = 10; // number of perceptron iterations
		int iKeepTopWords = 1800; // number of words we want to treat as having
									// valid ids
		PairFeatureExtractor pfex = new PairFeatureExtractor(
				new FeatureFactory()); // use first-order feature
		// Returns how many words fell outside the top iKeepTopWords and were pruned.
		int iDeleted = pfex.buildValidWordlist(trainSet, iKeepTopWords);
		System.out.printf("Pruned %s valid words%n", iDeleted);
		// Prepare for training
		IDepParser parser;

		// Any value other than 2 falls through to the first-order parser; the second-order
		// extractor wraps pfex, so it keeps the pruned word list.
		if (iOrder == 2) {
			TripleFeatureExtractor tfex = new TripleFeatureExtractor(pfex,
					false);
			parser = new SOProjDepParser(new PerceptronWV(), tfex);
			System.out.println("Second order run");
		} else {
			parser = new ProjDepParser(new PerceptronWV(), pfex);
		}

		double dMaxAccuracy = 0.;
		int iBestIt = -1;
		// Load training data into list
		List<Pair<DepTree, String>> lTrain = new ArrayList<Pair<DepTree, String>>();
		// Each tree is paired with its filter string. They are copied into a list so they can be
		// reshuffled every epoch.
		for (Pair<DepTree, String> ptrGold : new PairEnum<DepTree, String>(
				trainSet, trainFilter))
			lTrain.add(ptrGold);
		// Actual training
		Random rnd = new Random(0);
		// Stops early once no epoch has beaten the best for more than two epochs. With the best at
		// epoch 3, epochs 4 and 5 run and epoch 6 does not (6 - 3 = 3). Since iBestIt starts at
		// -1, epoch 2 runs only if epoch 0 or 1 scored above zero.
		for (int i = 0; i < iPercepIt && i - iBestIt <= 2; i++) {
			int iNumExamples = 0;
			Collections.shuffle(lTrain, rnd);
			for (Pair<DepTree, String> ptrGold : lTrain) {
				DepTree trGold = ptrGold.fst;
				// Training parses use the current weights, not the averaged ones.
				DepTree trResp = parser.parse(trGold.sentence(ptrGold.snd));
				if (!trGold.equals(trResp)) { // structure-based update
					HashRealFV fvGold = parser.extractFeatures(trGold);
					HashRealFV fvResp = parser.extractFeatures(trResp);
					parser.weights().update(fvGold, fvResp);
				} else
					parser.weights().tick();
				iNumExamples++;
				// Prints progress in thousands: "1 ", "2 ", and so on.
				if (iNumExamples % 1000 == 0)
					System.out.printf("%s ", iNumExamples / 1000);
			}
			System.out.println();
			// Evaluate on the dev set
			int iTried = 0, iRight = 0;
			// Dev scoring uses the averaged parser, and only the averaged weights are saved.
			IDepParser dpAvg = parser.getAverage();
			for (Pair<DepTree, String> ptrGold : new PairEnum<DepTree, String>(
					devSet, devFilter)) {
				DepTree trGold = ptrGold.fst;
				DepTree trResp = dpAvg.parse(trGold.sentence(ptrGold.snd));
				// Get accuracy results
				Point rsp = trGold.countMatchingHeads(trResp, "");
				// Point carries matching heads in fst and heads compared in snd, so accuracy is
				// heads right over heads tried, e.g. 850 / 1000 = 0.85.
				iRight += rsp.fst;
				iTried += rsp.snd;
			}
			double dAccuracy = (double) iRight / (double) iTried;
			System.out.format("Iteration %s: accuracy %1.4f%n", i, dAccuracy);
			System.out.println();
			// Strict comparison: a tie does not overwrite the file, so the saved model belongs to
			// the earliest epoch with the best score.
			if (dAccuracy > dMaxAccuracy) {
				dpAvg.weights().saveToFile(sModelOut);
				dMaxAccuracy = dAccuracy;
				iBestIt = i;
			}
		}
		System.out.format("Best accuracy at iteration %s: %1.4f%n", iBestIt,
				dMaxAccuracy);
		// Returns 0 with iBestIt still -1 when no epoch scored above zero; nothing is saved in
		// that case.
		return dMaxAccuracy;
	}
}
