/*
 * Wraps one dense and one sparse feature vector as a single vector whose operations act on each
 * part and return a new MixedFeatures. Binary operations need another MixedFeatures and pair dense
 * with dense and sparse with sparse. An EmptyFeatures argument leaves the values as they are, and
 * any other type throws IllegalArgumentException. The view joins the two parts' views by index,
 * dense first, without changing any feature id.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;

/**
 * A feature vector that is mixed: it has a dense part along with a sparse part.
 * Operations are applied to each part separately; the view presents the dense
 * features first, followed by the sparse features.
 */
public class MixedFeatures implements IFeatures {
	IFeatures m_dense;
	IFeatures m_sparse;
	

	public MixedFeatures(IFeatures dense, IFeatures sparse) {
		m_dense = dense;
		m_sparse = sparse;
	}

	@Override
	public IFeatures add(IFeatures fv) {
		// Dense parts are added to each other and sparse parts to each other, so no entry moves
		// from one part to the other.
		if (fv instanceof MixedFeatures) {
			MixedFeatures mfv = (MixedFeatures)fv; 
			IFeatures dense = m_dense.add(mfv.m_dense);
			IFeatures sparse = m_sparse.add(mfv.m_sparse);
			return new MixedFeatures(dense, sparse);
		} else if (fv instanceof EmptyFeatures) {
			return scalarMultiply(1.0); // EmptyFeatures changes nothing; return a copy
		} else throw new IllegalArgumentException();
	}

	@Override
	public IFeatures sub(IFeatures fv) {
		if (fv instanceof MixedFeatures) {
			MixedFeatures mfv = (MixedFeatures)fv; 
			IFeatures dense = m_dense.sub(mfv.m_dense);
			IFeatures sparse = m_sparse.sub(mfv.m_sparse);
			return new MixedFeatures(dense, sparse);
		} else if (fv instanceof EmptyFeatures) {
			return scalarMultiply(1.0); // EmptyFeatures changes nothing; return a copy
		} else throw new IllegalArgumentException();
	}

	@Override
	public IFeatures scalarMultiply(double d) {
		IFeatures dense = m_dense.scalarMultiply(d);
		IFeatures sparse = m_sparse.scalarMultiply(d);
		return new MixedFeatures(dense, sparse);
	}

	@Override
	public IFeatures scalarAdd(double d) {
		IFeatures dense = m_dense.scalarAdd(d);
		IFeatures sparse = m_sparse.scalarAdd(d);
		return new MixedFeatures(dense, sparse);
	}

	@Override
	public IFeatures logAdd(IFeatures fv) {
		if (fv instanceof MixedFeatures) {
			MixedFeatures mfv = (MixedFeatures)fv; 
			IFeatures dense = m_dense.logAdd(mfv.m_dense);
			IFeatures sparse = m_sparse.logAdd(mfv.m_sparse);
			return new MixedFeatures(dense, sparse);
		} else if (fv instanceof EmptyFeatures) {
			return scalarMultiply(1.0); // EmptyFeatures changes nothing; return a copy
		} else throw new IllegalArgumentException();
	}
	@Override
	public IFeatures log() {
		IFeatures dense = m_dense.log();
		IFeatures sparse = m_sparse.log();
		return new MixedFeatures(dense, sparse);
	}

	@Override
	public IFeatures exp() {
		IFeatures dense = m_dense.exp();
		IFeatures sparse = m_sparse.exp();
		return new MixedFeatures(dense, sparse);
	}

	@Override
	public String toReadable(IVocab<String> fvoc) {
		// The two renderings are joined with one space even when one of them is empty.
		return m_dense.toReadable(fvoc)+" "+m_sparse.toReadable(fvoc);
	}
	@Override
	public String toString() {
		return m_dense.toString()+" "+m_sparse.toString();
	}

	@Override
	public int size() {
		return m_dense.size() + m_sparse.size();
	}

	@Override
	public double squaredNorm() {
		// The parts hold separate entries, so the squared norm is the sum of the two parts'
		// squared norms.
		return m_dense.squaredNorm() + m_sparse.squaredNorm();
	}

	@Override
	public View view(boolean isGrowing, boolean isSorted) {
		// Both part views are built once, when this view is created, with the same flags. For
		// example, with a dense view of size 3 and a sparse view of size 4, size() is 7, index 2
		// reads dense entry 2 and index 5 reads sparse entry 2. Feature ids come back exactly as
		// the parts give them.
		return new View() {
			// indices 0..denseSize-1 map to dense features
			View m_denseView = m_dense.view(isGrowing, isSorted);
			// the remaining indices map to sparse features
			View m_sparseView = m_sparse.view(isGrowing, isSorted);

			@Override
			public double val(int i) {
				if ( i < m_denseView.size())
					return m_denseView.val(i);
				else return m_sparseView.val(i-m_denseView.size());
			}
			@Override
			public int size() {
				return m_denseView.size() + m_sparseView.size();
			}
			public int feat(int i) {
				if ( i < m_denseView.size())
					return m_denseView.feat(i);
				else return m_sparseView.feat(i-m_denseView.size());
			}
		};
	}
}
