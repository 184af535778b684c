/*
 * Creates ShortTermDMCount records, from a text line or from an existing count plus six values.
 */
package ca.selmetor.ict.nlp.structpred.SMT.DMSmooth;

public class ShortTermDMCountFactory implements IDMCountFactory {

	@Override
	public IDMCount get(String sLine) {
		return new ShortTermDMCount(sLine);
	}

	@Override
	public IDMCount get(IDMCount count, double[] vals) {
		return new ShortTermDMCount(count,vals);
	}
}
