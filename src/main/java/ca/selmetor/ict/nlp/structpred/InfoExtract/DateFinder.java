package ca.selmetor.ict.nlp.structpred.InfoExtract;

import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds English date expressions in a tokenized sentence and resolves them against a reference
 * date, which fills in what a mention leaves out (the year of "Jan 5", the day of a weekday,
 * "today", "yesterday", "tomorrow").
 *
 * Recognized forms, each optionally led by a weekday and a comma: "January 5 , 2009",
 * "Jan. 5th", "5 January 2009", "5th of January", "January 2009", "2009-01-05",
 * "1/5/2009", "1/5/09", "1/5", and a weekday alone.
 */
public class DateFinder {

	private static final Pattern DAY = Pattern.compile("(\\d{1,2})(st|nd|rd|th)?", Pattern.CASE_INSENSITIVE);
	private static final Pattern YEAR = Pattern.compile("(\\d{4})|'(\\d{2})");
	private static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
	private static final Pattern SLASH = Pattern.compile("(\\d{1,2})/(\\d{1,2})(/(\\d{4}|\\d{2}))?");

	private Calendar m_ref;
	private Map<String, Integer> m_months = new HashMap<String, Integer>();
	private Map<String, Integer> m_weekdays = new HashMap<String, Integer>();

	public DateFinder(Date ref) {
		m_ref = Calendar.getInstance();
		m_ref.setTime(ref);
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.ENGLISH);
		for (int i = 0; i < 12; ++i) {
			m_months.put(dfs.getMonths()[i].toLowerCase(), i);
			m_months.put(dfs.getShortMonths()[i].toLowerCase(), i);
		}
		m_months.put("sept", Calendar.SEPTEMBER);
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; ++i) {
			m_weekdays.put(dfs.getWeekdays()[i].toLowerCase(), i);
			m_weekdays.put(dfs.getShortWeekdays()[i].toLowerCase(), i);
		}
	}

	/**
	 * The maximal date spans of toks, left to right and not overlapping. Each label is the date
	 * the span names, and src is its tokens joined by single spaces.
	 */
	public List<SpanLabel<Date>> findAll(List<String> toks) {
		List<SpanLabel<Date>> toRet = new ArrayList<SpanLabel<Date>>();
		int i = 0;
		while (i < toks.size()) {
			int[] end = new int[1];
			Date d = match(toks, i, end);
			if (d == null) {
				++i;
				continue;
			}
			toRet.add(new SpanLabel<Date>(i, end[0], TokUtils.appendTokens(toks.subList(i, end[0] + 1), " "), d));
			i = end[0] + 1;
		}
		return toRet;
	}

	/**
	 * The longest date starting at toks[i]; its last token index goes to end[0].
	 */
	private Date match(List<String> toks, int i, int[] end) {
		Integer weekday = m_weekdays.get(word(toks, i));
		if (weekday != null) {
			int j = i + 1;
			if (",".equals(get(toks, j))) {
				++j;
			}
			Date d = matchDate(toks, j, end);
			if (d != null) {
				return d;
			}
			// A weekday alone names that day in the week starting at the reference date.
			Calendar c = (Calendar) m_ref.clone();
			while (c.get(Calendar.DAY_OF_WEEK) != weekday) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			end[0] = i;
			return c.getTime();
		}
		return matchDate(toks, i, end);
	}

	private Date matchDate(List<String> toks, int i, int[] end) {
		String tok = get(toks, i);
		if (tok == null) {
			return null;
		}
		String w = word(toks, i);
		if (w.equals("today") || w.equals("yesterday") || w.equals("tomorrow")) {
			Calendar c = (Calendar) m_ref.clone();
			c.add(Calendar.DAY_OF_MONTH, w.equals("today") ? 0 : (w.equals("yesterday") ? -1 : 1));
			end[0] = i;
			return c.getTime();
		}
		Matcher m = ISO.matcher(tok);
		if (m.matches()) {
			end[0] = i;
			return date(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
		}
		m = SLASH.matcher(tok);
		if (m.matches()) {
			end[0] = i;
			int year = m.group(4) == null ? m_ref.get(Calendar.YEAR) : year(m.group(4));
			return date(year, Integer.parseInt(m.group(1)) - 1, Integer.parseInt(m.group(2)));
		}
		Integer month = m_months.get(w);
		if (month != null) {
			// Month [day] [,] [year]
			int j = i;
			int day = 1;
			Integer d = day(get(toks, j + 1));
			if (d != null) {
				day = d;
				++j;
			}
			Date r = withYear(toks, j, month, day, end);
			if (d == null && end[0] == j) {
				// A month alone is not a date.
				return null;
			}
			return r;
		}
		Integer day = day(tok);
		if (day != null) {
			// day [of] Month [,] [year]
			int j = "of".equalsIgnoreCase(get(toks, i + 1)) ? i + 2 : i + 1;
			month = m_months.get(word(toks, j));
			if (month == null) {
				return null;
			}
			return withYear(toks, j, month, day, end);
		}
		return null;
	}

	/**
	 * The date of month and day, in the year of "[,] year" after position j if there is one, else
	 * the reference year; end[0] is set to the last token used.
	 */
	private Date withYear(List<String> toks, int j, int month, int day, int[] end) {
		int year = m_ref.get(Calendar.YEAR);
		int k = ",".equals(get(toks, j + 1)) ? j + 2 : j + 1;
		Integer y = yearTok(get(toks, k));
		if (y != null) {
			year = y;
			j = k;
		}
		end[0] = j;
		return date(year, month, day);
	}

	private static String get(List<String> toks, int i) {
		return i < toks.size() ? toks.get(i) : null;
	}

	/**
	 * Lower-cased token without a trailing period ("Jan." is "jan"), or "" past the end.
	 */
	private static String word(List<String> toks, int i) {
		String s = get(toks, i);
		if (s == null) {
			return "";
		}
		s = s.toLowerCase();
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	private static Integer day(String tok) {
		if (tok == null) {
			return null;
		}
		Matcher m = DAY.matcher(tok);
		if (!m.matches()) {
			return null;
		}
		int d = Integer.parseInt(m.group(1));
		return (d >= 1 && d <= 31) ? d : null;
	}

	private static Integer yearTok(String tok) {
		if (tok == null || !YEAR.matcher(tok).matches()) {
			return null;
		}
		return year(tok.startsWith("'") ? tok.substring(1) : tok);
	}

	/**
	 * Two-digit years are taken as 20yy.
	 */
	private static int year(String s) {
		int y = Integer.parseInt(s);
		return s.length() == 2 ? 2000 + y : y;
	}

	/**
	 * The date, or null for one that does not exist (like February 30).
	 */
	private static Date date(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.setLenient(false);
		c.set(year, month, day);
		try {
			return c.getTime();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
