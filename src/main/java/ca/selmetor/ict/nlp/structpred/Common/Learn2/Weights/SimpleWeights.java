/*
 * Stores weights as a plain array with no scaling or averaging, so update adds each step directly
 * and tick does nothing. Instances are built empty, copied or padded from another IWeights, taken
 * from a list, or loaded from the text files AbstractWeights.saveToFile writes, either by numeric
 * index or through a vocabulary of feature strings. m_size marks one past the highest index in use
 * and can be smaller than the array, which update grows on demand.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A trivial implementation of the IWeights interface:
 * A normal vector of double-precision floats
 */
public class SimpleWeights extends AbstractWeights {

    private double[] m_weights;
    private int m_size;


    public SimpleWeights(int size)
    {
        m_size = size;
        m_weights = new double[size];
    }

    public SimpleWeights(SimpleWeights sw)
    {
        m_size = sw.m_size;
        // The copy is trimmed to m_size and does not share the source array.
        m_weights = Arrays.copyOf(sw.m_weights, m_size);
    }

    public SimpleWeights(IWeights w0, int size)
    {
        // Indices from w0.size() up to size stay 0.0, so this widens an existing model to a larger
        // feature space.
        assert size >= w0.size();
        m_size = size;
        m_weights = new double[m_size];
        for(int i=0; i<w0.size(); i++)
            m_weights[i] = w0.weight(i);
    }

    public SimpleWeights(List<Double> weights)
    {
        m_size = weights.size();
        m_weights = ArrayUtils.makeDoubleArray(weights);
    }

    public SimpleWeights(String sModelFile)
    {
        int iLoaded = 0;
        List<Double> weights = new ArrayList<Double>();
        for(String sLine : new FileEnum(sModelFile,"UTF8"))
        {
            String[] sToks = sLine.split("\\s+");
            try {
                // Expects "index weight" on each line. Missing indices in between are padded with
                // 0.0, and a repeated index keeps its last value. A line that does not parse, has
                // only one token, or starts with whitespace (split then yields an empty first
                // token) is reported on stderr and skipped.
                int iFtCode = Integer.parseInt(sToks[0]);
                while(weights.size() <= iFtCode)
                {
                    weights.add(0.0);
                }
                weights.set(iFtCode, Double.parseDouble(sToks[1]));
                iLoaded++;
            }
            catch(NumberFormatException | ArrayIndexOutOfBoundsException e)
            {
                System.err.println("Error, could not parse line " + sLine);
            }
        }
        m_size = weights.size();
        m_weights = ArrayUtils.makeDoubleArray(weights);
        System.err.printf("Loaded %s features, sqrd_norm %1.4f%n",iLoaded,squaredNorm());
    }

    public SimpleWeights(String sModelFile, Vocabulary<String> voc)
    {
        int iLoaded = 0;
        int iVocStart = voc.size();
        List<Double> weights = new ArrayList<Double>();
        for(String sLine : new FileEnum(sModelFile,"UTF8"))
        {
            String[] sToks = TokUtils.whiteSpaceTokenize(sLine);
            try {
                String sFeat = sToks[0];
                int iVocSize = voc.size();
                int iFtCode = voc.lookupIndex(sFeat, true);
                // Expects each line to receive the next index, in file order, unless the
                // vocabulary already held the feature (as when it is the one used in training) or
                // held features before this file (as when several models share one vocabulary).
                assert iLoaded == iFtCode || iFtCode < iVocSize || iVocStart > 0;
                while(weights.size() <= iFtCode)
                {
                    weights.add(0.0);
                }
                // A line holding only a feature name still gets its index from the vocabulary and
                // leaves that weight at 0.0.
                if(sToks.length > 1)
                {
                    weights.set(iFtCode, Double.parseDouble(sToks[1]));
                }
                iLoaded++;
            }
            catch(NumberFormatException e)
            {
                System.err.println("Error, could not parse line " + sLine);
            }
        }
        // Size is one past the highest index seen in this file, so vocabulary entries above it
        // read as 0.0 through weight().
        m_size = weights.size();
        m_weights = ArrayUtils.makeDoubleArray(weights);

    }


    public SimpleWeights(IWeights wv)
    {
        m_size = wv.size();
        m_weights = new double[m_size];
        for(int i=0; i<m_size; i++)
            m_weights[i] = wv.weight(i);
    }

    @Override
    public double weight(int feat)
    {
        // Indices at or past size read as 0.0, so features unseen when the model was built score
        // nothing; a negative index still throws ArrayIndexOutOfBoundsException.
        if(feat < size())
        {
            return m_weights[feat];
        }
        return 0.0;
    }

    @Override
    public void update(int iFeat, double delta)
    {
        if(iFeat >= m_weights.length)
        {
            m_weights = ArrayUtils.growDoubleArrayTo(m_weights, iFeat);
        }

        // m_size moves to iFeat+1 only when the index goes past it, so the array can hold more
        // capacity than m_size.
        if(iFeat >= m_size) 
            m_size = iFeat+1;
        m_weights[iFeat] += delta;
    }

    @Override
    public void tick(double eta)
    {
        // no op
    }

    @Override
    public int size()
    {
        return m_size;
    }

    public void setFromArray(double[] w)
    {
        assert w.length == m_size;
        // Copies w, so later writes to the caller's array do not change these weights.
        m_weights = Arrays.copyOf(w, m_size);
    }

    public void add(int iFeat, double dVal)
    {
        // Meant for setting a feature that is still empty; with assertions enabled, adding to a
        // non-zero weight fails.
        assert MathUtils.almostEqual(0.0, weight(iFeat));
        update(iFeat, dVal);
    }

    public void normalize()
    {
        // An all-zero vector has norm 0, so each entry becomes 0/0, which is NaN.
        double norm = Math.sqrt(squaredNorm());
        for(int i=0; i<m_weights.length; i++)
            m_weights[i] /= norm;
    }
}
