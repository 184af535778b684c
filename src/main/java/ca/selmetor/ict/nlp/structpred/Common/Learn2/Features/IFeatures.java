package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;

/**
 * Interface for feature vectors of any sort.
 * Classes implementing this interface use
 * specific efficient representations of the feature vector.
 */
public interface IFeatures {

    /**
     * Indexed read access to entries 0 to size()-1: feat(i) is the feature index and val(i) its
     * value.
     */
    public interface View {
        public int size();
        public int feat(int index);
        public double val(int index);
    }
	
	/**
	 * Add a feature vector to the current one.
	 */
	public IFeatures add(IFeatures fv);

	/**
	 * Subtract one feature vector to from the current one.
	 */
	public IFeatures sub(IFeatures fv);

    /**
     * Multiply each values of the feature vector by a given scalar value.
     */
    public IFeatures scalarMultiply(double d);

    /**
     * Add a given scalar value to each value of the feature vector
     */
    public IFeatures scalarAdd(double mScore);

    /**
     * Adds each corresponding value of the two vectors in logspace.
     */
    public IFeatures logAdd(IFeatures fv);

    /**
     * Takes the log of the values
     */
    public IFeatures log();

    /**
     * Takes the exp of the values
     */
    public IFeatures exp();

    /**
     * Returns a human-readable representation of the features
     */
    public String toReadable(IVocab<String> fvoc);

    /**
     * Returns the number of non-zero entries in this sparse feature vector.
     */
    public int size();
    /**
     * Sum of the squared values of the stored entries.
     */
    public double squaredNorm();

    /**
     * Returns a view of the features that can be interated over.
     *
     * isGrowing : indicates whether the vector will continue to grow in size
     * isSorted : indicates whether the vector must be sorted by key
     */
    public View view(boolean isGrowing, boolean isSorted);
}
