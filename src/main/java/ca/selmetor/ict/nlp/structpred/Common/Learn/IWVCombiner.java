/*
 * Merges saved models one at a time, each scaled by a weight, then returns the combined vector.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

public interface IWVCombiner {
	public void foldInSavedModel(String sLoadFile, double dWeight);
	public IWeightVector doneFolding();
}
