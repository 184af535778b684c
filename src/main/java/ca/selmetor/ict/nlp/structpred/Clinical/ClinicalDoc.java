/*
 * Represents one annotated clinical note as a concept file, a text file and lists of auxiliary
 * files found by changing the concept file's extension. ReadFromDirPair builds the document list,
 * and ReadFromHospital also registers auxiliary concept, tag and word-feature files. Those files
 * must be registered before getSentences is called, because it reads all of them at call time.
 * getSentences treats each text line as one sentence numbered from 1, groups concepts and
 * auxiliary data by that number, tracks section headers, and wraps each line in a
 * ClinicalSentence.
 */
package ca.selmetor.ict.nlp.structpred.Clinical;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClinicalDoc {
	File conFile;
	File txtFile;
	
	/**
	 * One auxiliary concept file per registered source; their per-sentence lists reach each
	 * ClinicalSentence in registration order.
	 */
	List<File> auxFiles = new ArrayList<File>();
	/**
	 * Files holding one space-separated tag row per text line.
	 */
	List<File> auxTags = new ArrayList<File>();
	/**
	 * Files of per-token feature lines; all of them merge into one shared set per token.
	 */
	List<File> auxWords = new ArrayList<File>();
	
	public File txtFile() {
		return txtFile;
	}

	public File conFile() {
		return conFile;
	}

	/**
	 * Files are paired by PairEnum over the two sorted directory listings, not by matching names.
	 * If either directory cannot be listed, list returns null and Arrays.asList throws.
	 */
	public static List<ClinicalDoc> ReadFromDirPair(String sConceptDir, final String sConExt,
	        String sTextDir, final String sTextExt) {
		File fConceptDir = new File(sConceptDir);
		File fTextDir = new File(sTextDir);
		
		FilenameFilter conFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(sConExt);
			}
		};
	
		// filter to identify text files;
		FilenameFilter txtFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(sTextExt);
			}
		};
		
		List<String> lsConFiles = Arrays.asList(fConceptDir.list(conFilter));
		List<String> lsTxtFiles = Arrays.asList(fTextDir.list(txtFilter));
		// The positional pairing lines up only when both directories hold matching base names that
		// sort the same way.
		Collections.sort(lsConFiles);
		Collections.sort(lsTxtFiles);
		List<ClinicalDoc> lDocs = new ArrayList<ClinicalDoc>();
		for (Pair<String, String> pff : PairEnum.of(lsConFiles, lsTxtFiles)) {
			
			File fConFile = new File(sConceptDir, pff.fst);
			File fTxtFile = new File(sTextDir, pff.snd);
			lDocs.add(new ClinicalDoc(fConFile,fTxtFile));
		}
		
		return Collections.unmodifiableList(lDocs);
	}
	
	public static List<ClinicalDoc> ReadFromHospital(ClinicalFileList.Hospital h){
		List<ClinicalDoc> lDocs = ReadFromDirPair(h.sConceptDir, ".con", h.sTextDir, ".txt");
		
		for (ClinicalDoc cd : lDocs){
			// The call order fixes the order of auxiliary sets in each sentence (umls, ann, neg);
			// both word-feature directories feed the same token sets.
			cd.addAuxConcepts("umls", h.sUmlsDir);
			cd.addAuxConcepts("ann", h.sCtakesDir);
			cd.addAuxConcepts("neg", h.sNegexDir);
			
			cd.addAuxTags("txt", h.sTagDir1);
			
			cd.addAuxWords("feat", h.sWordDir1);
			cd.addAuxWords("feat", h.sWordDir2);
		}
		
		return lDocs;
	}
	
	public ClinicalDoc(File fCon, File fTxt) {
		conFile = fCon;
		txtFile = fTxt;
		
	}
	
	public Iterable<ClinicalSentence> getSentences(final int iMaxConLen, Set<String> headers) {
		// get concept annotations for this document
		HashMap<Integer,ArrayList<Concept>> concepts = new HashMap<Integer, ArrayList<Concept>>();
		
		HashSet<Integer> unsafeSentences = new HashSet<Integer>();
		
		// A concept is kept only if it starts and ends in the same sentence and has a non-empty
		// label and text; any other concept is reported and dropped.
		for (String sLine : new FileEnum(conFile.getPath())) {
			Concept c = new Concept(sLine);
			
			if (c.lSent == c.rSent && !c.label.isEmpty() && !c.str.isEmpty()){
				ArrayList<Concept> list = concepts.get(c.lSent);
				if (list == null){
					list = new ArrayList<Concept>();
					concepts.put(c.lSent, list);
				}
				list.add(c);
			} else {
				System.err.format("Error in %s%n",conFile.getName());
			}
		}
		
		//Load the auxiliary concept sets
		List<HashMap<Integer,List<Concept>>> auxMaps = new ArrayList<HashMap<Integer, List<Concept>>>();
		for (File fAux : auxFiles){
			HashMap<Integer,List<Concept>> auxMap = new HashMap<Integer,List<Concept>>();
			auxMaps.add(auxMap);
			for (String sLine : new FileEnum(fAux.getPath())) {
				Concept c = new Concept(sLine);
				
				// Unlike the main concepts, an invalid auxiliary concept is reported but still
				// stored under its start sentence.
				if (c.lSent != c.rSent || c.label.isEmpty() || c.str.isEmpty()){
					System.err.format("Aux con error in %s%n",fAux.getName());
				}
				
				List<Concept> list = auxMap.get(c.lSent);
				if (list == null){
					list = new ArrayList<Concept>();
					auxMap.put(c.lSent, list);
				}
				list.add(c);
			}
		}
		
		List<List<List<String>>> lllsAuxTags = new ArrayList<List<List<String>>>();
		for (File fAux : auxTags){
			List<List<String>> llsTaggedLines = new ArrayList<List<String>>();
			lllsAuxTags.add(llsTaggedLines);
			for (String sLine : new FileEnum(fAux.getPath())) {
				// Row k of a tag file serves text line k+1; rows are split on single spaces.
				llsTaggedLines.add(Arrays.asList(sLine.split(" ")));
			}
		}
		
		List<List<Set<String>>> sentTokFeatList = new ArrayList<List<Set<String>>>();
		for (File fAux : auxWords){
			for (String sLine : new FileEnum(fAux.getPath())) {
				// Each line is tab-separated: the first field is sentence:token (for example 3:7),
				// and the remaining fields are features added to that token's set.
				String [] rgsToks = sLine.split("\t");
				
				String [] rgsIndex = rgsToks[0].split(":");
				int iSent = Integer.parseInt(rgsIndex[0]);
				int iTok = Integer.parseInt(rgsIndex[1]);
				
				List<String> lsFeats = Arrays.asList(rgsToks).subList(1, rgsToks.length);
				
				
				// Lists grow on demand, so entries may arrive in any order; gaps become empty
				// sets.
				while (sentTokFeatList.size() <= iSent){
					sentTokFeatList.add(new ArrayList<Set<String>>());
				}
				List<Set<String>> tokFeatList = sentTokFeatList.get(iSent);
				while (tokFeatList.size() <= iTok){
					tokFeatList.add(new HashSet<String>());
				}
				Set<String> featSet = tokFeatList.get(iTok);
				featSet.addAll(lsFeats);
			}
		}
				
		//get sentences for this document
		int iSentNum = 1;
		// An empty list that is compared by reference to tell "no header" apart from a real
		// header.
		List<String> origHeader = Arrays.asList();
		List<String> currentHeader = origHeader;
		
		List<ClinicalSentence> lToRet = new ArrayList<ClinicalSentence>();
		
		for (String sLine : new FileEnum(txtFile.getPath())) {
			if (!unsafeSentences.contains(iSentNum)){
				// convert to a list of tokens
				List<String> lsToks = Arrays.asList(sLine.replaceAll("[ ]+", " ").split(" "));
				
				boolean isHeader = false;
				
				// A line of at most 10 tokens ending in ":" is a header, for example "History :".
				// It becomes the current header for itself and the next sentence.
				if (lsToks.size() <= 10 && lsToks.get(lsToks.size() - 1).equals(":")){
					isHeader = true;
					currentHeader = new ArrayList<String>(lsToks);
					assert (currentHeader != origHeader);
				}
				
				// conSet, and any entry of auxSets, is null for a sentence with no concepts in
				// that source.
				Collection<Concept> conSet = concepts.get(iSentNum);
				
				List<List<Concept>> auxSets = new ArrayList<List<Concept>>();
				
				for (HashMap<Integer,List<Concept>> auxMap : auxMaps){
					auxSets.add(auxMap.get(iSentNum));
				}
				
				List<List<String>> auxTags = new ArrayList<List<String>>();
				for (List<List<String>> llsTaggedLines : lllsAuxTags) {
					// Throws if a tag file has fewer rows than the text file has lines.
					auxTags.add(llsTaggedLines.get(iSentNum - 1));
				}
				
				List<Set<String>> tokFeatList = null;
				// Pads this sentence's feature list to at least its token count, so every token
				// gets a set, which may be empty.
				while (sentTokFeatList.size() <= iSentNum){
					sentTokFeatList.add(new ArrayList<Set<String>>());
				}
				tokFeatList = sentTokFeatList.get(iSentNum);
				while (tokFeatList.size() < lsToks.size()){
					tokFeatList.add(new HashSet<String>());
				}
				
				// pair with correct concept set
				lToRet.add(new ClinicalSentence(lsToks, conSet,auxTags,auxSets,tokFeatList,isHeader,currentHeader,null));
				
				// A header carries over to only one following non-header line: header H, then
				// lines L1 and L2, gives L1 header H and L2 the empty header.
				if (!isHeader){
					currentHeader = origHeader;
				}
			}
			iSentNum++;
		}
		
		return lToRet;
	}
	
	public void addAuxConcepts(String sExt, String sDir){
		// The auxiliary file keeps the concept file's base name with the extension sExt, inside
		// sDir.
		String sFile = WordUtils.changeExtension(conFile.getName(),sExt);
		auxFiles.add(new File(sDir, sFile));
	}
	
	private void addAuxTags(String sExt, String sDir){
		String sFile = WordUtils.changeExtension(conFile.getName(),sExt);
		auxTags.add(new File(sDir, sFile));
	}
	
	private void addAuxWords(String sExt, String sDir){
		String sFile = WordUtils.changeExtension(conFile.getName(),sExt);
		auxWords.add(new File(sDir, sFile));
	}
}
