package ca.selmetor.ict.nlp.structpred.WordSeg;

/**
 * Computes base morph probabilities
 *
 */
public interface BaseWordProb 
{
	/**
	 * Log and plain forms of the base probability of word w.
	 */
	public double getLogProb(String w);
	public double getProb (String w);	
}
