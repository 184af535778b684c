/*
 * Command-line multiclass linear classifier that trains from a file, loads a saved model, or
 * forwards to a remote server, then either serves requests over a socket or classifies a test
 * file. Weights form one flat vector with a block of iNumFeats entries per class, so feature f of
 * class c lives at f + c*iNumFeats. Training builds one PDMultiBundle per input line, runs
 * FlexMultiSVM over a shuffled sampler, and can write a text model that load reads back in the
 * same layout.
 */
package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.ImmutableVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class PDMulti implements IMulti {

	/**
	 * Width of each class block: one more than the largest feature id seen in training.
	 */
	private final int m_iNumFeats;
	private final ImmutableVocab<String> m_catVoc;
	private final IWeights m_wv;
	
	/**
	 * Freezes the vocabulary and wraps the given weights in a SimpleWeights.
	 */
	private PDMulti(int iNumFeats, IVocab<String> catVoc, IWeights wv) {
		m_iNumFeats = iNumFeats;
		m_catVoc = ImmutableVocab.of(catVoc);
		m_wv = new SimpleWeights(wv);
	}
	
	
	/**
	 * Input lines hold a class label, a space, then features parsed by IntFeatures; labels are
	 * numbered in first-seen order.
	 */
	public static IMulti learn(PDMultiConfig config) throws IOException {
		int iNumFeats = 0; // The actual number of features will be one higher.
		Vocabulary<String> catVoc = new Vocabulary<String>();
		Random rand = new Random(config.seed());
		
		List<Pair<Integer, IFeatures>> rawTrain = new ArrayList<Pair<Integer, IFeatures>>();
		for(String sLine : new FileEnum(config.trainFile())) {
			int iClass = catVoc.lookupIndex(sLine.split(" ")[0]);
			IFeatures feats = new IntFeatures(sLine.substring(sLine.indexOf(" ")).trim());
			IFeatures.View fv = feats.view(false, true);
			for(int i = 0; i < fv.size(); ++i) {
				int iFeat = fv.feat(i);
				iNumFeats = Math.max(iNumFeats, iFeat);
			}
			rawTrain.add(Pair.of(iClass, feats));
		}
		// e.g. a largest id of 41 gives 42 slots, ids 0 through 41.
		++iNumFeats;
		System.err.printf("Loaded %s training examples with %s classes: %s, and %s features%n",
				rawTrain.size(), catVoc.size(), Arrays.asList(catVoc.toArray(new String[catVoc.size()])),
				iNumFeats);
		
		// Optional per-example weights, one per line in training order; a count mismatch ends the
		// process.
		List<Double> weights = null;
		if(config.weightFile() != null) {
			weights = new ArrayList<Double>();
			for(String sLine : new FileEnum(config.weightFile())) {
				weights.add(Double.parseDouble(sLine));
			}
			if(weights.size() != rawTrain.size()) {
				System.err.println("Error, weight and training file sizes don't match");
				System.exit(1);
			}
		}
		PrimalDual lrn = null;
		List<PDMultiBundle> train = new ArrayList<PDMultiBundle>();
		for(Pair<Integer, IFeatures> pif : rawTrain) {
			int iIndex = train.size();
			// The index equals the list position, which FlexMultiSVM needs for its per-example
			// arrays.
			train.add(new PDMultiBundle(
					iIndex, catVoc.size(), iNumFeats, pif.fst, pif.snd, 
					weights != null ? weights.get(iIndex) : 1.0));
		}
		IExSampler<PDMultiBundle> exTrain = new ShuffleListExSampler<PDMultiBundle>(train, rand);
		
		if(config.alg() == PDMultiConfig.Alg.SVM) {
			// Weight vector sized classes times features; e.g. 3 classes and 42 features give 126
			// weights.
			lrn = PrimalDual.SVM(config.c(), catVoc.size() * iNumFeats);
		}
		else if(config.alg() == PDMultiConfig.Alg.Maxent) {
			lrn = PrimalDual.Maxent(config.c(), catVoc.size() * iNumFeats);
		}
		
		System.err.printf("Beginning %s training on %s examples, with %s features.%n",
				config.alg(), train.size(), iNumFeats);
		// The trainer weights each bundle by its own cost, here the example weight.
		FlexMultiSVM svm = new FlexMultiSVM(config.c(), config.eps(), config.verbose(),
				new BundleCoster(Double.MAX_VALUE));
		lrn = svm.train(lrn, exTrain, config.numOpt());
			
		// Model format: block width, then the class names separated by spaces, then one line per
		// feature id listing its weight for each class in vocabulary order.
		if(config.modelOut() != null) {
			System.err.printf("Saving model...");
			PrintWriter out = ItWriter.getStream(config.modelOut(), "UTF8");
			out.println(iNumFeats);
			out.println(TokUtils.appendTokens(catVoc.toArray(new String[0]), " "));
			for(int i = 0; i < iNumFeats; ++i) {
				StringBuilder sb = new StringBuilder();
				sb.append(i);
				double dAbsMax = 0;
				for(int j = 0; j < catVoc.size(); ++j) {
					double w = lrn.wv().weight(i + j * iNumFeats);
					sb.append(" "+w);
					dAbsMax = Math.max(dAbsMax, java.lang.Math.abs(w));
				}
				// Features with zero weight in every class are left out, so load adds nothing for
				// them.
				if(dAbsMax > 0)
					out.println(sb.toString());
			}
			out.close();
			System.err.println(" Model saved.");
		}
		return new PDMulti(iNumFeats, catVoc, lrn.wv());
	}
	
	/**
	 * Reads the format learn writes; the vocabulary is frozen after the class names so ids match
	 * the saved order. Any IOException ends the process.
	 */
	private static IMulti load(String sModelIn) {
		IMulti toRet = null;
		long start = System.currentTimeMillis();
		System.err.print("Loading model... ");
		try {
			int iNumFeats = 0;
			Vocabulary<String> catVoc = new Vocabulary<String>();
			BufferedReader in = FileEnum.open(sModelIn, "UTF8");
			String sLine = in.readLine();
			iNumFeats = Integer.parseInt(sLine.trim());
			sLine = in.readLine();
			for(String sCat : TokUtils.whiteSpaceTokenize(sLine)) {
				catVoc.lookupIndex(sCat);
			}
			catVoc.stopGrowth();
			
			// Same block layout as training: class j's block starts at j*iNumFeats.
			SimpleWeights wv = new SimpleWeights(iNumFeats * catVoc.size());
			
			while((sLine = in.readLine()) != null) {
				int i = Integer.parseInt(sLine.substring(0, sLine.indexOf(" ")).trim());
				double[] weights = TokUtils.parseToDoubleArray(sLine.substring(sLine.indexOf(" ")).trim());
				for(int j = 0; j < catVoc.size(); ++j) {
					// The j-th value on row i goes to feature i of class j.
					wv.add(i + j * iNumFeats, weights[j]);
				}
			}
			in.close();
			toRet = new PDMulti(iNumFeats, catVoc, wv);
		} catch(IOException e) {
			System.err.println("Error: IOException when reading model file");
			System.exit(1);
		}
		long end = System.currentTimeMillis();
		// Integer division reports whole seconds; e.g. 1999 ms prints 0.
		System.err.printf("done, took %s seconds%n", (end-start)/1000);
		return toRet;
	}
	
	@Override
	public LabeledVector classify(String sLine) {
		// main counts accuracy only when this gold index is non-negative.
		int iGold = m_catVoc.lookupIndex(sLine.split(" ")[0]);
		IFeatures feats = new IntFeatures(sLine.substring(sLine.indexOf(" ")).trim());
		
		double[] scores = classify(feats);
		
		return new LabeledVector(iGold, scores, feats);
	}
	
	public double[] classify(IFeatures feats) {
		// Ids at or past m_iNumFeats were never trained; shifted, they would land in another
		// class's block, so they are left out.
		IFeatures.View fv = feats.view(false, false);
		int[] rgiFeats = new int[fv.size()];
		double[] rgdVals = new double[fv.size()];
		int iSeen = 0;
		for(int i = 0; i < fv.size(); ++i) {
			if(fv.feat(i) < m_iNumFeats) {
				rgiFeats[iSeen] = fv.feat(i);
				rgdVals[iSeen++] = fv.val(i);
			}
		}
		// Compacted features holding only the first iSeen kept entries.
		IFeatures seen = new IntFeatures(rgiFeats, rgdVals, iSeen);
		double[] rgdScores = new double[m_catVoc.size()];
		for(int iHyp = 0; iHyp < m_catVoc.size(); ++iHyp) {
			// Shifts every feature id by the class block offset so one dot product scores class
			// iHyp; e.g. feature 5, class 2, width 42 reads weight 89.
			rgdScores[iHyp] = m_wv.score(new IntFeatures(seen, iHyp * m_iNumFeats));
		}
		return rgdScores;
	}
	
	@Override
	public String lookup(int iGuess) {
		return m_catVoc.lookup(iGuess);
	}
	
	public ImmutableVocab<String> voc() { return m_catVoc; }
	
	/**
	 * The mode comes from the config: a train file first, then a model file, otherwise a remote
	 * client; the asserts reject a train file and a model file given together.
	 */
	public static void main(String[] args) throws IOException {
		PDMultiConfig config = new PDMultiConfig(args);
		IMulti multi = null;
		PDMultiClient client = null;
		
		if(config.trainFile() != null) {
			assert(config.modelIn() == null);
			multi = learn(config);
		}
		else if(config.modelIn() != null) {
			assert(config.trainFile() == null);
			multi = load(config.modelIn());
		}
		else {
			multi = client = PDMultiClient.client(config.host(), config.port());
		}
		
		// Server mode needs a non-negative port and a local model; a client never serves.
		if(config.port() >= 0 && client == null) {
			System.err.println("Entering server mode.");
			ServerSocket serverSocket = null;
			boolean listening = true;
			
			try {
				serverSocket = new ServerSocket(config.port());
			} catch(IOException e) {
				System.err.println("Could not listen on port: " + config.port());
				System.exit(1);
			}
			
			// Each accepted connection gets its own thread sharing the same model, and the loop
			// keeps accepting.
			while(listening) {
				new PDMultiServerThread(serverSocket.accept(), multi).start();
			}
			serverSocket.close();
		}
		else if(config.testFile() != null) {
			System.err.print("Running classifier... ");
			PrintWriter out = null;
			if(config.testOut() != null) out = ItWriter.getStream(config.testOut());
			int iRight = 0;
			int iTried = 0;
			for(String sLine : new FileEnum(config.testFile())) {
				LabeledVector lv = multi.classify(sLine);
				if(out != null) {
					// With printScores each output line lists every class as name:score; otherwise
					// it holds just the guessed name.
					if(config.printScores()) {
						StringBuilder sb = new StringBuilder();
						double[] rgdScores = lv.scores();
						for(int i = 0; i < rgdScores.length; ++i) {
							if(sb.length() > 0) {
								sb.append(" ");
							}
							sb.append(String.format("%s:%1.6f", multi.lookup(i), rgdScores[i]));
						}
						out.println(sb.toString());						
					}
					else {
						out.println(multi.lookup(lv.guess()));
					}
				}
				// Lines whose gold index is negative are left out of accuracy.
				if(lv.gold() >= 0) {
					if(lv.guess() == lv.gold()) { ++iRight; }
					++iTried;
				}
			}
			if(out != null) out.close();
			if(iTried > 0) {
				// e.g. 45 right out of 50 prints 90.0000%.
				System.err.printf("accuracy: %s / %s = %1.4f%%%n", 
						iRight, iTried, 100.0 * iRight / iTried);
			}
			else {
				System.err.println("done");
			}
		}
		// Closes the remote connection in client mode.
		if(client != null) client.close();
	}
}
