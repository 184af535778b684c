/*
 * Scores set predictions against gold sets. Each addSet call stores the gold, response and correct
 * counts for one example. macroScore averages per-example precision and recall, while microScore
 * pools the counts first. An empty denominator yields a ratio of 1.
 */
package ca.selmetor.ict.nlp.structpred.Common.Math;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrecRec {
	public static class Record {
		public int gold = 0;
		public int resp = 0;
		public int right = 0;
		
		public void add(Record r) {
			this.gold += r.gold;
			this.resp += r.resp;
			this.right += r.right;
		}
		
		@Override
		public String toString() { 
			return String.format("Right=%s Resp=%s Gold=%s", right, resp, gold);
		}
	}
	
	public static class Score {
		public final double prec;
		public final double rec;
		
		public Score(double p, double r) {
			prec = p;
			rec = r;
		}
		
		/**
		 * When precision and recall are both 0 the division gives NaN, which is reported as 0. For
		 * example, P 0.5 and R 1 give 2*0.5/1.5 = 0.667.
		 */
		public double f1() {
			double f = 2 * prec * rec / (prec + rec); 
			if (Double.isNaN(f)) {
				return 0;
			} else {
				return 2 * prec * rec / (prec + rec);
			}
		}
		
		@Override
		public String toString() {
			return String.format("P %2.2f R %2.2f F %2.2f", 100*prec, 100*rec, 100*f1());
		}
	}
	
	List<Record> m_recs = new ArrayList<Record>();
	
	/**
	 * The correct count is the size of the gold and response intersection, taken on a copy so the
	 * gold set is left unchanged.
	 */
	public <T> void addSet(Set<T> gold, Set<T> resp) {
		Record r = new Record();
		r.gold = gold.size();
		r.resp = resp.size();
		Set<T> intersection = new HashSet<>(gold);
		intersection.retainAll(resp);
		r.right = intersection.size();
		m_recs.add(r);
	}
	
	/**
	 * Averages per-record ratios. A record with 1 of 1 right and one with 0 of 3 right give macro
	 * precision 0.5, while microScore pools them to 1/4 = 0.25. A record with no responses or no
	 * gold counts as 1.
	 */
	public Score macroScore() {
		double prec = 0;
		double rec = 0;
		for(Record r : m_recs) {
			double dPrec = r.resp > 0 ? ((double)r.right) / ((double)r.resp) : 1;
			double dRec = r.gold > 0 ? ((double)r.right) / ((double)r.gold) : 1;
			prec += dPrec;
			rec += dRec;
		}
		prec /= (double)m_recs.size();
		rec /= (double)m_recs.size();
		return new Score(prec, rec);
	}
	
	public Score microScore() {
		Record rTotal = new Record();
		for(Record r : m_recs) {
			rTotal.add(r);
		}
		double prec = 1;
		if (rTotal.resp > 0) {
			prec = ((double)rTotal.right) / ((double)rTotal.resp);
		}
		double rec = rTotal.gold > 0 ? ((double)rTotal.right) / ((double)rTotal.gold) : 1;
		return new Score(prec, rec);
	}
	
	public Record microRecord() {
		Record rTotal = new Record();
		for(Record r : m_recs) {
			rTotal.add(r);
		}
		return rTotal;
	}
	
	/**
	 * Same computation as microScore for a single gold and response pair, but no record is stored.
	 */
	public static <T> Score score(Set<T> gold, Set<T> resp) {
		Record rTotal = new Record();
		rTotal.gold = gold.size();
		rTotal.resp = resp.size();
		Set<T> intersection = new HashSet<>(gold);
		intersection.retainAll(resp);
		rTotal.right = intersection.size();
		
		double prec = 1;
		if (rTotal.resp > 0) {
			prec = ((double)rTotal.right) / ((double)rTotal.resp);
		}
		double rec = 1;
		if (rTotal.gold > 0) {
			rec = ((double)rTotal.right) / ((double)rTotal.gold);
		}
		return new Score(prec, rec);
	}
}
