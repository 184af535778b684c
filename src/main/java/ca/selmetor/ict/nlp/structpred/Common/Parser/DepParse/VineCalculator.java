/*
 * Learns from a training treebank a maximum head-modifier distance ("vine length") for each key of
 * modifier tag, head tag and direction, and uses these limits to prune candidate arcs. The
 * constructor fills distance histograms per key and sets each limit to the longest distance seen.
 * adjustToRecall then shortens the limits greedily until the training links lost reach the budget.
 * isFiltered reads the current limits, so calling adjustToRecall first changes what testRecall,
 * testFilter and printFilters report.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VineCalculator {

	/**
	 * Histogram of |modifier - head| per key, filled only from arcs whose head is not the root.
	 */
	Map<String, Counter<Integer>> m_freqHistograms = new HashMap<String, Counter<Integer>>();
	Map<String, Integer> m_vineLengths = new HashMap<String, Integer>();
	/**
	 * iTotalLinks counts every token, root-attached ones included; iMissedLinks adds up across
	 * adjustToRecall calls.
	 */
	int iTotalLinks = 0;
	int iMissedLinks = 0;
	
	public VineCalculator(String sTrainFile) {
		
		for ( DepTree dt : DepTree.ReadFromMST(sTrainFile) ) {
			Sentence s = dt.sentence();
			for ( int i = 1; i < dt.length(); i++) {
				if ( dt.head(i) != 0 ) {
					int iHead = dt.head(i);
					int iDist = Math.abs(i - iHead);
					String sKey = buildKey(i, iHead, s);
					
					Counter<Integer> counter = m_freqHistograms.get(sKey);
					if ( counter == null ) {
						counter = new Counter<Integer>();
						m_freqHistograms.put(sKey, counter);
					}
					counter.increment(iDist);
				}
				iTotalLinks++;
			}
		}
		
		for ( String sKey : m_freqHistograms.keySet() ) {
			// A key exists only after at least one increment, so Collections.max always has a
			// non-empty set here.
			m_vineLengths.put(sKey, Collections.max( m_freqHistograms.get(sKey).keySet()));
		}
	}
	
	public double testRecall(String sTreeFile) {
		int iTried = 0;
		int iPossible = 0;
		for ( DepTree dt : DepTree.ReadFromMST(sTreeFile) ) {
			Sentence s = dt.sentence();
			for ( int i = 1; i < dt.length(); i++) {
				iTried++;
				if ( ! isFiltered(i, dt.head(i), s) )
					iPossible++;
			}
		}
		
		// Fraction of gold arcs that survive the filter; a file with no tokens gives 0.0/0.0,
		// which is NaN.
		return ((double)iPossible) / ((double)iTried);
	}
	
	public double testFilter(String sTreeFile) {
		int iTried = 0;
		int iFiltered = 0;
		for ( DepTree dt : DepTree.ReadFromMST(sTreeFile) ) {
			Sentence s = dt.sentence();
			for ( int i = 1; i < dt.length(); i++) {
				// Tries every position 0..length-1 as a head, the modifier's own position
				// included.
				for ( int iHead = 0; iHead < dt.length(); iHead++ ) {
					iTried++;
					if ( isFiltered(i, iHead, s) ) 
						iFiltered++;
				}
			}
		}
		return ((double)iFiltered) / ((double)iTried);
	}
	
	public void printFilters(String sTreeFile) {
		int iTried = 0;
		int iFiltered = 0;
		for ( DepTree dt : DepTree.ReadFromMST(sTreeFile) ) {
			Sentence s = dt.sentence();
			
			StringBuilder sb = new StringBuilder();
			for ( int i = 1; i < dt.length(); i++) {
				// Each output line lists, tab-separated, "mod:head,head" with the surviving heads
				// of every modifier, e.g. "1:0,2\t2:0".
				if ( i != 1 ) sb.append("\t");
				sb.append(i);
				sb.append(":");
				
				boolean bFirstHead = true;
				for ( int iHead = 0; iHead < dt.length(); iHead++ ) {
					iTried++;
					if ( isFiltered(i, iHead, s) ) 
						iFiltered++;
					else {
						if ( bFirstHead )
							bFirstHead = false;
						else
							sb.append(",");
						sb.append(iHead);
					}
				}
			}
			System.out.println(sb.toString());
		}
		System.err.printf("Filtered %1.4f%n", ( (double)iFiltered) / ((double)iTried));
		
	}
	
	public void adjustToRecall(
			double dTarget) {
		// Example: 1000 links and dTarget 0.75 give floor(1000 - 750) = 250 links that may be
		// missed.
		int iAllowedToMiss = (int) Math.floor(iTotalLinks - iTotalLinks * dTarget);
		
		// A whole distance bucket is removed per step, so the last step can push iMissedLinks past
		// the budget.
		while ( iMissedLinks < iAllowedToMiss && !m_vineLengths.isEmpty() ) {
			
			// Find a reduction that minimizes loss
			int iMinLoss = Integer.MAX_VALUE;
			Integer i_minVine = null;
			String sMinKey = null;
			for ( String sKey : m_vineLengths.keySet() ) {
				// The loss is the number of training links at exactly the key's current limit;
				// ties keep the first key in HashMap iteration order.
				int iLoss = m_freqHistograms.get(sKey).count(m_vineLengths.get(sKey));
				if ( iLoss < iMinLoss ) {
					iMinLoss = iLoss;
					sMinKey = sKey;
					i_minVine = m_vineLengths.get(sKey);
				}
			}
			iMissedLinks += iMinLoss;
			
			// Strip the vine and commit
			int iNextVine = 0;
			// The new limit is the largest recorded distance below the current one; if none
			// exists, iNextVine stays 0 and the key is dropped.
			for (Integer iVine : m_freqHistograms.get(sMinKey).keySet()) {
				if ( iVine < i_minVine && iVine > iNextVine ) {
					iNextVine = iVine;
				}
			}
			if ( iNextVine == 0 ) {
				m_freqHistograms.remove(sMinKey);
				m_vineLengths.remove(sMinKey);
			} else {
				m_vineLengths.put(sMinKey, iNextVine);
			}
		}
	}
	
	public boolean isFiltered(int iMod, int iHead, Sentence s) {
		boolean bFiltered = true;
		// Arcs from the root (head 0) are never filtered.
		if ( iHead == 0 ) {
			bFiltered = false;
		} else {
			int iDist = Math.abs(iMod - iHead);
			String sKey = buildKey(iMod, iHead, s);
			Integer i_vine = m_vineLengths.get(sKey);
			
			// A key with no limit gets Integer.MIN_VALUE, so every non-root arc with that key is
			// filtered.
			if ( i_vine == null )
				i_vine = new Integer(Integer.MIN_VALUE);
	
			// Example: limit 3 and modifier 7 keep head 4 (distance 3) but filter head 3 (distance
			// 4).
			if ( iDist <= i_vine ) 
				bFiltered = false;
		}
		return bFiltered;
	}

	private String buildKey(int iMod, int iHead, Sentence s) {
		// Key such as "NN_VB_L": modifier tag, head tag, then "L" when the modifier is left of the
		// head, otherwise "R".
		return String.format("%s_%s_%s", s.tag(iMod), s.tag(iHead), (iMod < iHead ? "L" : "R"));
	}

	public void printThresholds() {
		// Prints one "key<TAB>limit" line per key, in HashMap order.
		for ( String sKey : m_vineLengths.keySet() ) {
			System.out.printf("%s\t%s%n", sKey, m_vineLengths.get(sKey));
		}
	}

	
}
