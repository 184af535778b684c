/*
 * Runs cross-validated evaluation of a binary confidence classifier over the files named
 * "doc_train*" in one directory. TrainTestConfidence finds the majority class over all documents,
 * then for each fold asks simpleClassifier or sequenceClassifier for one boolean guess per feature
 * line of the test files. It scores those guesses against instances that collectBinaryInstances
 * reads from the same test files. Guesses and gold labels are paired only by position, so both
 * classifiers must return guesses in the same file and line order that collectBinaryInstances
 * reads.
 */
package ca.selmetor.ict.nlp.structpred.Confidence;

import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryDaleTrainer;
import ca.selmetor.ict.nlp.structpred.Common.BinaryClass.BinaryInstance;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.IExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ExSampler.ShuffleListExSampler;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Mira;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.PrimalDual;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Math.PrecRec;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Commands 					
{
	
	/**
	 * Prints per-fold accuracy, majority-baseline accuracy and micro precision/recall, then pooled
	 * totals and fold means with standard deviations. dC reaches the SVM only on the simple path.
	 * iOrder is used only by the sequence path.
	 */
	public static void TrainTestConfidence(				
			final String sType,
			String sDocDir,
			final int iOrder,
			final double dC,
			final double dPosCost) // Type can be "simple" or "seq"
	{
		final int iNumFolds = 10;
		
		// Fixed seed 3, so the document shuffle and the training sample order repeat from run to
		// run.
		final Random r = new Random(3);
		List<String> lsDocs = new ArrayList<String>();
		
		File fDocDir = new File(sDocDir); 
		FilenameFilter filter = new FilenameFilter() 
		{
			public boolean accept(File dir, String name) 
			{
	            return name.startsWith("doc_train");
	        }
	    };
	    // If no file matches, lsDocs stays empty and the get(0) in the next line throws
	    // IndexOutOfBoundsException.
	    for(String sDoc: fDocDir.list(filter))
	    	lsDocs.add(new File(sDocDir, sDoc).getAbsolutePath());
	    System.err.printf("Training on %s docs, first doc is %s%n", lsDocs.size(), lsDocs.get(0));
	    
	    int iTotalNumRight = 0;
	    int iTotalMajRight = 0;
	    int iTotalNumGuessed = 0;
	    PrecRec totalPR = new PrecRec();
	    
	    
	    List<Double> ldAcc = new ArrayList<Double>();
	    List<Double> ldMaj = new ArrayList<Double>();
	    List<Double> ldF = new ArrayList<Double>();
	    
	    Collections.shuffle(lsDocs, r);
	    
	    // A document is a test document when its path ends with the fold number's digits. For
	    // example, fold 3 selects both "..._3" and "..._13". No document is ever a dev document.
	    MakeFolds.ExampleBinner<String> binner = new MakeFolds.ExampleBinner<String>()
    	{
			public boolean isTest(String t, int iCurFold) 
			{
				return t.endsWith(Integer.toString(iCurFold));
			}
			public boolean isDev(String t,int iCurFold)
			{
				return false;
			}
    	};
	    
    	// First we want to find out the Majority class, which we will keep track of
    	Counter<Boolean> classCounter = new Counter<Boolean>();
		Set<Integer> allFeats = new HashSet<Integer>();
		{
			// This scoped list covers every document and is used only to count classes, so the
			// majority class is global rather than per fold.
			List<BinaryInstance> liTrain = collectBinaryInstances(lsDocs, allFeats);
			
			for (BinaryInstance inst: liTrain)
				classCounter.increment(inst.y());
			
			boolean bMajTmp = classCounter.count(true) > classCounter.count(false);
			
			for (BinaryInstance inst: liTrain)
			{
				if (inst.y())
					inst.setCost(1.0);
				else
					inst.setCost(dPosCost);
			}
		}
		
		// On a tie, bMaj is false.
		boolean bMaj = classCounter.count(true) > classCounter.count(false);
		
		// Folds run from 1 through 9.
		for (int iFold=1; iFold < iNumFolds; iFold++)
	    {
	    	MakeFolds.Instance<String> fold = MakeFolds.make(lsDocs, iFold, binner);
    		System.err.printf("Fold %d is %d train, %d dev, %d test.%n", iFold, 
	    			fold.lTrain.size(), fold.lDev.size(), fold.lTest.size());
	    	
	    	List<Boolean> lbTestClasses = null;
	    	
	    	if (sType.equals("simple"))
	    		lbTestClasses = simpleClassifier(fold.lTrain, fold.lTest, dC, dPosCost, r);
	    	else if (sType.equals("seq"))
	    		lbTestClasses = sequenceClassifier(fold.lTrain, fold.lTest, dC, dPosCost, iOrder, r);
	    	else
	    	{
	    		System.err.println("Didn't recognize type " + sType);
	    		System.exit(1);
	    	}
	    	
	    	
	    	int iNumRight = 0;
	    	int iMajRight = 0;
	    	int iNumGuessed = 0;
	    	PrecRec pr = new PrecRec();
	    	
	    	// Each instance's index is its position in this list, so guessSet and goldSet hold
	    	// positions within this fold's test data.
	    	List<BinaryInstance> liTest = collectBinaryInstances(fold.lTest, allFeats);
	    	Set<Integer> guessSet = new HashSet<Integer>();
	    	Set<Integer> goldSet = new HashSet<Integer>();
	    	
	    	int iIndex = 0;
	    	for(BinaryInstance test: liTest)
	    	{
	    		iNumGuessed++;
	    		// Requires the classifier to return at least as many guesses as liTest has
	    		// instances.
	    		boolean bGuess = lbTestClasses.get(iIndex++);
	    		if (bGuess == test.y())
	    			iNumRight++;
	    		if (bMaj == test.y())
	    			iMajRight++;
	    		if (bGuess)
	    			guessSet.add(test.index());
	    		// The positive class for precision/recall is y() true, which means label "0" in
	    		// the file.
	    		if (test.y())
	    			goldSet.add(test.index());
	    	}
	    	pr.addSet(goldSet, guessSet);
	    	
	    	// Example: 80 right of 100 guessed prints 0.8000.
	    	System.out.printf("Accuracy: %1.4f, MajAcc: %1.4f, Micro PrecRec: %s%n", 
	    			(double)iNumRight/iNumGuessed, (double)iMajRight/iNumGuessed, pr.microScore());
	    	ldAcc.add((double)iNumRight/iNumGuessed);
	    	ldMaj.add((double)iMajRight/iNumGuessed);
	    	ldF.add(pr.microScore().f1());
	    	
	    	iTotalMajRight += iMajRight;
	    	iTotalNumRight += iNumRight;
	    	iTotalNumGuessed += iNumGuessed;
	    	totalPR.addSet(goldSet, guessSet);
    	}
	    // The micro line divides summed counts, so larger folds weigh more. The average line
	    // weights each fold equally. For example, folds at 0.9 over 10 items and 0.5 over 90 items
	    // give 0.54 micro but 0.70 average.
	    System.out.printf("Micro accuracy: %1.4f, MajAcc: %1.4f, PrecRec: %s%n", 
	    		(double)iTotalNumRight/iTotalNumGuessed, (double)iTotalMajRight/iTotalNumGuessed, totalPR.microScore());
	    System.out.printf("Average accuracy: %1.4f (%1.4f), MajAcc: %1.4f (%1.4f), F1: %1.4f (%1.4f)%n", 
	    		MathUtils.mean(ldAcc), MathUtils.stddev(ldAcc), MathUtils.mean(ldMaj), MathUtils.stddev(ldMaj),
	    		MathUtils.mean(ldF), MathUtils.stddev(ldF));
	}
	
	/**
	 * Trains a linear SVM on the training lines, writes it to a temporary model file, reloads it
	 * as weights, and guesses true for each test line that scores above zero.
	 */
	private static List<Boolean> simpleClassifier(
			List<String> lsTrain,
			List<String> lsTest,
			final double dC,
			final double dPosCost,
			Random r)
	{
		// Features from both train and test are gathered here, so the weight vector is sized to
		// cover feature ids seen only in testing.
		Set<Integer> allFeats = new HashSet<Integer>();
		List<BinaryInstance> liTrain = collectBinaryInstances(lsTrain, allFeats);
    	List<BinaryInstance> liTest = collectBinaryInstances(lsTest, allFeats);
    	
    	for (BinaryInstance inst: liTrain)
    	{
    		// Instances with y true cost 1.0 and those with y false cost dPosCost. For example,
    		// dPosCost 2.0 doubles the cost of mistakes on label "1" lines.
    		if (inst.y())
    			inst.setCost(1.0);
    		else
    			inst.setCost(dPosCost);
    	}
    	
    	// Now train.
    	System.err.printf("Read in %d training examples with %d total features%n",
    			liTrain.size(), allFeats.size());
    	// Size is the largest feature id plus one: ids {0, 4, 17} give 18. An empty feature set
    	// makes Collections.max throw NoSuchElementException.
    	int iNumFeats = Collections.max(allFeats)+1;
    	
    	// The same sampler is passed as both training and held-out examples.
    	IExSampler<BinaryInstance> train = new ShuffleListExSampler<BinaryInstance>(liTrain, r);
	    IWeights wv = null;
	    File fTmp = null;
	    try 
    	{
	    	fTmp = File.createTempFile("binConf", "model");
		    BinaryDaleTrainer.train(PrimalDual.SVM(dC, iNumFeats),
		    		train, train, false, fTmp.getAbsolutePath());
		    wv = new SimpleWeights(fTmp.getAbsolutePath());
		} 
		catch (IOException e) 
		{	
			e.printStackTrace();
			System.exit(2);
		}
		finally
		{
			// The model file is needed only until SimpleWeights has read it.
			if (fTmp != null) fTmp.delete();
		}
	    
	    List<Boolean> lbResults = new ArrayList<Boolean>();
	    for(BinaryInstance test: liTest)
    	{
            // A score of exactly zero counts as false.
            boolean bGuess = wv.score(test.fv()) > 0;
            lbResults.add(bGuess);
    	}
	    
	    return lbResults;
	}
	
	/**
	 * Builds a tagger over the training documents, trains it passive-aggressively with Mira into a
	 * temporary model file, and reloads the weights. It then tags the test documents, returning
	 * one boolean per token in file order.
	 */
	private static List<Boolean> sequenceClassifier(
			List<String> lsTrain,
			List<String> lsTest,
			final double dC,
			final double dPosCost,
			int order,
			Random r)
	{
		IWeights wv = null;
		File fTmp = null;
	    // The same vocabulary is shared by the training tagger, the weight loader and the test
	    // tagger, so feature strings map to the same ids everywhere.
	    Vocabulary<String> voc = new Vocabulary<String>();
	    try 
    	{
	    	fTmp = File.createTempFile("seqConf", "model");
	    	ConfidenceTagger ctTrain = new ConfidenceTagger(lsTrain, order, voc);
	    	
	    	Mira pwv = new Mira(100000);
	    	ctTrain.trainPA(pwv, fTmp.getAbsolutePath());
	    	wv = new SimpleWeights(fTmp.getAbsolutePath(), voc);
		} 
		catch (IOException e) 
		{	
			e.printStackTrace();
			System.exit(2);
		}
		finally
		{
			if (fTmp != null) fTmp.delete();
		}
	    
	    // First reconstruct a testing set.
	    ConfidenceTagger ctTest = new ConfidenceTagger(lsTest, order, voc);
	    
	    List<Boolean> lbResults = ctTest.test(wv);
	    
	    return lbResults;
	}
	
	/**
	 * Collects a set of binary instances, even though the system is sequential. Simple version used
	 * for comparing different learners.
	 * @param lsDocs
	 * @param allFeats
	 * @return
	 */
	private static List<BinaryInstance> collectBinaryInstances(
			List<String> lsDocs,
			Set<Integer> allFeats)
	{
		List<BinaryInstance> lInsts = new ArrayList<BinaryInstance>();
		
		for (String sFile: lsDocs)
		{
			for(String sLine: new FileEnum(sFile))
			{
				// Line format: a label token, a second token skipped here, then feature:value
				// tokens. Joining the remaining tokens and replacing colons turns "12:0.5 40:1"
				// into "12 0.5 40 1" for IntFeatures.
				List<String> lsToks = Arrays.asList(sLine.split(" "));
				// Only the label "0" gives true; any other label gives false.
				boolean bClass = lsToks.get(0).equals("0");
				IntFeatures vec = new IntFeatures(
						TokUtils.appendTokens(lsToks.subList(2, lsToks.size()), " ").replace(':', ' '));
				for(int i=0; i<vec.size(); i++)
					allFeats.add(vec.feat(i));
				
				// Every instance starts with cost 1 and takes its position in the returned list as
				// its index.
				lInsts.add(new BinaryInstance(vec, bClass, 1, lInsts.size()));
			}
		}
		
		return lInsts;
	}
	

}
