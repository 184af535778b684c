package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

/**
 * <p>Represents a CFG production </p>
 */
public class CfgProd {

	/**
	 * Only the produced symbol is stored; no child symbols.
	 */
	String m_symbol;

	public CfgProd(String symbol) {
		super();
		this.m_symbol = symbol;
	}

	public String symbol() { return m_symbol; }

}
