/*
 * Holds one parsed line: a bare state when to is null, otherwise an arc with its comment and
 * score.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

public class CarmelLine 
{	
	public String from;
	public String to;
	public String comment;
	public double score;
	
	public boolean isRoot()
	{
		return to == null;
	}
	
	@Override
	public String toString() 
	{
		return String.format("f=%s t=%s c=\"%s\" s=%s", from, to, comment, score);
	}
}
