/*
 * Samples word boundaries under a bigram model whose counts live in a Franchise keyed by the
 * previous word. The constructor builds the base distribution from the corpus's distinct
 * characters and longest utterance, then adds every bigram of each current segmentation, with END
 * as the context before the first word and as the word after the last. Each sweep visits every gap
 * of every utterance: it removes the transitions touching that gap, scores the merged and split
 * readings, samples one, writes the bit back into the utterance and adds the chosen transitions.
 */
package ca.selmetor.ict.nlp.structpred.WordSeg;

import ca.selmetor.ict.nlp.structpred.Common.Math.Franchise;
import ca.selmetor.ict.nlp.structpred.Common.Math.SampleUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class BigramSegSampler 
{
	double m_ro;
	Random m_rand;
		
	Franchise<String, String> m_franchise;
	List<Utterance> m_data;
	BaseWordProb m_p0;
	
	
	
	
	public BigramSegSampler(double alpha0, double alpha1, double pEoW, List<Utterance> data, Random r)
	{
		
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
		
		// Half of the base mass goes to END and the rest is spread over words by ProbZero; the
		// longest utterance length sizes its length cache, since no word can be longer.
		m_p0 = new ProbEosWrapper(0.5, new ProbZero(pEoW, uPhons.size(), iMaxLen));
		
		this.m_franchise = new Franchise<String, String>(alpha0, alpha1, r);
		
		for (Utterance u: m_data)
		{
			String sPrev = Utterance.END;
			for (String w: u.getWords(u.curSeg()))
			{				
				this.m_franchise.increment(sPrev, w, m_p0.getProb(w));
				sPrev = w;
			}
			
			this.m_franchise.increment(sPrev, Utterance.END, m_p0.getProb(Utterance.END));
		}
	}
	
	
	
	
	public void sweep(double dInvTemp)
	{
		for (Utterance u: m_data)
		{
			for (int iSplit = 0; iSplit < u.curSeg().size(); iSplit++)
			{
				Utterance.MarkovBlanket mb = u.getBlanketInContext(iSplit);
				// Removes exactly the transitions of the current reading (three if split, two if
				// merged), so the probabilities below come from counts without them.
				if (u.curSeg().get(iSplit))
				{
					m_franchise.decrement(mb.leftCon, mb.left);
					m_franchise.decrement(mb.left, mb.right);
					m_franchise.decrement(mb.right, mb.rightCon);
				}
				else
				{
					m_franchise.decrement(mb.leftCon, mb.noSplit);
					m_franchise.decrement(mb.noSplit, mb.rightCon);
				}
				
				double p0Left = m_p0.getProb(mb.left);
				double p0Right = m_p0.getProb(mb.right);
				double p0NoSplit = m_p0.getProb(mb.noSplit);
				double p0RightCon = m_p0.getProb(mb.rightCon);
								
				// dProbH1 = P(noSplit | leftCon) * P(rightCon | noSplit)
				double dProb_L_W1 = m_franchise.prob(mb.leftCon, mb.noSplit, p0NoSplit);
				double dProb_W1_R = m_franchise.prob(mb.noSplit, mb.rightCon, p0RightCon);
				
				double dProbH1 = dProb_L_W1 * dProb_W1_R;
				
				// dProbH2 = P(left | leftCon) * P(right | left) * P(rightCon | right)
				double dProb_L_W2 = m_franchise.prob(mb.leftCon, mb.left, p0Left);
				double dProb_W2_W3 = m_franchise.prob(mb.left, mb.right, p0Right);
				double dProb_W3_R = m_franchise.prob(mb.right, mb.rightCon, p0RightCon);
				
				double dProbH2 = dProb_L_W2 * dProb_W2_W3 * dProb_W3_R;
				
				// sample hypothesis
				int iChoice = SampleUtils.sampleFromArray(new double[]{dProbH1, dProbH2}, dInvTemp, m_rand);
				
				if (iChoice == 0) //H1
				{									
					u.curSeg().set(iSplit, false);
					
					m_franchise.increment(mb.leftCon, mb.noSplit, p0NoSplit);
					m_franchise.increment(mb.noSplit, mb.rightCon, p0RightCon);
				}
				else //H2
				{
					u.curSeg().set(iSplit, true);
					
					m_franchise.increment(mb.leftCon, mb.left, p0Left);
					m_franchise.increment(mb.left, mb.right, p0Right);
					m_franchise.increment(mb.right, mb.rightCon, p0RightCon);
				}
			}
		}
	}


	public String summary()
	{
		return m_franchise.printAll();
	}
}
