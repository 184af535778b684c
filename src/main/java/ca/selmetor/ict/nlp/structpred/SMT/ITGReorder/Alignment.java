package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable representation of a word alignment
 */
public class Alignment {
	private int m_srcLen; // number of source tokens
	private int m_tgtLen; // number of target tokens 
	private List<Link> m_links; // non-null 
	/**
	 * A link between a source token position and a target token position.
	 */
	public static class Link extends Point {
		public Link(int src, int tgt) { super(src,tgt); }
		public Link(String sLine) { super(sLine); } 
		public int src() { return fst; }
		public int tgt() { return snd; }
	}
	/**
	 * The list is copied, so later changes to the caller's list don't affect this alignment. Only
	 * upper bounds are checked: a position must be below its length.
	 */
	public Alignment(int src, int tgt, List<Link> links) {
		m_srcLen = src;
		m_tgtLen = tgt;
		m_links = new ArrayList<Link>(links);
		// check preconditions
		for (Link l : m_links) {
			if (l.src() >= m_srcLen)
				throw new IllegalArgumentException("Link "+l+" beyond source len "+
						m_srcLen);
			if (l.tgt() >= m_tgtLen)
				throw new IllegalArgumentException("Link "+l+" beyond target len "+
						m_tgtLen);
		}
	}
	/** 
	 * Serialize in the Lader format
	 * src_len-tgt_len ||| r1 r2 r5 ... */
	public String toString() {
		return String.format("%s-%s ||| %s",m_srcLen,m_tgtLen,
				TokUtils.appendTokens(m_links, " "));
	}
	/**Number of source tokens*/
	public int srcSize() { return m_srcLen; }
	/**Number of target tokens*/
	public int tgtSize() { return m_tgtLen; }
	
	/**
	 * Instantiate 
	 * @param sLine line in the format:
	 * src_len-tgt_len ||| r1 r2 r5 ...
	 * @return the parsed alignment
	 */
	public static Alignment fromLader(String sLine) {
		// The separator is split without spaces and each side is trimmed, so the spacing around
		// "|||" may vary.
		String[]rgsBarSplit = sLine.split("\\|\\|\\|", -1);
		String  sLens       = rgsBarSplit[0].trim();
		String  sLinks      = rgsBarSplit[1].trim();
		// The length pair is parsed with the Link parser, so it uses the same text form as a link.
		// For example, "5-7" means 5 source and 7 target tokens.
		Link lens = new Link(sLens);
		List<Link> links = new ArrayList<Link>();
		for (String sLink : sLinks.split(" ")) {
			if (sLink.isEmpty())
				continue;
			links.add(new Link(sLink));
		}
		return new Alignment(lens.src(),lens.tgt(),links);	
	}
	/** 
	 * @return immutable link set 
	 */
	public List<Link> links() { return Collections.unmodifiableList(m_links); }
}
