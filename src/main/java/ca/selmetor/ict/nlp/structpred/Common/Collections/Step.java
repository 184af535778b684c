/*
 * Pairs a next index with a consumed count; noStep returns one shared instance with index -1
 * consuming 0.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

public class Step
{
	public final int index;
	public final int consume;
	private static final Step NO_STEP = new Step(-1, 0); 
	
	public Step(int next, int consume)
	{
		this.index = next;
		this.consume = consume;
	}

	public static Step noStep()
	{
		return NO_STEP;
	}
}
