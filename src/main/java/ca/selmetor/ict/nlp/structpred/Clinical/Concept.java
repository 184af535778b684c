package ca.selmetor.ict.nlp.structpred.Clinical;

import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An i2b2 concept annotation, one per line of a concept file:
 * c="chest pain" 12:3 12:4||t="problem". Sentences (lines) count from 1, tokens from 0, and both
 * token bounds are inclusive. The name of the label field (t, or e in the emotion files) is kept so
 * a concept prints back as the line it was read from.
 */
public class Concept implements Comparable<Concept> {
	static Pattern m_conPattern = Pattern.compile("^c=\"(.*)\" (\\d+):(\\d+) (\\d+):(\\d+)\\|\\|(\\w+)=\"(.*)\"$");

	public String str = "";
	public String label = "";
	public String attr = "t";
	public int lSent = -1;
	public int left = -1;
	public int rSent = -1;
	public int right = -1;

	/**
	 * A line that is not in concept form leaves the text and label empty, which ClinicalDoc reports.
	 */
	public Concept(String sLine) {
		Matcher m = m_conPattern.matcher(sLine.trim());
		if (m.matches()) {
			str = m.group(1);
			lSent = Integer.parseInt(m.group(2));
			left = Integer.parseInt(m.group(3));
			rSent = Integer.parseInt(m.group(4));
			right = Integer.parseInt(m.group(5));
			attr = m.group(6);
			label = m.group(7);
		}
	}

	public Concept(String sStr, String sLabel, int iSent, int iLeft, int iRight) {
		str = sStr;
		label = sLabel;
		lSent = iSent;
		rSent = iSent;
		left = iLeft;
		right = iRight;
	}

	/**
	 * Number of tokens covered.
	 */
	public int size() {
		return right - left + 1;
	}

	/**
	 * The same sentence and label with the text and token bounds dropped, for sentence-level
	 * scoring.
	 */
	public Concept boundaryLessVersion() {
		Concept c = new Concept("", label, lSent, 0, 0);
		c.attr = attr;
		return c;
	}

	@Override
	public String toString() {
		return String.format("c=\"%s\" %d:%d %d:%d||%s=\"%s\"", str, lSent, left, rSent, right, attr, label);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Concept))
			return false;
		return compareTo((Concept) obj) == 0;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Orders by position (sentence, left, right sentence, right), then label and text.
	 */
	@Override
	public int compareTo(Concept o) {
		int iComp = Integer.compare(lSent, o.lSent);
		if (iComp == 0) iComp = Integer.compare(left, o.left);
		if (iComp == 0) iComp = Integer.compare(rSent, o.rSent);
		if (iComp == 0) iComp = Integer.compare(right, o.right);
		if (iComp == 0) iComp = label.compareTo(o.label);
		if (iComp == 0) iComp = attr.compareTo(o.attr);
		if (iComp == 0) iComp = str.compareTo(o.str);
		return iComp;
	}

	/**
	 * BIO tags for the tokens: B-label on a concept's first token, I-label on the rest, O elsewhere.
	 * A null collection gives all O.
	 */
	public static List<String> project(Collection<Concept> concepts, List<String> lsTxt) {
		List<String> lsTags = new ArrayList<String>(Collections.nCopies(lsTxt.size(), "O"));
		if (concepts != null) {
			for (Concept c : concepts) {
				lsTags.set(c.left, "B-" + c.label);
				for (int i = c.left + 1; i <= c.right; i++)
					lsTags.set(i, "I-" + c.label);
			}
		}
		return lsTags;
	}

	/**
	 * The inverse of project: reads the concepts off BIO tags (B- or B_ prefixes). An I tag with no
	 * open concept of its label starts a new one. The text is lowercased, as in i2b2 concept files.
	 */
	public static Set<Concept> extract(int iSent, List<String> lsWords, List<String> lsTags) {
		Set<Concept> concepts = new HashSet<Concept>();
		int iStart = -1;
		String sOpen = null;
		for (int i = 0; i <= lsTags.size(); i++) {
			String sTag = i < lsTags.size() ? lsTags.get(i) : "O";
			boolean bInside = sTag.startsWith("I-") || sTag.startsWith("I_");
			if (sOpen != null && !(bInside && sTag.substring(2).equals(sOpen))) {
				concepts.add(new Concept(TokUtils.appendTokens(lsWords.subList(iStart, i), " ").toLowerCase(),
						sOpen, iSent, iStart, i - 1));
				sOpen = null;
			}
			if (sOpen == null && (bInside || sTag.startsWith("B-") || sTag.startsWith("B_"))) {
				sOpen = sTag.substring(2);
				iStart = i;
			}
		}
		return concepts;
	}

	/**
	 * The sentence as HTML with each concept bracketed and its label in subscript.
	 */
	public static String visualizeConceptSet(List<String> lsWords, Set<Concept> concepts) {
		List<Concept> lCons = new ArrayList<Concept>(new TreeSet<Concept>(concepts));
		StringBuilder sb = new StringBuilder();
		int iCon = 0;
		for (int i = 0; i < lsWords.size(); i++) {
			if (sb.length() > 0) sb.append(" ");
			while (iCon < lCons.size() && lCons.get(iCon).left == i) {
				sb.append("[");
				iCon++;
			}
			sb.append(lsWords.get(i));
			for (Concept c : lCons)
				if (c.right == i)
					sb.append("]<sub>").append(c.label).append("</sub>");
		}
		sb.append("<br>");
		return sb.toString();
	}

	public static String compareConceptSets(List<String> lsWords, Set<Concept> gold, Set<Concept> resp) {
		return compareConceptSetsAnot(Collections.singletonList(lsWords), gold, resp,
				new ArrayList<List<SpanLabel<String>>>());
	}

	/**
	 * An HTML table: one row per input row (words, then aux tags), one per aux span map, then the
	 * gold and the response concepts. Concepts found in both sets are green, gold only blue
	 * (missed) and response only red (false).
	 */
	public static String compareConceptSetsAnot(List<List<String>> llsInput, Set<Concept> gold, Set<Concept> resp,
			List<List<SpanLabel<String>>> auxSpans) {
		StringBuilder sb = new StringBuilder();
		sb.append("<table border=1>");
		for (List<String> lsRow : llsInput) {
			sb.append("<tr><td></td>");
			for (String sTok : lsRow)
				sb.append("<td>").append(sTok).append("</td>");
			sb.append("</tr>");
		}
		int iLen = llsInput.get(0).size();
		int iAux = 0;
		for (List<SpanLabel<String>> lSpans : auxSpans) {
			sb.append("<tr><td>aux" + iAux++ + "</td>");
			sb.append(SpanLabel.toHTML(llsInput.get(0), SpanLabel.mapToList(lSpans)));
			sb.append("</tr>");
		}
		sb.append("<tr><td>gold</td>").append(conceptRow(iLen, gold, resp, "#0000FF")).append("</tr>");
		sb.append("<tr><td>resp</td>").append(conceptRow(iLen, resp, gold, "#FF0000")).append("</tr>");
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * Table cells for one concept set; a concept overlapping an earlier one of the same set is left
	 * out of the row.
	 */
	private static String conceptRow(int iLen, Set<Concept> cons, Set<Concept> other, String sMissColor) {
		StringBuilder sb = new StringBuilder();
		int iLast = 0;
		for (Concept c : new TreeSet<Concept>(cons)) {
			if (c.left < iLast) continue;
			if (c.left > iLast)
				sb.append(String.format("<td colspan=%d></td>", c.left - iLast));
			sb.append(String.format("<td bgcolor=\"%s\" colspan=%d>%s</td>", other.contains(c) ? "#00FF00" : sMissColor,
					c.right + 1 - c.left, c.label));
			iLast = c.right + 1;
		}
		if (iLen > iLast)
			sb.append(String.format("<td colspan=%d></td>", iLen - iLast));
		return sb.toString();
	}
}
