package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * A Pegasos-trained weight vector backed by an array,
 * with a lazily applied common scale factor.
 */
public class ArrayPegasosWV implements IWeightVector,Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The effective weight is m_weights[i]*m_dScale, so rescaling the whole vector is one
	 * multiply; m_dNormSquared is the squared norm of the effective weights.
	 */
	double m_dScale = 1.0; // common scale
	double m_dNormSquared = 0.0;   // squared norm for regularization
	double[] m_weights;
	int m_size;
	
	double m_dLambda = 0.0;
	int m_iTime = 0;
	
	/**
	 * Create a weight vector (for linear scoring)
	 * @param iTotalSize size of the weight vector
	 */
	public ArrayPegasosWV(int iTotalSize,double dLambda) {
		m_size = iTotalSize;
		m_weights = new double[iTotalSize];
		m_dLambda = dLambda;
	}
	
	/**
	 * Create a weight vector from an existing weight vector
	 * @param iTotalSize size of the vector
	 * @param wv existing wv to copy weights from
	 */
	public ArrayPegasosWV(int iTotalSize,double dLambda,ArraySimpleWV wv) {
		m_size = iTotalSize;
		m_dLambda = dLambda;
		
		// \hat{w}_{t+1} <- \hat{w}_t
		m_weights = new double[iTotalSize];
		for (int i=0; i<iTotalSize && i < wv.size(); i++)
			m_weights[i] = wv.m_weights.get(i);
		
		// The scale is 1, so the copy's norm equals the source norm.
		m_dNormSquared = wv.squaredNorm();
		// w_{t+1} <- 1 / \sqrt{m_L2SquaredNormOfVector} \hat{w}_{t+1}; not needed with scale factor formulation
			
	}

	/**
	 * Creates a deep copy of wvIn
	 * @param wvIn vector to copy
	 */
	public ArrayPegasosWV(ArrayPegasosWV wvIn) {
		// The weights array is copied, so the two vectors update independently.
		m_dScale = wvIn.m_dScale;
		m_dNormSquared = wvIn.m_dNormSquared;
		m_weights = Arrays.copyOf(wvIn.m_weights,wvIn.m_weights.length);
		m_size = wvIn.m_size;
		m_dLambda = wvIn.m_dLambda;
		m_iTime = wvIn.m_iTime;
	}
	
	@Override
	public IWeightVector average() {
		return this;
	}

	@Override
	public void saveToFile(String sFileName) {

		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sFileName));
			for (int i=0; i<m_size; i++)
				if (Math.abs(m_weights[i]*m_dScale) > 1e-12) {
					pw.printf("%s\t%s%n",i,m_weights[i]*m_dScale);
				}
			if (pw.checkError())
				throw new IOException("Could not write weights to " + sFileName);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (pw != null)
				pw.close();
		}		
	}

	@Override
	public double score(IFeatureVector fv1) {
		
		assert fv1 instanceof ArrayRealFV;
		ArrayRealFV fv = (ArrayRealFV) fv1;
		
		double dScore = 0;
		int[] feats = fv.feats();
		double[] vals = fv.values();
		for (int i=0; i<fv.size(); i++) {
			dScore += vals[i]*m_weights[feats[i]];
		}	
		dScore *= m_dScale;
		
		return dScore;
	}

	@Override
	public int size() {
		return m_size;
	}
	

	@Override
	public double squaredNorm() {
		return m_dNormSquared;
	}
	
	@Override
	public void tick() {
		m_iTime++;
		
		// tick uses t+1, so the factor is 1-1/(t+1); at t=2 that is 2/3.
		double eta_t = 1.0 / (m_dLambda * (m_iTime+1));
		
		// \hat{w}_t = \hat{w}_{t-\frac{1}{2}} (1 - eta_t * m_dLambda)
		double dScale = 1.0;
		if (m_iTime > 1) // we dont' regularize the first update away
			dScale = 1.0 - eta_t * m_dLambda; 
		
		m_dScale *= dScale;
		m_dNormSquared *= dScale*dScale;
	}

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		// The step is computed before update increments m_iTime; with m_iTime 4 it is
		// 1/(5*lambda), and the prior factor at t=5 is 0.8. Projection is on.
		update(fvGold.sub(fvResp),1.0/(m_dLambda*(m_iTime+1)),true);
	}
	
	public void update(IFeatureVector fvGrad,double n0) {
		// Schedule n0/(1+n0*lambda*t), without projection.
		update(fvGrad,n0/(1+n0*m_dLambda*m_iTime),false);
	}
	
	public void update(IFeatureVector fvSub1,double eta_t,boolean bProj) {
		
		 // update time and regularized weight vector (lazy)
		m_iTime++;
		
		double dScale = 1.0;
		// On the first step of the Pegasos path, eta_t*lambda is 1, so the factor would be 0; that
		// would erase the weights and make the division below infinite.
		if (m_iTime > 1) // we dont' regularize the first update away
			dScale = 1.0 - eta_t * m_dLambda; 
		
		m_dScale *= dScale;
		m_dNormSquared *= dScale*dScale;
		
		/* -1 * gradient so now we add the gradient to update */
		assert fvSub1 instanceof ArrayRealFV;
		ArrayRealFV fvSub = (ArrayRealFV) fvSub1;
		int iSize = fvSub.size();
		int[] feats = fvSub.feats();
		double[] vals = fvSub.values();
		
		for (int i=0; i<iSize; i++) {
			int iFeat = feats[i];
			double dVal = vals[i];
			// w = w + e_t*x;
			double dScaledUpdate = eta_t/m_dScale*dVal;
			double dOldUnscaled = m_weights[iFeat];
			double dNewWeight = m_dScale*(dOldUnscaled + dScaledUpdate); // unscale the new weight before updating norm
			m_weights[iFeat] = dOldUnscaled + dScaledUpdate;
			
			assert !Double.isNaN(m_weights[iFeat]);
			double dOldWeight = dOldUnscaled*m_dScale;
			m_dNormSquared -= dOldWeight*dOldWeight;
			m_dNormSquared += dNewWeight*dNewWeight;
		}	
		
		// w = min {1, \frac{1}{\sqrt{\lambda}} \frac{1}{\norm{w_{t+\frac{1}{2}}}_2}} w_{t+\frac{1}{2}}
		double dBall = 1.0 / Math.sqrt(m_dLambda) / Math.sqrt(m_dNormSquared);
		// A zero norm makes dBall infinite, so there is no shrink.
		if (bProj && (dBall < 1))
		{
			m_dScale *= dBall;
			m_dNormSquared *= dBall * dBall;
		}
		
		// fold a vanishing scale back into the weights
		if (m_dScale < 1e-20)
		{
			for (int i=0; i<m_size; i++)
			{
				m_weights[i] *= m_dScale;
			}
			m_dScale = 1.0;
		}
	}

	
	@Override
	public double weight(Feature key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss) {
		return dLoss/iTried + m_dLambda/2.*m_dNormSquared;
	}

	public void reset(int iTime)  {
		if (iTime == 0) { // reset from scratch
			m_iTime = 0;
			m_weights = new double[m_weights.length];
			m_dScale = 1;
			m_dNormSquared = 0;
		}
		else // scale weights
		{
			// e_t = eta_0 / (1 + eta_0 * m_dLambda * m_iTime);
			m_iTime /= iTime;
		}
	}

	@Override
	public double weight(int i) {
		// Indices past the array read as 0 rather than throwing.
		if(i < m_weights.length)
	       return m_weights[i]*m_dScale;
		return 0;
	}

	public void saveToFile(String sOutFile, IVocab<Feature> voc) {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sOutFile));
			for (int i=0; i<m_size; i++)
				if (Math.abs(m_weights[i]*m_dScale) > 1e-12) {
					// Like saveToFile, but writes the vocabulary entry in place of the index.
					pw.printf("%s\t%s%n",voc.lookup(i),m_weights[i]*m_dScale);
				}
			if (pw.checkError())
				throw new IOException("Could not write weights to " + sOutFile);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (pw != null)
				pw.close();
		}		
	}


	public IWeightVector getEmpty() {
		return new ArrayPegasosWV(m_size, m_dLambda);
	}
}
