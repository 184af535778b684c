package ca.selmetor.ict.nlp.structpred.entitylink;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;
import ca.selmetor.ict.nlp.structpred.Common.Tokenizer.SimpleTokenizer;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Utility class for processing the dictionary file
 *
 */
public class MiniDictionary {
	// groups: entity | prob | wiki_url | disamb
	private static Pattern dictEntry = Pattern
			.compile("^[\\s]*([^\\s]+[^\\t]*)[\\t]([01]|[0-9]*[.][0-9]+[eE][-][0-9]+|[0]?[.][0-9]+)[ ]([^\\s]+)([ ][D](?:$|[ ]))?");
	// groups: wiki_url | prob | entity | disamb
	private static Pattern invDictEntry = Pattern
			.compile("^[\\s]*([^\\s]+)[\\t]([01]|[0-9]*[.][0-9]+[eE][-][0-9]+|[0]?[.][0-9]+)[ ]([^\\t]+)([\\t][D](?:$|[ ]))?");
	// groups: W | Wx | w | w'
	private static Pattern scoreNumerator = Pattern
			.compile("\\s+(?:W:(\\d+)/\\d+|Wx:(\\d+)/\\d+|w:(\\d+)/\\d+|w':(\\d+)/\\d+)");

	/**
	 * Titles are matched case-sensitively, only as whole words followed by whitespace; "Dr" and
	 * "Dr." both match.
	 */
	private static Pattern title = Pattern
			.compile("(?:^|\\s+)(Dr[.]?|Prof[.]?|Mr[.]?|Mrs[.]?|Ms[.]?|Miss|Mx[.]?|Mme[.]?|Master|Maid|Madam|MP|Hon[.]?|Sir)\\s+");
	/**
	 * Digits are stripped along with non-word characters; underscore is a word character and
	 * stays.
	 */
	private static Pattern nonCharStart = Pattern.compile("^[\\W\\d]+");
	private static Pattern nonCharEnd = Pattern.compile("[\\W\\d]+$");

	private List<DictionaryEntry> dictList;
	private List<DictionaryEntry> invDictList;

	public MiniDictionary() {
		dictList = new ArrayList<DictionaryEntry>();
		invDictList = new ArrayList<DictionaryEntry>();

	}

	/**
	 * load dictionary into List<DictionaryEntry>
	 * 
	 * @param fileName
	 * @param inverse
	 * @return
	 * @throws IOException
	 */
	public List<DictionaryEntry> loadingDictionary(String fileName,
			boolean inverse) throws IOException {
		// Entries are appended to the list this object already holds, so a second load continues
		// it and the sort check spans both files. A line with no tab throws
		// ArrayIndexOutOfBoundsException at parts[1] before the format check.
		BufferedReader reader = FileEnum.open(fileName, "UTF8");
		DictionaryEntryComparator comp = new DictionaryEntryComparator(true);
		int iLen;
		List<DictionaryEntry> list = inverse ? invDictList : dictList;

		try {
		for (String line = reader.readLine(); line != null; line = reader
				.readLine()) {
			// split drops trailing empty fields, so a trailing tab counts as no fourth field. Any
			// fourth field marks the entry as a disambiguation entry, whatever it contains.
			String[] parts = line.split("\\t");
			float condP = Float.valueOf(parts[1]);
			DictionaryEntry entry = null;

			if (parts.length == 3) {// no D
				entry = new DictionaryEntry(parts[0], condP, parts[2], false);
			} else if (parts.length == 4) {
				entry = new DictionaryEntry(parts[0], condP, parts[2], true);
			} else {
				throw new RuntimeException("This line format is wrong: " + line);
			}
			if (inverse) {
				invDictList.add(entry);
			} else {
				dictList.add(entry);
			}

			// check whether the assumption that 'strings are sorted' valid
			iLen = list.size();
			// Only adjacent pairs are checked, with the same case-sensitive order that sortWrite
			// uses and binarySearch needs. Equal keys are allowed.
			if (iLen >= 2) {
				if (comp.compare(list.get(iLen - 2), list.get(iLen - 1)) > 0)
					throw new RuntimeException(String.format(
							"Dictionary file not sorted: '%s' !< '%s'",
							list.get(iLen - 2).getKey(), list.get(
									iLen - 1).getKey()));
			}

		}

		} finally {
			reader.close();
		}
		return inverse ? invDictList : dictList;
	}

	/**
	 * 
	 * search word in dictionary (forward)
	 * 
	 * @param word
	 * @return
	 * @throws IOException
	 */
	public List<DictionaryEntry> searchDictionary(String word)
			throws IOException {
		List<DictionaryEntry> result = new ArrayList<DictionaryEntry>();

		DictionaryEntry key = new DictionaryEntry(word);
		boolean caseSens = true;
		// With duplicate keys binarySearch may return any of them, so neighbours on both sides are
		// scanned.
		int index = Collections.binarySearch(dictList, key,
				new DictionaryEntryComparator(caseSens));
		if (index >= 0) {
			result.add(dictList.get(index));

			// try to find following and previous entries with the same key
			findEntry(result, word, index, 1, true);
			findEntry(result, word, index, -1, true);
		}
		return result;
	}

	/**
	 * 
	 * search wiki URL in dictionary (inverse)
	 * 
	 * @param wikiURL
	 * @return
	 * @throws IOException
	 */
	public DictionaryEntry searchInvDictionary(String wikiURL)
			throws IOException {

		DictionaryEntry key = new DictionaryEntry(wikiURL);
		int index = Collections.binarySearch(invDictList, key,
				new DictionaryEntryComparator(true));

		// Returns one entry per URL; filterInvDictionary keeps only one line for each consecutive
		// run of a URL.
		return index < 0 ? null : invDictList.get(index);
	}

	/**
	 * Strip titles and leading/trailing non-word or digit characters
	 * 
	 * @param word
	 * @return
	 */
	public static String findRealWord(String word) {
		// Example: "Dr. John Smith, 3" becomes "John Smith, 3" after title removal, then "John
		// Smith" after trailing stripping.
		Matcher m1 = title.matcher(word);
		if (m1.find())
			word = word.replaceAll(title.pattern(), " ").trim();

		Matcher m2 = nonCharStart.matcher(word);
		if (m2.find()) {
			word = word.replaceAll(nonCharStart.pattern(), "");
		}
		Matcher m3 = nonCharEnd.matcher(word);
		if (m3.find()) {
			word = word.replaceAll(nonCharEnd.pattern(), "");
		}

		return word;
	}

	/**
	 * Sublist adding, need to check more previous entries
	 * 
	 * @param result
	 * @param word
	 * @param index
	 * @param step
	 * @param exact
	 */
	private void findEntry(List<DictionaryEntry> result, String word,
			int index, int step, boolean exact) {
		// A probe outside the list leaves found false and ends the loop. The non-exact branch
		// compares stripped, lowercased keys.
		int loop = 0;
		boolean found = false;
		do {
			int ni = index + step;
			if (ni >= 0 && ni < dictList.size()) {
				String ent;
				if (exact) {
					ent = dictList.get(ni).getKey();
					found = word.equals(ent);
				} else {
					ent = findRealWord(dictList.get(ni).getKey());
					word = findRealWord(word);
					found = word.toLowerCase().equals(ent.toLowerCase());
				}

				if (found) {
					result.add(dictList.get(ni));
				}
			}
			// index is never advanced; the second probe is at index+2 (or index-2), measured from
			// the original position.
			step += step; // the step doubles each loop
			loop++;
		} while (loop < 2 && found); // look up 2 loops
	}

	/**
	 * Extract entries of dictionary from origin to a small file
	 * 
	 * @param inputFileName
	 * @param outputFileName
	 * @throws IOException
	 */
	public void filterDictionary(String inputFileName, String outputFileName,
			double minProbabilty, int minCount) throws IOException {
		BufferedReader reader = FileEnum.open(inputFileName, "UTF8");
		SimpleTokenizer token = new SimpleTokenizer(false, true, false);

		int repeat = 0;
		int count = 0;
		String lastItem = "";

		String line = reader.readLine();
		while (line != null) {
			Matcher m1 = dictEntry.matcher(line);
			Matcher m2 = scoreNumerator.matcher(line);
			// The next line is read before the filters so that each continue still moves on.
			line = reader.readLine();
			// Lines missing the entry format or any W/Wx/w/w' count are skipped without touching
			// repeat.
			if (m1.find() && m2.find()) {
				// 1. entity should not be empty or made up only of non-word chars and digits
				// 2. probability not less than minimal probability
				// 3. repeat times less than threshold
				String entity = m1.group(1).trim();
				String wikiUrl = m1.group(3).trim();
				double prob = Double.parseDouble(m1.group(2).trim());
				if (entity.isEmpty() || entity.matches("^[\\W0-9]+$")
						|| prob < minProbabilty) {
					// Rejected lines still advance repeat, so they count toward the limit of three
					// for a consecutive run of the same entity.
					repeat++;
					continue;
				}

				// lastItem changes only when a line is accepted. The input must keep lines for one
				// entity together for this limit to apply.
				if (!lastItem.equals(entity)) {
					repeat = 0;
				} else if (repeat >= 3) {
					// If wikipedia has more than 3 results for the entry, we
					// ignore
					// it
					repeat++;
					continue;
				}

				// 4. all sum should be bigger than threshold
				int score = 0;
				// m2 is advanced over every match, and only one alternative group is non-null per
				// match. For "W:12/30 w:9/40" the score is 21, which passes a minCount of 20.
				do {
				for (int cnt = 1; cnt <= m2.groupCount(); cnt++) {
					String num = m2.group(cnt);
					if (num != null) {
						score += Integer.parseInt(num);
					}
				}
				} while (m2.find());
				if (score < minCount) {
					repeat++;
					continue;
				}

				// Stored at float precision even though prob was compared as a double.
				float condP = Float.valueOf(m1.group(2));
				// The stored key is the tokenized form joined by spaces, while repeat tracking
				// uses the untokenized entity.
				String enToken = TokUtils.appendTokens(
						token.tokenize(entity), " ");

				if (m1.group(4) != null) {
					dictList.add(new DictionaryEntry(enToken, condP, wikiUrl,
							true));
				} else {
					dictList.add(new DictionaryEntry(enToken, condP, wikiUrl,
							false));
				}
				repeat++;
				lastItem = entity;
				count++;

				if (count % 1000000 == 0)
					System.err.println("count: " + count);
			}
		}// end while

		System.err.println("Total count: " + count);
		reader.close();

		// Entries already in dictList, such as ones from an earlier load, are written too.
		sortWrite(outputFileName, dictList);
	}

	/**
	 * Sorts the caller's list in place, in the case-sensitive order that loadingDictionary checks.
	 * A float 0.8 widened to double is written as 0.800000011920929; reloading with Float.valueOf
	 * gives 0.8f back.
	 */
	public void sortWrite(String fileName, List<DictionaryEntry> dList)
			throws IOException {
		// must sort the list first
		Collections.sort(dList, new DictionaryEntryComparator(true));

		PrintWriter writer = ItWriter.getStream(fileName, "UTF8");
		for (DictionaryEntry each : dList) {
			StringBuffer sb = new StringBuffer();

			sb.append(each.getKey()).append("\t");
			sb.append(each.getCondP()).append("\t");
			sb.append(each.getValue());
			if (each.isDisamb()) {
				sb.append("\t").append('D');
			}

			writer.println(sb.toString());
		}

		writer.close();
	}

	/**
	 * Extract entries of inverse dictionary from origin to a small file
	 * 
	 * @param inputFileName
	 * @param outputFileName
	 * @throws IOException
	 */
	public void filterInvDictionary(String inputFileName, String outputFileName)
			throws IOException {
		BufferedReader reader = FileEnum.open(inputFileName, "UTF8");
		SimpleTokenizer token = new SimpleTokenizer(false, true, false);

		HashSet<String> wikiURL = new HashSet<String>();
		for (DictionaryEntry d : dictList) {
			if (!wikiURL.contains(d.getValue())) {
				wikiURL.add(d.getValue());
			}
		}
		dictList.clear();
		// From here on this object cannot serve forward lookups: searchDictionary and
		// hasDictionary would throw NullPointerException.
		dictList = null;

		int repeat = 0;
		int count = 0;
		String lastItem = "";

		String line = reader.readLine();
		while (line != null) {
			Matcher m1 = invDictEntry.matcher(line);
			line = reader.readLine();
			if (m1.find()) {
				String URL = m1.group(1);
				// Resetting lastItem for an unknown URL makes the next known URL start a fresh
				// run.
				if (!wikiURL.contains(URL)) {
					repeat = 0;
					lastItem = URL;
					continue;
				}

				// Only the first accepted line of each consecutive run of a URL is kept; for three
				// lines with the same URL, the second and third are skipped.
				if (!lastItem.equals(URL)) {
					repeat = 0;
				} else if (repeat >= 1) {
					// For inverse dictionary, if wikipedia has more than 1
					// results for the entry, we ignore it
					repeat++;
					continue;
				}

				float condP = Float.valueOf(m1.group(2));
				// The value is the tokenized surface form, joined in the same way as forward keys.
				String enToken = TokUtils.appendTokens(
						token.tokenize(m1.group(3)), " ");

				if (m1.group(4) != null) {
					invDictList.add(new DictionaryEntry(URL, condP, enToken,
							true));
				} else {
					invDictList.add(new DictionaryEntry(URL, condP, enToken,
							false));
				}
				repeat++;
				lastItem = URL;
				count++;

				if (count % 1000000 == 0)
					System.err.println("count: " + count);
			}
		}
		System.err.println("Total count: " + count);
		reader.close();

		sortWrite(outputFileName, invDictList);
	}

	public boolean hasDictionary() {
		return !dictList.isEmpty();
	}

	public boolean hasInvDictionary() {
		return !invDictList.isEmpty();
	}

}
