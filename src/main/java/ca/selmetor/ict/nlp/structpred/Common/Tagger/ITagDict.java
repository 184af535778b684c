package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import java.util.Collection;
import java.util.List;

/**
 * Looks up candidate operations for a list of tokens and reports a size.
 */
public interface ITagDict {
	
	public Collection<Operation> getOps(List<String> lsTok);
	public int size();
}
