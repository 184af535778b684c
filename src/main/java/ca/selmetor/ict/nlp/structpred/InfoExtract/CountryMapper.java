/*
 * Reads a tab-separated table of countries with their alias, adjectival, demonym and colloquial
 * forms, and maps any of these forms back to the country's first-listed name. The constructor
 * fills four maps keyed by lowercased form, an expansion set for each country, and a sorted set of
 * every non-empty form. After construction, mapToCountry, countryWords and expandCountry only read
 * this state.
 */
package ca.selmetor.ict.nlp.structpred.InfoExtract;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CountryMapper {

	Map<String, String> aliasToCountry = new HashMap<String, String>();
	Map<String, String> demonymToCountry = new HashMap<String, String>();
	Map<String, String> adjectivalToCountry = new HashMap<String, String>();
	Map<String, String> colloquialToCountry = new HashMap<String, String>();
	
	Set<String> countryWords = new TreeSet<String>();
	
	Map<String, Set<String>> countryToExpansions = new HashMap<String, Set<String>>();
	
	public CountryMapper() {

		String res = FileUtility.findFileOrResource("demonyms.txt");
		for (String sLine : new FileEnum(res.toString(), "UTF8")) {
			// The limit of -1 keeps trailing empty columns, so indexes 1 to 3 exist even when the
			// last columns are blank; a line with fewer than four tab fields throws
			// ArrayIndexOutOfBoundsException.
			String[] rgsTabToks = sLine.split("\t", -1);

			List<String> countries = Arrays.asList(rgsTabToks[0].split(", "));
			List<String> adjectivals = Arrays.asList(rgsTabToks[1].split(", "));
			List<String> demonyms = Arrays.asList(rgsTabToks[2].split(", "));
			List<String> colloquials = Arrays.asList(rgsTabToks[3].split(", "));

			if (countries.size() > 0) {
				String country = countries.get(0);
				// A line whose first column is empty adds no mappings, but its other forms still
				// go into countryWords below.
				if (!country.isEmpty()) {
					
					// Expansions are keyed by the lowercased country name, so several lines naming
					// the same country merge into one set.
					Set<String> expansions = countryToExpansions.get(country.toLowerCase());
					if (expansions == null) {
						expansions = new HashSet<String>();
						countryToExpansions.put(country.toLowerCase(), expansions);
					}
					
					for (String s : countries.subList(1, countries.size())) {
						// A later line overwrites an earlier one for the same lowercased form, in
						// this map and the three below.
						aliasToCountry.put(s.toLowerCase(), country);
						expansions.add(s);
					}
					for (String s : demonyms) {
						if (!s.isEmpty()) {
							demonymToCountry.put(s.toLowerCase(), country);
							expansions.add(s);
						}
					}
					for (String s : adjectivals) {
						if (!s.isEmpty()) {
							adjectivalToCountry.put(s.toLowerCase(), country);
							expansions.add(s);
						}
					}
					for (String s : colloquials) {
						if (!s.isEmpty()) {
							colloquialToCountry.put(s.toLowerCase(), country);
							expansions.add(s);
						}
					}
				}
			}

			for (String s : countries) {
				if (!s.isEmpty()) {
					countryWords.add(s);
				}
			}
			for (String s : demonyms) {
				if (!s.isEmpty()) {
					countryWords.add(s);
				}
			}
			for (String s : adjectivals) {
				if (!s.isEmpty()) {
					countryWords.add(s);
				}
			}
			for (String s : colloquials) {
				if (!s.isEmpty()) {
					countryWords.add(s);
				}
			}
		}
	}

	/**
	 * The maps are checked in a fixed order (alias, adjectival, demonym, colloquial) and the first
	 * hit wins; an unknown string comes back unchanged.
	 */
	public String mapToCountry(String s) {
		String toRet = null;
		toRet = aliasToCountry.get(s.toLowerCase());
		if (toRet != null) { 
			return toRet; 
		}

		toRet = adjectivalToCountry.get(s.toLowerCase());
		if (toRet != null) { 
			return toRet; 
		}

		toRet = demonymToCountry.get(s.toLowerCase());
		if (toRet != null) { 
			return toRet; 
		}
		
		toRet = colloquialToCountry.get(s.toLowerCase());
		if (toRet != null) { 
			return toRet; 
		}
		
		return s;
	}
	
	public Set<String> countryWords() {
		return Collections.unmodifiableSet(countryWords);
	}
	
	/**
	 * Returns the stored set itself, which never contains the country's own first-listed name.
	 */
	public Set<String> expandCountry(String sMatch) {
		Set<String> toRet = countryToExpansions.get(sMatch.toLowerCase());
		if (toRet == null) {
			return Collections.emptySet();
		} else {
			return toRet;
		}
	}
}
