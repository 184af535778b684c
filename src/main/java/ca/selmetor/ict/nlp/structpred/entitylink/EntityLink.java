/*
 * Command-line driver for building and querying the filtered entity dictionaries. main reads a
 * config, routes on the "cmd" value to the build or query method, and each of those re-reads cmd
 * exactly to choose the forward or inverse variant. Every path works through one MiniDictionary
 * whose lists are filled by loading or filtering. Queries read entity strings from a JSON file,
 * binary-search them, print matches to standard output and statistics to standard error.
 */
package ca.selmetor.ict.nlp.structpred.entitylink;

import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class EntityLink {
	private ConfigUtil conf;
	/**
	 * JSON field whose values are the entity strings queried.
	 */
	private final static String Entity_Name = "4_entity";

	private double minProbabilty;
	private int minCount;

	private MiniDictionary miniDict;

	public EntityLink(ConfigUtil conf) {
		this.conf = conf;
		miniDict = new MiniDictionary();
		// Initial thresholds, used only until buildEntityDict reads "min-prob" and "min-count"
		// (defaults 0.75 and 20) in filter mode.
		minProbabilty = 0.65;
		minCount = 20;
	}

	public static void main(String[] arguments) throws IOException {
		ConfigUtil args = ConfigUtil.LoadFromArgs(arguments);
		EntityLink entity = new EntityLink(args);

		String cmd = args.getString("cmd", null, true);
		// A substring test, so "inv-filter" also reaches buildEntityDict and "inv-query" reaches
		// queryJSonEntity; any other cmd does nothing.
		if (cmd.contains("filter")) {
			entity.buildEntityDict();
		} else if (cmd.contains("query")) {
			entity.queryJSonEntity();
		}
	}

	/**
	 * Build the filtered dictionary or the filtered inverse dictionary
	 * 
	 * @throws IOException
	 */
	public void buildEntityDict() throws IOException {
		String cmd = conf.getString("cmd", "filter", true);

		if (cmd.equalsIgnoreCase("filter")) {
			String googleDict = conf.getString("google-dict", null, true);
			String filteredDict = conf.getString("filter-dict", null, true);

			minProbabilty = conf.getDouble("min-prob", 0.75);
			minCount = conf.getInt("min-count", 20);
			miniDict.filterDictionary(googleDict, filteredDict, minProbabilty,
					minCount);
		}else if (cmd.equalsIgnoreCase("inv-filter")) {
			String filteredDict = conf.getString("filter-dict", null, true);
			String invDictFile = conf.getString("google-inv-dict", null, true);
			String filteredInvDict = conf.getString("filter-inv-dict", null, true);

			// The forward dictionary must be loaded first: filterInvDictionary keeps only inverse
			// lines whose URL appears in it. Loading throws if the file is not sorted by key.
			miniDict.loadingDictionary(filteredDict, false);
			miniDict.filterInvDictionary(invDictFile, filteredInvDict);
		}else {
			System.err
			.println("format:\n\t" +
					 "-cmd filter -google-dict dictionary.txt -filter-dict filterd-dict.gz -min-prob 0.75 -min-count 20\n\t" +
					 "-cmd inv-filter -google-inv-dict inv.dict.txt -filter-dict filterd-dict.gz -filter-inv-dict filterd-inv.dict.gz\n");
		}
	}

	public void queryJSonEntity() throws IOException {
		String cmd = conf.getString("cmd", "query", true);
		String jFile = conf.getString("jfile", null, true);
		String filteredDict = conf.getString("filter-dict", null, true);

		// Exact match here decides between the plain and canonical queries; other values print
		// usage.
		if (cmd.equalsIgnoreCase("query")) {
			queryEntity(filteredDict, jFile);
		} else if (cmd.equalsIgnoreCase("inv-query")) {
			String filteredInvDict = conf.getString("filter-inv-dict", null,
					true);
			queryCanonicalEntity(filteredDict, filteredInvDict, jFile);
		}else{
			System.err
			.println("format:\n\t" +
					 "-cmd query -filter-dict filterd-dict.gz -jfile json-file\n\t" +
					 "-cmd inv-query -filter-dict filterd-dict.gz -filter-inv-dict filterd-inv.dict.gz -jfile json-file\n");
		}
	}

	/**
	 * Query entity only
	 * 
	 * @param filteredDict
	 * @param jFile
	 * @throws IOException
	 */
	public void queryEntity(String filteredDict, String jFile)
			throws IOException {
		long start = System.currentTimeMillis();
		// Must precede searching, because searchDictionary binary-searches the loaded list, which
		// must be sorted case-sensitively.
		List<DictionaryEntry> dList = miniDict.loadingDictionary(filteredDict,
				false);
		long lt = System.currentTimeMillis() - start;
		System.err.println("The number of entities in the mini dictionary: "
				+ dList.size());
		System.err.println("Time to load the mini dictionary(ms): " + lt);

		List<String> entList = JSONUtil.getValues(new File(jFile), Entity_Name);
		int cnt = 0, fd = 0;
		start = System.currentTimeMillis();
		// Unmatched entities are echoed raw; matched ones print every entry with that key. fd
		// counts entities with at least one match, not entries, so 2 matches out of 3 prints "2
		// (66.666664%)".
		for (String each : entList) {
			List<DictionaryEntry> rl = miniDict.searchDictionary(each);
			if (rl.isEmpty()) {
				System.out.println(each);
			} else {
				for (DictionaryEntry de : rl) {
					System.out.println(de.toString());
				}
				++fd;
			}
			++cnt;
		}
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();

		// Heap in use divided by 1,000,000, e.g. 52,000,000 bytes prints 52.0.
		System.err.println("Memory usage(MB): " + (total - free) / 1000000.0F);
		System.err
				.println("The number of entities in the JSON file: " + cnt);
		System.err.println("The number of matched entities: " + fd + " ("
				+ 100.0F * fd / cnt + "%)");
		System.err.println("Total time for searching(ms): "
				+ (System.currentTimeMillis() - start));
	}

	/**
	 * Map entities to its canonical forms
	 * 
	 * @param filteredDict
	 * @param filteredInvDict
	 * @param jFile
	 * @throws IOException
	 */
	public void queryCanonicalEntity(String filteredDict,
			String filteredInvDict, String jFile) throws IOException {
		long start = System.currentTimeMillis();
		List<DictionaryEntry> dList = miniDict.loadingDictionary(filteredDict,
				false);
		// The inverse list is keyed by wiki URL and kept separately from the forward list.
		List<DictionaryEntry> idList = miniDict.loadingDictionary(
				filteredInvDict, true);
		long lt = System.currentTimeMillis() - start;

		List<String> entity = JSONUtil.getValues(new File(jFile), Entity_Name);
		int cnt = 0, fd = 0;
		start = System.currentTimeMillis();
		for (String each : entity) {
			List<DictionaryEntry> rl = miniDict.searchDictionary(each);
			if (rl.isEmpty()) {
				System.out.println(each);
			} else {
				for (DictionaryEntry de : rl) {
					System.out.println(de.toString());
					// Uses each match's value, its URL, as the inverse key; a hit prints the
					// canonical entity with a "*** " prefix, a miss prints nothing extra.
					DictionaryEntry ide = miniDict.searchInvDictionary(de
							.getValue());
					if (ide != null) {
						System.out.println("*** " + ide.toString());
					}
				}
				++fd;
			}
			++cnt;
		}
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();

		System.err.println("The number of entities in the mini dictionary: "
				+ dList.size());
		System.err.println("The number of entities in the mini inv-dictionary: "
				+ idList.size());
		System.err.println("Memory usage(MB): " + (total - free) / 1000000.0F);
		System.err.println("Time to load the mini dictionary(ms): " + lt);
		System.err
				.println("The number of entities in the JSON file: " + cnt);
		System.err.println("The number of matched entities: " + fd + " ("
				+ 100.0F * fd / cnt + "%)");
		System.err.println("Total time for searching(ms): "
				+ (System.currentTimeMillis() - start));
	}
}
