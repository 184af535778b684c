/*
 * Splits a list into train, dev and test sets for cross-validation. The split comes either from a
 * caller-supplied binner or from contiguous index ranges. main reads the lines of a file, makes
 * one fold with no dev share, and writes the train and test lists.
 */
package ca.selmetor.ict.nlp.structpred.Common.Math;

import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MakeFolds {
	public static interface ExampleBinner<T> {
		public boolean isTest(T example, int iFold);
		
		public boolean isDev(T example, int iFold);
	}
	
	public static class Instance<T> {
		public List<T> lTrain;
		public List<T> lDev;
		public List<T> lTest;
		
		public Instance() {
			lTrain = new ArrayList<T>();
			lDev = new ArrayList<T>();
			lTest = new ArrayList<T>();
		}
	}
	/**
	 * A negative fold falls back to the range split with one fold and no dev, which puts every
	 * example in train. Otherwise test is checked before dev, so an example that both checks
	 * accept goes to test.
	 */
	public static <T> Instance<T> make(List<T> lAll, int iCurFold, ExampleBinner<T> binner) {
		if (iCurFold < 0) {
			return make(lAll, 0, 1, 0);
		}
		Instance<T> toRet = new Instance<T>();
		for (T t : lAll) {
			if (binner.isTest(t, iCurFold)) {
				toRet.lTest.add(t);
			} else if (binner.isDev(t, iCurFold)) {
				toRet.lDev.add(t);
			} else {
				toRet.lTrain.add(t);
			}
		}
		return toRet;
	}
	
	/**
	 * Create a fold from the inputted content w/ specified number of folds and
	 * % of training instances to go towards dev as opposed to train
	 */
	public static <T> Instance<T> make(List<T> lAll, int iCurFold, int iTotalFolds, int iDevPercent) {
		if (iCurFold < 0) {
			return make(lAll, 0, 1, iDevPercent);
		}
		
		int iLen = lAll.size();
		
		// Test is the contiguous slice from iLen*iCurFold/iTotalFolds up to
		// iLen*(iCurFold+1)/iTotalFolds. With a single fold both bounds are iLen, so test is
		// empty.
		int iMinTest = iLen * iCurFold / iTotalFolds;
		int iMaxTest = iLen * (iCurFold + 1) / iTotalFolds;
		if (iTotalFolds == 1) {
			iMaxTest = iLen;
			iMinTest = iLen;
		}
		// The train count rounds down and dev takes the remainder: with 10 items, 5 folds and 20%
		// dev, the 8 non-test items give 6 train and 2 dev.
		int iTrainCnt = (iLen - iMaxTest + iMinTest) * (100 - iDevPercent) / 100;
		int iDevCnt = iLen - iMaxTest + iMinTest - iTrainCnt;
		
		// Dev sits just before the test slice. If that would start below zero, as for fold 0 in
		// the example above (0 - 2 = -2), dev wraps to the last iDevCnt items, here indices 8 and
		// 9.
		int iMinDev = iMinTest - iDevCnt;
		int iMaxDev = iMinTest;
		if (iMinDev < 0) {
			iMinDev = iLen - iDevCnt;
			iMaxDev = iLen;
		}
		
		Instance<T> toRet = new Instance<T>();
		for (int i = 0; i < iLen; i++) {
			if (i >= iMinTest && i < iMaxTest) {
				toRet.lTest.add( lAll.get(i) );
			} else if ((i >= iMinDev) && (i < iMaxDev)) {
				toRet.lDev.add( lAll.get(i) );
			} else {
				toRet.lTrain.add( lAll.get(i) );
			}
		}
		return toRet;
	}
	
	public static void main(String[] args) {
		Logger log = Logger.getRootLogger();
		ConfigUtil config = ConfigUtil.LoadFromArgs(args);
		int iNumFolds = config.getInt("numfolds", 10);
        int iCurFold = config.getInt("curfold", 0);
        String sItemFile = config.getString("itemfile", null, true);
        String sOutTrain = config.getString("otrain", "train.fold");
        String sOutTest = config.getString("otest", "test.fold");
        boolean bHelp = config.getBoolean("help");
        config.doneCollectingOptions(bHelp);
        
        List<String> items = new ArrayList<String>();
        for (String sLine : new FileEnum(sItemFile, "UTF8"))
        	items.add(sLine);
        // The dev percent is 0, so the dev list stays empty and only train and test are written. A
        // write failure is logged, not rethrown.
        Instance<String> folds = make(items, iCurFold, iNumFolds, 0);
        try
        {
        	ItWriter.write(folds.lTrain, sOutTrain, "UTF8");
        	ItWriter.write(folds.lTest, sOutTest, "UTF8");
        }
        catch (IOException ie)
        {
        	log.error("Error saving to file", ie);
        }
	}
}
