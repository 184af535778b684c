package ca.selmetor.ict.nlp.structpred.Common.Learn;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;

/**
 * Maps each Feature to a double. The void methods (exp, log, scalarAdd, append, logAppend) change
 * this vector in place rather than returning a result.
 */
public interface IFeatureVector {

	/**
	 * Get an iterator over the raw elements in this vector.
	 * 
	 * @return an iterator over the keys-> values in this vector.
	 */
	public abstract Iterable<Pair<Feature, Double>> vals();

	public abstract IFeatureVector sub(IFeatureVector fvOther);

	public abstract double l2();

	public abstract void appendToArray(double[] darrWeights,
			Vocabulary<Feature> vocFeatVocab);

	public abstract int size();

	public abstract IFeatureVector copy();

	public abstract void scalarAdd(double dToAdd);

	public abstract void logAppend(IFeatureVector fvOther);

	public abstract FeatureMatrix outerProduct(IFeatureVector fvOther);

	/**
	 * Exponentiate all of the values in this vector. I.e. Given this=[x0, ...,
	 * xn] returns
	 * 
	 * this := [e^x0, ..., e^xn]
	 */
	void exp();

	/**
	 * Note: returns 0 if feature key is not part of the vector.
	 * 
	 * @param key
	 * @return
	 */
	public abstract double val(Feature key);

	public abstract void append(IFeatureVector fvOther);

	/**
	 * Array indices come from voc. Callers that compare several vectors pass the same voc so that
	 * equal indices mean equal features.
	 */
	public abstract ArrayRealFV arrayify(IVocab<Feature> voc);

	/**
	 * Return a new feature vector that is the sum of this and other.
	 * 
	 * @param other
	 * @return this + other.
	 */
	public abstract IFeatureVector add(IFeatureVector other);

	public abstract void log();
	/**
	 * Return a vector that is the log of this vector, scaled by dScale. Must be
	 * implemented as a more efficient method than creating a copy and calling
	 * log and scale.
	 * 
	 * @param dScale
	 * @return this * dScale. (in the log domain)
	 * 
	 */
	public abstract IFeatureVector logAndScale(double dScale);

}
