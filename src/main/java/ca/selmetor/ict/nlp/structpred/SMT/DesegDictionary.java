/*
 * Supplies the operations allowed for a sequence of source tokens, each mapping the tokens joined
 * by spaces to an output string. Multi-token operations seen in training whose source is frequent
 * enough are stored per source string, and sources not stored fall back to rules in getOps. size
 * counts stored source strings, not operations.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DesegDictionary implements ITagDict, Serializable
{
	private static final long serialVersionUID = 2L;
	HashMap<String, Set<Operation>> m_opDict;
	
	public DesegDictionary(List<Derivation> lTrain, int iMinFreq, int iMaxPhraseLen)
	{		
		m_opDict = new HashMap<String, Set<Operation>>();
		
		Counter<String> freqs = new Counter<String>();
		
		for (Derivation d : lTrain)
		{
			for (Operation o : d.ops())
			{
				if (!o.isNoOp())
					freqs.increment(o.src());
			}
		}
		
		// consider only srcs above the specified freq threshold
		freqs.pruneByFreq(iMinFreq);
						
		for (Derivation d : lTrain)
		{
			for (Operation op : d.ops())
			{
				// Single-token operations are never stored, since getOps answers any single token
				// not in the map with the identity operation.
				if (!op.isNoOp() && 
					op.srcSize() > 1 && 
					freqs.hasCountFor(op.src()))
				{
					add(op);
				}
			}
		}
	}
	
	public void add(Operation op)
	{
		Set<Operation> opSet = m_opDict.get(op.src());
		if (opSet == null)
		{
			opSet = new HashSet<Operation>();
			m_opDict.put(op.src(), opSet);
		}
		
		if (!opSet.contains(op))
			opSet.add(op);
	}

	@Override
	public Collection<Operation> getOps(List<String> lsSrc)
	{
		String sSrc = TokUtils.appendTokens(lsSrc, " ");
		
		Collection<Operation> opSet = m_opDict.get(sSrc);
		
		if (opSet == null)
		{
			if (lsSrc.size() == 1)
			{
				opSet = new ArrayList<Operation>();
				opSet.add(new Operation(sSrc, sSrc));
			}
			else if (isValid(lsSrc))
			{
				opSet = new ArrayList<Operation>();
				// A well-formed sequence is joined by dropping spaces and every +, so w+ ktb +hA
				// gives wktbhA.
				opSet.add(new Operation(sSrc, sSrc.replace(" ", "").replace("+", "")));
				
				// One alternative spelling is added for l+ Al or, failing that, for p +; for
				// example mdrsp +hA also yields mdrsthA.
				if (sSrc.contains("l+ Al"))
				{
					opSet.add(new Operation(sSrc, sSrc.replace("l+ Al", "l+ l").replace(" ", "").replace("+", "")));
				}
				else if (sSrc.contains("p +"))
				{
					opSet.add(new Operation(sSrc, sSrc.replace("p +", "t +").replace(" ", "").replace("+", "")));
				}
			}
			else
			{
				opSet = Collections.emptySet();
			}
		}
	
		return opSet;
	}

	private boolean isValid(List<String> lsSrc) 
	{		
		// Accepts prefixes ending in +, then at most one stem, then suffixes starting with +. A
		// suffix may not come first and a stem may not follow a stem or suffix, so ktb w+, +hA ktb
		// and w+ +h ktb all fail.
		boolean isPrefix = true;
		boolean isFirst = true;
		boolean seenStem = false;
		
		for (String s : lsSrc)
		{
			if (s.endsWith("+"))
			{
				if (!isPrefix)
					return false;
			}
			else if (s.startsWith("+"))
			{
				if (isFirst)
					return false;
				
				isPrefix = false;				
				seenStem = true;
			}
			else
			{
				if (seenStem)
					return false;
				
				isPrefix = false;
				seenStem = true;
			}
			
			isFirst = false;
		}
		
		return true;
	}
	
	@Override
	public int size()
	{
		return m_opDict.size();
	}
}
