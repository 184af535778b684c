package ca.selmetor.ict.nlp.structpred.ParaUtil;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrHashFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Perceptron;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AccEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PerceptronTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PosTagExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.SparseDataTagDict;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Commands for sharded (parallel) tagger training, run through the shell wrapper.
 */
public class Commands {

	/**
	 * @command dup-command
	 * @need2 $STR cmd
	 * @need2 $STR output-prefix
	 * @need2 $INT shards
	 * @output Prints the command $shards times, appending .shard.0 ... .shard.($shards-1) to every token starting with $output-prefix
	 */
	public static void DupCommand(String sCmd, String sOutPref, int iShards) {
		for(int i = 0 ; i < iShards ; ++i) {
			// The command is split again for each shard so every shard starts from unsuffixed
			// tokens; splitting once outside the loop would stack suffixes such as
			// .shard.0.shard.1.
			String[] rgsToks = sCmd.split("\\s+");
			for(int j = 0 ; j < rgsToks.length ; ++j) {
				// This is a prefix match, so prefix "out" with shard 2 turns "out.model" into
				// "out.model.shard.2"; tokens are rejoined with single spaces.
				if(rgsToks[j].startsWith(sOutPref))
					rgsToks[j] = rgsToks[j] + ".shard." + i;
			}
			System.out.println(TokUtils.appendTokens(rgsToks, " "));
		}
	}

	/**
	 * @command combine-models
	 * @need2 $STR output-prefix
	 * @need2 $INT shards
	 * @need2 $STR model-out
	 */
	public static void CombineModels(String sPref, int iShards, String sModelOut) {
		List<String> toCombine = new ArrayList<String>();
		for(int i = 0 ; i < iShards ; ++i) {
			// File names must follow the same ".shard.i" scheme, for i from 0 to shards-1, that
			// the sharding commands write.
			toCombine.add(sPref + ".shard." + i);
		}
		Perceptron lrn = Perceptron.combineModels(toCombine);
		lrn.saveLearnerToFile(sModelOut);
	}

	/**
	 * @command combine-and-average-models
	 * @need2 $STR output-prefix
	 * @need2 $INT shards
	 * @need2 $STR model-out
	 */
	public static void CombineAndAverageModels(String sPref, int iShards, String sModelOut) throws IOException {
		List<String> toCombine = new ArrayList<String>();
		for(int i = 0 ; i < iShards ; ++i) {
			toCombine.add(sPref + ".shard." + i);
		}
		Perceptron lrn = Perceptron.combineModels(toCombine);
		// Unlike combine-models, this writes only the completed weight vector, not the learner.
		lrn.complete().wv().saveToFile(sModelOut);
	}

	/**
	 * @command shard-mst
	 * @need2 $STR mst
	 * @need2 $INT shards
	 * @need2 $STR output-prefix
	 */
	public static void ShardMST(String sMst, int iShards, String sOutPref) throws IOException {
		List<List<String>> llToPrint = new ArrayList<List<String>>();
		for(int i = 0 ; i < iShards ; ++i) {
			llToPrint.add(new ArrayList<String>());
		}
		// Derivations are dealt out round-robin: with 3 shards, derivations 0, 3 and 6 go to shard
		// 0. A shard count of 0 throws ArithmeticException on the first derivation.
		int i = 0;
		for(Derivation d : Derivation.ReadFromMST(new FileEnum(sMst), "%EOS%")) {
			llToPrint.get(i % iShards).add(d.printMST());
			// A blank line after each derivation separates sentences in the MST output.
			llToPrint.get(i % iShards).add("");
			++i;
		}
		for(int iShard = 0 ; iShard < iShards ; ++iShard) {
			// Every shard file is written, even an empty one when there are fewer derivations than
			// shards.
			ItWriter.write(llToPrint.get(iShard), sOutPref + ".shard." + iShard);
		}
	}

	/**
	 * @command overlap-shard-mst
	 * @need2 $STR mst
	 * @need2 $INT shards
	 * @need2 $INT size
	 * @need2 $STR output-prefix
	 */
	public static void OverlapShardMST(String sMst, int iShards, int iSize, String sOutPref) throws IOException {
		// Unseeded, so shard contents differ from run to run.
		Random r = new Random();
		List<List<String>> llToPrint = new ArrayList<List<String>>();
		for(int i = 0 ; i < iShards ; ++i) {
			llToPrint.add(new ArrayList<String>());
		}
		for(Derivation d : Derivation.ReadFromMST(new FileEnum(sMst), "%EOS%")) {
			for(int i = 0 ; i < iShards ; ++i) {
				// Each shard draws each derivation independently with probability 1/size. Shards
				// can therefore overlap, and a derivation can land in none. A size of 4 gives each
				// shard about a quarter of the input. size must be positive for nextInt.
				if(r.nextInt(iSize) == 0) {
					llToPrint.get(i).add(d.printMST());
					llToPrint.get(i).add("");
				}
			}
		}
		for(int i = 0 ; i < iShards ; ++i) {
			ItWriter.write(llToPrint.get(i), sOutPref + ".shard." + i);
		}
	}

	

	/**
	 * @command tag-override-model
	 * @need2 $STR tag-object-in
	 * @need2 $STR model-in
	 * @need2 $STR mst-in
	 * @output replaces the weights of the given tagger with the given model (unless "empty") and prints its tagging accuracy on the input
	 */
	public static void TagOverrideModel(String sTagObj, String sModel, String sInput) {
		DPTagger tagger = DPTagger.load(sTagObj);
		System.out.printf("Loaded tagger, Order = %s, Beam = %s, TFex = %s%n", tagger.order(), tagger.beam(), tagger.tfex());
		// The literal "empty" keeps the tagger's own weights.
		if(!sModel.equals("empty")) {
			Perceptron lrn = Perceptron.load(sModel);
			tagger.replaceWeights(lrn.wv());
		}
		int iTried = 0;
		int iRight = 0;
		for(Derivation dGold : Derivation.ReadFromMST(new FileEnum(sInput), tagger.tfex().eos())) {
			Derivation dResp = tagger.tag(dGold.input());
			int iLen = dGold.output().size(); 
			iTried += iLen;
			// Accuracy is per token: each sentence adds its length minus the number of positions
			// tagged differently from gold.
			int iWrong = ArrayUtils.hammingLoss(dGold.output(), dResp.output());
			iRight += iLen - iWrong;
		}
		// Empty input gives 0 / 0, which prints as NaN.
		System.out.printf("%s / %s = %1.4f%n", iRight, iTried, (double)iRight / iTried);
	}

	/**
	 * @command dup-mst
	 * @need2 $MST mst-in
	 */
	public static void DupMST(String sMST) {
		for(DepTree dt : DepTree.ReadFromMST(sMST)) {
			System.out.println(dt.printMST());
			System.out.println();
		}
	}

	/**
	 * @command train-step
	 * @need2 $STR mst-in
	 * @need2 $STR tagger-in
	 * @need2 $STR model-in
	 * @need2 $STR model-out
	 * @need2 $INT seed
	 */
	public static void TrainStep(String sTrainFile, String sObjIn, String sModelIn, String sModelOut, int iSeed) throws IOException {
		DPTagger tagger = DPTagger.load(sObjIn);
		Perceptron lrn = Perceptron.load(sModelIn);
		tagger.replaceWeights(lrn.wv());
		ArrayList<Derivation> lAll = new ArrayList<Derivation>();
		for(Derivation d : Derivation.ReadFromMST(new FileEnum(sTrainFile), tagger.tfex().eos())) {
			lAll.add(d);
		}
		// Seeded so the shuffle order repeats for a given seed.
		Random r = new Random(iSeed);
		ShuffleListExSampler<Derivation> train = new ShuffleListExSampler<Derivation>(lAll, r);
		// One pass over the shuffled data; the same sampler serves as both training and evaluation
		// set.
		PerceptronTrainer.train(tagger, lrn, train, train, 1, new AccEvaluator(), sModelOut);
		lrn.saveLearnerToFile(sModelOut);
	}


	/**
	 * @command train-tagger
	 * @need2 $STR mst-in
	 * @need2 $STR tagger-in
	 * @need2 $STR model-out
	 * @need2 $INT order
	 * @need2 $INT iterations
	 * @need2 $STR learner
	 */
	public static void TrainTagger(String sTrainFile, String sObjIn, String sModelOut, int iOrder, int iPercepIt, String sLearner) throws IOException {
		// Fixed settings: beam 50, minimum frequency 5 for the tag dictionary, and 1 << 21 =
		// 2097152 feature slots.
		int iBeam = 50;
		int iMinFreq = 5;
		int iNumFeats = 1 << 21;
		DPTagger tagger = null;
		Vocabulary<String> voc = null;
		ITagFeatureExtractor tfex;
		// Learner names starting with "A" hash features into the fixed-size space; any other name
		// builds a string vocabulary.
		if(sLearner.startsWith("A")) {
			tfex = new PosTagExtractor(iOrder, new StrHashFeaturesFactory(iNumFeats));
		} else {
			voc = new Vocabulary<String>();
			tfex = new PosTagExtractor(iOrder, new StrStrFeaturesFactory(voc));
		}
		ArrayList<Derivation> lAll = new ArrayList<Derivation>();
		// The data is read with the extractor's end-of-sentence marker, so the extractor must
		// exist first.
		for(Derivation d : Derivation.ReadFromMST(new FileEnum(sTrainFile), tfex.eos())) {
			lAll.add(d);
		}
		if(!sObjIn.equals("empty"))
			tagger = DPTagger.load(sObjIn);
		ITagDict td;
		// The tag dictionary is built from the training data only when tagger-in is "empty";
		// otherwise only the loaded tagger's dictionary is kept.
		if(tagger == null) {
			td = new SparseDataTagDict(lAll, iMinFreq);
		}
		else {
			td = tagger.dictionary();
		}
		Perceptron percep = new Perceptron(iNumFeats);
		// Training starts from empty weights with beam 50.
		tagger = new DPTagger(EmptyWeights.getInstance(), tfex, td, iBeam, 1);
		Pair<Integer, Double> pid = PerceptronTrainer.train(tagger, new Perceptron(iNumFeats), lAll, lAll, iPercepIt, new AccEvaluator(), sModelOut);
		// With zero iterations an untrained learner is still written, so model-out exists.
		if(iPercepIt == 0) {
			percep.saveLearnerToFile(sModelOut);
		}
		// The tagger object goes beside the model, as the tag-object-in of the other steps.
		tagger.save(sModelOut + ".obj");
		System.err.format("Best dev accuracy at iteration %s: %1.4f%n", pid.fst, pid.snd);
	}

	/**
	 * @command make-final-object
	 * @need2 $STR tag-object-in
	 * @need2 $STR model-in
	 * @need2 $STR object-out
	 */
	public static void MakeFinalObject(String sObjIn, String sModel, String sObjOut) throws IOException {
		DPTagger tagger = DPTagger.load(sObjIn);
		Perceptron lrn = Perceptron.load(sModel);
		tagger.replaceWeights(lrn.wv());
		tagger.save(sObjOut);
	}

}
