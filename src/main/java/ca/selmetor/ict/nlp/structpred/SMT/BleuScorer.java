package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

/**
 * Accumulates corpus-level BLEU statistics: clipped n-gram matches, n-gram guesses (the number of
 * hypothesis n-grams) and reference length, one sentence pair at a time.
 * 
 * Arrays are indexed by n-gram order: index 0 holds the hypothesis length, 1..order the counts of
 * each order.
 */
public class BleuScorer
{
	public enum LB
	{
		/**
		 * Linear BLEU: the first-order change in log BLEU, without brevity penalty, that an edge's
		 * counts bring to the accumulated statistics. LinBrev adds the brevity penalty's change.
		 */
		Lin, LinBrev
	};

	private int m_order;
	private double[] m_matches;
	private double[] m_guesses;
	private double m_refLen;

	public BleuScorer()
	{
		this(4);
	}

	public BleuScorer(int iOrder)
	{
		m_order = iOrder;
		m_matches = new double[iOrder + 1];
		m_guesses = new double[iOrder + 1];
		m_refLen = 0;
	}

	/**
	 * Adds one whitespace-tokenised reference and hypothesis to the statistics.
	 */
	public void foldIn(String sRef, String sHyp)
	{
		String[] rgsRef = TokUtils.whiteSpaceTokenize(sRef);
		String[] rgsHyp = TokUtils.whiteSpaceTokenize(sHyp);
		// [hyp length, clipped matches of orders 1..order, context length]
		int[] rgiMatch = new BleuMatcher(new String[][] { rgsRef }, m_order).match(new String[0], rgsHyp);
		m_matches[0] += rgiMatch[0];
		m_guesses[0] += rgsHyp.length;
		for (int n = 1; n <= m_order; n++)
		{
			m_matches[n] += rgiMatch[n];
			m_guesses[n] += calcTargetNgrams(n, 0, rgsHyp.length);
		}
		m_refLen += rgsRef.length;
	}

	/**
	 * @return corpus BLEU of the statistics so far, in percent (0 to 100)
	 */
	public double calcBleu(boolean bPrint)
	{
		return 100 * Math.exp(calcBleu(m_matches, m_guesses, m_refLen, m_order, bPrint));
	}

	/**
	 * Log BLEU: the mean log n-gram precision of orders 1..iOrder plus the log brevity penalty
	 * min(0, 1 - refLen/hypLen), the hypothesis length being the unigram guess count. A zero match
	 * count gives negative infinity.
	 */
	public static double calcBleu(double[] matches, double[] guesses, double dRefLen, int iOrder, boolean bPrint)
	{
		double dLogPrec = 0;
		StringBuilder sb = new StringBuilder();
		for (int n = 1; n <= iOrder; n++)
		{
			dLogPrec += (Math.log(matches[n]) - Math.log(guesses[n])) / iOrder;
			if (n > 1)
				sb.append("/");
			sb.append(String.format("%1.1f", 100 * matches[n] / guesses[n]));
		}
		double dHypLen = guesses[1];
		double dLogBrev = Math.min(0, 1 - dRefLen / dHypLen);
		double dLogBleu = dLogPrec + dLogBrev;
		if (bPrint)
			System.out.printf("BLEU = %1.2f, %s (BP=%1.3f, ratio=%1.3f, hyp_len=%d, ref_len=%d)%n",
					100 * Math.exp(dLogBleu), sb.toString(), Math.exp(dLogBrev), dHypLen / dRefLen,
					(long) dHypLen, (long) dRefLen);
		return dLogBleu;
	}

	/**
	 * Number of n-grams of order n that end inside a phrase of phraseLen words preceded by ctxLen
	 * words of context; the same n-grams BleuMatcher.match counts for that context and phrase.
	 */
	public static int calcTargetNgrams(int n, int iCtxLen, int iPhraseLen)
	{
		return Math.max(0, iPhraseLen + Math.min(n - 1, iCtxLen) - n + 1);
	}

	/**
	 * Linear BLEU gain of an edge with match record c (as from BleuMatcher.match: [phrase length,
	 * clipped matches 1..order, context length]) against the statistics so far: the first-order
	 * change in log BLEU, (1/order) * sum_n (c_n/matches_n - g_n/guesses_n), g_n being the edge's
	 * n-gram guesses. LinBrev adds the brevity penalty's change, refLen/hypLen^2 per hypothesis
	 * word, while the hypothesis is no longer than the reference.
	 */
	public double linBleu(int[] c, LB type)
	{
		int iPhraseLen = c[0];
		int iCtxLen = c[m_order + 1];
		double dGain = 0;
		for (int n = 1; n <= m_order; n++)
		{
			int iGuess = calcTargetNgrams(n, iCtxLen, iPhraseLen);
			dGain += (c[n] / m_matches[n] - iGuess / m_guesses[n]) / m_order;
		}
		if (type == LB.LinBrev)
		{
			double dHypLen = m_guesses[1];
			if (dHypLen <= m_refLen)
				dGain += iPhraseLen * m_refLen / (dHypLen * dHypLen);
		}
		return dGain;
	}

	public int order()
	{
		return m_order;
	}

	public double[] matches()
	{
		return m_matches;
	}

	public double[] guesses()
	{
		return m_guesses;
	}

	public double refLen()
	{
		return m_refLen;
	}
}
