/*
 * Builds a table of regular expressions that find numbers, units, time units, measures, months,
 * dates, frequencies, routes, durations and doses in clinical text, each stored under the tag name
 * it writes. Each pattern wraps its match in an XML-like tag named after its key, and later
 * patterns match the tags that earlier passes inserted. Because of this, tagging must run in a
 * fixed order. applyTextPatternsToPlainText drives that order and hands each key to
 * applyPatternToReplace, which rewrites the whole text once per pattern.
 */
package ca.selmetor.ict.nlp.structpred.Clinical;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextPatterns {

    /**
     * Maps a tag name to its patterns, applied in array order; filled once by compileTextPatterns
     * during construction.
     */
    Hashtable<String, Pattern[]> patterns;

    public TextPatterns(char purpose) {

	patterns = new Hashtable<String, Pattern[]>(22);
	compileTextPatterns();

    }

    /**
     * Every pattern keeps the surrounding context in groups 1 and 3 and the text to tag in group
     * 2, because applyPatternToReplace rebuilds each match as $1<tag>$2</tag>$3; the empty phrase
     * groups exist only to keep that numbering.
     */
    protected void compileTextPatterns() {

	String prefixSI =
	    "(?:yotta|zetta|exa|peta|tera|giga|mega|kilo|hecto|deka|" +
	    "deci|centi|milli|micro|nano|pico|femto|atto|zepto|yocto)";
	String prefixAbbSI = "(?:Y|Z|E|P|T|G|M|k|h|da|d|c|m|&mu;|&#x3[Bb][Cc];|&micro;|&#181;|n|p|f|z|y)";

	String siUnits = "(?:(?:square\\s+)?meter|gram|ampere|kelvin|mole|candela|radian|steradian|Celsius|farad|" +
	    "coulomb|siemens|henry|volt|ohm|joule|newton|hertz|lux|lumen|weber|tesla|watt|pascal|" +
	    "becquerel|gray|sievert|katal|revolution|turn|hectare|liter|ton|knot|bar|barn|curie|" + // non-SI units
	    "roentgen|rad|rem|unit|(?:\\w+\\s+)?[Ii]nternational units?(?:\\s*\\(MIU\\))?|" +
	    "puff|caplet|tablet|gallon|quart|pint|gill|yard|minim|" + // US measures
	    "miles|foot|inch|dram)"; // Imperial measures (with US spelling)

	String siUnitAbb = "(?:m|g|s|\"|A|K|mol|cd|rad|sr|&deg;C|F|C|S|H|V|ohm|J|N|Hz|lx|lm|Wb|T|W|Pa|Bq|Gy|Sv|" +
	    "kat|r|turn|ha|L|l|t|knot|bar|b|Ci|R|" +
	    "rd|rem|U|IU|MIU|puff|caplets?|tablets?|gal|qt|q|pt|gill|yd|minim|miles|foot|inch|dram|mmhg|gI)";
	String siUnitAbbPow = siUnitAbb;

	String pnumber = "(?:INTEGER|FLOAT|FRACTION)";
	// Rejects a number that follows a word character, hyphen, dot, entity code, slash or caret, so
	// digits inside words, fractions or powers are not tagged alone; \G lets a number start right
	// where the previous match, which consumed the separator, ended, as in "3 4".
	String prefixForNumber = "(^|\\G|[^\\w\\-\\.&#/^])";
	// A dot may follow only when whitespace, the end or the sentence closing tag comes next, so
	// "0.3" is never split into integers.
	String postfixForNumber = "([^\\w\\-\\./]|\\.\\s|\\.?$|\\.</pSENTENCE>)";
	// A unit is only tagged after a closing number tag or a bare range such as "4-12 ", so pUNIT
	// must run after the number patterns.
	String prefixForUnit = "((?:</p" + pnumber + ">\\s*)|\\d-\\s*(?:\\d+\\s*)?)";
	String postfixForUnit = "([^\\w])";
	String prefixForWord = "(^|[^\\w/])";
	String postfixForWord = "(\\b)";
	String prefixForPhrase = "()";
	String postfixForPhrase = "()";

	String onedigit_number = "(?:one|two|three|four|five|six|seven|eight|nine)";
	String teen_number = "(?:ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen)";
	String tens_number = "(?:twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety)";
	String shortword_number = "(?:"+onedigit_number+"|"+teen_number+"|"+tens_number+"(?:-"+onedigit_number+")?)(?:\\s+(?:hundred|thousand|million|billion))?";
	// The lookbehind allows "and" only after "hundred", as in "two hundred and five".
	String word_number = "(?:" + shortword_number + "(?:(?:(?<=hundred)\\s+and)?\\s+" + shortword_number+")*)";
	
	//
	// Integers
	//
	// optional sign, thousands separated by comma or space, powers, or numbers written as words
	Pattern[] pINTEGER = new Pattern[1];
	// If the comma form fails on "1,234.5" (a dot then a digit), the lookahead stops backtracking
	// to "1", leaving the whole value for pFLOAT.
	pINTEGER[0] = 
	    Pattern.compile("(?i)"+prefixForNumber+"((?:-|\\+)?\\d+(?:(?:(?:,| )\\d{3})+|\\s*\\^POWER\\^\\d+|\\s+(?:hundred|thousand|million|billion))?|" + word_number + ")(?!(?:,\\d{3})+\\.\\d)"+postfixForNumber);
	patterns.put("pINTEGER", pINTEGER);
  
	//
	// decimals
	//
    
	Pattern[] pFLOAT = new Pattern[1];
	pFLOAT[0] = 
	Pattern.compile(prefixForNumber+"((?:-|\\+)?\\d+(?:,\\d{3})*\\.\\d+)"+postfixForNumber);
	patterns.put("pFLOAT", pFLOAT);
    
	//
	// fractions
	//
    
	Pattern[] pFRACTION = new Pattern[1];
	pFRACTION[0] = 
	    Pattern.compile(prefixForNumber+"((?:-|\\+)?\\d+(?:,\\d{3})*/\\d+(?:,\\d{3})*)"+postfixForNumber);
	patterns.put("pFRACTION", pFRACTION);
    
	//
	// units
	//
  
	String unit = "(?:" + prefixSI+"?"+siUnits+"s?|"+prefixAbbSI+"?"+siUnitAbbPow + ")";
	Pattern[] pUNIT = new Pattern[1];
	// Example: "<pINTEGER>5</pINTEGER> mg/kg " gives group 1 "</pINTEGER> ", group 2 "mg/kg" and
	// group 3 " ", producing "<pINTEGER>5</pINTEGER> <pUNIT>mg/kg</pUNIT> ".
	pUNIT[0] = Pattern.compile(prefixForUnit+"("+unit+"(?:\\s*(?:/|per)\\s*"+unit+")*)"+postfixForUnit);
	patterns.put("pUNIT", pUNIT);

	//
	// time units (long: alone, short: after number)
	//
	
	String timeAbb = "(?:y|d|h|mo|s)";
	
	// Index 0 tags long forms anywhere as words; index 1 tags short forms only after numbers.
	// Since time units run before pUNIT, "2 h" is tagged as a time unit and pUNIT's prefix no
	// longer sees the number tag beside it.
	Pattern[] pTIMEUNIT = new Pattern[2];
	pTIMEUNIT[0] =
	    // long forms, skipped after "aged N" and before "old" or "of age"
	    Pattern.compile("(?i)"+prefixForWord+
			    "((?<!(?:aged|ages? of) <pINTEGER>\\d{1,3}</pINTEGER> )(?:century|centuries|decade|year|trimester|month|fortnight|week|weekend|day|night|hour|minute|second|millisecond|yr|mth|mnth|wk|hr|min|sec)s?(?!\\s+(?:old|of\\s+age)))"+
			    postfixForWord);

	pTIMEUNIT[1] = Pattern.compile(prefixForUnit+"("+timeAbb+"(?:\\s*(?:/|per)\\s*"+timeAbb+")?)"+postfixForUnit);
	
	patterns.put("pTIMEUNIT", pTIMEUNIT);
	
	//
	// measure
	//
	
	// 4 - 12 hours 1-3 days consecutive 1-3 <PhMEASUR>days</PhMEASUR>
	// 2,850 ml PEN <PMEASUR>0.3-0.5 mcg/kg/hr</PMEASUR>
	// PEN <PMEASUR>30 cc/hr</PMEASUR> LR <PMEASUR>15 cc/hr</PMEASUR>
	String number = "(?:<p"+pnumber+">[^<]+</p"+pnumber+">)";
	// Example: in "4-12 hours" neither number is tagged, because the hyphen blocks both, so the
	// bare-range branch matches "4-12 " before the time-unit tag.
	String measure = "(?:"+number+"\\s+(?:(?:to|or)\\s+"+number+"\\s+)?(?:consecutive\\s+)?|(?:\\d+\\.)?\\d+-\\s*(?:\\d+\\s*)?)<p(?:TIME)?UNIT>[^<]+</p(?:TIME)?UNIT>";
  
	Pattern[] pMEASUR = new Pattern[1];
	// "in" joins a second measure to the first, forming one measure tag.
	pMEASUR[0] = Pattern.
	    compile(prefixForPhrase+"("+measure+"(?:\\s+in\\s+"+measure+")?)"+postfixForPhrase);
	patterns.put("pMEASUR", pMEASUR);

	//
	// month
	//
	Pattern[] pMONTH = new Pattern[1];
	pMONTH[0] =
	    Pattern.compile(prefixForWord+"(January|February|March|April|May|June|July|August|September|October|November|December|Jan|Feb|Mar|Apr|Jun|Jul|Aug|Sept?|Oct|Nov|Dec)"+postfixForWord);
	patterns.put("pMONTH", pMONTH);

	//
	// date YY, MM, month as names and abbreviations, may be day like 1 st
	//
	String date = "(?:<pINTEGER>\\d{1,2}</pINTEGER>\\s*(?:st|nd|rd|th)?)";
	// Accepts two to four digits, so "02" and "2002" both count as years.
	String year = "(?:<pINTEGER>\\d{2,4}</pINTEGER>)";
	String month = "(?:<pMONTH>\\w{3,9}</pMONTH>)";
  
	// 01/31/01, 02/13/02, 03/20/03, 12/20/02, 11/12/2002
	String ddmmyy = "[0-3]?[0-9][/-][0-1]?[0-9][/-]\\d{2,4}";

	// 96/11/11
	String yymmdd = "\\d{2,4}[/-][0-1]?[0-9][/-][0-3]?[0-9]";

	Pattern[] pDATE = new Pattern[1];
	// Named forms need a month tag or season with optional day and year; the slash and hyphen
	// forms match raw digits, which the number patterns leave untagged because slashes block them.
	pDATE[0] = Pattern.compile("(?i)"+prefixForPhrase+"((?i)(?:(?:"+date+"|late|mid)[\\s-]+)?(?:"+month+"|winter|spring|summer|autumn)(?:[\\s]+"+date+")?(?:[\\s,]+" + year + ")?|" +
			  ddmmyy + "|" + yymmdd + ")" + postfixForPhrase);
  
	patterns.put("pDATE", pDATE);

	//
	// frequencies 
	//
	String freq = 
	    "(?:\\b(?:every|each|within)\\s+(?:<pMEASUR>.*?</pMEASUR>|<pTIMEUNIT>.*?</pTIMEUNIT>)|" +
	    "(?:(?:\\bonce|\\btwice|<pINTEGER>[^<]+</pINTEGER>\\s+times)(?:\\s+|-))?" +
	    "\\b(?:daily|(?:bi)?weekly|nightly|(?:bi)?monthly|(?:a|per)\\s+<pTIMEUNIT>.*?</pTIMEUNIT>)|" +
	    "at\\s+(?:the\\s+next\\s+<pINTEGER>[^<]+</pINTEGER>\\s+)?<pMEASUR>(?:[^<]|<(?!pMEASUR))+</pMEASUR>\\s+(?:intervals|periods)|" +
	    "(?:single|<pINTEGER>[^<]+</pINTEGER>)\\s+(?:\\w+\\s+){0,2}doses?(?:\\s+per\\s+<pTIMEUNIT>.*?</pTIMEUNIT>)?|" +
	    "/\\s*(?:d(?:ay)?|h(?:our)?|min(?:ute)?|week|month)\\b|" +
	    "\\b(?:continuous|bolus)\\b|" +
	    "\\b(?:o\\.?d|b\\.?d|b\\.?i\\.?d|q\\.?o\\.?d|t\\.?i\\.?d)(?:\\.|\\b))";
  
	Pattern[] pFREQ = new Pattern[1];
	// Consecutive frequencies joined by spaces, commas or "in" merge into one match, tagged
	// "freq".
	pFREQ[0] = Pattern.compile(prefixForPhrase+"(?i)("+freq+"(?:(?:\\s|,|in)+"+freq+")*)"+postfixForPhrase);

	patterns.put("freq", pFREQ);

	//
	// route of administration
	//
	String route = "(?:intranasal|intramuscular(?:ly)?|intravenous(?:ly)?|intravascular(?:ly)?|intradermal(?:ly)?|intracervical(?:ly)?|oral(?:ly)?|infused|inhaler|subcutaneous(?:ly)?|(?:slow\\s+release)|injections?|injectable|infusions?|enteral(?:ly)?|parenteral(?:ly)?|IV|tablets?|capsules?|pills?)";
	Pattern[] pROUTE = new Pattern[1];

	pROUTE[0] = Pattern.compile(prefixForPhrase+"(?i)\\b("+route+"(?:(?:\\s|,|or)+"+route+")*)\\b"+postfixForPhrase);

	patterns.put("route", pROUTE);

	//
	// duration
	// day 6 through 8 of ... xxxx
	//
	String intnum = 
            "(?:<p(?:INTEGER|FLOAT|FRACTION)>[^<]+</p[A-Z]+>)";

    	Pattern[] pDURATION = new Pattern[1];
	// The lookbehind keeps "every 2 days" out, so a measure holding a time-unit tag becomes a
	// duration only when not preceded by every or each.
	pDURATION[0] = Pattern.compile(prefixForPhrase + 
				       "(?i)((?:\\b(?:for|until|over)\\s+(?:\\w+\\s+){0,3})?(?<!(?:every|each)\\s{1,10})<pMEASUR>(?:[^<]|</?p(?!MEASUR))+<pTIMEUNIT>.*?</pMEASUR>(?:\\s+period\\b)?|" + // durations
				       "for\\s+a\\s+<pTIMEUNIT>[^<]+</pTIMEUNIT>|" + // for a week
				       "(?:on|for)\\s+<pTIMEUNIT>days?</pTIMEUNIT>\\s+" + // day number (on day/for days
				       intnum + "(?:(?:\\s+|,|and|to)+" + intnum + ")*)" + 
				       postfixForPhrase);

	patterns.put("duration", pDURATION);

	//
	// dose
	//
	String dose = "(?:\\b(?:up-)?titrat(?:ed|ing)\\b[^:;]*?)?(?:<pINTEGER>[^<]+</pINTEGER>\\s+doses?\\s+of\\s+)?(?:\\bup\\s+to\\s+)?(?:\\bapproximately\\s+)?<pMEASUR>(?:[^<]|</?p(?!MEASUR))+<pUNIT>.*?</pMEASUR>(?:/dose)?(?:\\s+of\\s+body(?:\\s+weight|-surface\\s+area))?(?:(?:\\s+" + freq+ ")*\\s+(?:[^<]|<p(?!MEASUR))*?(?:divided\\s+into|in)\\s+<pINTEGER>[^<]+</pINTEGER>\\s+(?:doses|fractions))?(?:(?:\\s+"+ freq+ ")*\\s+by\\s+<pTIMEUNIT>[^<]+</pTIMEUNIT>\\s+<pINTEGER>[^<]+</pINTEGER>)?";
  
	Pattern[] pDOSE = new Pattern[1];
	// The optional tail joins two doses with "to a maximum", so a starting dose and its ceiling
	// form one tag.
	pDOSE[0] = 
	    Pattern.
	    compile(prefixForPhrase+"("+dose+"(?:(?:\\s+"+freq+")*\\s+to\\s+a\\s+maximum\\s+.*?"+dose+")?)"+postfixForPhrase);
	patterns.put("dose", pDOSE);
    
    }

    public String applyTextPatternsToPlainText(String text) {

        // Order matters: numbers first, time units before units, measures after both, and months
        // before dates.
        String[] toApply = {"pINTEGER", "pFLOAT", "pFRACTION", "pTIMEUNIT", "pUNIT",
			    "pMEASUR", "pMONTH", "pDATE"};
			    
	
	for(int i=0;i<toApply.length;i++) 
	    text = applyPatternToReplace(toApply[i], text);
	
	return text;
	
    }

    // wraps group 2 of every match in <tag>...</tag>, keeping groups 1 and 3 around it
    protected String applyPatternToReplace(String tag, String text) {
	
	// The tag must be a key in the table; otherwise get returns null and reading p.length throws
	// NullPointerException.
	Pattern[] p = patterns.get(tag);
	for(int i=0;i<p.length;i++) {
	    Matcher m = p[i].matcher(text);
	    // Each pattern runs on the text produced by the previous one; matches don't overlap, and
	    // the context characters consumed in groups 1 and 3 are written back unchanged.
	    text = m.replaceAll("$1<"+tag+">$2</"+tag+">$3");
	}
	return text;
    
    }
	

}
