package ca.selmetor.ict.nlp.structpred.Common.Learn;

/**
 * update applies one correction from gold and response features. tick advances the step count
 * without a correction.
 */
public interface IWeightVector {

	/**
	 * Return an empty weight vector of the same type as this.
	 * 
	 * @return
	 */
	IWeightVector getEmpty();

	void update(IFeatureVector fvGold, IFeatureVector fvResp);

	void tick();

	IWeightVector average();

	double score(IFeatureVector fv);

	void saveToFile(String sFileName);

	double weight(Feature key);
	/**
	 * Every implementation shown here throws UnsupportedOperationException for index lookup.
	 */
	double weight(int i);

	/**
	 * The number of features in the weight vector.
	 * 
	 * @return
	 */
	int size();

	double squaredNorm();

	/**
	 * A function that the learner is trying to maximize. Some things to
	 * maximize accuracy, some to minimize loss. Make sure you take that into
	 * account.
	 * 
	 * @param iRight
	 *            The number correct.
	 * @param iTried
	 *            The total number tried.
	 * @param dLoss
	 *            The loss (if you want to use it).
	 * @return A double that is to be maximized.
	 */
	double obj(int iRight, double iTried, double dLoss);

}
