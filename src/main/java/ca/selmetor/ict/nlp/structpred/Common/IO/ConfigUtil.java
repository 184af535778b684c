/*
 * Collects named options from config-file lines or command-line arguments into a map from key to a
 * list of values, which typed getters then read. Each getter appends a usage line, records parse
 * or missing-value errors in a shared log, marks the key as queried, and registers the default
 * when an optional key is absent, so the map ends up holding every option asked for. Call
 * doneCollectingOptions only after every getter has run, since it reports keys no getter touched.
 * saveToFile writes the map back out in the same "key = value" form that LoadFromFile reads.
 */
package ca.selmetor.ict.nlp.structpred.Common.IO;

import ca.selmetor.ict.nlp.structpred.Common.Shell.ShellWrapper;
import ca.selmetor.ict.nlp.structpred.Common.Util.Generics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigUtil {

	/**
	 * Holds all values given for one key, in the order they were added, plus a flag that getUnused
	 * reads to find keys no getter asked for.
	 */
	private static class Item {
		private List<String> val = new ArrayList<String>();
		private boolean queried;
		
		public Item(String v) {
			val.add(v);
			queried = false;
		}
		public String val() {
			// Scalar getters see only the last value, so "--n 1 --n 2" yields 2, while the list
			// getters read every value through vals().
			return val.get(val.size()-1);
		}
		public List<String> vals() {
			return Collections.unmodifiableList(val);
		}
		public void addVal(String v) {
			val.add(v);
		}
		public boolean isQueried() {
			return queried;
		}
		public void setQueried() {
			queried = true;
		}
	}
	/**
	 * Keys are stored without leading dashes, so file keys and command-line keys share one
	 * namespace.
	 */
	Map<String,Item> m_opts = new HashMap<String,Item>();

	/**
	 * Set by logError and never cleared, so one bad option makes error() true for the rest of the
	 * run.
	 */
	boolean m_error = false;
	StringBuilder m_errorLog = new StringBuilder();
	StringBuilder m_usage = new StringBuilder();
	
	/** load config name/value pairs from a config file 
	 * 
	 * @param inFile input file, one configuration option per line
	 * <pre>
	 * [lines starting with a "#" are comments]
	 * key1 = value1
	 * key2 = value2
	 * key3 = value3
	 * </pre>
	 * @return ConfigUtil instance with loaded config options
	 * 
	 */
	public static ConfigUtil LoadFromFile(Iterable<String> inFile) {
		ConfigUtil conf = new ConfigUtil();
		for (String sLine : inFile) {
			// Only a '#' in the very first column marks a comment, because the line is not trimmed
			// for this check; lines that are blank or all whitespace are skipped.
			if (sLine.startsWith("#") || sLine.trim().isEmpty()) {
				continue;
			}
			// Splits on '=' together with the spaces around it: "alpha = 0.5" gives
			// ["alpha","0.5"], while "flag" or "flag =" gives one token, because split drops
			// trailing empty strings, so the value is null and getBoolean reads it as true.
			String[] rgsToks = sLine.split("\\s*=\\s*");
			// This is only checked when assertions are enabled; otherwise "a = b = c" yields three
			// tokens, fails the length test below, and is stored with a null value.
			assert rgsToks.length <= 2 : "Poorly formatted config line: " + sLine;
			String sKey = rgsToks[0];
			String sVal = null;
			if (rgsToks.length == 2) {
				sVal = rgsToks[1];
			}
			conf.addLine(sKey, sVal);
		}
		return conf;
	}
	
	/** creates a ConfigUtil instance from the command-line arguments, specify additional options by tacking on "--key val" to the command line
	 * 
	 */
	public static ConfigUtil LoadFromArgs(String[] args) {
		ConfigUtil conf = new ConfigUtil();
		for (int i = 0; i < args.length; ++i) {
			String sArg = args[i];
			// Only tokens starting with '-' open an option; other tokens are read solely as values
			// in the inner loop, and stray ones are skipped.
			if (sArg.startsWith("-")) {
				String sKey = sArg;
				// All leading dashes are stripped, so "-k", "--k" and "---k" name the same key,
				// and a bare "--" becomes empty and is ignored.
				while (sKey.startsWith("-")) {
					sKey = sKey.substring(1);
				}
				if (!sKey.isEmpty()) {
					String sVal = null;
					boolean bFoundArg = false;
					// Every following token that does not start with '-' is added as a separate
					// value: "--f a b --g" gives f=[a,b] and g=[null]. A value such as "-1" is
					// read as the next key instead.
					while (i + 1 < args.length && ! args[i+1].startsWith("-")) {
						sVal = args[i+1];
						conf.addLine(sKey, sVal);
						bFoundArg = true;
						++i;
					}
					if (bFoundArg) {
						// The step back makes the outer loop revisit the last consumed value,
						// which does not start with '-' and so is skipped; the next key is reached
						// after that.
						--i;
					} else {
						// An option with no value is stored with a null value, which getBoolean
						// treats as true.
						conf.addLine(sKey, null);
					}
				}

			}
		}
		return conf;
	}
	
	
	public double getDouble(String sKey, double dDefault) {
		return getDouble(sKey, dDefault, false);
	}
	public double getDouble(String sKey, double dDefault,
			boolean bMandatory) {
		// Every call appends a usage line, so the usage text lists options in the order the
		// program queries them.
		logUsage("--" + sKey + " <double> " + (bMandatory ? ":required:" : "[" + dDefault + "]"));
		double toRet = dDefault;
		Item item = m_opts.get(sKey);
		if (item != null) {
			try {
				toRet = Double.parseDouble(item.val());
			} catch (NumberFormatException | NullPointerException e) {
				logError("Expected double parameter for " + sKey + ", instead, got " + item.val());
				toRet = dDefault;
			}
			item.setQueried();
		} else if (bMandatory) {
			logError("Missing mandatory double field [" + sKey + "]");
		} else {
			// An absent optional key is stored with its default as text and marked queried, so
			// saveToFile records the value actually used. A missing mandatory key is not stored
			// and the default is still returned.
			addLine(sKey, ""+dDefault).setQueried();
		}
		return toRet;
	}

	public int getInt(String sKey, int iDefault) {
		return getInt(sKey, iDefault, false);
	}
	public int getInt(String sKey, int iDefault,
			boolean bMandatory) {
		logUsage("--" + sKey + " <int> " + (bMandatory ? ":required:" : "[" + iDefault + "]"));
		int toRet = iDefault;
		Item item = m_opts.get(sKey);
		if (item != null) {
			try {
				// Integer.parseInt(null) throws NumberFormatException, so a key given without a
				// value is also caught below.
				toRet = Integer.parseInt(item.val());
			} catch (NumberFormatException e) {
				logError("Expected integer parameter for " + sKey + ", instead, got " + item.val());
				// Returns before setQueried, so a rejected key is also listed by getUnused.
				return iDefault;
			}
			item.setQueried();
		} else if (bMandatory) {
			logError("Missing mandatory int field [" + sKey + "]");
		} else {
			addLine(sKey, ""+iDefault).setQueried();
		}
		return toRet;
	}
	public boolean getBoolean(String sKey) {
		return getBoolean(sKey, false);
	}
	public boolean getBoolean(String sKey, boolean bDefault) {
		// No default or required marker is logged, and an absent key is not added to the map, so
		// saveToFile omits booleans that were never given.
		logUsage("--" + sKey + " :flag:");
		boolean toRet = bDefault;
		Item item = m_opts.get(sKey);
		if (item != null) {
			if (item.val() != null) {
				// Boolean.parseBoolean returns true only for "true" in any letter case; any other
				// text gives false without logging an error.
				toRet = Boolean.parseBoolean(item.val());
			} else {
				toRet = true;
			}
			item.setQueried();
		}
		return toRet;
	}
	public String getString(String sKey, String sDefault) {
		return getString(sKey, sDefault, false);
	}
	public String getString(String sKey, String sDefault,
			boolean bMandatory) {
		logUsage("--" + sKey + " <string> " + (bMandatory ? ":required:" : "[" + sDefault + "]"));
		String toRet = sDefault;
		Item item = m_opts.get(sKey);
		if (item != null) {
			// A key given without a value logs an error and still returns null rather than
			// sDefault.
			if (item.val() == null) {
				logError("Expected string parameter for " + sKey + ", instead, got [null]");
			}
			toRet = item.val();
			item.setQueried();
		} else if (bMandatory) {
			logError("Missing mandatory string field [" + sKey + "]");
		} else {
			// Stores sDefault as given, so a null default is saved as a null value.
			item = addLine(sKey, sDefault);
			item.setQueried();
		}
		return toRet;
	}
	
	public List<String> getStringList(String sKey, List<String> lsDefault) {
		return getStringList(sKey, lsDefault, false);
	}
	public List<String> getStringList(String sKey,
			List<String> lsDefault, boolean bMandatory) {
		logUsage("--" + sKey + " <string> " + (bMandatory ? ":required:" : "" + lsDefault + "") + ", use multiple times to create a list");
		List<String> toRet = null;
		Item item = m_opts.get(sKey);
		if (item != null) {
			if (item.val() == null) {
				logError("Expected string list parameter for " + sKey + ", instead, got [null]");
			}
			toRet = new ArrayList<String>();
			// Copies the values so the caller gets a modifiable list that stays separate from the
			// stored Item.
			toRet.addAll(item.vals());
			item.setQueried();
		} else { //not present
			if (bMandatory) {
				logError("Missing mandatory string field [" + sKey + "]");
			} else {
				if (lsDefault.isEmpty()) {
					// The literal "[empty]" is stored only to mark the key as queried and to
					// record it for saving; the caller still receives lsDefault.
					addLine(sKey, "[empty]").setQueried();
				} else {
					Item added;
					for (String sDef : lsDefault) {
						added = addLine(sKey, sDef);
						added.setQueried();
					}
				}
			}
			// The default list itself is returned rather than a copy, including when a mandatory
			// key is missing.
			toRet = lsDefault;
		}
		return toRet;
	}
	
	public List<Integer> getIntList(String sKey, List<Integer> lsDefault) {
		return getIntList(sKey, lsDefault, false);
	}
	public List<Integer> getIntList(String sKey,
			List<Integer> liDefault, boolean bMandatory) {
		logUsage("--" + sKey + " <string> " + (bMandatory ? ":required:" : "" + liDefault + "") + ", use multiple times to create a list");
		List<Integer> toRet = null;
		Item item = m_opts.get(sKey);
		if (item != null) {
			if (item.val() == null) {
				logError("Expected string list parameter for " + sKey + ", instead, got [null]");
			}
			toRet = Generics.newArrayList();
			for (String s : item.vals()) {
				// A non-integer entry is logged and skipped; the valid ones are still returned.
				try {
					toRet.add(Integer.parseInt(s));
				} catch (NumberFormatException e) {
					logError("Expected integer list parameter for " + sKey + ", instead, got " + s);
				}
			}
			item.setQueried();
		} else { //not present
			if (bMandatory) {
				logError("Missing mandatory string field [" + sKey + "]");
			} else {
				if (liDefault.isEmpty()) {
					addLine(sKey, "[empty]").setQueried();
				} else {
					Item added;
					for (Integer iDef : liDefault) {
						added = addLine(sKey, iDef.toString());
						added.setQueried();
					}
				}
			}
			toRet = liDefault;
		}
		return toRet;
	}
	
	public <E extends Enum<E>> E getEnum(String sKey, E def) {
		return getEnum(sKey, def, false);
	}

	/** get named key, its value must be one of the enum passed in */
	public<E extends Enum<E>>
	E getEnum(String sKey, E def, boolean bMandatory) {
		// def must be non-null, because its declaring class provides both the allowed constants
		// and the parser.
		logUsage("--" + sKey + " <enum> " + (bMandatory ? ":required:" : "[" + def + "]") + " select from: " + Arrays.asList(def.getDeclaringClass().getEnumConstants()));
		E toRet = def;
		Item item = m_opts.get(sKey);
		if (item != null) {
			try{ 
				// Enum.valueOf needs the exact constant name, so matching is case-sensitive; a
				// null value throws NullPointerException, which is caught below.
				toRet = Enum.valueOf(def.getDeclaringClass(), item.val());
			} catch (IllegalArgumentException | NullPointerException e) {
				logError("Expecting one of " + Arrays.asList(def.getDeclaringClass().getEnumConstants())
						+ " for " + sKey
						+ ", not " + item.val);
			}
			item.setQueried();
		} else if (bMandatory) {
			logError("Missing mandatory enum field [" + sKey + "] val is one of " + Arrays.asList(def.getDeclaringClass().getEnumConstants()));
		} else {
			// Stores the default's toString so saveToFile records the constant that was used.
			addLine(sKey, ""+def).setQueried();
		}
		return toRet;
	}

	/**
	 * eclass is passed explicitly because the default list may be empty and then cannot supply the
	 * enum type.
	 */
	public <E extends Enum<E>> List<E> getEnumList(String sKey, List<E> def,
			Class<E> eclass, boolean bMandatory) {
		logUsage("--" + sKey + " <enum> " + (bMandatory ? ":required:" : "" + def + "") + " select from: " + Arrays.asList(eclass.getEnumConstants()) + "; use multiples to make a list");
		List<E> toRet = def;
		Item item = m_opts.get(sKey);
		if (item != null) {
			toRet = new ArrayList<E>();
			// Invalid entries are logged and left out, so the result holds only the values that
			// parsed.
			for (String s : item.vals()) {
				try {
					toRet.add(Enum.valueOf(eclass, s));
				} catch (IllegalArgumentException | NullPointerException e) {
					logError("EnumList " + sKey + "was expecting one of " + Arrays.asList(eclass.getEnumConstants())
							+ " for " + sKey
							+ ", not " + s);
				}
			}
			item.setQueried();
		} else if (bMandatory) {
			logError("Missing mandatory enumlist field [" + sKey + "] val is one of " + Arrays.asList(eclass.getEnumConstants()));
		} else {
			if (def.isEmpty()) {
				addLine(sKey, "[empty]").setQueried();
			} else {
				Item added;
				for (E e : def) {
					added = addLine(sKey, ""+e);
					added.setQueried();
				}
			}
		}
		return toRet;
	}

	/**
	 * Returns keys that were supplied but never successfully read by a getter; defaults that
	 * getters added are already marked queried.
	 */
	public Set<String> getUnused() {
		Set<String> unused = new HashSet<String>();
		for (Map.Entry<String,Item> e : m_opts.entrySet()) {
			if (!e.getValue().isQueried()) {
				unused.add(e.getKey());
			}
		}
		return unused;
	}

	/**
	 * Returns the Item so callers can chain setQueried when they register a default.
	 */
	public Item addLine(String sKey, String sVal) {
		Item item = m_opts.get(sKey);
		if (item == null) {
			item = new Item(sVal);
			m_opts.put(sKey,item);
		} else {
			item.addVal(sVal);
		}
		return item;
	}

	/**
	 * Writes one "key = value" line per stored value, in HashMap iteration order, so key order in
	 * the file is not fixed.
	 */
	public void saveToFile(String sFile) throws IOException {
		List<String> toWrite = new ArrayList<String>();
		for (Map.Entry<String,Item> e : m_opts.entrySet()) {
			for (String s : e.getValue().vals()) {
				toWrite.add(e.getKey() + " = " + s);
			}
		}
		ItWriter.write(toWrite,sFile);
	}
	/**
	 * Errors are joined with newlines and each is prefixed with "Error: "; setting m_error is what
	 * doneCollectingOptions checks.
	 */
	private void logError(String err) {
		m_error = true;
		if (m_errorLog.length() != 0) {
			m_errorLog.append("\n");
		}
		m_errorLog.append("Error: " + err);
	}

	public boolean error() {
		return m_error;
	}
	public String errLog() {
		return m_errorLog.toString();
	}
	public String usage() {
		return m_usage.toString();
	}

	private void logUsage(String string) {
		if (m_usage.length() != 0) {
			m_usage.append("\n");
		}
		m_usage.append(string);
	}

	/**
	 * Exits with status 1 after printing unused keys, the error log and the usage text when help
	 * is requested, any key went unused, or any error was logged; otherwise it returns normally.
	 */
	public void doneCollectingOptions(boolean bHelp) {
		ShellWrapper.printVersion();
		if (bHelp || (!getUnused().isEmpty()) || error()) {
			if (!getUnused().isEmpty()) {
				System.err.println("Error: Unused opts "
						+ getUnused());
			}
			if (error()) { System.err.println(errLog()); };
			System.err.println(usage());
			System.exit(1);
		}
	}
	public void doneCollectingOptions() {
		doneCollectingOptions(false);
	}
}
