/*
 * Holds an ordered list of dense feature vectors plus one sparse vector and treats them as one
 * vector. Each arithmetic operation maps over every part and builds a new MixedListFeatures.
 * Binary operations need another MixedListFeatures with the same number of dense parts, paired by
 * position. They treat EmptyFeatures as a no-op and throw IllegalArgumentException for anything
 * else. The view joins the part views by index, dense parts in list order and then the sparse
 * part, and size() caches its sum after the first call.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A feature vector that is mixed: it has a list of dense parts along with a sparse part.
 * Operations are applied to each part separately; the view presents the dense
 * parts in order, followed by the sparse features.
 */
public class MixedListFeatures implements IFeatures {

	List<IFeatures> m_dense;
	IFeatures m_sparse;

	/**
	 * Filled on the first size() call and reused afterwards. Nothing here resets it, so later
	 * calls return that first sum even if a part has changed.
	 */
	int m_size = -1; // cached size, -1 until computed

    public MixedListFeatures(IFeatures dense, IFeatures sparse) {
		// The single dense vector is wrapped in an immutable one-element list.
		m_dense = Collections.singletonList(dense);
		m_sparse = sparse;
	}

    public MixedListFeatures(List<IFeatures> dense_vecs, IFeatures sparse) {
        // The list is stored as given, without copying.
        m_dense = dense_vecs;
        m_sparse = sparse;
    }

    @Override
	public IFeatures add(IFeatures fv) {
		if (fv instanceof MixedListFeatures) {
			MixedListFeatures mfv = (MixedListFeatures)fv;
			// Part i is combined only with part i of fv, so the counts must match. With 2 dense
			// parts on one side and 3 on the other, the method throws IllegalArgumentException.
			if (mfv.numDense() == numDense()) {
                List<IFeatures> dense_vecs = new ArrayList<>(numDense());
                for (int i = 0; i < numDense(); ++i) {
                    dense_vecs.add(m_dense.get(i).add(mfv.m_dense.get(i)));
                }
                IFeatures sparse = m_sparse.add(mfv.m_sparse);
                return new MixedListFeatures(dense_vecs, sparse);
            }
			throw new IllegalArgumentException();
		} else if (fv instanceof EmptyFeatures) {
			return scalarMultiply(1.0); // EmptyFeatures changes nothing; return a copy
		} else throw new IllegalArgumentException();
	}

    /**
     * Counts dense parts, not the features inside them.
     */
    public int numDense() {
        return m_dense.size();
    }

    @Override
	public IFeatures sub(IFeatures fv) {
		if (fv instanceof MixedListFeatures) {
			MixedListFeatures mfv = (MixedListFeatures)fv;
            if (mfv.numDense() == numDense()) {
                List<IFeatures> dense = new ArrayList<>(numDense());
                for (int i = 0; i < numDense(); ++i) {
                    dense.add(m_dense.get(i).sub(mfv.m_dense.get(i)));
                }
                IFeatures sparse = m_sparse.sub(mfv.m_sparse);
                return new MixedListFeatures(dense, sparse);
            }
            throw new IllegalArgumentException();
		} else if (fv instanceof EmptyFeatures) {
			return scalarMultiply(1.0); // EmptyFeatures changes nothing; return a copy
		} else throw new IllegalArgumentException();
	}

    @Override
	public IFeatures scalarMultiply(double d) {
        List<IFeatures> dense = new ArrayList<>(numDense());
        for (int i = 0; i < numDense(); ++i) {
            dense.add(m_dense.get(i).scalarMultiply(d));
        }
        IFeatures sparse = m_sparse.scalarMultiply(d);
        return new MixedListFeatures(dense, sparse);
	}

	@Override
	public IFeatures scalarAdd(double d) {
        List<IFeatures> dense = new ArrayList<>(numDense());
        for (int i = 0; i < numDense(); ++i) {
            dense.add(m_dense.get(i).scalarAdd(d));
        }
        IFeatures sparse = m_sparse.scalarAdd(d);
        return new MixedListFeatures(dense, sparse);
	}

	@Override
	public IFeatures logAdd(IFeatures fv) {
		if (fv instanceof MixedListFeatures) {
			MixedListFeatures mfv = (MixedListFeatures)fv;
            if (mfv.numDense() == numDense()) {
                List<IFeatures> dense = new ArrayList<>(numDense());
                for (int i = 0; i < numDense(); ++i) {
                    dense.add(m_dense.get(i).logAdd(mfv.m_dense.get(i)));
                }
                IFeatures sparse = m_sparse.logAdd(mfv.m_sparse);
                return new MixedListFeatures(dense, sparse);
            }
            throw new IllegalArgumentException();
		} else if (fv instanceof EmptyFeatures) {
			return scalarMultiply(1.0); // EmptyFeatures changes nothing; return a copy
		} else throw new IllegalArgumentException();
	}

	@Override
	public IFeatures log() {
        List<IFeatures> dense = new ArrayList<>(numDense());
        for (int i = 0; i < numDense(); ++i) {
            dense.add(m_dense.get(i).log());
        }
        IFeatures sparse = m_sparse.log();
        return new MixedListFeatures(dense, sparse);
	}

	@Override
	public IFeatures exp() {
        List<IFeatures> dense = new ArrayList<>(numDense());
        for (int i = 0; i < numDense(); ++i) {
            dense.add(m_dense.get(i).exp());
        }
        IFeatures sparse = m_sparse.exp();
        return new MixedListFeatures(dense, sparse);
	}

	@Override
	public String toReadable(IVocab<String> fvoc) {
        StringBuilder sb = new StringBuilder();
        for (IFeatures f: m_dense) {
            if (sb.length() != 0) {
                sb.append(" ");
            }
            sb.append(f.toReadable(fvoc));
        }
        // The space before the sparse text is written only if some dense text came before it. For
        // example, parts rendered as "a:1" and "b:2" with sparse "c:3" give "a:1 b:2 c:3".
        if (sb.length() != 0) sb.append(" ");
        sb.append(m_sparse.toReadable(fvoc));
        return sb.toString();
	}

	@Override
	public int size() {
		// Example: dense sizes 3 and 2 with a sparse size of 4 give 9, which is stored so that
		// later calls skip the loop.
		if (m_size == -1) {
            m_size = m_sparse.size();
            for (IFeatures f: m_dense) {
                m_size += f.size();
            }
        }
        return m_size;
	}

	@Override
	public double squaredNorm() {
        double dNorm = 0;
        for (IFeatures f: m_dense) {
            dNorm += f.squaredNorm();
        }
        return dNorm + m_sparse.squaredNorm();
	}

	@Override
	public View view(boolean isGrowing, boolean isSorted) {
		// The part views are created once, in the instance initializer below. m_size starts from
		// the sparse view's size, and the initializer adds each dense view's size.
		return new View() {
			// views of the dense parts, in order, occupying the first indices
			List<View> m_denseView = new ArrayList<>(m_dense.size());
			// view of the sparse part, occupying the remaining indices
			View m_sparseView = m_sparse.view(isGrowing, isSorted);
			int m_size = m_sparseView.size();
			{
                for (IFeatures f: m_dense) {
                    View v = f.view(isGrowing, isSorted);
                    m_denseView.add(v);
                    m_size += v.size();
                }
            }
			@Override
			public double val(int i) {
				// Walks the dense views, keeping iSize as the first index of the current view.
				// Example with dense sizes 3 and 2 and sparse size 4: i=4 skips the first view
				// (iSize becomes 3) and returns entry 1 of the second. i=6 passes both (iSize 5)
				// and returns sparse entry 1. Each call costs time linear in the number of dense
				// parts.
				int iSize = 0;
				for (View v: m_denseView) {
                    if (i < iSize + v.size())
                        return v.val(i - iSize);
                    else iSize += v.size();
                }
                return m_sparseView.val(i-iSize);
			}

			@Override
			public int size() {
				return m_size;
			}

			public int feat(int i) {
				// Uses the same index walk as val, so feat(i) and val(i) name the same entry.
				// Feature ids are returned as the parts give them, with no offset.
				int iSize = 0;
                for (View v: m_denseView) {
                    if (i < iSize + v.size())
                        return v.feat(i - iSize);
                    else iSize += v.size();
                }
                return m_sparseView.feat(i-iSize);
			}
		};
	}
}
