/*
 * Extends ProbZero to cover the END marker: END gets probEoS and every other word gets (1 -
 * probEoS) times its ProbZero probability, in plain or log form.
 */
package ca.selmetor.ict.nlp.structpred.WordSeg;

public class ProbEosWrapper implements BaseWordProb
{	
	double m_probEoS;
	double m_probInv;
	double m_logProbEoS;
	double m_logProbInv;
	ProbZero m_probZero;
	
	ProbEosWrapper(double probEoS, ProbZero probZero)
	{
		assert probEoS >= 0 && probEoS < 1;
		
		m_probEoS = probEoS;
		m_probInv = 1 - probEoS;
		
		m_logProbEoS = Math.log(m_probEoS);
		m_logProbInv = Math.log(m_probInv);
		
		m_probZero = probZero;
	}
	
	public double getLogProb(String w)
	{
		// Compared by reference, so only the END constant itself matches.
		if (w == Utterance.END)
			return m_logProbEoS;
		
		return m_logProbInv + m_probZero.getLogProb(w);
	}
	
	public double getProb(String w)
	{
		if (w == Utterance.END)
		{
			return m_probEoS;
		}
		else
		{
			return m_probInv * m_probZero.getProb(w);
		}
	}
}
