/*
 * Wraps an ArrayRealFV so it can serve as IFeatures and also as its own View. add, sub and
 * scalarMultiply return new adapters around results from the wrapped vector, while log, exp,
 * logAdd and scalarAdd first build a new ArrayRealFV from it and change that one instead of m_fv.
 * Positions from feat and val index the parallel feats() and values() arrays, in storage order.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

public class IntArrayAdapter implements IFeatures, IFeatures.View {

	ArrayRealFV m_fv;
	
	public IntArrayAdapter(ArrayRealFV fv) {
		m_fv = fv;
	}
	
	public ArrayRealFV fv() {
		return m_fv;
	}
	
	@Override
	public IFeatures add(IFeatures other1) {
		// With assertions off, a non-adapter argument still fails, but at the cast with a
		// ClassCastException.
		assert other1 instanceof IntArrayAdapter;
		IntArrayAdapter other = (IntArrayAdapter)other1;
		return new IntArrayAdapter(fv().add(other.fv()));
	}

	@Override
	public IFeatures sub(IFeatures other1) {
		assert other1 instanceof IntArrayAdapter;
		IntArrayAdapter other = (IntArrayAdapter)other1;
		return new IntArrayAdapter(fv().sub(other.fv()));
	}

	@Override
	public int size() {
		return fv().size();
	}

	@Override
	public double squaredNorm() {
		return fv().sqrNorm();
	}

	@Override
	public IFeatures scalarMultiply(double d) {
		return new IntArrayAdapter(fv().scale(d));
	}

	@Override
	public IFeatures log() {
		ArrayRealFV fv = new ArrayRealFV(fv(), 0);
		fv.log();
		return new IntArrayAdapter(fv);
	}

	@Override
	public IFeatures exp() {
		ArrayRealFV fv = new ArrayRealFV(fv(), 0);
		fv.exp();
		return new IntArrayAdapter(fv);
	}

	@Override
	public View view(boolean isGrowing, boolean isSorted) {
		// Both flags are ignored, so callers get the stored order whatever they ask for.
		return this;
	}

	@Override
	public int feat(int i) {
		return fv().feats()[i];
	}

	@Override
	public double val(int i) {
		return fv().values()[i];
	}

	@Override
	public String toReadable(IVocab<String> fvoc) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<size(); i++) {
			// Every entry holds a colon and so adds more than one character; this puts one space
			// before each entry after the first.
			if (sb.length() > 1) sb.append(" ");
			// Six decimals, so a value of 0.5 prints as "name:0.500000".
			sb.append(String.format("%s:%1.6f", fvoc.lookup(feat(i)), val(i)));
		}
		return sb.toString();
	}

	@Override
	public IFeatures logAdd(IFeatures other1) {
		assert(other1 instanceof IntArrayAdapter);
		IntArrayAdapter other = (IntArrayAdapter)other1;
		// logAppend runs on the newly built vector inside toRet, and this adapter's vector is not
		// passed to it.
		IntArrayAdapter toRet = new IntArrayAdapter(new ArrayRealFV(fv(), 0));
		toRet.fv().logAppend(other.fv());
		return toRet;
	}

	@Override
	public IFeatures scalarAdd(double mScore) {
		IntArrayAdapter toRet = new IntArrayAdapter(new ArrayRealFV(fv(), 0));
		toRet.fv().scalarAdd(mScore);
		return toRet;
	}

}
