package ca.selmetor.ict.nlp.structpred.Clinical;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * One line of a clinical text file with everything ClinicalDoc attaches to it: the tokens, the
 * gold concepts (null when the sentence has none), one tag row per auxiliary tag file, one concept
 * list per auxiliary concept file (an entry is null when that file has no concept here), one
 * feature set per token, the header state and sentence-level features (may be null).
 */
public class ClinicalSentence {
	public List<String> txt;
	public Collection<Concept> goldConcepts;
	public List<List<String>> auxTags;
	public List<List<Concept>> auxConcepts;
	public List<Set<String>> tokFeats;
	public boolean isHeader;
	public List<String> header;
	public List<String> sentFeats;

	public ClinicalSentence(List<String> lsTxt, Collection<Concept> conSet, List<List<String>> llsAuxTags,
			List<List<Concept>> auxSets, List<Set<String>> tokFeatList, boolean bHeader, List<String> lsHeader,
			List<String> lsSentFeats) {
		txt = lsTxt;
		goldConcepts = conSet;
		auxTags = llsAuxTags;
		auxConcepts = auxSets;
		tokFeats = tokFeatList;
		isHeader = bHeader;
		header = lsHeader;
		sentFeats = lsSentFeats;
	}
}
