/*
 * Reads one clinical narrative annotation file, made of a text block of one sentence per line and
 * a tag block of events, time expressions and temporal links, into token-indexed objects, and
 * writes it back as XML or as a dot graph. Each Sentence maps absolute character offsets to
 * space-separated tokens, so Extent parsing can turn annotation offsets into sentence and token
 * positions, and the xml methods can turn them back. Document keeps its extents in three indexes
 * (by id, by sentence, and by a sentence/token signature) that are filled only through addEvent
 * and addTimex. Text must be read before tags, and a link's extents must exist before the link is
 * parsed. Candidate-link generation and the SimpleTimeGraph-based minimize, stripContradictions
 * and takeClosure then work on the stored link list.
 */
package ca.selmetor.ict.nlp.structpred.ClinicalTime;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Represents a single clinical temporal relation document, with its text, events, time expressions, & temporal relations</p>
 * <p>Allows for manipulation of the event graph to enforce consistency & completeness constraints</p>
 */
public class Document
{
	// the extents grouped by sentence (so i can quickly lookup the extents in a line)
	// double for loops are nice, you can create the pairwise candidates then.
	List<List<Extent>> m_extentsBySentence;
	/**
	 * Filled by addEvent and addTimex, and also by getExtent when it makes an admission or
	 * discharge SecTime on demand, so TLINK ids can be resolved through it.
	 */
	Map<String, Extent> m_idToExtent;
	
	/**
	 * Describes a word in the middle of a sentence
	 */
	public static class Word
	{
		String m_str;
		/**
		 * Absolute character offset within the whole document, not within the sentence; the word
		 * ends just before m_characterOffset + m_length, so "was" at offset 4 prints as was(4-7).
		 */
		int m_characterOffset;
		int m_length;
		
		Word(String str, int iCharOffset, int iLength)
		{
			m_str = str;
			m_characterOffset = iCharOffset;
			m_length = iLength;
		}
		
		public String toString()
		{
			return m_str + "(" + m_characterOffset + "-" + (m_characterOffset + m_length) + ")"; 
		}
		public String str() {
			return m_str;
		}
	}
	
	/**
	 * Describes an individual sentence; has indices for converting a character index back to a token or vice-versa
	 * 
	 */
	public static class Sentence
	{
		String m_str;
		List<Word> m_words;
		/**
		 * Both maps are keyed by absolute document offsets: the start map by the first character
		 * of each token, the end map by the position just past its last character, and each value
		 * is the token index.
		 */
		Map<Integer, Integer> m_charToTokStart;
		Map<Integer, Integer> m_charToTokEnd;
		int m_characterOffset;
		int m_charactrLength;
		
		/**
		 * iCharCounter is this sentence's first absolute offset; for example, at offset 1 the line
		 * "Pt was seen" gives tokens Pt(1-3), was(4-7) and seen(8-12), with start keys 1, 4, 8 and
		 * end keys 3, 7, 12.
		 */
		public Sentence(int iCharCounter, String sLine)
		{
			m_str = sLine;
			m_words = new ArrayList<Word>();
			m_charToTokStart = new TreeMap<Integer, Integer>();
			m_charToTokEnd = new TreeMap<Integer, Integer>();
			m_characterOffset = iCharCounter;
			m_charactrLength = sLine.length();
			
			// An empty line leaves the sentence with no tokens, so every offset lookup in it
			// returns -1.
			int iStart = 0;
			while (iStart < sLine.length()) {
				int iEnd = sLine.indexOf(' ', iStart);
				if (iEnd < 0) iEnd = sLine.length();
				String sWord = sLine.substring(iStart, iEnd);
				int charLoc = iCharCounter+iStart;
				
				// Token index is the current list size, so the index recorded in both maps equals
				// the position the word is about to take in m_words.
				m_charToTokStart.put(charLoc, m_words.size());
				m_charToTokEnd.put(iCharCounter+iEnd, m_words.size());
				
				//TODO: make it so if there are multiple spaces in a row, they count as 1 char
				// not sure how to do this without losing the offset machines though...
				m_words.add(new Word(sWord, charLoc, sWord.length()));
			
				// Moving past the token and then skipping every following space means a run of
				// spaces is absorbed rather than producing empty tokens in the middle of the line.
				iStart = iEnd;
				
				while (iStart < sLine.length() && sLine.charAt(iStart) == ' ')
					iStart++;
				// A single separating space leaves iStart at iEnd + 1; any other gap before more
				// text means several spaces were skipped, which is only reported, and the offsets
				// still count every space.
				if (!(iStart >= sLine.length() || iStart == iEnd + 1)) {
					System.err.println("Warning: handling multiple spaces in '" + sLine + "'");
				}
				assert iStart >= sLine.length() || sLine.charAt(iStart) != ' ' : 
					"Error parsing clinical sentence: two spaces in a row?";
			}
		}
		
		public String toString()
		{
			return m_words.toString();
		}

		public int chararcterLength() {
			return m_charactrLength;
		}

		/**
		 * Matches only exact token starts; an offset in the middle of a word gives -1, which
		 * Extent's constructor treats as a cue to retry one character off.
		 */
		public int charToStartTok(int iStart) {
			Integer tok = m_charToTokStart.get(iStart);
			if (tok != null) return tok;
			return -1;
		}
		
		public int charToEndTok(int iEnd) {
			Integer tok =  m_charToTokEnd.get(iEnd);
			if (tok != null) return tok;
			return -1;
			
		}
		
		public String str() {
			return m_str;
		}

		public int tokToStartChar(int iStart) {
			return m_words.get(iStart).m_characterOffset;
		}
		
		/**
		 * Returns an exclusive end, the same key form used in m_charToTokEnd, so
		 * charToEndTok(tokToEndChar(i)) gives back i.
		 */
		public int tokToEndChar(int iEnd) {
			Word w = m_words.get(iEnd);
			return w.m_characterOffset + w.str().length();
		}
		
	}

	/**
	 * Holds one line of an .extent attribute file: a location written as sentence:token
	 * sentence:token with 1-based sentence numbers, plus any number of ||MM...="value" pairs.
	 */
	public static class ExtentAttribute {
		/**
		 * Groups 1 and 2 are the start sentence and token, groups 3 and 4 the end sentence and
		 * token; only the start sentence is kept, so the end is assumed to be in the same
		 * sentence.
		 */
		private static final Pattern _locPattern = Pattern.compile("[A-Z]+=\\\"[^\\\"]*\\\" ([0-9]+):([0-9]+) ([0-9]+):([0-9]+)");
		/**
		 * Only attribute names beginning with MM are collected; a repeated name keeps the last
		 * value seen.
		 */
		private static final Pattern _attPattern = Pattern.compile("\\|\\|(MM\\w+)=\\\"([^\\\"]*)\\\"");
		public final int sentId;
		public final int startTok;
		public final int endTok;
		public final Map<String, String> attributes = new HashMap<String, String>();
		
		public ExtentAttribute(String sLine) {
			Matcher m = _locPattern.matcher(sLine);
			boolean found = m.find();
			assert found : "Error parsing " + sLine;
			// Converted to zero-based so it lines up with the Document's sentence list and with
			// Extent.sig.
			sentId = Integer.parseInt(m.group(1)) - 1;
			startTok = Integer.parseInt(m.group(2));
			endTok = Integer.parseInt(m.group(4));
			
			m = _attPattern.matcher(sLine);
			while (m.find()) {
				attributes.put(m.group(1), m.group(2));
			}
		}
	
	}
		
	// Represents an adjacent set of words, comprised of Word indices, within the middle of a sentence.
	public static abstract class Extent implements Comparable<Extent> {
		private static final String _match = "id=\\\"(.*)\\\" start=\\\"(.*)\\\" end=\\\"(.*)\\\" text=\\\"([^\\\"]*)\\\"";
		private static final Pattern _pattern = Pattern.compile("id=\\\"(.*)\\\" start=\\\"(.*)\\\" end=\\\"(.*)\\\" text=\\\"([^\\\"]*)\\\"");
		String m_id;
		int m_sentId;
		int m_startTok;
		int m_endTok;
		String m_text;
		
		/**
		 * Signature such as "2:3-5" for zero-based sentence 2, tokens 3 to 5; used as the key of
		 * Document.m_sigToExtent.
		 */
		public static String sig(int sent, int startTok, int endTok) {
			return String.format("%s:%s-%s", sent, startTok, endTok);

		}
		
		/**
		 * offsets must hold each sentence's first character offset in ascending order, parallel to
		 * sentences, as built while reading the text block; a tag that cannot be parsed or located
		 * ends the process.
		 */
		public Extent(String sLine, List<Integer> offsets, List<Sentence> sentences)
		{
			Matcher m = _pattern.matcher(sLine);
			if (!m.find() || m.groupCount() != 4) {
				System.err.println("ERROR: could not parse tag");
				System.err.println(sLine);
				System.exit(1);
			}

			if (m.group(1).isEmpty() || m.group(2).isEmpty() || m.group(3).isEmpty() || m.group(4).isEmpty()) {
				System.err.println("ERROR: empty field");
				System.err.println(sLine);
				System.exit(1);				
			}
					
			m_id = m.group(1);
			int iStart = Integer.parseInt(m.group(2));
			int iEnd = Integer.parseInt(m.group(3));
			m_text = m.group(4);
					
			// the sentence containing the start offset
			m_sentId = Collections.binarySearch(offsets, iStart);
			// A negative binary search result is -(insertion point) - 1, so this gives insertion
			// point - 1, the last sentence starting before iStart; for offsets [1, 13, 30] and
			// iStart 20, the search returns -3 and the sentence is 1.
			if (m_sentId < 0) m_sentId = -m_sentId -2;
			
			// The end offset is looked up only in the start's sentence, so an extent whose end
			// lies in a later sentence gets -1 there.
			Sentence sent = sentences.get(m_sentId);
			m_startTok = sent.charToStartTok(iStart);
			m_endTok = sent.charToEndTok(iEnd);
			
			// Only the side that failed is moved: first one character left, and then two to the
			// right of that, which is one right of the given offset, before giving up.
			if (m_startTok == -1 || m_endTok == -1) {
				System.err.println("Warning: could not find " + sLine + " in sentence " + sent);
				System.err.println("Warning: Trying one lower");
				if (m_startTok == -1) iStart--;
				if (m_endTok == -1) iEnd--;
				m_startTok = sent.charToStartTok(iStart);
				m_endTok = sent.charToEndTok(iEnd);
				if (m_startTok == -1 || m_endTok == -1) {
					System.err.println("Warning: still could not find " + sLine + " in sentence " + sent);
					System.err.println("Warning: Trying one higher");
					if (m_startTok == -1) iStart+=2;
					if (m_endTok == -1) iEnd+=2;
					m_startTok = sent.charToStartTok(iStart);
					m_endTok = sent.charToEndTok(iEnd);
					if (m_startTok == -1 || m_endTok == -1) {
						System.err.println("ERROR: could not find " + sLine + " in sentence " + sent);
						System.exit(1);
					}
				}
			}
		}

		// only to be used by the SecTime subclass!
		public Extent(String sId, String sText) {
			m_id = sId;
			m_text = sText;
			// Position -1 marks an extent with no place in the text; it sorts before every
			// positioned extent and must not be passed to extentXml.
			m_sentId = -1;
			m_startTok = -1;
			m_endTok = -1;
		}
		
		public int sentId() {
			return m_sentId;
		}
			
		public String id() {
			return m_id;
		}
		
		public String text() {
			return m_text;
		}
		
		public int startTok() {
			return m_startTok;
		}
	
		public int endTok() {
			return m_endTok;
		}
		
		public abstract String type();
		
		public abstract String className();
		
		public abstract String classSpecificString();
		
		
		/**
		 * Renders sentence numbers 1-based and leaves out the id; equals and hashCode rely on this
		 * string, so two extents with the same class, text, span and attributes are equal even if
		 * their ids differ.
		 */
		public String toString() {
			return className() + "=\"" + text() + "\" " + (m_sentId + 1) + ":" + m_startTok + " " + (m_sentId + 1) + ":" + m_endTok 
					+ "||type=\"" + type() + "\"" +
					classSpecificString(); 
		}

		/**
		 * Creates the XML-specific portion of an Extent's string, with id, start, end, and text
		 * (Note: these are character start not tok start!)
		 * @param s The sentence that this xml should appear in
		 */
		public String extentXml(Sentence s) {
			// Turns token indices back into absolute character offsets through the given sentence,
			// so s must be the sentence at index m_sentId.
			return String.format("id=\"%s\" start=\"%s\" end=\"%s\" text=\"%s\"", m_id, s.tokToStartChar(m_startTok), s.tokToEndChar(m_endTok), text());				
		}

		
		/**
		 * Orders by sentence, then start token, then end token, with the id breaking ties; this is
		 * document order and is used to sort candidates and to normalize links.
		 */
		@Override
		public int compareTo(Extent o) {
			if (sentId() != o.sentId())
				return sentId() - o.sentId();
			if (startTok() != o.startTok())
				return startTok() - o.startTok();
			if (endTok() != o.endTok())
				return endTok() - o.endTok();
			return id().compareTo(o.id());
		}
		
		/**
		 * Compares rendered strings, which leave out the id, whereas compareTo does use the id.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Extent) {
				Extent o = (Extent)obj;
				return toString().equals(o.toString());
			}
			else
				return false;
		}
		
		@Override
		public int hashCode() {
			return toString().hashCode();
		}
		
	}
	
	// Represents an Extent that is also an event		
	public static class Event extends Extent {
		public enum Modality { FACTUAL, POSSIBLE, PROPOSED, CONDITIONAL };
		public enum Polarity { POS, NEG };
		public enum Type { PROBLEM, TREATMENT, OCCURRENCE, TEST, CLINICAL_DEPT, EVIDENTIAL };

		private static final Pattern p_type = Pattern.compile("type=\\\"([^ ]*)\\\"");
		private static final Pattern p_mod = Pattern.compile("modality=\\\"([^ ]*)\\\"");
		private static final Pattern p_pol = Pattern.compile("polarity=\\\"([^ ]*)\\\"");
		
		Modality m_mod;
		Polarity m_pol;
		Type m_type;
		
		/**
		 * Type may be empty and becomes null, but modality and polarity must each match one of
		 * their enum names, or valueOf throws IllegalArgumentException.
		 */
		public Event(String sLine, List<Integer> offsets, List<Sentence> sentences)
		{
			super(sLine, offsets, sentences);
			
			Matcher m = p_type.matcher(sLine);
			m.find();
			String sType = m.group(1);
			// An empty type is kept as null; type() then returns "", so two untyped events still
			// compare equal by type in the candidate filter.
			if (sType.isEmpty()) {
				m_type = null;
				System.err.println("Warning: Empty type " + sLine);
			}
			else
				m_type = Type.valueOf(m.group(1));

			m = p_mod.matcher(sLine);
			m.find();
			m_mod = Modality.valueOf(m.group(1));

			m = p_pol.matcher(sLine);
			m.find();
			m_pol = Polarity.valueOf(m.group(1));
		}
				
		public String type() {
			if (m_type == null)
				return "";
			else
				return m_type.toString();
		}
		
		public String mod() {
			return m_mod.toString();
		}

		public String pol() {
			return m_pol.toString();
		}
		
		@Override
		public String className() {
			return "EVENT";
		}

		@Override
		public String classSpecificString() {
			return "||modality=\"" + m_mod + "\"||polarity=\"" + m_pol + "\"";
		}
		
		public String xml(Sentence s) {
			return String.format("<EVENT %s modality=\"%s\" polarity=\"%s\" type=\"%s\" />", extentXml(s), m_mod, m_pol, type());
			
		}

	}

	// Represents an Extent that is also an temporal expression
	public static class Timex extends Extent {
		public enum Type { DATE, DURATION, FREQUENCY, TIME };
		public enum Mod { NA, APPROX, START, END, MORE, MIDDLE, LESS };
		
		/**
		 * Unlike Event, an empty or unknown type here makes valueOf throw; val may hold spaces
		 * because its pattern stops only at a quote.
		 */
		public Timex(String sLine, List<Integer> offsets, List<Sentence> sentences)
		{
			super(sLine, offsets, sentences);
			
			Matcher m = p_type.matcher(sLine);
			m.find();
			m_type = Type.valueOf(m.group(1));

			m = p_mod.matcher(sLine);
			m.find();
			m_mod = Mod.valueOf(m.group(1));

			m = p_val.matcher(sLine);
			m.find();
			m_val = m.group(1);				
		}

		private static final Pattern p_type = Pattern.compile("type=\\\"([^ ]*)\\\"");
		private static final Pattern p_mod = Pattern.compile("mod=\\\"([^ ]*)\\\"");
		private static final Pattern p_val = Pattern.compile("val=\\\"([^\\\"]*)\\\"");
		
		Type m_type;
		Mod m_mod;
		String m_val;		
		
		public String type() {
			if (m_type == null)
				return "";
			else
				return m_type.toString();
		}
		
		public String className() {
			return "TIMEX3";
		}

		@Override
		public String classSpecificString() {
			return "||val=\"" + m_val + "\"||mod=\"" + m_mod + "\"";
		}

		public String xml(Sentence s) {

			return String.format("<TIMEX3 %s type=\"%s\" val=\"%s\" mod=\"%s\" />", extentXml(s), type(), m_val, m_mod);
		}

		public String val() {
			return m_val;
		}

		public String mod() {
			return m_mod.toString();
		}

	}

	// Represents the secial admission / discharge dates
	public static class SecTime extends Extent {
		public enum Type { ADMISSION, DISCHARGE };
		
		public SecTime(String sLine, List<Integer> offsets, List<Sentence> sentences) {
			super(sLine, offsets, sentences);

			Matcher m = p_type.matcher(sLine);
			m.find();
			m_type = Type.valueOf(m.group(1));

			m = p_dvalue.matcher(sLine);
			m.find();
			m_dvalue = m.group(1);		

		}

		/**
		 * Builds a SecTime with no text position and no dvalue; used by getExtent for the
		 * Admission and Discharge ids.
		 */
		public SecTime(String sId, String sText, Type type) {
			super(sId, sText);
			m_type = type;
		}

		private static final Pattern p_type = Pattern.compile("type=\\\"([^ ]*)\\\"");
		private static final Pattern p_dvalue = Pattern.compile("dvalue=\\\"([^ ]*)\\\"");

		Type m_type;
		String m_dvalue;		



		@Override
		public String type() {
			return m_type.toString();
		}

		@Override
		public String className() {
			return "SECTIME";
		}

		@Override
		public String classSpecificString() {
			return "||dvalue=\"" + m_dvalue + "\"";
		}

		public String xml(Sentence s) {
			return String.format("<SECTIME %s type=\"%s\" dvalue=\"%s\" />", extentXml(s), m_type, m_dvalue);
		}
	}

	// Represents an temporal link between two events
	public static class TLink {
		private static final Pattern p_id = Pattern.compile("id=\\\"([^ ]*)\\\"");
		private static final Pattern p_fromID = Pattern.compile("fromID=\\\"([^ ]*)\\\"");
		private static final Pattern p_toID = Pattern.compile("toID=\\\"([^ ]*)\\\"");
		private static final Pattern p_fromText = Pattern.compile("fromText=\\\"([^\\\"]*)\\\"");
		private static final Pattern p_toText = Pattern.compile("toText=\\\"([^\\\"]*)\\\"");
		private static final Pattern p_type = Pattern.compile("type=\\\"([^ ]*)\\\"");
		
		String m_id;
		Extent m_from;
		Extent m_to;
		Type m_type;
		
		/**
		 * Both ids are resolved through getExtent, so the events and time expressions the link
		 * names must already be added, apart from admission and discharge ids, which are created
		 * on demand.
		 */
		public TLink(String sLine, Document d)
		{
			Matcher m = p_id.matcher(sLine);
			m.find();
			m_id = m.group(1);

			m = p_fromID.matcher(sLine);
			m.find();
			String sFromID = m.group(1);
			m = p_toID.matcher(sLine);
			m.find();
			String sToID = m.group(1);

			// Extra checking for sanity -- making sure it's from & to the right event
			m = p_fromText.matcher(sLine);
			m.find();
			String sFromText = m.group(1);
			m = p_toText.matcher(sLine);
			m.find();
			String sToText = m.group(1);

			// With assertions enabled, the text on the link line must equal the resolved extent's
			// text, catching a link that points at the wrong id.
			m_from = d.getExtent(sFromID);
			assert m_from != null && m_from.text().equals(sFromText) : "Error with TLINK from " + sFromID;
			m_to = d.getExtent(sToID);
			assert m_to != null && m_to.text().equals(sToText) : "Error with TLINK to " + sToID;
			
			
			m = p_type.matcher(sLine);
			m.find();
			String sType = m.group(1);
			// An empty type becomes null and prints as ""; any name other than OVERLAP, BEFORE or
			// AFTER ends the process.
			if (sType.equals("AFTER")) {
				m_type = Type.valueOf(sType);
			} else if (sType.isEmpty()) {
				System.err.println("Warning: Empty type " + sLine);				
				m_type = null;
			} else {
				try {
					m_type = Type.valueOf(sType);
				} catch (IllegalArgumentException e) {
					System.err.println("Error parsing TLINK type " + sType);
					System.exit(1);
				}
			}
		}

		// builds a link directly from two extents; an empty relation leaves the type unset
		public TLink(String sId, Extent from, Extent to, String sRel) {
			m_id = sId;
			m_from = from;
			m_to = to;				
			m_type = sRel.isEmpty() ? null : Type.valueOf(sRel);			
		}

		public String type() {
			if (m_type != null)
				return m_type.toString();
			else
				return "";
		}
		
		public enum Type { OVERLAP, BEFORE, AFTER };

		public String xml() {
			return String.format("<TLINK id=\"%s\" fromID=\"%s\" fromText=\"%s\" toID=\"%s\" toText=\"%s\" type=\"%s\" />", m_id, m_from.id(), m_from.text(), m_to.id(), m_to.text(), type());
		}

		public String id() {
			return m_id;
		}

		public Extent to() {
			return m_to;
		}

		public Extent from() {
			return m_from;
		}
		
		public String toString() {
			return String.format("TLINK from %s(%s-%s) to %s(%s-%s)||%s",
				from().id(), from().startTok(), from().endTok(), to().id(), to().startTok(), to().endTok(), type());
		}

		/**
		 * Swaps the ends so that from precedes to in Extent order, flipping BEFORE and AFTER to
		 * keep the meaning; for example, B AFTER A with B later becomes A BEFORE B, while OVERLAP
		 * and an unset type stay as they are.
		 */
		public void normalize() {
			// Links whose id starts with SECTIME keep the direction they were given.
			if (m_id.startsWith("SECTIME")) return;

			if (from().compareTo(to()) > 0) {
				Extent tmp = m_from;
				m_from = m_to;
				m_to = tmp;
				if (m_type == Type.AFTER)
					m_type = Type.BEFORE;
				else if (m_type == Type.BEFORE)
					m_type = Type.AFTER;
			}
		}
		
		public static String sig(TLink link) {
			return sig(link.from(), link.to());
		}
		
		/**
		 * Direction matters: sig(a, b) and sig(b, a) differ.
		 */
		public static String sig(Extent from, Extent to) {
			return from.id() + "||" + to.id();
		}

		/**
		 * Same line form as Extent.toString for both ends with 1-based sentence numbers, so equal
		 * links render the same line; hashCode uses it.
		 */
		public String dotTlink() {
			final String sDot = String.format("%s=\"%s\" %s:%s %s:%s||%s=\"%s\" %s:%s %s:%s||type=\"%s\"", 
					m_from.className(), m_from.text(),  
					m_from.sentId()+1, m_from.startTok(), m_from.sentId()+1, m_from.endTok(), 
					m_to.className(), m_to.text(), m_to.sentId()+1, m_to.startTok(), m_to.sentId()+1, m_to.endTok(),
					type());
			return sDot;
		}


		/**
		 * Two links are equal when they share from id, to id and type, whatever their own ids;
		 * minimize and stripContradictions rely on this when calling contains.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TLink) {
				TLink o = (TLink) obj;
				return from().id().equals(o.from().id()) && to().id().equals(o.to().id())
						&& type().equals(o.type());
			} else
				return false;
		}
		
		@Override
		public int hashCode() {
			return dotTlink().hashCode();
		}

		/**
		 * Because && binds tighter than ||, this is true when the id starts with SECTIME in any
		 * case, or when an event in one of the first five sentences links to the admission or
		 * discharge id.
		 */
		public boolean isSectime(Document d) {
			return id().toUpperCase().startsWith("SECTIME") 
					|| (from() instanceof Event
					&& (to().id().equals(d.admissionID()) 
					|| to().id().equals(d.dischargeID()))) && from().sentId() < 5;
		}
	}







	String m_name;
	/**
	 * Keyed by Extent.sig; a later extent with the same span replaces an earlier one here but not
	 * in the other indexes.
	 */
	Map<String, Extent> m_sigToExtent = new HashMap<String, Extent>();
	/**
	 * Built once by idToAttribute and then reused.
	 */
	Map<String, ExtentAttribute> m_idToAttribute = null;
    /**
     * Built once by extentsInOrder and not updated by later addEvent or addTimex calls.
     */
    IVocab<Extent> m_extentsInOrder = null;
    String m_admissionID = null;
    String m_dischargeID = null;	

	// which part of the input file is being read
	private enum Mode { TAG, TXT, OTHER };

	public String name() {
		return m_name;
	}
	
	/**
	 * Reads the file only on the first call; later calls return the cached map and ignore sAtDir.
	 * Each line is matched to an extent by span, so extents must be added first.
	 */
	public Map<String, ExtentAttribute> idToAttribute(String sAtDir) {
		if (m_idToAttribute == null) {
			m_idToAttribute = new HashMap<String, ExtentAttribute>();
			// The file is named after the document plus ".extent", for example "12.xml.extent" for
			// a document named "12.xml".
			for (String sLine : new FileEnum(new File(sAtDir, name() + ".extent").getPath())) {
				ExtentAttribute a = new ExtentAttribute(sLine);
				Extent e = m_sigToExtent.get(Extent.sig(a.sentId, a.startTok, a.endTok));
				assert e != null : "Could not find matching extent for " + Extent.sig(a.sentId, a.startTok, a.endTok);
				m_idToAttribute.put(e.id(), a);								
			}			
		}
		return m_idToAttribute;		
	}

	/**
	 * -1 means not yet computed; after the first call it holds a sentence index or length().
	 */
	int m_hospitalCourseLine = -1;
	public int getHospitalCourseLine() {
		if (m_hospitalCourseLine == -1) {
			List<String> sents = sentences();
			List<HospitalCourseLine> lines = new ArrayList<HospitalCourseLine>();
			for (int i = 0; i < sents.size(); i++) {
				String sent = sents.get(i);
				// Matches "hospital" and "course" in any case, with zero or more spaces between
				// them, anywhere in the sentence.
				if (sent.toLowerCase().matches(".*hospital[ ]*course.*")) {
					lines.add(new HospitalCourseLine(i, sent.length()));
				}
			}
			if (lines.isEmpty()) {
				System.err.println("Warning: found no hospital course line for " + name());
				m_hospitalCourseLine = length();
			}
			else {
				// HospitalCourseLine orders by sentence length and then index, so the shortest
				// matching sentence wins; "hospital course :" of length 17 at sentence 10 beats a
				// longer sentence mentioning it at sentence 3.
				m_hospitalCourseLine = Collections.min(lines).m_lineNo;
			}
		}
		return m_hospitalCourseLine;
	}

	/**
	 * An admission or discharge time expression is one that begins its sentence right after a line
	 * matching "ADMISSION DATE :" or "DISCHARGE DATE :"; the first such expression in list order
	 * wins.
	 */
	private void findAdmisDischargeStrings() {
		List<String> sentences = sentences();
		for (Timex t : timexes()) {
			int iPrevLine = t.sentId()-1;
			String sLine = sentences.get(t.sentId());
			// Checking that the sentence starts with the expression's text keeps dates elsewhere
			// in the line from being chosen.
			if (sLine.startsWith(t.text())) {
				if (m_admissionID == null 
						&& iPrevLine >= 0 && sentences.get(iPrevLine).toUpperCase().matches("ADMISSION DATE[ ]*:.*")) {
					m_admissionID = t.id();
				}
				if (m_dischargeID == null 
						&& iPrevLine >= 0 && sentences.get(iPrevLine).toUpperCase().matches("DISCHARGE DATE[ ]*:.*")) {
					m_dischargeID = t.id();
				}
			}
		}
		// Fallback ids are the names getExtent turns into SecTime extents, so links to them can
		// still resolve.
		if (m_admissionID == null) {
			System.err.println("Warning: no admission string for " + name());
			m_admissionID = "Admission";
		}
		if (m_dischargeID == null) {
			System.err.println("Warning: no discharge string for " + name());
			m_dischargeID = "Discharge";
		}
	}

	/**
	 * Both ids are set after one search, so the search runs at most once per document.
	 */
	public String admissionID() {
		if (m_admissionID == null)
			findAdmisDischargeStrings();
		return m_admissionID;
	}
	
	public String dischargeID() {
		if (m_dischargeID == null)
			findAdmisDischargeStrings();
		return m_dischargeID;
	}
	
	public static class HospitalCourseLine implements Comparable<HospitalCourseLine> {
		int m_lineNo;
		int m_length;

		HospitalCourseLine(int iLine, int iLen) {
			m_lineNo = iLine;
			m_length = iLen;
		}
	
		@Override
		public int compareTo(HospitalCourseLine o) {
			if (m_length == o.m_length) return m_lineNo - o.m_lineNo;
			else return m_length - o.m_length;
		}		
	}
	
	/**
	 * First absolute character offset of each sentence, ascending; Extent parsing binary-searches
	 * it, so it must stay parallel to m_sentences.
	 */
	List<Integer> m_offsets;
	List<Sentence> m_sentences;
	List<Event> m_events;
	List<Timex> m_timexes;
	List<SecTime> m_secTimes;
	List<TLink> m_tlinks;

	// builds a document from plain sentences, without any tags
	public Document(String name, List<String> sentences) {
		m_name = name;
		
		m_extentsBySentence = new ArrayList<List<Extent>>();
		m_idToExtent = new HashMap<String, Extent>();
		m_offsets = new ArrayList<Integer>();
		m_sentences = new ArrayList<Sentence>();
		m_events = new ArrayList<Event>();
		m_timexes = new ArrayList<Timex>();
		m_secTimes = new ArrayList<SecTime>();
		m_tlinks = new ArrayList<TLink>();

		// Offsets start at 1 and advance by the sentence length plus one for the line break, the
		// same scheme as the file reader, so offsets match either way.
		int iCharCounter = 1;
		for (String sLine : sentences) {
			Sentence sent = new Sentence(iCharCounter, sLine);
			m_sentences.add(sent);
			m_offsets.add(iCharCounter);
			iCharCounter += sent.chararcterLength() + 1;			
		}
	}
	/**
	 * Reads lines as a small state machine: lines between the TEXT markers become sentences, lines
	 * between the TAGS markers become tags, and all other lines are ignored.
	 */
	public Document(String sInFile) {
		m_name = new File(sInFile).getName();
		
		m_extentsBySentence = new ArrayList<List<Extent>>();
		m_idToExtent = new HashMap<String, Extent>();
		m_offsets = new ArrayList<Integer>();
		m_sentences = new ArrayList<Sentence>();
		m_events = new ArrayList<Event>();
		m_timexes = new ArrayList<Timex>();
		m_secTimes = new ArrayList<SecTime>();
		m_tlinks = new ArrayList<TLink>();

		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(sInFile));
			String sLine;
			Mode mode = Mode.OTHER;
			int iCharCounter = 1;
			
			// Each marker line must equal the expected text exactly; with assertions on, a marker
			// out of order fails.
			while ((sLine = in.readLine()) != null) {
				if (sLine.equals("<TEXT><![CDATA[")) {
					assert mode == Mode.OTHER;
					mode = Mode.TXT;
				} else if (sLine.equals("]]></TEXT>")) {
					assert mode == Mode.TXT;
					mode = Mode.OTHER;
				} else if (sLine.equals("<TAGS>")) {
					assert mode == Mode.OTHER;
					mode = Mode.TAG;
				} else if (sLine.equals("</TAGS>")) {
					assert mode == Mode.TAG;
					mode = Mode.OTHER;
				} else if (mode == Mode.TXT) {
					Sentence sent = new Sentence(iCharCounter, sLine);
					m_sentences.add(sent);
					m_offsets.add(iCharCounter);
					iCharCounter += sent.chararcterLength() + 1;
				} else if (mode == Mode.TAG) {
					// Only events and time expressions are added; SECTIME lines and empty lines
					// are skipped, and any other tag throws UnsupportedOperationException.
					if (sLine.startsWith("<EVENT ")) {
						Event e = new Event(sLine, m_offsets, m_sentences);
						addEvent(e);
					} else if (sLine.startsWith("<TIMEX3")) {
						Timex t = new Timex(sLine, m_offsets, m_sentences);
						addTimex(t);
					} else if (sLine.startsWith("<SECTIME")) {							
					} else if (sLine.startsWith("<TLINK")) {
						// Links resolve their ends through getExtent, so links must come after the
						// tags they name.
						TLink t = new TLink(sLine, this);
						addTlink(t);
					} else if (sLine.isEmpty()) {						
					} else {
						throw new UnsupportedOperationException("Unknown tag in " + sLine);
					}
				}
			}
	
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Same value as length().
	 */
	public int size() {
		return m_sentences.size();
	}
	
	// read-only view of the extents in sentence i, or an empty list if it has none
	List<Extent> extentsBySentence(int i) {
		if (i < m_extentsBySentence.size())
			return Collections.unmodifiableList(m_extentsBySentence.get(i));
		else
			return Collections.emptyList();
	}
	

	/**
	 * Tags come out in stored order: events, then time expressions, then links; SecTime extents
	 * are not written, though links to them are.
	 */
	public void saveToXml(PrintStream out) {		
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		out.println("<ClinicalNarrativeTemporalAnnotation>");
		out.println("<TEXT><![CDATA[");
		for (Sentence s : m_sentences) {
			out.println(s.str());
		}
		out.println("]]></TEXT>");
		out.println("<TAGS>");
		// Each extent is written with character offsets recomputed from its own sentence, which
		// matches the input when the text is unchanged.
		for (Event e : m_events) {
			out.println(e.xml(m_sentences.get(e.sentId())));
		}
		for (Timex t : m_timexes) {
			out.println(t.xml(m_sentences.get(t.sentId())));
		}
		for (TLink t : m_tlinks) {
			out.println(t.xml());
		}
		out.println("</TAGS>");
		out.println("</ClinicalNarrativeTemporalAnnotation>");
	}

	// built on each call from the events and time expressions
	public List<Extent> extents() {
		List<Extent> toRet = new ArrayList<Extent>();
		toRet.addAll(m_events);
		toRet.addAll(m_timexes);
		return toRet;
	}
	
	/**
	 * Looks up by exact id; unknown ids "admission" or "discharge" in any case create and register
	 * a SecTime under the id as given, and any other unknown id throws.
	 */
	public Extent getExtent(String sID) {
		Extent e = m_idToExtent.get(sID);
		if (e == null) {
			
			String sUpperID = sID.toUpperCase();
			if (sUpperID.equals("ADMISSION") || sUpperID.equals("DISCHARGE")) {
				// Stored in m_idToExtent under the original spelling, so a later call with another
				// capitalization creates a second SecTime.
				SecTime s = new SecTime(sID, sID, SecTime.Type.valueOf(sUpperID));
				
				m_secTimes.add(s);
				m_idToExtent.put(sID, s);	
				return s;
			} else {
				throw new UnsupportedOperationException("Unknown event ID used in TLINK " + sID);
			}
															
		} else {
		
			return e;
		}
	}
	
	/**
	 * Loads every file in the folder whose name ends in ".xml"; the order is that of File.list,
	 * which is not sorted.
	 */
	public static List<Document> collection(String sDocDir) {
		final File fDocDir = new File(sDocDir);
		List<Document> docs = new ArrayList<Document>();
		
		

		for (String sFile : fDocDir.list()) {
			if (!sFile.endsWith(".xml")) continue;
			docs.add(new Document(new File(fDocDir, sFile).getAbsolutePath()));
		}
		
		return docs;
	}

	public List<TLink> tlinks() {
		return Collections.unmodifiableList(m_tlinks);
	}
	
	public List<String> sentences() {
		List<String> toRet = new ArrayList<String>();
		for (Sentence s : m_sentences) {
			toRet.add(s.str());
		}
		return toRet;
	}

	public int length() {
		return m_sentences.size();
	}

	public List<SecTime> sectimes() {
		return Collections.unmodifiableList(m_secTimes);
	}

	public List<Timex> timexes() {
		return Collections.unmodifiableList(m_timexes);
	}

	public List<Event> events() {
		return Collections.unmodifiableList(m_events);
	}

	public void addEvent(Event e) {
		m_events.add(e);
		while (m_extentsBySentence.size() <= e.sentId()) {
			m_extentsBySentence.add(new ArrayList<Extent>());
		}
		m_extentsBySentence.get(e.sentId()).add(e);
		m_idToExtent.put(e.id(), e);
		m_sigToExtent.put(Extent.sig(e.sentId(), e.startTok(), e.endTok()), e);
	}

	public void addTlink(TLink t) {
		m_tlinks.add(t);
	}

	public void addTimex(Timex t) {
		m_timexes.add(t);
		while (m_extentsBySentence.size() <= t.sentId()) {
			m_extentsBySentence.add(new ArrayList<Extent>());
		}
		m_extentsBySentence.get(t.sentId()).add(t);
		m_idToExtent.put(t.id(), t);
		m_sigToExtent.put(Extent.sig(t.sentId(), t.startTok(), t.endTok()), t);
		
	}	
	
	/**
	 * Generates every possible candidate link WITHIN the sentence number i
	 */
	public List<TLink> getLocalTlinkCandidates(int i) {
		List<TLink> toRet = new ArrayList<TLink>();
		List<Extent> extents = new ArrayList<Extent>(extentsBySentence(i));
		// Sorting puts the earlier extent first in each pair, so every candidate already has
		// normalized direction.
		Collections.sort(extents);
										
		for (int j = 0; j < extents.size(); j++) {
			for (int k = j+1; k < extents.size(); k++) {
				// Each unordered pair appears once with an unset type; n extents give n(n-1)/2
				// candidates, for example 6 for 4 extents.
				toRet.add(new TLink("FAKE", extents.get(j), extents.get(k), ""));
			}
		}		
		return toRet;
	}

	/**
	 * Generates every candidate link to the global (pre-trimmed) clinical narrative standard:
	 *    1) Between two events
	 *    2) Within 5 sentences of each other
	 *    3) In sequence
	 *    4) With the same type, polarity, modaility
	 */
	public List<TLink> getGlobalEventEventCandidates() {
		List<TLink> toRet = new ArrayList<TLink>();
		
		for (Event e1 : events()) {
			for (Event e2 : events()) {
				// Since sentences differ and compareTo orders by sentence first, e1 is in an
				// earlier sentence; the gap must be 1 to 4, so events in sentences 2 and 6 still
				// pair but 2 and 7 do not.
				if (e1.compareTo(e2) < 0 && e1.sentId() != e2.sentId() &&
						e1.type().equals(e2.type()) &&
						e1.mod().equals(e2.mod()) &&
						e1.pol().equals(e2.pol()) &&
						e2.sentId() - e1.sentId() < 5) {
					toRet.add(new TLink("FAKE", e1, e2, ""));				
				}
			}
		}
				
		return toRet;		
	}

	public List<TLink> getAllGlobalEventEventCandidates() {
		List<TLink> toRet = new ArrayList<TLink>();
		
		for (Event e1 : events()) {
			for (Event e2 : events()) {
				// Every ordered pair across sentences, with no distance or attribute filter, so
				// the count grows with the square of the number of events.
				if (e1.compareTo(e2) < 0 && e1.sentId() != e2.sentId()) {
					toRet.add(new TLink("FAKE", e1, e2, ""));				
				}
			}
		}
				
		return toRet;		
	}

	
	/**
	 * Groups: 1 from text, 2 and 3 start sentence and token, 4 and 5 end sentence and token, 6 to
	 * 10 the same for the target, 11 the type.
	 */
	private static final Pattern _tlink = Pattern.compile("[A-Z]*=\\\"([^\\\"]*)\\\" ([0-9]*):([0-9]*) ([0-9]*):([0-9]*)\\|\\|[A-Z0-9]*=\\\"([^\\\"]*)\\\" ([0-9]*):([0-9]*) ([0-9]*):([0-9]*)\\|\\|type=\\\"([^\\\"]*)\\\"");
	
	public TLink buildTlink(String sId, String sLine) {
		Matcher m = _tlink.matcher(sLine);
		if (!m.find() || m.groupCount() != 11) {
			System.err.println("ERROR: could not parse tlink");
			System.err.println(sLine);
			System.exit(1);
		}

		// Start and end must be in the same sentence because extents are located by one sentence
		// only.
		assert m.group(2).equals(m.group(4));
		
		String fromText = m.group(1);
		// Sentence numbers in this form are 1-based and converted to zero-based to match
		// Extent.sig.
		int fromSent = Integer.parseInt(m.group(2))-1;
		int fromStart = Integer.parseInt(m.group(3));
		int fromEnd = Integer.parseInt(m.group(5));

		assert m.group(7).equals(m.group(9));
		String toText = m.group(6);
		int toSent = Integer.parseInt(m.group(7))-1;
		int toStart = Integer.parseInt(m.group(8));
		int toEnd = Integer.parseInt(m.group(10));
		
		String sType = m.group(11);
		// NONE, or an end that cannot be found, yields null, so callers must check the result.
		if (sType.equals("NONE")) return null;
		
		Extent eFrom =getExtentByLocation(fromSent, fromStart, fromEnd, fromText);
		if (eFrom == null) {
			System.err.println("Error building tlink " + sLine + " can't find from-event " + Extent.sig(fromSent, fromStart, fromEnd));
			return null;
		}

		Extent eTo = getExtentByLocation(toSent, toStart, toEnd, toText);
		if (eTo == null) {
			System.err.println("Error building tlink " + sLine + " can't find to-event " + Extent.sig(toSent, toStart, toEnd));
			return null;
		}
		
		return new TLink(sId, eFrom, eTo, sType);
	}

	private Extent getExtentByLocation(int sent, int start, int end, String text) {
		
		assert sent >= 0;
		assert start <= end;
		// Returns null when no extent was added with exactly this sentence and token span.
		Extent toRet = m_sigToExtent.get(Extent.sig(sent, start, end));
		// a text mismatch means the location refers to a special extent, looked up by its text
		if (toRet != null && !toRet.text().equals(text)) {
			toRet = getExtent(text);
		}
		return toRet;
	}

	/**
	 * Rebuilds the link list in its old order: first the links the graph keeps as minimal, then
	 * the links it reports as contradictions, both found with TLink.equals.
	 */
	public void minimize() {
		List<TLink> oldlinks = new ArrayList<TLink>(m_tlinks);

		final SimpleTimeGraph g = new SimpleTimeGraph(tlinks());
		g.computeMinimalGraph(this);
		
		// The graph was given the view from tlinks(); since clearTlinks assigns a new list, that
		// view still shows the old links.
		clearTlinks();
		for (TLink l : oldlinks) {
			if (g.minimal().contains(l)) {				
				addTlink(l);
			}
		}
		
		// we need to add the contradictions back at the end.
		for (TLink l : oldlinks) {
			if (g.contradictions().contains(l)) {				
				addTlink(l);
			}
		}
	}

	/**
	 * Keeps, in order, every link that SimpleTimeGraph does not report as a contradiction.
	 */
	public void stripContradictions() {
		List<TLink> oldlinks = new ArrayList<TLink>(m_tlinks);

		final SimpleTimeGraph g = new SimpleTimeGraph(tlinks());

		clearTlinks();
		for (TLink l : oldlinks) {
			if (!g.contradictions().contains(l)) {				
				addTlink(l);
			}
		}


	}

	/**
	 * Assigns a fresh list instead of clearing the old one, so views returned earlier by tlinks()
	 * keep the old contents.
	 */
	public void clearTlinks() {
		m_tlinks = new ArrayList<Document.TLink>();
	}

	/**
	 * Adds a link for each relation the graph induces between node indices i and j, looking up
	 * their extents through the graph's ids.
	 */
	public void takeClosure() {
		final SimpleTimeGraph g = new SimpleTimeGraph(tlinks());
		// New link ids continue from the current count, so with 12 links the first added is TL12.
		int iIndex = tlinks().size();
		Document d = this;
		for (int i = 0; i < g.size(); i++) {
			for (int j = 0; j < g.size(); j++) {
				// Equal pairs are added once with i < j; after relations are checked for every
				// ordered pair not already handled as equal.
				if (i < j && g.isInducedAsEqual(i, j)) {
					TLink t = new Document.TLink("TL" + iIndex++, d.getExtent(g.id(i)), d.getExtent(g.id(j)), "OVERLAP");
					t.normalize();
					d.addTlink(t);
				} else if (g.isInducedAsAfter(i, j)) {
					// Written as i AFTER j, then normalize may swap the ends and turn it into
					// BEFORE.
					TLink t = new Document.TLink("TL" + iIndex++, d.getExtent(g.id(i)), d.getExtent(g.id(j)), "AFTER");
					t.normalize();
					d.addTlink(t);						
				}
			}
		}

	}



	/**
	 * Calls lookupIndex on events and time expressions together in document order; SecTime extents
	 * are left out.
	 */
	public IVocab<Extent> extentsInOrder() {
		if (m_extentsInOrder == null) {
			m_extentsInOrder = new Vocabulary<Document.Extent>();
			List<Extent> extents = new ArrayList<Extent>();
			extents.addAll(m_events);
			extents.addAll(m_timexes);
			Collections.sort(extents);
			for (Extent e : extents) {
				m_extentsInOrder.lookupIndex(e);
			}			
		}
		return m_extentsInOrder;
	}
	
	/**
	 * The document name must contain a '.', since the graph id is the part before the first one,
	 * for example "12" for "12.xml".
	 */
	public void saveToDot(PrintStream out) {
		final String sGraphId = name().substring(0, name().indexOf('.'));
		out.println("digraph " + sGraphId + " {");
		for (Event e : m_events) {
			out.println(e.id() + " [label=\"" + e.text() + "\"]");
		}
		for (Timex e : m_timexes) {
			out.println(e.id() + " [label=\"" + e.text() + "\"]");
		}
		out.println();

		for (TLink t : m_tlinks) {
			
			// Edges point from earlier to later: OVERLAP gets edges both ways, AFTER is reversed,
			// and links with an unset type draw nothing.
			if (t.type().equals("OVERLAP")) {
				out.println(t.from().id() + "->" + t.to().id());
				out.println(t.to().id() + "->" + t.from().id());
			} else if (t.type().equals("BEFORE")) {
				out.println(t.from().id() + "->" + t.to().id());
			} else if (t.type().equals("AFTER")) {
				out.println(t.to().id() + "->" + t.from().id());
			}
		}
		
		out.println("}");
	}
	


}
