/*
 * Checks that DateFinder, given a reference date, returns maximal token spans with inclusive
 * bounds and fills in whatever a mention leaves out from that reference.
 */
package ca.selmetor.ict.nlp.structpred.InfoExtract;

import static org.junit.Assert.assertEquals;

import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class DateFinderTest {

	/** Spans are maximal, and what a mention leaves out comes from the reference date. */
	@Test
	public void resolvesAgainstReference() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		DateFinder finder = new DateFinder(f.parse("2009-01-01")); // a Thursday
		List<String> toks = Arrays.asList("On Monday , March 3rd we met , on Friday , and on 2/30 , 1/5/10 , Sept 2008 or yesterday .".split(" "));
		List<String> found = new ArrayList<String>();
		for (SpanLabel<Date> sl : finder.findAll(toks)) {
			found.add(sl.left() + "-" + sl.right() + ":" + sl.src() + "=" + f.format(sl.label()));
		}
		// With the reference on Thursday 2009-01-01, "Friday" resolves to the next day and
		// "yesterday" to 2008-12-31. "Sept 2008" resolves to the first of the month and "1/5/10"
		// reads as month/day/year. "2/30" yields no span, and "Monday , March 3rd" covers tokens 1
		// to 4.
		assertEquals(Arrays.asList("1-4:Monday , March 3rd=2009-03-03", "9-9:Friday=2009-01-02",
				"15-15:1/5/10=2010-01-05", "17-18:Sept 2008=2008-09-01", "20-20:yesterday=2008-12-31"), found);
	}
}
