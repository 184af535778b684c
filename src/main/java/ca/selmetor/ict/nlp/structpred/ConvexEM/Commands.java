/*
 * Static entry points for experiments on tagging and string-edit alignment, each reading its own
 * inputs and printing results. The tagging commands read dependency trees in MST format, strip the
 * root token and turn each sentence into word and gold-tag lists. GenObjFile saves a tagger object
 * that TestPosTagger later loads and scores on test sentences. TestStrEdit and TestInterface build
 * small hand-made weights and print alignment, path-count and expected-feature results.
 */
package ca.selmetor.ict.nlp.structpred.ConvexEM;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.EmptyWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.ForBackSummary;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.Ring;
import ca.selmetor.ict.nlp.structpred.Common.StrEdit.DPInterface;
import ca.selmetor.ict.nlp.structpred.Common.StrEdit.StrEditAligner;
import ca.selmetor.ict.nlp.structpred.Common.StrEdit.StrEditAlignment;
import ca.selmetor.ict.nlp.structpred.Common.StrEdit.StrEditEI;
import ca.selmetor.ict.nlp.structpred.Common.StrEdit.StrEditInstance;
import ca.selmetor.ict.nlp.structpred.Common.StrEdit.StrEditScorer;
import ca.selmetor.ict.nlp.structpred.Common.StrEdit.StringPair;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PosTagExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.SparseDataTagDict;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Commands {
	public static void ToyTask(String sTrainFile) {
		int iTried = 0;
		int iPos = 0;
		// Only sentences of at most 10 tokens (counted after the root is stripped) whose tag
		// sequence contains the substring CC are counted and printed; any tag containing CC
		// matches.
		for(DepTree dt:DepTree.ReadFromMST(sTrainFile)) {

			Sentence s = dt.sentence();
			s.stripRoot();
			String sSeq = TokUtils.appendTokens(s.atags()," ");
			if(s.length()>10) {
				continue;
			}
			if(sSeq.contains("CC")) {
				iTried++;
				System.out.println(TokUtils.appendTokens(s.words()," "));
			}
		}
		// If no sentence qualifies, iTried is 0 and the floating-point division prints NaN rather
		// than throwing.
		System.out.printf("%s / %s = %1.4f%n",iPos,iTried,(double)iPos/(double)iTried);
	}

	public static void TestCRF(
			String sTrainFile,
			String sModelOut,
			int iOrder,
			double dReg) {
		int iBeam = Integer.MAX_VALUE;
		int iMinFreq = 5;
		ITagFeatureExtractor tfex = 
			new PosTagExtractor(
					iOrder,
					new StrStrFeaturesFactory(new Vocabulary<String>()));

		ArrayList<Derivation> lTrain = new ArrayList<Derivation>();
		
		// Each training sentence becomes one Derivation pairing its words with its gold tags,
		// ended by the extractor's end-of-sentence marker.
		for(DepTree dt:DepTree.ReadFromMST(sTrainFile)) {

			Sentence s = dt.sentence();
			s.stripRoot();
			lTrain.add(
				new Derivation(
						Arrays.asList(s.words()),
						Arrays.asList(s.tags()),
						tfex.eos()));

		}
		// The tag dictionary is built from every training derivation, with iMinFreq passed as its
		// frequency threshold.
		ITagDict td = new SparseDataTagDict(lTrain,iMinFreq);


		DPTagger tagger =
			new DPTagger(
				EmptyWeights.getInstance(),
				tfex,
				td,
				Integer.MAX_VALUE,
				1);

		

	}


	/**
	 * Builds the same tagger setup as TestCRF, with empty weights, and writes it to sObj so
	 * TestPosTagger can load it later.
	 */
	public static void GenObjFile(
			String sTrainFile,
			int iOrder,
			String sObj) throws IOException {
		int iBeam = Integer.MAX_VALUE;
		int iMinFreq = 5;
		ITagFeatureExtractor tfex = 
			new PosTagExtractor(
					iOrder,
					new StrStrFeaturesFactory(new Vocabulary<String>()));

		ArrayList<Derivation> lTrain = new ArrayList<Derivation>();
		
		// The root must be stripped before the derivation is built so the word and tag lists line
		// up with the sentences TestPosTagger tags.
		for(DepTree dt:DepTree.ReadFromMST(sTrainFile)) {

			Sentence s = dt.sentence();
			s.stripRoot();
			lTrain.add(
				new Derivation(
						Arrays.asList(s.words()),
						Arrays.asList(s.tags()),
						tfex.eos()));

		}

		ITagDict td = new SparseDataTagDict(lTrain,iMinFreq);


		DPTagger tagger =
			new DPTagger(
				EmptyWeights.getInstance(),
				tfex,
				td,
				Integer.MAX_VALUE,
				1);

		tagger.save(
				sObj);
	}


	public static void TestPosTagger(
			String sObjFile,
			String sModelFile,
			String sTestFile) {
		DPTagger tagger = DPTagger.load(sObjFile);
		// The literal string null is a sentinel: with it, the tagger keeps the weights it was
		// saved with.
		if(!sModelFile.equals("null")){
			System.err.println(
				"Loading replacement weights");
			// Replacement weights are read through the loader of the tagger's own feature
			// extractor.
			SimpleWeights wv = 
				tagger.tfex().getWeightLoader().loadSimpleWeights(
					sModelFile);
			tagger.replaceWeights(wv);
		}
		
		int iTried = 0;
		int iRight = 0;
		int iDone = 0;

		int iAllRight = 0;
		int iAllTried = 0;
			
		for(DepTree dt:DepTree.ReadFromMST(sTestFile)) {

			Sentence s = dt.sentence();
			s.stripRoot();
			Input input = new Input(Arrays.asList(s.words()));
			List<String> gold = Arrays.asList(s.tags());
			Derivation d = tagger.tag(input);
			List<String> resp = d.output();
			assert(gold.size()==resp.size());
			iTried += gold.size();
			// Token accuracy adds the matching positions: a 12-token sentence with 2 mismatched
			// tags adds 12 to iTried and 10 to iRight.
			int iLoss = 
				ArrayUtils.hammingLoss(gold,resp);
			iRight+=gold.size()-iLoss;
			
			iAllTried++;
			// A sentence counts toward sentence accuracy only when every tag matches.
			if(iLoss==0)
				iAllRight++;
			iDone++;
			// One progress dot is printed to stderr per 100 sentences.
			if(iDone%100==0) {
				System.err.print(".");
			}

		}
		System.err.println();
		System.err.printf(
			"%s / %s = %1.4f tag accuracy%n",
			iRight,iTried,(double)iRight/(double)iTried);
		System.err.printf(
			"%s / %s = %1.4f sentence accuracy%n",
			iAllRight,iAllTried,(double)iAllRight/(double)iAllTried);

	}



	public static void TestStrEdit() {
		Vocabulary<String> opVoc = new Vocabulary<String>();
		// The four operation names are registered in this fixed order, so each gets a stable index
		// in opVoc before the aligner uses it.
		for(String s:new String[]{"start","sub","ins","del"}) {
			opVoc.lookupIndex(s);
		}

		/*
		 * Construct a weight vector
		 */
		Vocabulary<String> fVoc = new Vocabulary<String>();
		IFeaturesFactory ff = new StrStrFeaturesFactory(fVoc);
		SimpleWeights wv = new SimpleWeights(3);
		// Insertions, deletions and replacements in class t each get weight -1.0, so alignments
		// with fewer edits score higher.
		wv.add(ff.getSingleFeature("NOP","ins","t"),-1.0);
		wv.add(ff.getSingleFeature("NOP","del","t"),-1.0);
		wv.add(ff.getSingleFeature("NOP","rplc","t"),-1.0);

		StrEditAligner strAligner =
			new StrEditAligner(
				new StrEditScorer(
					wv,
					fVoc,
					true),
				opVoc,
				false);

		String sClass = "t";

		String sSrc = "stress";
		String sTgt = "sutoressu";
		
		List<String> lsSrc = new ArrayList<String>();
		List<String> lsTgt = new ArrayList<String>();

		// Each string is split into one-character tokens, so alignment works letter by letter.
		for(char c:sSrc.toCharArray())
			lsSrc.add(Character.toString(c));
		for(char c:sTgt.toCharArray())
			lsTgt.add(Character.toString(c));

		/*
		 * Perform alignment
		 */

		StrEditInstance si = 
			strAligner.getIntance(
					lsSrc,
					lsTgt,
					sClass);
		// The path count is kept as a log, so it is exponentiated and truncated to an int for
		// printing.
		System.out.println("Num paths: "+
				(int)Math.exp(si.hypherGraph().logPathCount()));
		HyperGraph<StrEditEI> pruned = si.hypherGraph().prune(4.0);
		System.out.println("After pruning: "+
			(int)Math.exp(pruned.logPathCount()));


		System.out.println(); // Test viterbi alignment
		System.out.println("Viterbi alignment");
		StrEditAlignment alignment = si.align();
		System.out.println(alignment);

		System.out.println(); // Test k-best

		System.out.println("5-best alignment");

		// Each pair holds an alignment in fst and its score in snd.
		List<Pair<StrEditAlignment,Double>> lpad = 
			si.kBestAlign(5);
		for(Pair<StrEditAlignment,Double> pad:lpad) {
			System.out.println(pad.snd);
			System.out.println(pad.fst);
		}

		System.out.println(); // Test inside-outside

		System.out.println("Inside-outside");
		
		ForBackSummary count =
			si.forwardBackward(Ring.Exp);

		System.out.println(count.totalMass());
		System.out.println(count.expectedFeatures());
		System.out.println(count.secondFeats());
		System.out.println(count.coocurrence());

		System.out.println();

		// The cast assumes the expected-feature vector returned by forwardBackward is a
		// HashRealFV.
		HashRealFV fvExp = 
			(HashRealFV)count.expectedFeatures();
		// Treating totalMass as a log value, as the Math.exp calls here do, subtracting it and
		// then exponentiating divides each entry by the total mass.
		fvExp.scalarAdd(
				-count.totalMass());
		fvExp.exp();
		System.out.format("%1.2f%n",Math.exp(count.totalMass()));
		System.out.println(fvExp);
		System.out.println();
		// The Viterbi path's share of total mass is exp(score - logTotal); for a score of -3 and a
		// total of -1 that is exp(-2), about 0.135.
		System.out.format(
			"Mass assigned to one-best: %1.6f%n",
			Math.exp(alignment.score()-count.totalMass()));


	}

	public static void TestInterface() {
		StringPair train[] = new StringPair[] {
				new StringPair("sor","sut"),
				new StringPair("tut","str"),
				new StringPair("sus","sat")
		};
		// Two categories, 0 and 1; feature names end in the category number, as in NOP~ins~0.
		int cats[] = new int[]{0,1};
		DPInterface dpi = new DPInterface(train,cats,false);
		
		double w[] = new double[dpi.numFeats()];
		String[] names = dpi.featureNames();

		double wTrue[] = new double[dpi.numFeats()];
		Set<String> lowFeats0 = new HashSet<String>(
				Arrays.asList(
						"NOP~ins~0",
						"NOP~rplc~0",
						"NOP~del~0"));
		// Each edit feature for category 0 gets weight -2; every other weight stays 0.
		for(int i=0;i<dpi.numFeats();i++) {
			if(lowFeats0.contains(names[i])) {
				wTrue[i] = -2;
			}
		}
		Set<String> lowFeats1 = new HashSet<String>(
				Arrays.asList(
						"NOP~ins~1",
						"NOP~rplc~1",
						"NOP~del~1"));
		for(int i=0;i<dpi.numFeats();i++) {
			if(lowFeats1.contains(names[i])) {
				wTrue[i] = -2;
			}
		}

		// w now refers to the same array as wTrue, so both sides of each comparison below use
		// identical weights.
		w = wTrue;


		// For each training pair, the per-x feature means and covariances are computed once and
		// printed beside the per-category values.
		for(StringPair x:train) {
			double[] phi_x = dpi.phi_mean_x(w,x);
			double[][] phiphi_x = dpi.phi_Cov_x(w,x);
			for(int y:cats) {
				double[] phiTrue = dpi.phi_mean_xy(wTrue,x,y);
				double A = dpi.A_xy(w,x,y);
				// Atrue is the dot product of the weights with the mean features for category y;
				// the printed ratio is exp(Atrue) divided by A.
				double Atrue = MathUtils.dotProd(w,phiTrue);
				System.out.format(
						"Total mass: %s\t%s\t%s%n",
						A,Atrue,Math.exp(Atrue-Math.log(A)));
				System.out.println();
				double[] phi = dpi.phi_mean_xy(w,x,y);
				for(int i=0;i<dpi.numFeats();i++) {
					System.out.format(
							"%s\t%2.2f\t%2.2f%n",
							WordUtils.padRight(names[i],20),
							phi[i],phi_x[i]);
				}
				System.out.println();
				double[][] phiphi = dpi.phi_Cov_xy(w,x,y);
				for(int i=0;i<dpi.numFeats();i++) {
					for(int j=0;j<dpi.numFeats();j++) {
						// Each cell shows the category covariance followed by the covariance over
						// x in brackets.
						System.out.format(
								"%2.2f [%2.2f] ",
								phiphi[i][j],
								phiphi_x[i][j]);
					}
					System.out.println();
				}
				System.out.println();
			}
		}
	}
}
