/*
 * Keeps a perceptron-style weight vector together with a running sum of each weight over training
 * iterations, so that the average weight can be read after training. The sums are brought up to
 * date lazily: m_totals[i] is only current up to m_lastUpdated[i], and each write to a feature
 * first adds the old weight once for every tick it was held. fixAllTotals brings every sum up to
 * m_numIt and must run before the totals are read; avg, saveWeightsAndTotalsToFile and
 * foldInSavedModel each call it first. AvgView then divides those sums by the tick count.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights;

import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Learn.ArrayPerceptronWV;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;

public class AveragingWeights extends AbstractWeights implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Current weights. m_totals holds each weight summed over ticks up to m_lastUpdated, and
     * m_size is one past the highest index in use, which can be below the arrays' capacity.
     */
    private double[] m_weights;
    private double[] m_totals;
    private int[] m_lastUpdated;
    private int m_size;
    /**
     * Number of tick calls; this is the divisor of the average.
     */
    private int m_numIt;

    /**
     * Read-only view that reports averaged weights straight from the enclosing object's live
     * arrays. It keeps no copy, so a feature not written since the last avg() call is divided
     * using its older, uncaught-up sum.
     */
    public class AvgView extends AbstractWeights implements Serializable 
    {
        private static final long serialVersionUID = 1L;
        
        AveragingWeights m_pwv = AveragingWeights.this;

        @Override
        public void update(IFeatures grad, double eta)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void update(int iFeat, double delta)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void tick(double eta)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size()
        {
            return m_pwv.size();
        }

        @Override
        public double weight(int feat)
        {
            // Before any tick there is nothing to average, so the current weight is returned
            // rather than dividing by zero.
            if(m_pwv.m_numIt == 0) return m_pwv.weight(feat);
            if(feat < m_pwv.size()) return m_pwv.m_totals[feat] / m_pwv.m_numIt;
            else return 0.0;
        }
        
    }

    /**
     * Arrays are copied only up to m_size, so the copy has no spare capacity and the next update
     * past it grows the arrays.
     */
    public AveragingWeights(AveragingWeights aw)
    {
        m_size = aw.m_size;
        m_numIt = aw.m_numIt;
        m_weights = Arrays.copyOf(aw.m_weights,m_size);
        m_totals = Arrays.copyOf(aw.m_totals,m_size);
        m_lastUpdated = Arrays.copyOf(aw.m_lastUpdated,m_size);
    }

    public AveragingWeights(int iSize)
    {
        m_size = iSize;
        m_numIt = 0;
        m_weights = new double[iSize];
        m_totals = new double[iSize];
        m_lastUpdated = new int[iSize];
    }

    public AveragingWeights(IWeights init)
    {
        m_size = init.size();
        m_numIt = 0;
        m_weights = new double[init.size()];
        m_totals = new double[init.size()];
        m_lastUpdated = new int[init.size()];
        for(int i=0; i<init.size(); i++)
        {
            // Totals start at zero; the initial weight is added for each tick it is held.
            m_weights[i] = init.weight(i);
        }
    }

    @Override
    public void update(int iFeat, double delta)
    {
        if(iFeat >= m_weights.length)
        {
            m_weights = ArrayUtils.growDoubleArrayTo(m_weights, iFeat);
            m_totals = ArrayUtils.growDoubleArrayTo(m_totals, iFeat);
            m_lastUpdated = ArrayUtils.growIntArrayTo(m_lastUpdated, iFeat);
        }
        if(iFeat >= m_size) 
            m_size = iFeat+1;

        // Adds the old weight once for each tick since this feature was last written, plus delta
        // for the current tick. Because AbstractWeights.update ticks first, a trace goes: weight
        // 0, tick to 1, update by 2 adds 2 and sets last to 1; after one more tick, a catch-up
        // adds (2-1)*2, giving a total of 4 over 2 ticks, an average of 2.
        m_totals[iFeat] += (m_numIt - m_lastUpdated[iFeat])*m_weights[iFeat] + delta;

        m_weights[iFeat] += delta;
        m_lastUpdated[iFeat] = m_numIt;
    }
    
    @Override
    public void tick(double eta)
    {
        m_numIt++;
    }

    @Override
    public int size()
    {
        return m_size;
    }

    @Override
    public double weight(int feat)
    {
        if(feat < m_size)
            return m_weights[feat];
        else return 0.0;
    }

    /**
     * update with delta 0 leaves each weight unchanged, but it folds the pending ticks into the
     * total and marks the feature current.
     */
    private void fixAllTotals()
    {
        for(int i=0; i<size(); i++)
        {
            update(i,0.0);
        }
        
    }

    /**
     * Writes the tick count on the first line, then "index<TAB>weight<TAB>total" for every feature
     * with a non-zero weight or total, the layout ArrayPerceptronWV reads.
     */
    public void saveWeightsAndTotalsToFile(String sFileName) throws IOException
    {
        fixAllTotals();
        PrintWriter pw = null;
        try {
            pw = ItWriter.getStream(sFileName, "UTF8");
            pw.println(m_numIt);
            for(int i=0; i<size(); i++)
            {
                if(Math.abs(m_weights[i]) > 1e-12 || Math.abs(m_totals[i]) > 1e-12)
                    pw.printf("%s\t%s\t%s%n", i, m_weights[i], m_totals[i]);
            }
        }
        finally {
            if(pw != null) pw.close();
        }
    }

    /**
     * Adds dScale times the tick count, weights and totals saved in sLoadFile. The loaded totals are
     * already current, so every feature is then marked as updated at the new tick count.
     */
    public void foldInSavedModel(String sLoadFile, double dScale)
    {
        ArrayPerceptronWV saved = new ArrayPerceptronWV(sLoadFile);
        // Existing totals are caught up at the old tick count before that count changes; otherwise
        // the ticks added below would be credited to weights held before the load.
        fixAllTotals();
        // The scaled tick count is truncated to an int; for example, dScale 0.5 with 7 saved ticks
        // adds 3.
        m_numIt += (int) (dScale * saved.numIt());
        for(int i=0; i<saved.size(); i++)
        {
            if(saved.weight(i) == 0.0 && saved.total(i) == 0.0)
                continue;
            if(i >= m_weights.length)
            {
                m_weights = ArrayUtils.growDoubleArrayTo(m_weights, i);
                m_totals = ArrayUtils.growDoubleArrayTo(m_totals, i);
                m_lastUpdated = ArrayUtils.growIntArrayTo(m_lastUpdated, i);
            }
            if(i >= m_size)
                m_size = i+1;
            m_weights[i] += dScale * saved.weight(i);
            m_totals[i] += dScale * saved.total(i);
        }
        // Marks every feature current, so the loaded totals are not credited again for the ticks
        // just added.
        Arrays.fill(m_lastUpdated, m_numIt);
    }

    public IWeights avg() {
        // The view divides the totals directly, so they must be current at this point.
        fixAllTotals();
        return new AvgView();
    }
}
