/*
 * Samples word boundaries under a unigram model whose word counts live in a Restaurant, with a
 * ProbZero base distribution built from the corpus's distinct characters and longest utterance.
 * The constructor adds every word of each current segmentation; each sweep visits every gap,
 * removes the words at it, weighs the merged word against the two halves and writes the sampled
 * bit back. Besides its word probability, each reading is scored on whether its words end the
 * utterance, smoothed by ro.
 */
package ca.selmetor.ict.nlp.structpred.WordSeg;

import ca.selmetor.ict.nlp.structpred.Common.Math.Restaurant;
import ca.selmetor.ict.nlp.structpred.Common.Math.SampleUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class UniSegSampler 
{
	/***********************************************************************/
	/* members                                                             */
	/***********************************************************************/

	double m_ro;
	Random m_rand;
	
	Restaurant<String> m_counts;
	List<Utterance> m_data;
	ProbZero m_p0;
	
	public UniSegSampler(double alpha, double ro, double pEoW, List<Utterance> data, Random r)
	{
		this.m_ro = ro;
		m_data = data;
		m_rand = r;
		
		
		Set<Character> uPhons = new HashSet<Character>();
		
		int iMaxLen = 0;
	
		for (Utterance u: m_data)
		{
			for (char c: u.data())
				uPhons.add(c);
			
			iMaxLen = Math.max(iMaxLen, u.data().length);
		}
		
		this.m_p0 = new ProbZero(pEoW, uPhons.size(), iMaxLen);
		
		m_counts = new Restaurant<String>(alpha);
		
		for (Utterance u: m_data)
		{
			for (String w: u.getWords(u.curSeg()))
			{				
				m_counts.increment(w);
			}
		}
	}
	
	
	
	
	public void sweep(double dInvTemp)
	{
		for (Utterance u: m_data)
		{
			for (int iSplit = 0; iSplit < u.curSeg().size(); iSplit++)
			{
				Utterance.MarkovBlanket mb = u.getBlanket(iSplit);
				if (u.curSeg().get(iSplit))
				{
					m_counts.decrement(mb.left);
					m_counts.decrement(mb.right);
				}
				else
				{
					m_counts.decrement(mb.noSplit);
				}
				
				double dN = m_counts.num_customers();

				// Utterance-final words among those counted: one per utterance, less the one being
				// resampled if it ends its utterance; 100 utterances and a final blanket give 99.
				double dUttFinal = m_data.size();
				if (mb.uttFinal)
					dUttFinal--;
				
				
				// dNU1 counts the words sharing the merged word's final or non-final status.
				double dNU1 = dUttFinal;
				if (!mb.uttFinal)
					dNU1 = dN - dUttFinal;
				
				double p0ns = m_p0.getProb(mb.noSplit);
				double p0l = m_p0.getProb(mb.left);
				double p0r = m_p0.getProb(mb.right);
				
				double dProbW1 = m_counts.prob(mb.noSplit, p0ns);
				double dProbU1 = (dNU1 + m_ro/2) / (dN + m_ro);				
				double dProbH1 = dProbW1 * dProbU1;
				
				
				// The right half is scored as if the left were already counted: dProbU3 adds one
				// to the denominator and, through iSameU, one to the non-final count when the
				// right half is not final; iSameW is 1 when both halves are the same string.
				int iSameW = 0;
				if (mb.left.equals(mb.right))
					iSameW = 1;
				
				int iSameU = 0;
				if (!mb.uttFinal)
					iSameU = 1;

				double dNU2 = dN - dUttFinal;
				double dNU3 = dNU1;
				
				double dProbW2 = m_counts.prob(mb.left, p0l);
				double dProbW3 = m_counts.prob(mb.right, iSameW, 1.0, p0r);				
				double dProbU2 = (dNU2 + m_ro/2) / (dN + m_ro);
				double dProbU3 = (dNU3 + iSameU + m_ro/2) / (dN + 1 + m_ro);
				
				
				double dProbH2 = dProbW2 * dProbU2
				* dProbW3 * dProbU3;
				
				
				// sample hypothesis
				int iChoice = SampleUtils.sampleFromArray(new double[]{dProbH1, dProbH2}, dInvTemp, m_rand);
				
				if (iChoice == 0) //H1
				{									
					u.curSeg().set(iSplit, false);
					
					m_counts.increment(mb.noSplit);
				}
				else //H2
				{
					u.curSeg().set(iSplit, true);
					
					m_counts.increment(mb.left);
					m_counts.increment(mb.right);
				}
			}
		}
	}

	
	public String summary()
	{
		return m_counts.printDishes();
	}
}
