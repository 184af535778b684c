package ca.selmetor.ict.nlp.structpred.Piecewise;

/**
 * Holds the gold entry and the best response entry of an example;
 * their scores give the hinge loss of that example.
 */
public class PieceDecLossSum {
	/**
	 * A response scoring at or above gold counts as a mistake.
	 */
	public PieceDecEntry gold, resp;
	public PieceDecLossSum(PieceDecEntry eGold, PieceDecEntry eResp) {
		gold = eGold; resp = eResp;
	}
}
