package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

/**
 * A mixed feature accumulator that stores the dense features separately from the sparse 
 * feature vector. 
 */
public class MixedAccumulator implements IAccumulator {
	IAccumulator m_dense;
	IAccumulator m_sparse;

	public MixedAccumulator(IAccumulator dense, IAccumulator sparse) {
		m_dense = dense; m_sparse = sparse;
	}

	@Override
	public IAccumulator addAll(IFeatures other) {
		// Each part goes to its matching accumulator, and EmptyFeatures is a no-op. Any other
		// type, including MixedListFeatures, throws.
		if (other instanceof MixedFeatures) {
			MixedFeatures mfv = (MixedFeatures)other;
			m_dense.addAll(mfv.m_dense);
			m_sparse.addAll(mfv.m_sparse);
			return this;
		} else if (other instanceof EmptyFeatures) {
			return this;  // safe to ignore EmptyFeatures, we have nothing to add
		} else throw new IllegalArgumentException("Expecting MixedFeatures");
	}

	@Override
	public IFeatures toFeatures() {
		return new MixedFeatures(m_dense.toFeatures(), m_sparse.toFeatures());
	}
}
