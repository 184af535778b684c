/*
 * Trains a tagger with the structured perceptron and also builds a frequency baseline model. The
 * list overload wraps the training data in a shuffling sampler seeded with zero and the
 * development data in a plain one, then delegates to the sampler overload. That overload decodes
 * each training sentence one-best, updates on gold minus response features, evaluates the averaged
 * weights on the development set after each pass, saves weights only when the score improves, and
 * stops early after a run without gains. buildBaseline instead counts source-to-target choices in
 * the gold operations and writes fixed weights without training.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.IOnlineLearner;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

public class PerceptronTrainer {

	public static final Logger log = Logger.getRootLogger();
	/**
	 * Trains a tagger and returns a tuple containing the iteration that
	 * performed best and the score obtained
	 */
	public static Pair<Integer, Double> train(DPTagger tagger,
			IOnlineLearner learner, List<Derivation> lTrain,
			List<Derivation> lDev, int iPercepIt, IEvaluator eval,
			String sModelOut) throws IOException {
		Random r = new Random(0);
		IExSampler<Derivation> train = new ShuffleListExSampler<Derivation>(
				lTrain, r);
		IExSampler<Derivation> dev = new ListExSampler<Derivation>(lDev);
		return train(tagger, learner, train, dev, iPercepIt, eval, sModelOut);
	}

	public static Pair<Integer, Double> train(DPTagger tagger,
			IOnlineLearner learner, IExSampler<Derivation> lTrain,
			IExSampler<Derivation> lDev, int iPercepIt, IEvaluator eval,
			String sModelOut) throws IOException {
		double dMaxScore = 0;
		int iBestIt = -1;

		// Stops after iPercepIt passes or once six passes follow the best without beating it; with
		// the best at pass 2 the last pass is 8, and with no improvement passes 0 to 5 run.
		for (int i = 0; i < iPercepIt && i - iBestIt <= 6; ++i) {
			
			long start = System.currentTimeMillis();
			int iNumExamples = 0;
			int iNumErrors = 0;
			tagger.replaceWeights(learner.wv());
			for (Derivation dGold : lTrain) {
				Derivation dResp = tagger.tag(dGold.input());
				if (!dGold.equals(dResp)) {
					IFeatures fvGold = tagger.extractFeatures(dGold);
					IFeatures fvResp = tagger.extractFeatures(dResp);
					learner.update(fvGold.sub(fvResp), 1.0);
					iNumErrors++;
				} else {
					learner.tick();
				}
				iNumExamples++;
				if (iNumExamples % 1000 == 0)
					System.err.printf("%s ", iNumExamples / 1000);
			}
			long end = System.currentTimeMillis();
			System.err.printf(": %s updates in %1.1f : ", iNumErrors, (end - start) / 1000.0);
			eval.reset();

			DPTagger dptAvg = tagger.getAverage(learner.complete().wv());
			
			for (Derivation dGold : lDev) {
				Derivation dResp = dptAvg.tag(dGold.input());
				eval.eval(dGold, dResp);
			}

			System.err.format("iteration %s: %s%n", i, eval.reportStr());
			log.info(String.format("iteration %s : %s updates : %s", i, iNumErrors, eval.reportStr()));
			// Saving only on a strict gain leaves the file holding the best pass; if no pass
			// scores above zero, nothing is written and (-1, 0) is returned.
			if (eval.score() > dMaxScore) {
				dptAvg.tfex().getWeightLoader().saveWeights(dptAvg.weights(), sModelOut);
				dMaxScore = eval.score();
				iBestIt = i;
			}
		} // iterations
		return Pair.of(iBestIt, dMaxScore);
	}

	/**
	 * A baseline method that builds a weight vector that statistically
	 * determines the most frequently chosen word
	 */
	public static void buildBaseline(List<Derivation> lTrain, String sModelOut) throws IOException {
		HashMap<String, Counter<String>> opMap = new HashMap<String, Counter<String>>();
		
		// Counts, for each non-empty source, how often each target was chosen across all gold
		// operations.
		for (Derivation dGold : lTrain) {
			for (Operation op : dGold.ops()) {
				if (!op.isNoOp()) {
					Counter<String> opCounter = opMap.get(op.src());
					if (opCounter == null) {
						opCounter = new Counter<String>();
						opMap.put(op.src(), opCounter);
					}
					opCounter.increment(op.tgt());
				}
			}
		}
		
		Vocabulary<String> voc = new Vocabulary<String>();
		IFeaturesFactory ff = new StrStrFeaturesFactory(voc);
		List<Double> lWeights = new ArrayList<Double>();
		Counter<String> freqOne = new Counter<String>();
		
		for (Map.Entry<String, Counter<String>> esc : opMap.entrySet()) {
			Counter<String> opCounter = esc.getValue();
			
			// A source seen exactly once adds its only target to freqOne, which tallies the
			// targets of such sources.
			if(opCounter.total() == 1) {
				opCounter.pruneToTopK(1);
				for (String sTgt : opCounter.keySet()) {
					freqOne.increment(sTgt);
				}
			} //determines if this source was seen only once
			
			// Leaves one top target per source; for "ab" seen with x three times and y once, only
			// x remains and gets feature Wi(ab,x) with weight 1.0.
			opCounter.pruneToTopK(1);
			
			for (String sTgt : opCounter.keySet()) {
				int iFeat = ff.getSingleFeature("Wi", esc.getKey(), sTgt);
				// The assertion requires the vocabulary to give each new feature the next id,
				// matching its position in lWeights.
				assert iFeat == lWeights.size();
				lWeights.add(1.0);
			}
			
		}
		
		// The target most often seen after once-only sources becomes the TRN backoff feature,
		// weighted just above zero.
		freqOne.pruneToTopK(1);
		for (String sTgt : freqOne.keySet()) {
			int iFeat = ff.getSingleFeature("TRN", sTgt);
			assert iFeat == lWeights.size();
			lWeights.add(0.0001); //slight advantage over default weights
			System.err.println("Backoff selected to be " + sTgt);
		}
		SimpleWeights swv = new SimpleWeights(lWeights);
		swv.saveToFile(sModelOut, voc);
	}
}
