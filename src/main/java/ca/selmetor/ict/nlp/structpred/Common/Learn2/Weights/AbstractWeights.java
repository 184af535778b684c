/*
 * Supplies the shared arithmetic and file output for weight vectors on top of four operations that
 * subclasses provide: weight, size, update of one feature and tick. Scoring, the squared norm and
 * saving read weights only through weight(i), so they work for any representation a subclass
 * keeps, such as a scaled or averaged vector.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class AbstractWeights implements IWeights {

    @Override
    public double score(IFeatures fv1)
    {
        IFeatures.View fv = fv1.view(false,false);
        // Dot product over the view's entries only; an index at or past size() adds nothing,
        // because the weight() methods in this package return 0.0 there.
        double dScore = 0.0;
        for(int i=0; i<fv.size(); i++)
            dScore += fv.val(i) * weight(fv.feat(i));

        return dScore;
    }

    public void update(IFeatures fv1, double eta)
    {
        IFeatures.View fv = fv1.view(true,false);
        // tick runs before any feature update, so the per-feature bookkeeping already sees the new
        // iteration: AveragingWeights credits each delta to the current tick, and L2Weights
        // shrinks the old weights before adding the step.
        tick(eta);
        for(int i=0; i<fv.size(); i++)
            update(fv.feat(i), fv.val(i)*eta);
    }

    @Override
    public double squaredNorm()
    {
        double dNorm = 0.0;
        for(int i=0; i<size(); i++)
            dNorm += weight(i)*weight(i);

        return dNorm;
    }

    /**
     * Should set weight(iFeat) <- weight(iFeat) + dVal
     */
    public abstract void update(int iFeat, double dVal);

    /**
     * Should "simulate" an iteration in the update algorithm
     */
    public abstract void tick(double eta);

    @Override
    public abstract double weight(int iFeat);
    
    @Override
    public abstract int size();

    @Override
    public void saveToFile(String sFileName) throws IOException
    {
        PrintWriter pw = null;
        try {
            pw = ItWriter.getStream(sFileName, "UTF8");
            // Writes one "index weight" line per feature whose magnitude exceeds 1e-12, the layout
            // SimpleWeights(String) parses; weights this close to zero are left out and read back
            // as 0.0.
            for(int i=0; i<size(); i++)
            {
                if(Math.abs(weight(i)) > 1e-12)
                    pw.printf("%s %s%n",i,weight(i));
            }
        }
        finally {
            if(pw != null) pw.close();
        }

    }

    @Override
    public void saveToFile(String sFileName, IVocab<String> voc) throws IOException
    {
        PrintWriter pw = null;
        try {
            pw = ItWriter.getStream(sFileName, "UTF8");
            for(int i=0; i<size(); i++)
            {
                if(Math.abs(weight(i)) > 1e-12)
                    pw.printf("%s %s%n",voc.lookup(i),weight(i));
            }
        }
        finally {
            if(pw != null) pw.close();
        }
    }
}
