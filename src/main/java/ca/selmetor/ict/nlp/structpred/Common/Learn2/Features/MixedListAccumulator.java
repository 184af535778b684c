/*
 * Sums MixedListFeatures into a list of dense accumulators plus one sparse accumulator, matching
 * dense parts by position. toFeatures rebuilds a MixedListFeatures from the current sums.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A mixed feature accumulator that stores the dense feature[s] separately from the sparse 
 * feature vector. 
 */
public class MixedListAccumulator implements IAccumulator {
	List<IAccumulator> m_dense;
	IAccumulator m_sparse;

    /**
     * The single dense accumulator is wrapped in an immutable one-element list.
     */
    public MixedListAccumulator(IAccumulator dense, IAccumulator sparse) {
        this.m_dense = Collections.singletonList(dense);
        this.m_sparse = sparse;
    }

    public MixedListAccumulator(List<IAccumulator> denseList, IAccumulator sparse) {
        // The list is stored as given, so later changes to it also change this accumulator.
        this.m_dense = denseList;
        this.m_sparse = sparse;
    }

    @Override
	public IAccumulator addAll(IFeatures other) {
		if (other instanceof MixedListFeatures) {
			MixedListFeatures mfv = (MixedListFeatures)other;
			// Dense part i of the input is added into accumulator i. The assert, checked only when
			// assertions are enabled, requires both sides to have the same number of dense parts.
			assert mfv.m_dense.size() == m_dense.size();
			for (int i = 0; i < m_dense.size(); ++i) {
                m_dense.get(i).addAll(mfv.m_dense.get(i));
            }
			m_sparse.addAll(mfv.m_sparse);
			return this;
		} else if (other instanceof EmptyFeatures) {
			return this;  // safe to ignore EmptyFeatures, we have nothing to add
		} else throw new IllegalArgumentException("Expecting MixedFeatures");
	}

	@Override
	public IFeatures toFeatures() {
	    List<IFeatures> dense = new ArrayList<>(m_dense.size());
	    for (IAccumulator d: m_dense) {
            dense.add(d.toFeatures());
        }
		return new MixedListFeatures(dense, m_sparse.toFeatures());
	}
}
