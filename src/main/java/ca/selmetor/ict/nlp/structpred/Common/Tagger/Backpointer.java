/*
 * Records one step's own score, its predecessor state and operation, ordering highest score first.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

public class Backpointer implements Comparable<Backpointer>
{
	public double score;
	public State prev;
	public Operation op;

	public Backpointer(State s)
	{
		if (s.previous() == null)
			score = s.score();
		else
			score = s.score() - s.previous().score();
		prev = s.previous();
		op = s.op();
	}

	@Override
	public int compareTo(Backpointer o)
	{
		   // Negated so an ascending sort puts larger scores first.
		   return -Double.compare(score, o.score);
	}

    @Override
    public String toString()
    {
        return java.lang.String.format("%s:%1.4f", op, score); 
    }
}
