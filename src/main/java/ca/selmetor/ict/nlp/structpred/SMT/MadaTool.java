package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.List;

public class MadaTool {

	String m_tokInd = "+";

	public boolean isPrefix(String sTok) {
		assert(!sTok.contains(" "));
		// A lone "+" is neither prefix nor suffix. "@@LAT@@" tokens are never affixes.
		return (sTok.endsWith(m_tokInd) && sTok.length() > 1) && ! sTok.startsWith("@@LAT@@");
	}

	public boolean isSuffix(String sTok) {
		assert(!sTok.contains(" "));
		return (sTok.startsWith(m_tokInd) && sTok.length() > 1) && ! sTok.startsWith("@@LAT@@");
	}

	private boolean isInternal(String sTok) {
		assert(!sTok.contains(" "));
		// Needs markers at both ends and a body, so "++" is not internal.
		return sTok.endsWith(m_tokInd) && sTok.startsWith(m_tokInd) && sTok.length() > 2;
	}
	
	
	/**
	 * Groups Arabic segmented token string into <b>desegmentable units</b>.
	 * Note that {@link #simpleDetok(String) simpleDetok} will operate over
	 * desegmentable units, not just tokens.<br>
	 * Algorithm:
	 * <ol>
	 * <li>the end-of-segment '+' indicates concatenation to next segment
	 * forward;
	 * <li>the start-of-segment '+' indicates concatenation to previous segment
	 * backward;
	 * <li>tokens starting with '@@LAT@@' are never treated as affixes.
	 * </ol>
	 * 
	 * @param sSegLine
	 *            a whitespace-tokenized segmented line
	 * @return the desegmentable units of the line
	 */
	public List<String> desegmentables(String sSegLine) {
		List<String> lsSeg = new ArrayList<String>();
		StringBuilder sbTok = new StringBuilder();
		// True means the buffered unit is complete, so the next non-suffix token starts a new one.
		boolean bFlush = true;
		for (String sTok : TokUtils.whiteSpaceTokenize(sSegLine)) {
			// Suffixes always join the current unit, even at the start of the line.
			if (isSuffix(sTok)) {
				if (sbTok.length() > 0)
					sbTok.append(" ");
				sbTok.append(sTok);
				bFlush = true;
			} else {
				if (bFlush && sbTok.length() > 0) {
					lsSeg.add(sbTok.toString());
					sbTok = new StringBuilder();
				}
				if (isPrefix(sTok)) {
					if (sbTok.length() > 0)
						sbTok.append(" ");
					sbTok.append(sTok);
					bFlush = false;
				} else {
					if (sbTok.length() > 0)
						sbTok.append(" ");
					sbTok.append(sTok);
					bFlush = true;
				}
			}
			// An internal token first joins as a suffix and is then kept open. "al+ +x+ y" becomes
			// a single unit.
			if (isInternal(sTok))
				bFlush = false;
		}
		if (sbTok.length() > 0)
			lsSeg.add(sbTok.toString());
		// "w+ ktb +hA z" gives ["w+ ktb +hA", "z"].
		return lsSeg;
	}

	/**
	 * Concatenates desegmentable prefixes and suffixes that comprise a single
	 * word, stripping the attachment markers.
	 * 
	 * @param sWord
	 *            a single word comprised of one or more desegmentable units
	 *            (tokens stitched with {@link #m_tokInd +} to indicate left or
	 *            right attachment).
	 * @return the word string with internal spacing removed and attachment
	 *         markers stripped.
	 */
	public String simpleDetok(String sWord) {
		StringBuilder sb = new StringBuilder();
		for (String sTok : TokUtils.whiteSpaceTokenize(sWord)) {
			if (isInternal(sTok)) {
				// Strips both markers, so "w+ ktb +hA" detokenizes to "wktbhA". "@@LAT@@" tokens
				// are appended unchanged.
				sb.append(sTok.substring(1, sTok.length() - 1));
			} else if (isPrefix(sTok)) {
				sb.append(sTok.substring(0, sTok.length() - 1));
			} else if (isSuffix(sTok)) {
				sb.append(sTok.substring(1, sTok.length()));
			} else {
				sb.append(sTok);
			}
		}
		return sb.toString();
	}
}
