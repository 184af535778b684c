package ca.selmetor.ict.nlp.structpred.InfoExtract;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PhrasalMatcher;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.IO.BratDoc;
import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileUtility;
import ca.selmetor.ict.nlp.structpred.Common.Util.Generics;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Labels whitespace-separated tokens with dictionary phrases, each phrase list carrying one label.
 */
public class DictionaryNER {

	private final Logger log = Logger.getRootLogger();	
	private PhrasalMatcher<String> m_dicts;

	/**
	 * Initialize directly from a list of label/words pairs.
	 * @param labeledDicts A list of labels and their respective lists (e.g. "COUNTRY", "The List of Countries").
	 * @param iMinLen The minimum length to set on the length to use.
	 * @param isIgnoreCase Whether the capitalization should be ignored or not.
	 */
	public DictionaryNER(List<Pair<String,List<String>>> labeledDicts, int iMinLen, boolean isIgnoreCase) {
		init(labeledDicts, iMinLen, isIgnoreCase);
	}

	/**
	 * Initialize directly from a config file.
	 * The configuration file can contain the following lines:
	 * <br>
	 * list=FILE:LABEL (repeated as many times as label, list pairs are used)
	 * <br>
	 * min_len=INTEGER (optional)
	 * <br>
	 * ignore_case=true/false (optional: default is false)
	 * <br>
	 * Each line of a list file is one phrase.
	 * A list file not found as given is looked up relative to the config file's directory.
	 * @param sConfigFileName
	 */
	public DictionaryNER(String sConfigFileName) {

		ConfigUtil config = ConfigUtil.LoadFromFile(new FileEnum(sConfigFileName, "UTF8"));

		List<String> wordLists = config.getStringList("list", null, true);
		int minLen = config.getInt("min_len", 0);
		boolean ignoreCase = config.getBoolean("ignore_case");

		config.doneCollectingOptions();

		List<Pair<String, List<String>>> labeledDicts = Generics.newArrayList();
		for (String sList : wordLists) {
			log.info("Loading word list: " + sList);
			// Only the first two colon-separated pieces are used, so a path containing a colon is
			// cut at it. An entry without a colon throws at rgsToks[1].
			String[] rgsToks = sList.split(":");

			String sFile = rgsToks[0];

			try {
				// Falls back to the config file's directory only when that file exists; otherwise
				// the path stays as given and fails when opened.
				if (!new File(sFile).exists()) {
					File f = new File(new File(sConfigFileName).getParent() + File.separatorChar + sFile);
					if (f.exists()) {
						sFile = f.getAbsolutePath();
					}
				}
			} catch (Exception e) {
				// ok, then leave it as-is
			}

			String sLabel = rgsToks[1];

			List<String> list = Generics.newArrayList();
			for (String sLine : new FileEnum(sFile, "UTF8")) {
				list.add(sLine);
			}

			labeledDicts.add(Pair.of(sLabel, list));
		}

		init(labeledDicts, minLen, ignoreCase);
	}


	/**
	 * Initialiation code called by constructors.
	 * @param labeledDicts A list of labels and their respective lists (e.g. "COUNTRY", "The List of Countries").
	 * @param minLen The minimum length to set on the length to use.
	 * @param isIgnoreCase Whether the capitalization should be ignored or not.
	 */
	private void init(List<Pair<String,List<String>>> labeledDicts, int minLen, boolean isIgnoreCase) {
		m_dicts = new PhrasalMatcher<>(isIgnoreCase);
		
		for (Pair<String, List<String>> psl : labeledDicts) {
			String label = psl.fst;
			List<String> phrases = psl.snd;
			
			for (String phrase : phrases) {

				// minLen counts characters of the whole phrase, not tokens. The default 0 keeps
				// every phrase.
				if (phrase.length() < minLen) {
					continue;
				}

				// make sure it doesn't have preceeding dupes
				if (m_dicts.findPhrase(phrase) == null) {
					m_dicts.addPhraseToMatcher(phrase, label);
				}
			}
		}
	}

	
	/**
	 * Annotate the entire list of sequences of words (i.e. document) with dictionary matches,
	 * using the longest match at each position.
	 * @param lines A wrapper Iterable around documents to annotate (one per new-line)
	 * @param sName The document name to annotate
	 * @return An annotated BRAT document.
	 */
	public BratDoc annotate(String sName, Iterable<String> lines) {
		List<String> lSeqs = new ArrayList<String>();
		List<List<SpanLabel<String>>> llSpans = new ArrayList<List<SpanLabel<String>>>();

		for (String sLine : lines) {
			lSeqs.add(sLine);
			List<String> toks = Arrays.asList(TokUtils.whiteSpaceTokenize(sLine));
			
			List<SpanLabel<String>> map = m_dicts.longestMatchSeq(toks);
			// One span list per line, kept aligned with lSeqs for BratDoc.
			llSpans.add(SpanLabel.mapToList(map));
		}

		return new BratDoc(sName, lSeqs, llSpans);
	}
	
	/**
	 * Annotate the .txt files in a given directory with the dictionaries from the provided config file,
	 * and save them as BRAT documents in the output directory.
	 */
	public static void main(String[] args) {
		Logger log = Logger.getRootLogger();

		ConfigUtil config = ConfigUtil.LoadFromArgs(args);

		String sConfig = config.getString("config", null, true);
		String sInDir = config.getString("inDir", ".");
		String sOutDir = config.getString("outDir", ".");
		boolean bHelp = config.getBoolean("help");

		config.doneCollectingOptions(bHelp);

		DictionaryNER dner = new DictionaryNER(sConfig);

		File outDir = new File(sOutDir);
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		
		log.info("annotating files");
		for (File file : FileUtility.listDirectory(new File(sInDir), "txt")) {
			BratDoc doc = dner.annotate(file.getPath(), new FileEnum(file.getPath(), "UTF8"));
			try {
				// The output keeps the input file name but goes into sOutDir.
				File out = new File(sOutDir, file.getName());
				doc.saveAs(out, false);
			} catch (IOException e) {
				log.error("error writing BRAT file: " + e.getMessage());
				// The first write failure ends the run. Files written before it stay on disk.
				System.exit(1);
			}
		}

	}
}
