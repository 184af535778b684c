/*
 * Holds one decoder candidate: its score, its feature vector and the example it scores.
 */
package ca.selmetor.ict.nlp.structpred.Piecewise;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;

public class PieceDecEntry {
	public double score;
	public IFeatures fv;
	public PieceExample ex;
	
	public PieceDecEntry(double s, IFeatures f, PieceExample p) {
		score = s; fv = f; ex = p;
	}
}
