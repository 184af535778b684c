/*
 * Parses fixed blocks of LINES lines. The first line of a block is an integer index, and the
 * second and fourth lines have their HTML tags stripped to give the two sentences. All lines are
 * kept for printing. ReadFromFile walks a UTF-8 file lazily in such blocks and prefetches the next
 * block so hasNext can answer without reading.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sentence pair read from a block of HTML-marked-up lines.
 * 
 */
public class HtmlSentPair {

	String[] rgsLines;
	String sPort;
	String sRev;
	int iIndex;
	public static final int LINES = 5;
	
	public HtmlSentPair(String[] rgsLines) {
		// Throws NumberFormatException if the first line is not an integer. The array needs at
		// least four elements.
		iIndex = Integer.parseInt(rgsLines[0]);
		sPort = stripHtml(rgsLines[1]);
		sRev = stripHtml(rgsLines[3]);
		this.rgsLines = rgsLines;
	}

	private String stripHtml(String string) {
		StringBuilder sb = new StringBuilder();
		// Drops everything from a '<' through the next '>', without nesting or escaping. Example:
		// "a <b>x</b> c" becomes "a x c", and an unclosed '<' drops the rest of the line.
		boolean inTag = false;
		for (char c: string.toCharArray()) {
			if (!inTag) {
				if (c == '<') {
					inTag = true;
				} else {
					sb.append(c);
				}
			} else if (c == '>') {
				inTag = false;
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean bFirst = true;
		for (String s: rgsLines) {
			// The first line, the index, is skipped. Every later line is followed by the platform
			// line separator.
			if (bFirst) {
				bFirst = false;
			} else {
				sb.append(s);
				sb.append(String.format("%n"));				
			}
		}
		return sb.toString();
	}

	public static Iterable<HtmlSentPair> ReadFromFile(final String sFile) {
		return new Iterable<HtmlSentPair>() {

			@Override
			public Iterator<HtmlSentPair> iterator() {
				return new Iterator<HtmlSentPair>() {
					
					// Each call to iterator() opens a new FileEnum, so every iteration rereads the
					// file from the start.
					Iterator<String> m_fe = new FileEnum(sFile, "UTF8").iterator();
					List<String> m_lines = new ArrayList<String>(LINES);
					{
						// Prefetches the first block. Lines for which next returns null are not
						// added, and a block with fewer than LINES lines ends the iteration,
						// dropping any partial tail.
						for (int i = 0; i < LINES; ++i) {
							String sLine = m_fe.next();
							if (sLine != null)
								m_lines.add(sLine);
						}
						if (m_lines.size() < LINES)
							m_lines = null;
					}

					@Override
					public boolean hasNext() {
						return m_lines != null;
					}

					@Override
					public HtmlSentPair next() {
						// Once exhausted, next returns null rather than throwing.
						HtmlSentPair h = null;
						if (m_lines != null) {
							h = new HtmlSentPair(m_lines.toArray(new String[0]));
							// Refills the prefetch buffer in the same way as the initializer
							// before returning the current pair.
							m_lines = new ArrayList<String>(LINES);
							for (int i = 0; i < LINES; ++i) {
								String sLine = m_fe.next();
								if (sLine != null)
									m_lines.add(sLine);
							}
							if (m_lines.size() < LINES)
								m_lines = null;
						}
						return h;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
					
				};
			}
		};
	}
	
}
