/*
 * Parses one phrase-pair count line into token-id arrays for source and target, plus three prev
 * and three next values, each optionally lowered by a discount. The inner Key exposes the token
 * ids, phrase strings and boundary words. It compares by token ids so counts for the same pair
 * match in hash maps. The class also gives totals, in-place merging, and a maximum-likelihood log
 * probability of another count's values under this one's normalised values.
 */
package ca.selmetor.ict.nlp.structpred.SMT.DMSmooth;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.Arrays;

/** 
 * A single count line from a corpus.
 *  
 * One line of corpus looks like:
 * bolt heavier ||| renforcer les poutres et |||  .14166493 .625 .22021495  .12844619 .5 .15281974
 * That is, src phrase ||| tgt phrase ||| three prev values followed by three next values
 */
public class DMCount implements IDMCount {

	int[] m_src;
	int[] m_tgt;
	double[] m_prev;
	double[] m_next;

	IVocab<String> m_srcVoc;
	IVocab<String> m_tgtVoc;


	 /**
	  * A discount of 0 leaves the values unchanged.
	  */
	 public DMCount(String sLine, IVocab<String> srcVoc, IVocab<String> tgtVoc) {
		this(sLine,srcVoc,tgtVoc,0.);
	}
	public DMCount(String sLine, IVocab<String> srcVoc, IVocab<String> tgtVoc, double dDiscount) {
		m_srcVoc = srcVoc;
		m_tgtVoc = tgtVoc;
		// The separator needs one space on each side; fields joined by a bare ||| are not split.
		String[] rgsToks = sLine.split(" \\|\\|\\| ");
		assert rgsToks.length == 3 : "Wrong number of ||| fields in dmcount line "+sLine+" : "+TokUtils.appendTokens(rgsToks,";");
		String sSrc = rgsToks[0];
		String sTgt = rgsToks[1];
		String sVal = rgsToks[2];
		m_src = TokUtils.whiteSpaceTokenize(sSrc,m_srcVoc);
		m_tgt = TokUtils.whiteSpaceTokenize(sTgt,m_tgtVoc);

		double[] vals = TokUtils.parseToDoubleArray(sVal);
		assert vals.length == 6 : "Wrong number of dmcount vals in line "+sLine;

			m_prev = Arrays.copyOfRange(vals, 0, 3);
			m_next = Arrays.copyOfRange(vals, 3, 6);
			// Each value drops by the discount and is floored at 0, so a discount of 0.2 turns
			// 0.625 into 0.425 and 0.14 into 0.
			if (!MathUtils.almostEqual(dDiscount, 0.)) {
				for (int i=0; i<3; i++)
					m_prev[i]=Math.max(0.,m_prev[i]-dDiscount);
				for (int i=0; i<3; i++)
					m_next[i]=Math.max(0.,m_next[i]-dDiscount);
			}

		// initialize key object
		m_key = new Key();
	}

	/**
	 * Takes the target phrase before the source; prev comes from positions 0-2 and next from 3-5,
	 * with no discount.
	 */
	public DMCount(String sTgt, String sSrc, double[] vals,
			IVocab<String> srcVoc, IVocab<String> tgtVoc) {
		m_srcVoc = srcVoc;
		m_tgtVoc = tgtVoc;
		m_src = TokUtils.whiteSpaceTokenize(sSrc,m_srcVoc);
		m_tgt = TokUtils.whiteSpaceTokenize(sTgt,m_tgtVoc);
		m_prev = Arrays.copyOfRange(vals, 0, 3);
		m_next = Arrays.copyOfRange(vals, 3, 6);
		m_key = new Key();
	}
	public  String srcStr() {
		return TokUtils.appendVoc(m_src, " ",m_srcVoc);
	}

	public  String tgtStr() {
		return TokUtils.appendVoc(m_tgt, " ",m_tgtVoc);
	}
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(srcStr());
		sb.append(" ||| ");
		sb.append(tgtStr());
		sb.append(" ||| ");
		sb.append(TokUtils.appendTokens(m_prev, " ", 0, "%g"));
		sb.append(" ");
		sb.append(TokUtils.appendTokens(m_next, " ", 0, "%g"));
		return sb.toString();
	}
	/**
	 * Normalises in log space; a zero count gives negative infinity, and an all-zero array fails
	 * the dTotal > 0 assertion when assertions are enabled.
	 */
	private double[] mlLogProbs(double[] counts) {
		double[] toRet= new double[counts.length];
		double dTotal = 0;
		for (double i : counts)
			dTotal+=i;
		assert dTotal > 0;
		for (int i=0; i< counts.length; i++)
			toRet[i] =  Math.log(counts[i])- Math.log(dTotal);
		return toRet;
	}

	public String phrasePair() {
		StringBuilder sb = new StringBuilder();
		sb.append(TokUtils.appendVoc(m_src, " ",m_srcVoc));
		sb.append(" ||| ");
		sb.append(TokUtils.appendVoc(m_tgt, " ",m_tgtVoc));
		return sb.toString();
	}
	double[] mlPrevLogProbs() {
		return mlLogProbs(m_prev);
	}

	double[] mlNextLogProbs() {
		return mlLogProbs(m_next);
	}

	/**
	 * Weights this count's ML log probabilities by the other count's values, skipping zero values
	 * so that 0 times negative infinity never adds NaN.
	 */
	public double mlLogProb(DMCount count) {
		double dProb = 0;
		double[] dNextProbs = mlNextLogProbs();
		for (int i=0; i<3; i++)
			if (count.m_next[i]>0)
				dProb += count.m_next[i]*dNextProbs[i];
		double[] dPrevProbs = mlPrevLogProbs();
		for (int i=0; i<3; i++)
			if (count.m_prev[i]>0)
				dProb += count.m_prev[i]*dPrevProbs[i];
		return dProb;
	}

	/**
	 * Reads the outer instance's arrays directly, so two keys are equal exactly when their
	 * token-id arrays match, which is meaningful only when both counts share vocabularies.
	 */
	public class Key implements IDMCount.Key {
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof DMCount.Key) {
				DMCount.Key o = (DMCount.Key) obj;
				return Arrays.equals(src(),o.src()) && Arrays.equals(tgt(), o.tgt());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(src())+37* Arrays.hashCode(tgt());
		}

		public int[] src() {
			return m_src;
		}

		public int[] tgt() {
			return m_tgt;
		}

		public String srcStr() {
			return DMCount.this.srcStr();
		}

		public String tgtStr() {
			return DMCount.this.tgtStr();
		}

		/**
		 * The boundary lookups assume at least one token; an empty phrase indexes out of range.
		 */
		public String srcLeft() {
			return m_srcVoc.lookup(m_src[0]);
		}

		public String srcRight() {
			return m_srcVoc.lookup(m_src[m_src.length-1]);
		}

		public String tgtLeft() {
			return m_tgtVoc.lookup(m_tgt[0]);
		}

		public String tgtRight() {
			return m_tgtVoc.lookup(m_tgt[m_tgt.length-1]);
		}

	}

	Key m_key;
	
	@Override
	public Key key() {
		return m_key;
	}

	/**
	 * Sums all six values; DMClassifier compares this against 2 and halves it for feature
	 * frequencies.
	 */
	@Override
	public double count() {
		double dSum = 0.;
		for (double d: m_next)
			dSum+=d;
		for (double d : m_prev)
			dSum+=d;
		return dSum;
	}

	/**
	 * Adds the other count's values element by element in place; the key is unchanged, and callers
	 * holding next() or prev() see the new values.
	 */
	public void increment(DMCount other) {
		for (int i=0; i < m_next.length; i++)
			m_next[i] += other.m_next[i];
		for (int i=0; i < m_prev.length; i++)
			m_prev[i] += other.m_prev[i];
	}

	/**
	 * Returns the live array, not a copy.
	 */
	@Override
	public double[] next() {
		return m_next;
	}

	@Override
	public double[] prev() {
		return m_prev;
	}

}
