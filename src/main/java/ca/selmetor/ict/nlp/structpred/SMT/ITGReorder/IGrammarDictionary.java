package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import java.util.Collection;
import java.util.List;

/**
 * <p>Interface implemented by all the different allowed grammar constraints</p>
 */
public interface IGrammarDictionary {

	public abstract Collection<CfgProd> getPreTerminals(List<String> input);

	/**
	 * Looks up productions by the ordered pair of child symbols, so swapping left and right is a
	 * different query.
	 */
	public abstract Collection<CfgProd> getNonTerminals(String left, String right);

	public abstract Collection<String> getFinalSymbols();


}
