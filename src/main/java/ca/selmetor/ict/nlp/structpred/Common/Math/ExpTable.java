package ca.selmetor.ict.nlp.structpred.Common.Math;

/**
 * Class to implement approximate lookup table for exp(*) and sigmoid(*)
 */
public class ExpTable {

	private double m_max_exp;
	private int m_size;
	private double[] m_exp_table;
	private double[] m_sig_table;

	public ExpTable(double max_exp, int size) {
		m_max_exp = max_exp;
		m_size = size;

		m_exp_table = new double[m_size];
		m_sig_table = new double[m_size];

		for (int i = 0; i < m_size; i++) {

			// Entry i holds exp((2i/size - 1) * max_exp), a grid over [-max_exp, max_exp) with
			// step 2 * max_exp / size. For max_exp 6 and size 1000, entry 500 is exp(0) = 1.
			m_exp_table[i] = Math.exp(((double) (2 * i) / (m_size) - 1)
					* m_max_exp);
			// e/(e+1) equals 1/(1+exp(-x)), the sigmoid at the same grid point.
			m_sig_table[i] = m_exp_table[i] / (m_exp_table[i] + 1);
		}
	}

	private int getIndex(double x) {
		// Inverse of the grid formula, truncated, so x maps to the grid point at or below it. x =
		// 0 maps to size/2.
		return (int) ((x + m_max_exp) * (m_size / m_max_exp / 2.0));
	}

	/**
	 * Get the approximate value of e^x, based on stored approximations. If x is
	 * outside this bound, return 0 for x smaller than -m_max_exp, and
	 * Double.MAX_VALUE for x larger or equal to m_max_exp
	 * 
	 * @param x
	 *            value to compute exp(x) of
	 * @return approximated exp value
	 */
	public double exp(double x) {
		// The 1e-12 margins keep getIndex within 0..size-1 at the edges of the range.
		if (x < -m_max_exp + 1e-12)
			return 0;
		if (x >= m_max_exp - 1e-12)
			return Double.MAX_VALUE;

		return m_exp_table[getIndex(x)];
	}

	/**
	 * Get the approximate value of sigmoid(x), based on stored approximations.
	 * If x is outside this bound, return 0 for x smaller than -m_max_exp, and
	 * 1 for x larger or equal to m_max_exp
	 * 
	 * @param x
	 *            value to compute sigmoid(x) of
	 * @return approximated sigmoid value
	 */
	public double sig(double x) {
		if (x < -m_max_exp + 1e-12)
			return 0;
		if (x >= m_max_exp - 1e-12)
			return 1;

		return m_sig_table[getIndex(x)];
	}

}
