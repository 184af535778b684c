package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A weight vector backed by an array, split into blocks that each
 * keep their own scale factor and squared norm.
 */
public class ArrayMaxRegPegasosWV implements IWeightVector,Serializable {

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * The effective weight i is m_weights[i]*m_dScale[i/m_sizeOfBlock]; m_dNormSquared[b] is the
	 * squared norm of block b's effective weights.
	 */
	double[] m_dScale;
	double[] m_dNormSquared;
	double[] m_weights;
	int m_size;
	int m_sizeOfBlock;
	int m_numBlocks;
	
	
	double m_dLambda = 0.0;
	int m_iTime = 0;
	
	/**
	 * Create a weight vector (for linear scoring)
	 * @param iTotalSize size of the weight vector
	 */
	public ArrayMaxRegPegasosWV(int iTotalSize, int iNumBlocks, double dLambda) {
		m_size = iTotalSize;
		m_weights = new double[iTotalSize];
		m_dLambda = dLambda;
		m_numBlocks = iNumBlocks;
		// iTotalSize must be a multiple of iNumBlocks; for example, 100 weights in 4 blocks gives
		// 25 per block, so feature 60 is in block 2.
		m_sizeOfBlock = iTotalSize/iNumBlocks;
		
		m_dScale = new double[iNumBlocks];
		Arrays.fill(m_dScale,1.0);		
		m_dNormSquared = new double[iNumBlocks];
		Arrays.fill(m_dNormSquared,0.0);
		
		assert iTotalSize%iNumBlocks == 0;
	}
	

	/**
	 * Create a weight vector from an existing weight vector
	 * @param iTotalSize size of the vector
	 * @param wv existing wv to copy weights from
	 */
	public ArrayMaxRegPegasosWV(int iTotalSize,int iNumBlocks, double dLambda,ArraySimpleWV wv) {
		this(iTotalSize,iNumBlocks,dLambda);
		
		// The scale is still 1 here, so block norms come straight from the copied weights.
		for (int i=0; i<iTotalSize && i < wv.size(); i++)
			m_weights[i] = wv.m_weights.get(i);
		
		for (int iBlock=0; iBlock<iNumBlocks; iBlock++) {
			
			double blockLambda = 0;
			for (int i=iBlock*m_sizeOfBlock; i<(iBlock+1)*m_sizeOfBlock; i++) {
				blockLambda += m_weights[i]*m_weights[i];
			}
			m_dNormSquared[iBlock] = blockLambda;
		}
			
	}	
	
	@Override
	public IWeightVector average() {
		// This vector does no averaging.
		return this;
	}

	@Override
	public void saveToFile(String sFileName) {

		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sFileName));
			for (int i=0; i<m_size; i++) {
				int iBlock = i/m_sizeOfBlock;
				if (Math.abs(m_weights[i]*m_dScale[iBlock]) > 1e-12) {
					pw.printf("%s\t%s%n",i,m_weights[i]*m_dScale[iBlock]);
				}
			}
			if (pw.checkError())
				throw new IOException("Could not write weights to " + sFileName);
		} catch(IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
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
		
		// An empty vector scores 0.
		if (feats.length > 0) {
			int iBlock = feats[0] / m_sizeOfBlock; // assumes all features lie in one block
			
			for (int i=0; i<fv.size(); i++) {
				dScore += vals[i]*m_weights[feats[i]];
			}	
			dScore *= m_dScale[iBlock];
		}
		return dScore;
	}

	@Override
	public int size() {
		return m_size;
	}
	

	@Override
	public double squaredNorm() {
		// The regularizer sees only the largest block norm.
		return MathUtils.max(m_dNormSquared);
	}
	
	@Override
	public void tick() {
		m_iTime++;
		applyPrior();
	}
		
	private double applyPrior() {
		
		// dScale is 1-1/t regardless of lambda; at t=4 the largest block shrinks by 0.75.
		double eta_t = 1.0 / (m_dLambda * m_iTime);
		
		// \hat{w}_t = \hat{w}_{t-\frac{1}{2}} (1 - eta_t * m_dLambda)
		double dScale = 1.0;
		if (m_iTime > 1) // we dont' regularize the first update away
			dScale = 1.0 - eta_t * m_dLambda; 
		
		// Only the largest block is shrunk; blocks now above it are cut down to its norm. For
		// example, norms [4,3] at t=2 become [1,1].
		int iBlock = MathUtils.maxIndex(m_dNormSquared);
		m_dScale[iBlock] *= dScale;
		m_dNormSquared[iBlock] *= dScale*dScale;
		
		for(int i=0; i<m_numBlocks; i++) {
			if(i != iBlock && m_dNormSquared[i] > m_dNormSquared[iBlock]) {
				// The square root of the ratio makes the block's new norm exactly equal the shrunk
				// block's norm.
				double s = Math.sqrt(m_dNormSquared[iBlock]/m_dNormSquared[i]);
				m_dScale[i] *= s;
				m_dNormSquared[i] *= s*s;
			}
		}	
		return eta_t;
	}

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		// update advances time and applies the prior itself, so it stands in for tick() on that
		// step.
		m_iTime++;
		
		double eta_t = applyPrior();
		
		/* -1 * gradient so now we add the gradient to update */
		IFeatureVector fvSub1 = fvGold.sub(fvResp);
		
		assert fvSub1 instanceof ArrayRealFV;
		ArrayRealFV fvSub = (ArrayRealFV) fvSub1;
		int iSize = fvSub.size();
		int[] feats = fvSub.feats();
		double[] vals = fvSub.values();
		
		int iBlock = feats[0]/m_sizeOfBlock;
		for (int i=0; i<iSize; i++) {
			int iFeat = feats[i];
			double dVal = vals[i];
			// w = w + e_t*x;
			double dScaledUpdate = eta_t/m_dScale[iBlock]*dVal;
			double dOldUnscaled = m_weights[iFeat];
			double dNewWeight = m_dScale[iBlock]*(dOldUnscaled + dScaledUpdate); // unscale the new weight before updating norm
			m_weights[iFeat] = dOldUnscaled + dScaledUpdate;
			double dOldWeight = dOldUnscaled*m_dScale[iBlock];
			// The norm is kept incrementally by swapping the old squared effective weight for the
			// new one.
			m_dNormSquared[iBlock] -= dOldWeight*dOldWeight;
			m_dNormSquared[iBlock] += dNewWeight*dNewWeight;
		}	
		
		// w = min {1, \frac{1}{\sqrt{\lambda}} \frac{1}{\norm{w_{t+\frac{1}{2}}}_2}} w_{t+\frac{1}{2}}
		double dBall = 1.0 / Math.sqrt(m_dLambda) / Math.sqrt(m_dNormSquared[iBlock]);
		if (dBall < 1)
		{
			m_dScale[iBlock] *= dBall;
			m_dNormSquared[iBlock] *= dBall * dBall;
		}
	}

	@Override
	public double weight(Feature key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss) {
		return dLoss/iTried + m_dLambda/2.*squaredNorm();
	}

	public void reset(int iTime)  {
		if (iTime == 0) { // reset from scratch
			m_iTime = 0;
			m_weights = new double[m_weights.length];
			Arrays.fill(m_dScale,1.0);
			Arrays.fill(m_dNormSquared,0.0);
		}
		else // scale weights
		{
			// e_t = eta_0 / (1 + eta_0 * m_dLambda * m_iTime);
			m_iTime /= iTime;
		}
	}

	@Override
	public double weight(int i) {
	       int iBlock = i/m_sizeOfBlock;
	       return m_weights[i]*m_dScale[iBlock];
	}

	@Override
	public IWeightVector getEmpty() {
		// Same shape and lambda, with fresh zero weights.
		return new ArrayMaxRegPegasosWV(m_size, m_numBlocks,m_dLambda);
	}
}
