/*
 * Builds a tag dictionary from training derivations in two passes. The first pass counts every
 * source string and prunes the counts by iMinFreq. The second pass stores each non-no-op operation
 * whose source survived the pruning, and collects the targets of the remaining rare sources into
 * one shared set. getOps returns the stored operations for a known source; for any other source it
 * offers one operation per rare-word target.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SparseDataTagDict implements ITagDict, Serializable{

	
	private static final long serialVersionUID = 2L;
	/**
	 * m_opDict maps a source string to the operations seen for it; m_allTgts holds the candidate
	 * targets for sources not in m_opDict.
	 */
	HashMap<String, HashSet<Operation> > m_opDict;
	HashSet<String> m_allTgts;
	
	public SparseDataTagDict(Iterable<Derivation> lTrain, int iMinFreq){
		
		m_opDict = new HashMap<String, HashSet<Operation>>();
		m_allTgts = new HashSet<String>();
		
		Counter<String> freqs = new Counter<String>();
		
		// No-ops are counted too, so they raise a source's frequency even though they are never
		// stored.
		for(Derivation d : lTrain){
			for(Operation op : d.ops()){
				freqs.increment(op.src());
			}
		}
		
		//Skip low freq items
		freqs.pruneByFreq(iMinFreq);
		
		// lTrain is iterated a second time, so it must yield the same derivations again.
		for(Derivation d : lTrain){
			for(Operation op : d.ops()){
				//Ignore no-op
				if(!op.isNoOp()){
					
					if(freqs.hasCountFor(op.src())){
						add(op);
					}else{
						//Add Low frequency data as 0 count set
						if(!m_allTgts.contains(op.tgt())){
							m_allTgts.add(op.tgt());
						}
						
					}
				}
			}
		}
		System.err.printf("Build dictinary with %s entries and %s tags for low freq words", m_opDict.size(), m_allTgts.size());
		System.err.println();
	}
	
	/**
	 * Same as the first constructor, except that rare sources listed in knownSet add no targets to
	 * the fallback set.
	 */
	public SparseDataTagDict(Iterable<Derivation> lTrain, Set<String> knownSet, int iMinFreq){
		
		m_opDict = new HashMap<String, HashSet<Operation>>();
		m_allTgts = new HashSet<String>();
		
		Counter<String> freqs = new Counter<String>();
		
		for(Derivation d : lTrain){
			for(Operation op : d.ops()){
				freqs.increment(op.src());
			}
		}
		
		//Skip low freq items
		freqs.pruneByFreq(iMinFreq);
		
		for(Derivation d : lTrain){
			for(Operation op : d.ops()){
				//Ignore no-op
				if(!op.isNoOp()){
					
					if(freqs.hasCountFor(op.src())){
						//Known from the start (not interesting)
						
						add(op);
						
					}else{
						//Add Low frequency data as 0 count set
						if(knownSet.contains(op.src())){
							//Is known
						}else if(!m_allTgts.contains(op.tgt())){
							m_allTgts.add(op.tgt());
						}
						
					}
				}
			}
		}
		System.err.printf("Loaded %s tags for low freq words", m_allTgts.size());
		System.err.println();
	}
	
	public void add(Operation op) {
		
		HashSet<Operation> opSet = m_opDict.get(op.src());
		if(opSet == null){
			opSet = new HashSet<Operation>();
			m_opDict.put(op.src(), opSet);
		}
		
		// Duplicates are decided by Operation's equals and hashCode.
		if(!opSet.contains(op)){
			opSet.add(op);
		}
	}

	@Override
	public Collection<Operation> getOps(List<String> lsSrc) {
		
		// The tokens are joined with single spaces, so a lookup only matches if op.src() strings
		// were formed the same way.
		String sSrc = TokUtils.appendTokens(lsSrc, " ");
		
		Collection<Operation> opSet =  m_opDict.get(sSrc);
		// An unknown source gets a new list on each call; if no rare targets were collected, that
		// list is empty and the word has no candidates.
		if(opSet == null){
			
			//Return all guesses
			opSet = new ArrayList<Operation>();
			for(String sTgt : m_allTgts){
				opSet.add(new Operation(sSrc, sTgt));
			}
		}
		return opSet;
	}
	
	/**
	 * Returns the number of loaded source words in the dictionary
	 */
	@Override
	public int size(){
		return m_opDict.size();
	}
	
}
