/*
 * Maps each source string to the set of case-changing operations seen for it in training, keeping
 * only sources that survive a frequency cut. getOps merges those stored operations with generated
 * lowercase, uppercase and title-case candidates. For strings with no letter it adds the identity
 * operation instead.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class TrueCaseDictionary implements ITagDict, Serializable { 
	
	private static final long serialVersionUID = 1L;

	// IE "monster" or "MonSTer"
	Pattern pLetter = Pattern.compile("[A-Za-z]"); 
	
	HashMap<String, Set<Operation>> m_opDict = new HashMap<String, Set<Operation>>();
	
	/**
	 * Works in two passes: first it counts the source strings of operations that are not no-ops,
	 * then it adds only those operations whose source still has a count after pruning by iMinFreq.
	 */
	public TrueCaseDictionary(List<Derivation> lTrain, int iMinFreq) { 
		Counter<String> freqs = new Counter<String>(); 
		for (Derivation d : lTrain) { 
			for (Operation o : d.ops()) {
				if (!o.isNoOp()) freqs.increment(o.src()); 
			}
		}
		freqs.pruneByFreq(iMinFreq); 
		for (Derivation d : lTrain) { 
			for (Operation op : d.ops()) { 
				if (!op.isNoOp() && freqs.hasCountFor(op.src())) add(op); 
			}
		}
	}
	
	public void add(Operation op) { 
		// Operations are grouped by source string, and the HashSet depends on Operation's equals
		// and hashCode to drop duplicates.
		Set<Operation> opSet = m_opDict.get(op.src()); 
		if (opSet == null) { 
			opSet = new HashSet<Operation>(); 
			m_opDict.put(op.src(), opSet);
		}
		if (!opSet.contains(op)) opSet.add(op);
	}

	public Collection<Operation> getOps(List<String> lsWords) {
		// Multi-word input is looked up as one space-joined key, so ["new","york"] becomes "new
		// york".
		String sInput = TokUtils.appendTokens(lsWords, " ");
		Collection<Operation> toRet = new HashSet<Operation>(); 
		Set<Operation> stored = m_opDict.get(sInput); 
		if (stored != null) toRet.addAll(stored); 
		if (pLetter.matcher(sInput).find()) { 
			// Contains some letter... 
			toRet.add(new Operation(sInput, sInput.toLowerCase())); 
			toRet.add(new Operation(sInput,sInput.toUpperCase()));
			if (sInput.length() > 1) { 
				// TitleCase (!!!)
				String sTitle = Character.toUpperCase(sInput.toCharArray()[0])+sInput.substring(1).toLowerCase(); 
				toRet.add(new Operation(sInput,sTitle));
			}
		} else { 
			// Input with no ASCII letter, such as "123", gets only the identity operation plus any
			// stored ones.
			toRet.add(new Operation(sInput, sInput)); 
		}
		return toRet; 
	}

	public int size() {
		// Counts distinct source strings, not operations.
		return m_opDict.size(); 
	}
}
