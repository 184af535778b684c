/*
 * Trains and evaluates a multiclass linear classifier from a text file of sparse features.
 * TrainTest parses each line into a label and name:value features, shuffles them with a fixed seed
 * and takes one fold split. It then trains with the rule chosen by Update, reloads the saved
 * weights from sModelOut, measures test accuracy and saves the decoder. Update decides both the
 * weight vector type and whether features are array-indexed or hashed.
 */
package ca.selmetor.ict.nlp.structpred.Multi;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ArrayPegasosWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ArraySimpleWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.Feature;
import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IWeightVector;
import ca.selmetor.ict.nlp.structpred.Common.Learn.PassAggressWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.PegasosWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.PerceptronWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.SimpleWV;
import ca.selmetor.ict.nlp.structpred.Common.Math.MakeFolds;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.AnnotatedMultiInstance;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.ArrayMultiDecoder;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.BaseMultiInstance;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.HashMultiDecoder;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.IMultiDecoder;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.MultiPATrainer;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.MultiPercepTrainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Commands {
	
	/**
	 * Only APegasos uses array indexing through vocabularies; only Percep uses the perceptron
	 * trainer, while every other value uses MultiPATrainer.
	 */
	public static enum Update {
		PA,
		Percep,
		Pegasos,
		APegasos;

		public boolean isArray() {
			return (this == APegasos);
		}
		
		public boolean isMaxModel() {
			return (this == Percep);
		}
	}
	
	public static void TrainTest(String sData, Update upd, double dReg, int iPercepIt, int iFold, int iNumFolds, String sModelOut) {
		FeatureFactory ff = new FeatureFactory();
		Set<String> labels = new HashSet<String>();
		Vocabulary<Feature> fvoc = new Vocabulary<Feature>();
		Vocabulary<String> lvoc = new Vocabulary<String>();
		// The fixed seed 1 makes the shuffle, and therefore the folds, identical on every run.
		Random rand = new Random(1);
		List<BaseMultiInstance> lAll = new ArrayList<BaseMultiInstance>();
		for (String sLine : new FileEnum(sData)) {
			// Each line reads "label f1:v1 f2:v2 ...", split on single spaces; for example "pos
			// good:1.0 len:3" gives the label pos and two features.
			String rgsToks[] = sLine.split(" ");
			String sLabel = rgsToks[0];
			labels.add(sLabel);
			HashRealFV fv = new HashRealFV();
			for (String sTok : Arrays.asList(rgsToks).subList(1, rgsToks.length)) {
				String rgsLR[] = sTok.split(":");
				assert(rgsLR.length == 2);
				fv.append(ff.build(rgsLR[0]), Double.parseDouble(rgsLR[1]));
			}
			lAll.add(new BaseMultiInstance(sLabel, fv));
		}
		Collections.shuffle(lAll, rand);
		System.err.printf("Loaded %s examples.%n", lAll.size());
		// Both vocabularies are filled from all examples before the folds are made, then frozen so
		// their sizes stay fixed for the weight array.
		if (upd.isArray()) {
			for (BaseMultiInstance inst : lAll) {
				inst.arrayify(lvoc, fvoc);
			}
			fvoc.stopGrowth();
			lvoc.stopGrowth();
		}
		// folds supplies the training and test lists for fold iFold of iNumFolds.
		MakeFolds.Instance<BaseMultiInstance> folds = MakeFolds.make(lAll, iFold, iNumFolds, 0);
		List<BaseMultiInstance> lTrain = folds.lTrain;
		List<BaseMultiInstance> lDev = folds.lTrain;
		List<BaseMultiInstance> lTest = folds.lTest;
		System.err.printf("Split into %s train and %s test%n", lTrain.size(), lTest.size());
		IWeightVector wv = null;
		IMultiDecoder dec = null;
		switch(upd) {
			case APegasos:
				// There is one weight per feature-label pair; for example 1000 features and 5
				// labels give 5000 entries.
				wv = new ArrayPegasosWV(fvoc.size() * lvoc.size(), dReg);
				break;
			case Pegasos:
				wv = new PegasosWV(dReg);
				break;
			case PA:
				wv = new PassAggressWV();
				break;
			case Percep:
				wv = new PerceptronWV();
				break;
		}
		if (upd.isArray()) {
			dec = new ArrayMultiDecoder(wv, fvoc, lvoc);
		} else {
			dec = new HashMultiDecoder(labels, wv, ff);
		}
		if (upd.isMaxModel()) {
			// Training must leave the learned weights in sModelOut, because the final decoder
			// below reads them back from that file.
			MultiPercepTrainer.train(dec, lTrain, lDev, iPercepIt, sModelOut);
		} else {
			MultiPATrainer.train(dec, lTrain, lDev, iPercepIt, sModelOut);
		}
		IMultiDecoder decFinal = null;
		if (upd.isArray()) {
			// The final decoder scores with plain weights loaded from the file, not with the
			// vector used during training.
			decFinal = new ArrayMultiDecoder(new ArraySimpleWV(sModelOut), fvoc, lvoc);
		} else {
			decFinal = new HashMultiDecoder(labels, new SimpleWV(sModelOut, ff), ff);
		}		
		int iRight = 0;
		int iTried = 0;
		for (BaseMultiInstance inst : lTest) {
			AnnotatedMultiInstance dResp = decFinal.decode(inst);
			if (dResp.labelEquals(inst)) {
				iRight++;
			}
			iTried++;
		}
		// An empty test fold makes this 0/0 in double arithmetic, which yields NaN rather than an
		// exception.
		double dAccuracy = (double)iRight/iTried;
		System.err.format("Final accuracy %1.4f", dAccuracy);
		// The decoder object is saved next to the weights, with ".obj" added to the name.
		decFinal.save(sModelOut + ".obj");
		System.err.println();
	}

}
