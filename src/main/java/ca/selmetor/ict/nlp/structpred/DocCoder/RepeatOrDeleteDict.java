package ca.selmetor.ict.nlp.structpred.DocCoder;

import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Offers each candidate position two operations, the ones getFeaturesAndSequences builds as gold:
 * repeat the position (candidate present) or delete it (empty target, candidate absent).
 */
public class RepeatOrDeleteDict implements ITagDict, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public Collection<Operation> getOps(List<String> lsTok) {
		String sSrc = TokUtils.appendTokens(lsTok, " ");
		Collection<Operation> ops = new ArrayList<Operation>();
		ops.add(new Operation(sSrc, sSrc));
		ops.add(new Operation(sSrc, ""));
		return ops;
	}

	/**
	 * Nothing is stored: the operations are made from the tokens.
	 */
	@Override
	public int size() {
		return 0;
	}
}
