/*
 * Holds one reordering count record read from a line of the form "source ||| target ||| six
 * numbers", with the first three numbers as counts for the previous phrase and the last three for
 * the next. Tokenizing the phrases and parsing the numbers both wait until first use and are then
 * cached, so building many records stays cheap. The inner Key reads those cached tokens from its
 * enclosing record.
 */
package ca.selmetor.ict.nlp.structpred.SMT.DMSmooth;

import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.Arrays;

public class ShortTermDMCount implements IDMCount {
	
	String m_src;
	String m_tgt;
	String m_val;
	Key m_key;
	String[] m_srcToks = null;
	String[] m_tgtToks = null;
	double[] m_prev = null;
	double[] m_next = null;
	
	public ShortTermDMCount(String sLine) {
		// Splits on the delimiter with its spaces, so "a b ||| x y ||| 1 2 3 4 5 6" gives source
		// "a b", target "x y" and value text "1 2 3 4 5 6"; the assertion only runs when
		// assertions are enabled.
		String[] rgsToks = sLine.split(" \\|\\|\\| ");
		assert rgsToks.length == 3 
			: "Wrong number of ||| fields in dmcount line "+sLine+" : "+
			TokUtils.appendTokens(rgsToks,";");
		m_src = rgsToks[0];
		m_tgt = rgsToks[1];
		m_val = rgsToks[2];
		m_key = new Key();
	}
	
	public ShortTermDMCount(IDMCount c, double[] vals) {
		m_src = c.srcStr();
		m_tgt = c.tgtStr();
		// These arrays are filled here and m_val stays null, so the lazy parse never runs for this
		// kind of record; a vals shorter than 6 is padded with zeros, and one shorter than 3 makes
		// the second copy throw.
		m_prev = Arrays.copyOfRange(vals,0,3);
		m_next = Arrays.copyOfRange(vals,3,6);
		m_key = new Key();
	}
	
	/**Tokenize source only if needed */
	public String[] srcToks() {
		if (m_srcToks == null)
			m_srcToks = TokUtils.whiteSpaceTokenize(m_src);
		return m_srcToks;
	}
	/**Tokenize target only if needed*/
	public String[] tgtToks() {
		if (m_tgtToks == null)
			m_tgtToks = TokUtils.whiteSpaceTokenize(m_tgt);
		return m_tgtToks;
	}

	private void populateCounts() {
		// Fills both arrays in one pass, so whichever of prev() or next() is called first also
		// readies the other.
		double[] vals = TokUtils.parseToDoubleArray(m_val);
		assert vals.length == 6 
		: "Wrong number of dmcount vals in line "+m_val;
		m_prev = Arrays.copyOfRange(vals,0,3);
		m_next = Arrays.copyOfRange(vals,3,6);	
	}
	
	/**prev counts tabulated only if needed*/
	@Override
	public double[] prev() {
		if (m_prev == null)
			populateCounts();
		return m_prev;
	}

	/**next counts tabulated only if needed*/
	@Override
	public double[] next() {
		if (m_next == null)
			populateCounts();
		return m_next;
	}

	public class Key implements IDMCount.Key {
		@Override
		public String srcLeft() {
			// Takes the first and last tokens of the lazily tokenized phrase.
			return srcToks()[0];
		}

		@Override
		public String srcRight() {
			String[] toks = srcToks();
			return toks[toks.length - 1];
		}

		@Override
		public String tgtLeft() {
			return tgtToks()[0];
		}

		@Override
		public String tgtRight() {
			String[] toks = tgtToks();
			return toks[toks.length - 1];
		}

		@Override
		public String srcStr() {
			return m_src;
		}

		@Override
		public String tgtStr() {
			return m_tgt;
		}
	}

	@Override
	public String srcStr() {return m_src;	}
	@Override
	public String tgtStr() {return m_tgt;	}

	@Override
	public Key key() { return m_key;}

	@Override
	public double count() {
		// Totals all six values; for the example line above this is 1+2+3+4+5+6 = 21.
		double dSum = 0;
		for (double d : next()) dSum += d;
		for (double d : prev()) dSum += d;
		return dSum;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(srcStr()).append(" ||| ");
		sb.append(tgtStr()).append(" ||| ");
		sb.append(TokUtils.appendTokens(prev()," ",0,6));
		sb.append(" ");
		sb.append(TokUtils.appendTokens(next()," ",0,"%g"));
		return sb.toString();
	}
}
