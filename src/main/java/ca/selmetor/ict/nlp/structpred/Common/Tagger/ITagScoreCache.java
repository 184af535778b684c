/*
 * Gives scores and feature vectors for an inclusive token span labelled by an operation: emission
 * parts without a Context, transition and full parts with one.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

public interface ITagScoreCache {

	public double emScore(int iFirstTok, int iLastTok, Operation op);

	public double transScore(int iFirstTok, int iLastTok, Operation op, Context context);

	IFeatures getFullVec(int iFirstTok, int iLastTok, Operation op, Context context);

	IFeatures getTransFeats(int iFirstTok, int iLastTok, Operation op, Context context);

	IFeatures getEmFeats(int iFirstTok, int iLastTok, Operation op);

}
