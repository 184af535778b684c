/*
 * Scores a word by its length alone: the fields hold logs, and a word's log probability is log
 * pEoW, plus log(1-pEoW) per character after the first, plus log(1/symbol count) per character;
 * plain values are cached by length.
 */
package ca.selmetor.ict.nlp.structpred.WordSeg;

import java.util.Arrays;

public class ProbZero implements BaseWordProb
{
	
	double m_probEoW;
	double m_probW;
	double m_probSym;
	
	double[] m_rgdCache;
	
	ProbZero(double probEoW, int iSymCnt, int iMaxLen)
	{
		assert probEoW >= 0 && probEoW < 1;
		
		m_probEoW = Math.log(probEoW);
		m_probW   = Math.log(1-probEoW);
		m_probSym = Math.log(1.0/iSymCnt);
	
		m_rgdCache = new double[iMaxLen+1];
		Arrays.fill(m_rgdCache, -1);
	}
	
	public double getLogProb(String w)
	{
		// With pEoW 0.2 and 10 symbols, a 3-letter word gets 0.2 * 0.8^2 * 0.1^3 = 0.000128.
		return m_probEoW + (w.length()-1)*m_probW + (w.length()*m_probSym);
	}
	
	public double getProb(String w)
	{
		if (m_rgdCache[w.length()] > 0) return m_rgdCache[w.length()];
		else return m_rgdCache[w.length()] = Math.exp(getLogProb(w));
	}
}
