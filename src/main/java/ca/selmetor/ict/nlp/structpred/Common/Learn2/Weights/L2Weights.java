package ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights;

import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;

import java.util.Arrays;

/**
 * Implements weight updates with L2 regularization (weight decay).
 * 
 * The weight vector is represented using a scaling coefficient m_dScale, such that Wi = scale*Vi.
 */
public class L2Weights extends AbstractWeights {

    private double m_dScale;
    private double m_dNormSquared;
    private double[] m_weights;
    private int m_size;
    private double m_dLambda = 0.0;

    public L2Weights(int iSize, double dLambda)
    {
        m_dScale = 1.0;
        m_dNormSquared = 0.0;
        m_size = iSize;
        m_weights = new double[iSize];
        m_dLambda = dLambda;
    }

    public L2Weights(L2Weights l2)
    {
        m_dScale = l2.m_dScale;
        m_dNormSquared = l2.m_dNormSquared;
        m_dLambda = l2.m_dLambda;
        m_size = l2.m_size;
        m_weights = Arrays.copyOf(l2.m_weights,l2.m_size);
    }

    public L2Weights(int iFeatSize, double dLambda, IWeights wvi)
    {
        m_dScale = 1.0;
        // Stored values are copied with scale 1, so the source's norm applies unchanged.
        m_dNormSquared = wvi.squaredNorm();
        assert wvi.size() == iFeatSize;
        m_weights = new double[iFeatSize];
        for(int i=0; i<wvi.size(); i++)
            m_weights[i] = wvi.weight(i);
        m_dLambda = dLambda;
        m_size = iFeatSize;
    }

    @Override
    public void update(int iFeat, double delta) {

        if(iFeat >= m_weights.length)
        {
            m_weights = ArrayUtils.growDoubleArrayTo(m_weights, iFeat);
        }
        if(iFeat >= m_size) 
            m_size = iFeat+1;

        // adjust for adjustment in squared norm when updating a feature value
        double dScaledUpdate = delta / m_dScale;
        double dOldUnscaled = m_weights[iFeat];
        m_weights[iFeat] = dOldUnscaled + dScaledUpdate;
        assert !Double.isNaN(m_weights[iFeat]);
        double dOldWeight = dOldUnscaled*m_dScale;
        double dNewWeight = m_weights[iFeat]*m_dScale;
        // The norm is kept incrementally by swapping this feature's old squared weight for its new
        // one.
        m_dNormSquared -= dOldWeight*dOldWeight; 
        m_dNormSquared += dNewWeight*dNewWeight;
    }

    @Override
    public void tick(double eta) {
        // adjust for adjustment in squared norm when applying shrinkage
        double dScale = 1.0;
        // Shrinkage is skipped while the norm is about zero, leaving the scale unchanged.
        if(!MathUtils.almostEqual(m_dNormSquared, 0.0))
            dScale = 1.0 - eta*m_dLambda;
        m_dScale *= dScale;
        // Scaling every weight by dScale scales the squared norm by dScale^2. Example: eta 0.5,
        // lambda 0.1 gives dScale 0.95 and norm times 0.9025.
        m_dNormSquared *= (dScale*dScale);

        // To avoid scaling all weights, we only need to compute the scale coefficient each iteration
        // and we "decompress" the scale coefficient (m_dScale) as necessary (when it gets very small)
        if(m_dScale < 1e-20)
        {
            // Folding the scale into stored values leaves every weight() unchanged.
            for(int i=0;i<m_size; i++)
                m_weights[i] *= m_dScale;
            m_dScale = 1.0;
        }
    }

    @Override
    public double squaredNorm() {
        return m_dNormSquared;
    }

    @Override
    public int size() {
        return m_size;
    }

    @Override
    public double weight(int feat) {
        if(feat < size())
        {
            return m_weights[feat]*m_dScale;
        }
        return 0.0;
    }

}
