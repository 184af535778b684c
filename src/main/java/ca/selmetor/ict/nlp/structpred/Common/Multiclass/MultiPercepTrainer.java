/*
 * Trains a multiclass perceptron and keeps the best averaged model by accuracy on a dev list. Each
 * pass over a copy of the training list is shuffled with a Random seeded at 0, so runs repeat
 * exactly. Each instance is decoded, and on a label mismatch the gold and predicted feature
 * vectors go to the weight update; otherwise the weights are ticked. After each pass the averaged
 * decoder is scored on the dev list and saved only when accuracy strictly rises. Returns the best
 * iteration and its accuracy, or (-1, 0) if nothing was ever saved.
 */
package ca.selmetor.ict.nlp.structpred.Common.Multiclass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MultiPercepTrainer {

    public static Pair<Integer,Double> train(IMultiDecoder multiDec, List<BaseMultiInstance> lTrain, List<BaseMultiInstance> lDev, int iPercepIt, String sModelOut)
    {
        Random rnd = new Random(0);

        double dMaxAccuracy = 0;
        int iBestIt = -1;
        for (int i=0; i<iPercepIt; i++)
        {
            // Shuffling a copy leaves the caller's list in its original order.
            List<BaseMultiInstance> lTrainShuf = new ArrayList<BaseMultiInstance>(lTrain);
            Collections.shuffle(lTrainShuf, rnd);
            int iNumExamples = 0;
            int iNumErrors = 0;
            for (BaseMultiInstance inst : lTrainShuf)
            {
                AnnotatedMultiInstance dResp = multiDec.decode(inst);
                if (!inst.labelEquals(dResp))
                {
                    AnnotatedMultiInstance dGold = multiDec.getFeats(inst);
                    multiDec.weights().update(dGold.fv(), dResp.fv());
                    iNumErrors++;
                }
                else
                {
                    multiDec.weights().tick();
                }
                iNumExamples++;
                if (iNumExamples%1000 == 0)
                {
                    System.err.printf("%s ",iNumExamples/1000);
                }
            }
            System.err.println(iNumErrors);
            // compute accuracy
            int iTried = 0;
            int iRight = 0;
            IMultiDecoder decAvg = multiDec.getAverage();
            for(BaseMultiInstance stSent : lDev)
            {
                AnnotatedMultiInstance dResp = decAvg.decode(stSent);
                if (dResp.labelEquals(stSent))
                {
                    iRight++;
                }
                iTried++;
            }
            // An empty dev list gives 0/0, which is NaN; NaN never compares greater, so that
            // iteration is not saved.
            double dAccuracy = (double) iRight/(double)iTried;
            System.err.format("Iteration %s: accuracy %1.4f",i,dAccuracy);
            System.err.println();
            // The comparison is strict, so a tie keeps the earlier iteration, and an accuracy of 0
            // is never saved. For example, accuracies 0.80, 0.85, 0.85 save only after iterations
            // 0 and 1, and the method returns (1, 0.85).
            if (dAccuracy > dMaxAccuracy)
            {
                decAvg.weights().saveToFile(sModelOut);
                decAvg.save(sModelOut+".obj");
                dMaxAccuracy = dAccuracy;
                iBestIt = i;
            }
        }

        return Pair.of(iBestIt, dMaxAccuracy);
    }
}
