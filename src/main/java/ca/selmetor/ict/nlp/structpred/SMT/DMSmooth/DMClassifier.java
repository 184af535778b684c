/*
 * Trains and applies two maxent models, one per direction (prev and next), each scoring classes
 * from features of a phrase pair's source and target text. train first builds or reloads a pruned
 * feature vocabulary. Then, for each direction, it reads the count file, samples and merges lines
 * into DMBundle examples, and fits weights with a primal-dual learner driven by FlexMultiSVM.
 * Class features are the base features offset by class times vocabulary size, so feature f for
 * class c sits at f + c*size, the layout saveToFile writes and loadFromFile rebuilds. logProb and
 * probs apply a softmax over those weights, reading the shared m_ff, m_fvoc and m_weights that
 * training and loading replace.
 */
package ca.selmetor.ict.nlp.structpred.SMT.DMSmooth;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Collections.WordMap;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.BundleCoster;
import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.FlexMultiSVM;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.BinIntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrIntFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DMClassifier {
	/**
	 * Always true, so examples with equal features become one bundle whose counts are summed.
	 */
	private static final boolean m_collapse = true;
	IFeaturesFactory m_ff;
	String m_vocFile;
	/**
	 * Its size sets the per-class offset, so weights only line up with the vocabulary they were
	 * trained or loaded with.
	 */
	Vocabulary<String> m_fvoc;
	IDMCountFactory m_countFactory;
	double m_C;
	double m_eps;
	/**
	 * Probability of keeping a training line whose total count is at most 2; higher counts are
	 * always kept.
	 */
	double m_oneAccept;
	/**
	 * Seeded with 1, so line sampling and example shuffling repeat from run to run.
	 */
	Random m_rand;
	int m_minFreq;

	private enum Dir {prev, next};
	/**
	 * One weight vector per direction, EmptyWeights until train or loadFromFile replaces it.
	 */
	Map<Dir,IWeights> m_weights = new EnumMap<Dir,IWeights>(Dir.class);
	WordMap m_srcMap;
	WordMap m_tgtMap;

	public DMClassifier(double dC, int iMinFreq, double dOneAccept, String sVocFile, IDMCountFactory countFactory, WordMap srcMap, WordMap tgtMap) {
		m_fvoc = new Vocabulary<String>();
		m_ff = new StrIntFeaturesFactory(m_fvoc, true);
		m_C = dC;
		m_minFreq = iMinFreq;
		m_eps = 0.001;

		m_rand = new Random(1);
		for (Dir d : Dir.values()) {
			m_weights.put(d, EmptyWeights.getInstance());
		}
		m_countFactory = countFactory;
		m_oneAccept = dOneAccept;
		m_vocFile = sVocFile;
		m_srcMap = srcMap;
		m_tgtMap = tgtMap;
	}

	/**
	 * Adds, for both directions, each class count times that class's log softmax probability;
	 * log-probs {-1,-2,-3} with counts {2,0,1} add -5. dZ gathers the log normaliser through
	 * log_add, starting from negative infinity as the empty sum.
	 */
	public double logProb(DMCount count) {
		double dProb = 0;
		for (Dir dir : Dir.values()) {
			double[] counts = dir==Dir.next? count.next(): count.prev();
			double[] weights = new double[counts.length];
			double dZ = Double.NEGATIVE_INFINITY;
			IWeights wv = m_weights.get(dir);
			for (int iClass=0; iClass<counts.length; iClass++) {
				IFeatures fv = extractFeatures(count.key(),iClass,m_ff);
				weights[iClass] = wv.score(fv);
				dZ = MathUtils.log_add(dZ,weights[iClass]);
			}
			for (int iClass=0; iClass<counts.length; iClass++)
				dProb += counts[iClass]*(weights[iClass]- dZ);
		}
		return dProb;
	}

	/**
	 * Returns one block of len probabilities per direction, prev first as ordinal 0; with len 3,
	 * index 4 is next-direction class 1. Base features are built once and reused for every class
	 * and both directions.
	 */
	public double[] probs(IDMCount.Key key, int len) {
		double[] toRet = new double[Dir.values().length*len];
		IFeatures b = extractBaseFeatures(key,m_ff).toFeatures();
		List<IFeatures> feats = new ArrayList<IFeatures>(len);
		for (int iClass=0; iClass<len; iClass++)
			feats.add(extractFeatures(b,iClass));

		double[] weights = new double[len];
		for (Dir dir : Dir.values()) {
			double dZ = Double.NEGATIVE_INFINITY;
			IWeights wv = m_weights.get(dir);
			for (int iClass=0; iClass<len; iClass++) {
				weights[iClass] = wv.score(feats.get(iClass));
				dZ = MathUtils.log_add(dZ,weights[iClass]);
			}
			for (int iClass=0; iClass<len; iClass++)
				toRet[dir.ordinal()*len+iClass] = Math.exp(weights[iClass]-dZ);
		}
		return toRet;
	}

	public void train(String sTrainFile) throws IOException {

		// Reuses the pruned vocabulary an earlier run saved, one feature per line in index order.
		if (new File(m_vocFile).exists()) {
			m_fvoc = new Vocabulary<String>();
			for (String sLine: new FileEnum(m_vocFile,"UTF8")) {
				m_fvoc.lookupIndex(sLine);
			}
			m_ff = new StrIntFeaturesFactory(m_fvoc, false);

		} else {
			// First, we scan through the training data and prune the vocabulary in
			// order to use the minFreq option.
			m_fvoc = new Vocabulary<String>();
			// This feature factory will create new String features lazily as
			// they're encountered
			m_ff = new StrIntFeaturesFactory(m_fvoc,true);
			// Maps each feature index to the training mass it appears with.
			Counter<Integer> featCounter = new Counter<Integer>();
			System.err.printf("Building vocabulary ");
			int iRead=0;
			for (String sLine : new FileEnum(sTrainFile,"UTF8")) {
				IDMCount c = m_countFactory.get(sLine);
				IFeaturesFactory.Builder b = extractBaseFeatures(c.key(), m_ff);
				IFeatures.View fv = b.toFeatures().view(true, false);
				for (int i=0; i < fv.size(); i++) {
					// The cast binds to c.count() before halving, so a line totalling 7.5 adds 3
					// (7.5 truncates to 7, then integer 7/2).
					featCounter.increment(fv.feat(i),(int) c.count()/2);
				}
				iRead++;
				if (iRead %1000000==0)
					System.err.print(".");
			}
			int iOrigSize = featCounter.keySet().size();
			featCounter.pruneByFreq(m_minFreq);
			System.err.printf("Found %s distinct features, pruning to %s%n",iOrigSize,featCounter.keySet().size());
			// Rebuild the vocabulary from the features that survived pruning.
			Vocabulary<String> voc = new Vocabulary<String>();
			// Surviving features get fresh, dense indices; the old vocabulary turns each counted
			// index back into its string.
			for (Integer s : featCounter.keySet()) {
				voc.lookupIndex(m_fvoc.lookup(s));
			}
			m_fvoc = voc;
			// Saving here lets later runs take the reload branch above and skip this scan.
			m_fvoc.saveToFile(m_vocFile,"UTF8");
			// Unlike the lazily growing factory used for the scan, this one is built over the
			// pruned vocabulary.
			m_ff = new StrIntFeaturesFactory(m_fvoc,false);
		}
		System.err.println("Voc size "+m_fvoc.size());
		for (Dir d : Dir.values()) {
			System.err.println("Training "+d);
			// Load all training examples into memory.
			List<DMBundle> train = new ArrayList<DMBundle>();
			// Maps a bundle's features to the first bundle with those features, which stays in
			// train and absorbs later duplicates.
			Map<IFeatures,DMBundle> collapsed = new HashMap<IFeatures,DMBundle>();
			// Shared count arrays; identical counts reuse one array to save memory.
			Map<List<Integer>,int[]> intbank = new HashMap<List<Integer>,int[]>();

			System.err.printf("Loading training set ");
			int iRead=0;
			for (String sLine : new FileEnum(sTrainFile,"UTF8")) {
				IDMCount c = m_countFactory.get(sLine);
				// Lines totalling more than 2 are always kept; others pass with probability
				// m_oneAccept, so 0.1 keeps about one in ten.
				if (c.count() >2. || m_rand.nextDouble() <= m_oneAccept) {
					// train.size() is the next free index; a bundle merged below is dropped
					// without adding to train, so indices stay contiguous.
					DMBundle b = extractBundle(c, d, train.size(), intbank,m_ff);
					if (m_collapse) {
						// HashMap matching relies on the feature object's equals and hashCode;
						// every bundle uses class-0 features, so only the key's features decide a
						// match.
						DMBundle stored = collapsed.get(b.fv());
						// Here we have to add counts
						if (stored ==null) {
							collapsed.put(b.fv(), b);
							train.add(b);
						} else {
							// Sums go into a new list and are banked again rather than written
							// into the stored array, since equal arrays are shared by other
							// bundles.
							List<Integer> sum = new ArrayList<Integer>(b.numCounts());
							for (int i=0; i< b.numCounts(); i++) {
								sum.add(b.counts(i)+stored.counts(i));
							}

							// Make sure changes propagate back to our list of training examples
							stored.replaceCounts(bank(sum,intbank));
						}
					} else {
						train.add(b);
					}
				}
				iRead++;
				if (iRead %1000000==0)
					System.err.print(".");
			}
			System.err.println("Done loading; "+ intbank.size()+" in bank");

			IExSampler<DMBundle> exTrain = new ShuffleListExSampler<DMBundle>(train,m_rand);
			// The weight space holds three class blocks of vocabulary size, matching the class
			// offsets.
			PrimalDual lrn = PrimalDual.Maxent(m_C, 3*m_fvoc.size());
			System.err.printf("Beginning training on %s examples, with %s features.%n",train.size(),m_fvoc.size());
			FlexMultiSVM svm = new FlexMultiSVM(m_C, m_eps,2, new BundleCoster(Double.MAX_VALUE));

			lrn = svm.train(lrn, exTrain);
			// save back to weights
			m_weights.put(d, lrn.wv());
			m_ff = new StrIntFeaturesFactory(m_fvoc,false);
			System.err.printf("Finished training %s, used %s features%n",d,lrn.wv().size());

		}
	}

	/**
	 * Class-0 features are stored; DMBundle adds each class's offset when asked for its features.
	 */
	private DMBundle extractBundle(IDMCount count, Dir dir,
			int iIndex, Map<List<Integer>, int[]> intbank, IFeaturesFactory ff) {
		double[] counts = dir==Dir.next?
				count.next(): count.prev();
		return new DMBundle(iIndex,m_fvoc.size(),
				extractFeatures(count.key(),0,ff), bank(counts,intbank));
	}

	/**
	 * Each value truncates toward zero, so {0.14, 0.625, 2.9} banks as {0, 0, 2}.
	 */
	private int[] bank(double[] q, Map<List<Integer>, int[]> intbank) {
		List<Integer> query = new ArrayList<Integer>(q.length);
		for (double d : q)
			query.add((int) d);

		return bank(query, intbank);
	}

	/**
	 * Interns count arrays: lists equal by content return the same int[] instance, so a banked
	 * array must be replaced, never edited.
	 */
	private int[] bank(List<Integer> query, Map<List<Integer>, int[]> intbank) {
		int[] banked = intbank.get(query);
		if (banked == null) {
			banked = ArrayUtils.makeIntArray(query);
			intbank.put(query, banked);
		}
		return banked;
	}

	/**
	 * Features are the bias, the WordMap ids and raw strings of each phrase's first and last
	 * words, each whole phrase, and the pair joined with |||. Because the vocabulary and model
	 * files store these strings, changing a prefix stops saved features from matching.
	 */
	public IFeaturesFactory.Builder extractBaseFeatures(IDMCount.Key key, IFeaturesFactory ff) {
		IFeaturesFactory.Builder builder = ff.getBuilder();
		builder.addFeature("BIAS");

		String sSrcLeft = key.srcLeft();
		String sSrcRight = key.srcRight();
		String sTgtLeft = key.tgtLeft();
		String sTgtRight = key.tgtRight();
		builder.addFeature("CSRC_FW",Integer.toString(m_srcMap.map(sSrcLeft)));
		builder.addFeature("CSRC_LW",Integer.toString(m_srcMap.map(sSrcRight)));
		builder.addFeature("CTGT_FW",Integer.toString(m_tgtMap.map(sTgtLeft)));
		builder.addFeature("CTGT_LW",Integer.toString(m_tgtMap.map(sTgtRight)));
		builder.addFeature("SRC_FW",sSrcLeft);
		builder.addFeature("SRC_LW",sSrcRight);
		builder.addFeature("TGT_FW",sTgtLeft);
		builder.addFeature("TGT_LW",sTgtRight);
		builder.addFeature("SRC",key.srcStr());
		builder.addFeature("TGT",key.tgtStr());
		builder.addFeature("PAIR",key.srcStr()+"|||"+key.tgtStr());
		return builder;
	}
	/**
	 * Builds the key's base features, then places them in class iClass's block.
	 */
	private BinIntFeatures extractFeatures(IDMCount.Key key, int iClass,
			IFeaturesFactory ff) {
		IFeaturesFactory.Builder builder = extractBaseFeatures(key, ff);
		return new BinIntFeatures(builder.toFeatures(), iClass * m_fvoc.size());
	}

	/**
	 * Same offset as above, for base features already built once and reused across classes.
	 */
	private BinIntFeatures extractFeatures(IFeatures b, int iClass) {
		return new BinIntFeatures(b,iClass*m_fvoc.size());
	}
	/**
	 * Each line holds a feature name, a tab, then six %g weights: three prev classes followed by
	 * three next classes.
	 */
	public void saveToFile(String sModelOut) throws IOException {
		PrintWriter out = ItWriter.getStream(sModelOut, "UTF8");
		// Needs to be in order:
		for (int i=0; i<m_fvoc.size(); i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(m_fvoc.lookup(i)+"\t");
			boolean bIsFirst = true;
			for (Dir d : Dir.values()) {
				for (int j=0; j<3; j++) {
					if (bIsFirst)
						bIsFirst=false;
					else
						sb.append(" ");
					// Feature i's weight for class j sits at i + j*vocabulary size.
					sb.append(String.format("%g",m_weights.get(d).weight(i+j*m_fvoc.size())));
				}
			}
			out.println(sb.toString());
		}
		out.close();
	}

	/**
	 * The vocabulary is rebuilt in file order, so line k becomes feature index k, matching the
	 * order saveToFile wrote.
	 */
	public void loadFromFile(String sModelIn) {
		// Count the lines to get the feature count
		System.err.printf("Loading Maxent LDM. Scanning for length..");
		int iNumFeats=0;
		// The first pass only counts lines, because each weight vector must be sized to three
		// blocks of the feature count before any value is placed.
		for (String sLine : new FileEnum(sModelIn,"UTF8"))
			iNumFeats++;
		System.err.println("Done");
		System.err.printf("Reading features..");

		Map<Dir,SimpleWeights> wv = new EnumMap<Dir,SimpleWeights>(Dir.class);
		for (Dir d : Dir.values()) {
			wv.put(d,new SimpleWeights(iNumFeats*3));
		}
		m_fvoc = new Vocabulary<String>();
		m_ff = new StrIntFeaturesFactory(m_fvoc,false);
		for (String sLine : new FileEnum(sModelIn,"UTF8")) {
			String[] rgsToks = sLine.split("\t");
			assert rgsToks.length == 2 :"Bad Maxent LDM line, need exactly 2 tab delimited fields: "+sLine;
			double[] rgdVals = TokUtils.parseToDoubleArray(rgsToks[1]);
			assert rgdVals.length == 6 : "Bad Maxent LDM line, need exactly 6 space delimited doubles: "+sLine;
			int iVoc = m_fvoc.lookupIndex(rgsToks[0]);
			for (Dir d : Dir.values()) {
				for (int j=0; j<3; j++) {
					// A non-zero weight here means the same feature name appeared on an earlier
					// line.
					assert MathUtils.almostEqual(wv.get(d).weight(iVoc+j*iNumFeats), 0.);
					// Values are read at d.ordinal()*3+j, so next-direction class 1 comes from
					// position 4.
					wv.get(d).update(iVoc+j*iNumFeats, rgdVals[d.ordinal()*3+j]);
				}
			}
		}
		// Weights are installed only after every line has been read.
		for (Dir d : Dir.values()) {
			m_weights.put(d,wv.get(d));
		}
		System.err.printf("Done; loaded %s features%n",m_fvoc.size());
	}
}
