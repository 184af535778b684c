package ca.selmetor.ict.nlp.structpred.Common.Learn;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Feature vector builder backed by an array.
 * 
 * Probably not the best scaling solution in a high-dimensional feature space,
 * but good for tests and toy problems
 *
 */
public class ArrayFVBuilder {

	double[] m_vals;
	BitSet m_touched;
	int m_size;
	
	public ArrayFVBuilder(int iMaxFeat) {
		m_vals = new double[iMaxFeat];
		m_touched = new BitSet(iMaxFeat);
		m_size = 0; 
	}

	private void checkSize(int iFeat) {
		// m_size is the highest feature index seen plus one, not the count of features.
		if (iFeat+1 > m_size)
			m_size = iFeat+1;
		if (m_size > m_vals.length) {
			// Grows by at least 1.5x so repeated growth stays amortized; the BitSet grows by
			// itself.
			m_vals = Arrays.copyOf(m_vals, Math.max(m_size, (int)(m_vals.length * 1.5)));
			System.err.println("Growing array builder, could you have avoided this?");
		}
	}
	
	public void append(ArrayRealFV fv) {
		for (int i=0; i<fv.size(); i++) {
			append(fv.feats()[i],fv.values()[i]);
		}
	}
	
	public void appendAndScale(ArrayRealFV fv,double dScale) {
		for (int i=0; i<fv.size(); i++) {
			append(fv.feats()[i],fv.values()[i]*dScale);
		}
	}	
	
	private void append(int iFeat,double dVal) {
		checkSize(iFeat);
		m_touched.set(iFeat);
		// A feature appended twice has its values summed.
		m_vals[iFeat]+=dVal;
	}	
		
	
	public ArrayRealFV buildFV() {
		
		/* create an array large enough for all touched features */
		int[] feats = new int[m_size];
		// Arrays are sized to m_size, but only the first iTrueIndex entries are filled, in
		// ascending feature order.
		double[] vals = new double[m_size];
		
		/* copy the touched feature to a new array */
		int iTrueIndex = 0;
		for (int i=0; i<m_size; i++) {
			if (m_touched.get(i)) {
				feats [iTrueIndex] = i;
				vals [iTrueIndex] = m_vals [i];
				iTrueIndex++;
			}
		}
		
		/* create the fv with the number of touched features */
		return new ArrayRealFV(feats,vals,iTrueIndex);
	}	
	
}
