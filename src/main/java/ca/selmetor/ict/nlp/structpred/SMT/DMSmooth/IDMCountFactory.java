/*
 * Creates counts from a text line or from existing count values.
 */
package ca.selmetor.ict.nlp.structpred.SMT.DMSmooth;

public interface IDMCountFactory {	
	public IDMCount get(String sLine);
	public IDMCount get(IDMCount count, double[] vals);
}
