package ca.selmetor.ict.nlp.structpred.InfoExtract;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.BundleCoster;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.IFlexMultiBundle;
import ca.selmetor.ict.nlp.structpred.Common.IO.BratDoc;
import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrIntFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Util.Generics;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * A simple document classifier, based on Bag-Of-Words.
 */
public class BOWClassifier {

	/** Die globale logger */
	final static Logger log = Logger.getRootLogger();	

	/** Configuration via config-file and cmd-line options */	
	private ConfigUtil config;

	/** The prefix needed to find files (e.g. when using reflections) */
	private URL filePrefix;

	/** Things that need to be consistent across multiple crossfolds */
	private Random rand;  // always idential initial seed
	/**
	 * Indexed by each target's position in the sorted targets list. Filled by train and read by
	 * BOWBundle.cost when forceBalance is set.
	 */
	private int[] classCounts;
	/**
	 * Counts raw tokens over every training file. Only Train mode consults it, to drop rare
	 * tokens. It is never reset, so a later train on the same instance adds to the earlier counts.
	 */
	private Counter<String> wdCounts = new Counter<>();
	private Counter<String> lcwdCounts = new Counter<>();

	/** This is the linear scoring model */
	public IWeights weights;

	/** Locations of gold and data, in the absence of explicit list: */
	public String weightFile;
	public String docDir;
	public String goldFile;
	public String goldCatsKey;
	public String outDir;

	/** Explcitly list the targets to be predicted */
	public List<String> targets;
	
	/** SVM parameters */
	public double C;
	public double eps;
	public int verbose;
	public int numOpt;
	public boolean forceBalance;

	/** Simple feature types: full words, lower-case words */
	public boolean bow;
	public boolean bowlc;
	
	/** Only use bows for words whose count is above this threshold */
	public int minVocFreq;
	
	/** Feature vocabulary and the factory building features over it */
	private Vocabulary<String> fVoc = new Vocabulary<>();		
	/**
	 * Shared by training features and loaded weights, so feature names map to the same indices in
	 * both.
	 */
	private IFeaturesFactory ff = new StrIntFeaturesFactory(fVoc, true);

	


	/**
	 * Construct the classifier from a config file,
	 * without a file prefix URL.
	 * @param sConfigFile The location of the FileUtility properties file that specifies parameter values.
	 */
	public BOWClassifier(String sConfigFile) {
		this(sConfigFile, (URL)null);
	}

	
	/**
	 * Construct the classifier from a config file,
	 * and reset the docDir and outDir parameters relative to the work directory.
	 * With this constructor,
	 * this.docDir will be workDir + docDir (or just workDir if docDir is "."),
	 * and this.outDir will be workDir + outDir if outDir != null.
	 * @param sConfigFile The location of the FileUtility properties file that specifies parameter values.
	 * @param sWorkDir The location in which the doc_dir files can be found.
	 */
	public BOWClassifier(String sConfigFile, String sWorkDir) {
		// sWorkDir is prepended without a separator, so it must end with one: "/data/" + "docs"
		// gives "/data/docs".
		this(sConfigFile, (URL)null);
		if (docDir.equals(".")) {
			docDir = sWorkDir;
		} else {
			docDir = sWorkDir + docDir;
		}
		
		if (outDir != null) {
			outDir = sWorkDir + outDir;
		}
		log.debug("BOWClassifier docDir=" + docDir);
		log.debug("BOWClassifier outDir=" + outDir);
	}
	

	/**
	 * Construct the classifier from a config file,
	 * using the given prefix to access statically-packaged resources.
	 * If the config names a weight file, it is loaded; otherwise the weights are empty.
	 * @param sConfigFile The location of the FileUtility properties file that specifies parameter values.
	 * @param uFilePrefix The prefix used to locate the weight file.
	 */
	public BOWClassifier(String sConfigFile, URL uFilePrefix) {

		config = ConfigUtil.LoadFromFile(new FileEnum(sConfigFile));
		filePrefix =  uFilePrefix;
		// Fixed seed, so the training shuffle order repeats across runs and folds.
		rand = new Random(1);
		
		docDir = config.getString("doc_dir", ".");
		goldFile = config.getString("gold_file", null);
		goldCatsKey = config.getString("gold_cats_key", null);
		
		outDir = config.getString("out_dir", null);

		weightFile = config.getString("weights", null);
		C = config.getDouble("C", 1.0);
		eps = config.getDouble("eps", 0.01);
		verbose = config.getInt("verbose", 1);
		numOpt = config.getInt("num_opt", 1000);
		forceBalance = config.getBoolean("force_balance");
		bow = config.getBoolean("bow");
		bowlc = config.getBoolean("bowlc");
		minVocFreq = config.getInt("min_voc_freq", 0);
		targets = config.getStringList("tgt", Collections.<String>emptyList(), true);
		// Sorting fixes the target order. Gold indices and classCounts depend on it, and it
		// decides which target wins a tie in classify.
		Collections.sort(targets);

		config.doneCollectingOptions();

		if (weightFile != null) {
			weights = new SimpleWeights(WordUtils.composeFile(filePrefix, weightFile), fVoc);
		} else {
			weights = EmptyWeights.getInstance();
		}
	}


	/**
	 * predicts the best label for a document
	 * @param lSents a list of sentences, each of which containing several words/tokens
	 * @return a String representing the best predicted class
	 */
	public String classify(List<String> lSents) {
		IFeaturesFactory.Builder fvBase = getBase(lSents, Mode.Test);

		// With no targets this returns null. On equal scores the strict comparison keeps the
		// earlier sorted target, and a NaN score never wins.
		double dBestScore = Double.NEGATIVE_INFINITY;
		String sBestTgt = null;
		
		for (String sTgt : targets) {
			IFeatures fv = getFeatures(fvBase, sTgt);
			double dScore = weights.score(fv);
			if (dScore > dBestScore) {
				dBestScore = dScore;
				sBestTgt = sTgt;
			}
		}
		
		return sBestTgt;
	}


	/** The type of instance being used, affects frequency filtering rules */
	private enum Mode { Train, Test }
	
	private IFeaturesFactory.Builder getBase(List<String> lSents, Mode m) {
		IFeaturesFactory.Builder fb = ff.getBuilder();

		// Added once per document, whatever its length.
		fb.addFeature("BIAS");

		for (String sLine : lSents) {
			List<String> lsToks = Arrays.asList(TokUtils.whiteSpaceTokenize(sLine)); 

			if (bow) {
				for (String sTok : lsToks) {
					// Test mode keeps every token. In training, a token is kept only if its count
					// exceeds minVocFreq: with minVocFreq=2 it must occur at least 3 times, and
					// the default 0 keeps every token seen.
					if (m != Mode.Test && (wdCounts.count(sTok) <= minVocFreq)) {
						continue;
					}
					
					fb.addFeature("BOW",  sTok);
				}
			}

			if (bowlc) {
				for (String sTok : lsToks) {
					// The filter is checked against lower-cased counts, matching the lower-cased
					// feature added.
					if (m != Mode.Test && (lcwdCounts.count(sTok.toLowerCase()) <= minVocFreq)) {
						continue;
					}
					
					fb.addFeature("BOWL",  sTok.toLowerCase());
				}
			}
		}

		return fb;
	}


	public IFeatures getFeatures(IFeaturesFactory.Builder fvBase, String sTgt) {
		return fvBase.annotatedToFeatures(sTgt);
	}



	/**
	 * Train the model and output the weights as sModelOut file.
	 * @param lsFileGold Files and Golds with which to train against
	 * @param sModelOut The location to store the created model after training
	 */
	public void train(List<LabeledDoc> lsFileGold, String sModelOut) throws IOException {

		// construct the Training Bundles
		List<BOWBundle> lTrain = new ArrayList<>();

		// load counts of the words (both lower-cased and raw counts)
		for (LabeledDoc trpair : lsFileGold) {
			// All counts are gathered in a first pass because building bundles in Train mode reads
			// them.
			for (String sLine : new FileEnum(trpair.file(), "UTF8")) {
				for (String tok : TokUtils.whiteSpaceTokenize(sLine)) {
					lcwdCounts.increment(tok.toLowerCase());
					wdCounts.increment(tok);
				}
			}
		}

		// now we can load and create the train-instances
		for (LabeledDoc trpair : lsFileGold) {
			List<String> lsLines = new ArrayList<>();
			for (String sLine : new FileEnum(trpair.file(), "UTF8")) {
				lsLines.add(sLine);
			}
			lTrain.add(new BOWBundle(lTrain.size(), lsLines, trpair.label()));
		}

        // now we can construct the example sampler and run SVM
        classCounts = new int[targets.size()];
        for (BOWBundle ex : lTrain) {
        		classCounts[ex.m_iGold]++;
        }

        log.info("Training data breakdown: " + TokUtils.appendTokens(classCounts, " "));
		log.info(String.format("%s training examples constructed with %s feats", lTrain.size(), fVoc.size()));

		IExSampler<BOWBundle> exTrain = new ShuffleListExSampler<>(lTrain, rand);
		// Sized from the vocabulary after all training features were built.
		PrimalDual lrn = PrimalDual.SVM(C, fVoc.size());
		FlexMultiSVM svm = new FlexMultiSVM(C, eps, verbose, new BundleCoster(Double.MAX_VALUE));
		lrn = svm.train(lrn, exTrain, numOpt);

		ff.saveWeights(lrn.wv(), sModelOut);
	}
	
	
	private static class LabeledDoc {
		String m_file;
		String m_label;
		
		public LabeledDoc(String sFile, String sLabel) {
			m_file = sFile;
			m_label = sLabel;
		}
		
		public String file() {
			return m_file;
		}
		
		public String label() {
			return m_label;
		}
		
		public static List<File> fileList(List<LabeledDoc> docs) {
			List<File> toRet = Generics.newArrayList();
			for (LabeledDoc d : docs) {
				toRet.add(new File(d.file()));
			}
			return toRet;
		}
	}
	

	/**
	 * performs one cross-fold section: trains a model, loads it, and evaluates on the held-out fold.
	 * @param iCurFold The fold that is currently being worked on
	 * @param iMaxFolds The total number of folds on which to split examples
	 * @param sModelOut The file to which to store the trained model.
	 */
	public void crossFoldTrain(int iCurFold, int iMaxFolds, String sModelOut) throws IOException {

		BOWClassifier classifier = this;

		// out_dir must be configured; new File(null) throws NullPointerException.
		File outDir = new File(classifier.outDir);
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		
		List<LabeledDoc> all = getLabeledDocs(classifier.docDir);

		MakeFolds.Instance<LabeledDoc> folds = MakeFolds.make(all, iCurFold, iMaxFolds, 0);
		List<LabeledDoc> train = folds.lTrain;
		List<LabeledDoc> test = folds.lTest;

		log.info(String.format("loaded with %s examples", train.size()));
		classifier.train(train, sModelOut);
		// Reloads the just-saved model, so classify uses the trained weights.
		classifier.loadWeights(sModelOut);

		classifier.evaluate(LabeledDoc.fileList(test), new File(this.outDir));
	}


	/**
	 * evaluate the current model on a dataset
	 * @param test a list of Files, for which you want predictions.
	 * @param fOutDir the directory in which to store those predictions
	 */
	public void evaluate(List<File> test, File fOutDir) throws IOException {

		for (File doc : test) {
			List<String> lSents = new ArrayList<>();
			for (String sLine : new FileEnum(doc.getPath(), "UTF8")) {
				lSents.add(sLine);
			}

			String sResp = classify(lSents);
			// The output file is named after the document with a "cats" extension and placed in
			// fOutDir. It is appended to, so reruns add lines rather than replace them.
			String sOutFile = (new File(WordUtils.changeExtension(doc.getPath(), "cats"))).getName();
			// Same key-TAB-label layout that getLabeledDocs reads. A null response is written as
			// "null".
			String sLine = goldCatsKey + "\t" + sResp;
			ItWriter.append(Collections.singletonList(sLine), new File(fOutDir, sOutFile).getPath());
		}
	}


	private List<LabeledDoc> getLabeledDocs(String docDir) {
		
		List<LabeledDoc> toRet = Generics.newArrayList();
		
		List<String> lsDocs = new ArrayList<>();
		for (String sFile : BratDoc.listTxtFiles(docDir)) {
			lsDocs.add(new File(docDir, sFile).getPath());
		}

		// Exactly one of gold_file and gold_cats_key must be set, and only gold_cats_key is
		// implemented. Setting both or neither exits the JVM.
		if (this.goldCatsKey == null && this.goldFile != null) {
			throw new UnsupportedOperationException("Not currently supporting training based on a single one-label-per-line file");
		} else if (this.goldCatsKey != null && this.goldFile == null) {

			for (String doc : lsDocs) {
				String sCatsFile = WordUtils.changeExtension(doc, "cats");
				if (!new File(sCatsFile).exists()) {
					throw new IllegalArgumentException("Error: could not open cats file " + sCatsFile);
				}

				// take the label of the first line matching the key
				boolean bFound = false;
				for (String sLine : new FileEnum(sCatsFile, "UTF8")) {
					// Only the first line matching the key counts, but the file is still read to
					// the end.
					if (bFound){continue;}
					String[] rgsTab = sLine.split("\t");
					// Checked only with assertions enabled. Columns past the second are ignored,
					// and a matching line with no tab throws ArrayIndexOutOfBoundsException.
					assert (rgsTab.length == 2);
					if (rgsTab[0].equals(this.goldCatsKey)) {
						toRet.add(new LabeledDoc(doc, rgsTab[1]));
						bFound = true;
					}
				}
				if (!bFound) {
					throw new IllegalArgumentException("Error: could not find specified key in cats file " + sCatsFile);
				}
			}
		} else {
			log.error("Error: please provide exactly one of gold_file or gold_cats_key");
			System.exit(1); 
		}
		
		return toRet;
	}



	/**
	 * each instance represents a Multi-class class to be optimized over.
	 */
	private class BOWBundle implements IFlexMultiBundle {

		int m_index;
		int m_iGold;
		List<IFeatures> m_lFeats;

		/**
		 * builds one feature vector per target for a labeled document
		 * @param index The index of this example.
		 * @param doc The document to be labeled.
		 * @param gold The proper gold label category.
		 */
		public BOWBundle(int index, List<String> doc, String gold) {
			m_index = index;
			// The gold label must equal a configured target exactly, case included.
			m_iGold = targets.indexOf(gold);
			if (m_iGold == -1) {
				log.error("BOWBundle Error: Unexpected gold annotation: " + gold + "; exiting without training.");
				System.exit(1);
			}

			// All targets share one base, so their feature vectors differ only in the target
			// annotation.
			IFeaturesFactory.Builder fb = getBase(doc, Mode.Train);
			m_lFeats = new ArrayList<>();
			for (String tgt : targets) {
				m_lFeats.add(fb.annotatedToFeatures(tgt));
			}
		}

		@Override
		public int size() {
			return targets.size();
		}

		@Override
		public int index() {
			return m_index;
		}

		@Override
		public double cost() {
			if (!forceBalance) {
				return 1;
			}

			// With 30 examples of A and 10 of B, each A costs 1/30 and each B 1/10, so each class
			// weighs 1 in total.
			return 1.0 / classCounts[m_iGold];
		}

		@Override
		public IFeatures getFeatures(int i) {
			return m_lFeats.get(i);
		}

		/**
		 * loss = 0 if correct, 1 otherwise
		 */
		@Override
		public double getLoss(int i) {
			if (i == m_iGold) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public double getProb(int i) {
			if (i == m_iGold) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public void reindex(int newIndex) {
			m_index = newIndex;
		}

		@Override
		public FlexMultiBundle.LossSum scoreAndAugment(IWeights w, boolean bAddLoss) {
			// Each target's score plus its 0/1 loss when asked. The gold entry is passed
			// separately for comparison.
			double[] lossAugmented = new double[size()];
			
			for (int i=0; i<size(); i++) {
				lossAugmented[i] = w.score(getFeatures(i));
				if (bAddLoss) {
					lossAugmented[i] += getLoss(i);
				}
			}

			return new FlexMultiBundle.LossSum(lossAugmented[m_iGold], lossAugmented);
		}

	}
	
	/**
	 * load the weights from a sModelFile, updates this.weights
	 * @param sModelFile the filename from which to load the model file.
	 */
	public void loadWeights(String sModelFile) {
		weightFile = sModelFile;
		// Read through fVoc, the same vocabulary that built the training features.
		weights = new SimpleWeights(sModelFile, fVoc);

		// debugging:
		log.info(String.format("loaded %s weights with sqrdnorm %s", weights.size(), weights.squaredNorm()));
	}
}
