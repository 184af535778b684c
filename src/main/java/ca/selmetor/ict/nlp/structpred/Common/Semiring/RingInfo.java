/*
 * A semiring value: a score and, for the Exp ring, a feature vector, combined in place by
 * collectSum and collectProd under the ring passed in. Products add scores, one is 0 and zero is
 * negative infinity, so scores act as log values; Sum and Exp sum with MathUtils.log_add and
 * Viterbi keeps the max.
 */
package ca.selmetor.ict.nlp.structpred.Common.Semiring;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IEdgeInfo;

public class RingInfo
{
	double		m_score;
	IFeatures	m_fv;
	
	public RingInfo(double score)
	{
		m_score = score;
		assert(!Double.isNaN(m_score));
		m_fv = null;
	}
	
	public RingInfo(double score, IFeatures fv)
	{
		m_score = score;
		assert(!Double.isNaN(m_score));
		m_fv = fv;
	}
	
	public String toString()
	{
		return String.format("%g : %s", m_score, m_fv);
	}
	
	public RingInfo(IEdgeInfo ei, Ring r)
	{	
		m_score = ei.score();
		
		if(r.equals(Ring.Exp))
		{
			// Under Exp the edge features are shifted by the edge score with scalarAdd, matching
			// how collectProd weights one side's features by the other side's score.
			m_fv = ei.fv().scalarAdd(m_score);
		}
		else
		{
			m_fv = ei.fv();
		}
		assert(!Double.isNaN(m_score));
	}
	
	public RingInfo(RingInfo other)
	{
		m_score = other.m_score;
		m_fv = other.m_fv;
		assert(!Double.isNaN(m_score));
	}
	
	public double score()
	{
		return m_score;
	}
	
	public IFeatures fv()
	{
		return m_fv;
	}
	
	public void collectSum(RingInfo toAdd, Ring ring)
	{
		if(ring == Ring.Sum)
		{
			m_score = MathUtils.log_add(m_score, toAdd.m_score);
		}
		else if(ring == Ring.Viterbi)
		{
			m_score = Math.max(m_score, toAdd.m_score);
		}
		else if(ring == Ring.Exp)
		{
			m_score = MathUtils.log_add(m_score, toAdd.m_score);
			m_fv = m_fv.logAdd(toAdd.fv());
		}
		else
		{
			throw new UnsupportedOperationException();
		}		
	}
	
	public void collectProd(RingInfo toProd, Ring ring)
	{
		if(ring == Ring.Sum || ring == Ring.Viterbi)
		{
			m_score = m_score + toProd.m_score;
		}
		else if(ring == Ring.Exp)
		{
			// Multiply the scores
			IFeatures p2r1 = m_fv.scalarAdd(toProd.m_score);
			// Product rule for the feature part: fv = logAdd(fv1 shifted by s2, fv2 shifted by
			// s1); it must run before m_score is updated below, because it uses the old s1.
			IFeatures r2 = toProd.fv();
			IFeatures p1r2 = r2.scalarAdd(m_score);
			
			m_fv = p2r1.logAdd(p1r2);
			m_score = m_score + toProd.m_score;
		}
		else
		{
			throw new UnsupportedOperationException();
		}		
	}
	
	public static RingInfo one(Ring ring)
	{
		if(ring == Ring.Sum || ring == Ring.Viterbi)
		{
			return new RingInfo(0);
		}
		else if(ring == Ring.Exp)
		{
			// The Exp identity carries an empty IntFeatures so later logAdd and scalarAdd calls
			// have an object to work on.
			return new RingInfo(0, new IntFeatures());
		}
		else
		{
			throw new UnsupportedOperationException();
		}		
	}
	
	public static RingInfo zero(Ring ring)
	{
		if(ring == Ring.Sum || ring == Ring.Viterbi)
		{
			return new RingInfo(Double.NEGATIVE_INFINITY);
		}
		else if(ring == Ring.Exp)
		{
			return new RingInfo(Double.NEGATIVE_INFINITY, new IntFeatures());
		}
		else
		{
			throw new UnsupportedOperationException();
		}		
	}
}
