/*
 * Collects feature index and value pairs in arrival order and hands them to an IntFeatures. It
 * sorts them by KeyVal's natural order only if some pair arrived with a smaller key than the pair
 * before it. addAll feeds another feature set through appendFeatVal, so the same order check
 * applies to merged pairs.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Collections.KeyVal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SparseIntFeaturesBuilder implements IAccumulator {

	private List<KeyVal> m_inprogress = new ArrayList<KeyVal>();
	private boolean m_sorted = true;

	public void appendFeatVal(int iFeat, double dVal) {
		// Comparing each new key with the last one is enough to catch any descent: keys 3, 5, 4
		// clear the flag when 4 arrives.
		if ((m_inprogress.size() > 0) && (m_inprogress.get(m_inprogress.size()-1).key() > iFeat)) {
			m_sorted = false;
		}
		m_inprogress.add(KeyVal.of(iFeat, dVal));
	}

	public int size() {
		return m_inprogress.size();
	}

	@Override
	public IntFeatures toFeatures() {
		if (!m_sorted) {
			Collections.sort(m_inprogress);
		}

		return new IntFeatures(m_inprogress);
	}

	@Override
	public IAccumulator addAll(IFeatures other) {
		IFeatures.View fv = other.view(true, false);
		for (int i=0; i < fv.size(); i++) {
			appendFeatVal(fv.feat(i), fv.val(i));
		}

		return this;
	}
}
