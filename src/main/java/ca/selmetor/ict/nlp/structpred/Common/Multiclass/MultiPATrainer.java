/*
 * Trains a decoder's weights online for a fixed number of passes. After each pass it evaluates the
 * averaged weights on the dev set and saves them whenever the objective they report falls below
 * the best so far. Each training instance is ranked; unless gold is on top by a margin above 1,
 * the weights move toward gold and away from the best wrong label.
 */
package ca.selmetor.ict.nlp.structpred.Common.Multiclass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IFeatureVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MultiPATrainer
{
	public static Pair<Integer, Double> train(final IMultiDecoder multiDec,
											final List<BaseMultiInstance> lTrain, final List<BaseMultiInstance> lDev,
											final int iPercepIt, final String sModelOut)
	{
		// The fixed seed makes the shuffles repeat across runs, and sharing one generator gives
		// each pass a different order.
		Random rnd = new Random(0);
		double dMinSVMObj = Double.MAX_VALUE;
		int iBestIt = -1;
		
		// For each iteration
		for (int i=0; i<iPercepIt; i++)
		{
			// Shuffle the training data
			List<BaseMultiInstance> lTrainShuf = 
				new ArrayList<BaseMultiInstance>(lTrain);
			Collections.shuffle(lTrainShuf, rnd);
			int iNumExamples = 0;

			int iNumErrors = 0;
			double dTotalLoss = 0;

			// Perceptron training
			// For each training example
			for (BaseMultiInstance inst : lTrainShuf)
			{
				// Local decoding
				List<Pair<AnnotatedMultiInstance, Double>> lpad = 
					multiDec.rank(inst);

				// Check for error
				boolean bOneBestMatch = inst.labelEquals(lpad.get(0).fst);
				// Needs at least two labels. Example: gold on top at 3.0 with the runner-up at 2.5
				// has a margin of 0.5, so it still updates against the runner-up.
				if (!(bOneBestMatch 
						&& lpad.get(0).snd-lpad.get(1).snd > 1))
				{
					AnnotatedMultiInstance dGold = multiDec.getFeats(inst);
					AnnotatedMultiInstance dResp = lpad.get(0).fst;
					if (bOneBestMatch)
						dResp = lpad.get(1).fst;
					
					IFeatureVector fvSub = dResp.fv().sub(dGold.fv());
					dTotalLoss += 1 + multiDec.weights().score(fvSub);
					multiDec.weights().update(dGold.fv(), dResp.fv());
					iNumErrors++;
				}
				else
				{
					// Called only when no update is made, so each instance reaches exactly one of
					// update or tick.
					multiDec.weights().tick();
				}
				
				// Print progress
				iNumExamples++;
				if (iNumExamples % 1000 == 0)
					System.err.printf("%s ", iNumExamples/1000);
			}

			System.err.printf("%s updates for %1.2f avg loss.%n",
					iNumErrors, dTotalLoss/iNumExamples);

			int iTried = 0;
			int iRight = 0;
			double dLoss = 0;
			
			IMultiDecoder decAvg = multiDec.getAverage();
			for (final BaseMultiInstance inst : lDev)
			{
				// Decode the instance
				List<Pair<AnnotatedMultiInstance, Double>> lpad = 
					decAvg.rank(inst);

				// Check for error
				AnnotatedMultiInstance dResp = lpad.get(0).fst;
				if (dResp.labelEquals(inst))
				{
					iRight++;
					dResp = lpad.get(1).fst;
				}
				AnnotatedMultiInstance dGold = decAvg.getFeats(inst);
				// Hinge loss against the best wrong label: when the top label is right, the
				// runner-up is used instead.
				dLoss += Math.max(0,1+decAvg.weights().score(dResp.fv().sub(dGold.fv())));
				iTried++;
			}

			// Display Accuracy
			double dNorm = decAvg.weights().squaredNorm();
			double dAccuracy = (double)iRight / (double)iTried;
			double dObj = decAvg.weights().obj(iRight, iTried, dLoss);
			
			System.err.format("Iteration %s: accuracy: %1.4f, avg loss: %1.4f, norm: %1.4f, obj: %1.6f",
					i, dAccuracy, dLoss/iTried, dNorm, dObj);
			System.err.println();

			// Because the best starts at Double.MAX_VALUE, the first pass with a finite objective
			// is always saved; with zero passes the result is (-1, MAX_VALUE).
			if (dObj < dMinSVMObj)
			{
				decAvg.weights().saveToFile(sModelOut);
				dMinSVMObj = dObj;
				iBestIt = i;
			}
		}
		
		return Pair.of(iBestIt, dMinSVMObj);
	}
}
