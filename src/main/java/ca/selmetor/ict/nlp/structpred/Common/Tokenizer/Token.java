/*
 * Holds one token's text, its type and its left-inclusive, right-exclusive character span, with
 * static helpers that project a list of tokens to lists of strings.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tokenizer;

import java.util.ArrayList;
import java.util.List;

public class Token {
	
	/**
	 * LINE_BREAK, PARA_BREAK and SENT_DELIM are control tokens that SentenceSplitter uses to end
	 * sentences rather than keep as words.
	 */
	public static enum Type {
	    NORMAL, 
	    ACRONYM, 
	    PUNCT, 
	    CONTRACTION, 
	    LINE_BREAK, PARA_BREAK, SENT_DELIM 
	}

	private String m_tok;
	private int m_origLeft, m_origRight;
	private Type m_type;

	public Token(String tok, int left, int right, Type type) {
		m_tok = tok;
		m_origLeft = left; // left inclusive
		m_origRight = right; // right exclusive
		m_type = type;
	}
	
	public static List<String> normalizedTokens(List<Token> tokens) {
		List<String> toRet = new ArrayList<String>();
		for (Token t : tokens) {
			toRet.add( t.getTok() );
		}
		return toRet;
	}
	
	public static List<String> types(List<Token> tokens) {
		List<String> toRet = new ArrayList<String>();
		for (Token t : tokens) {
			toRet.add( t.getType().toString() );
		}
		return toRet;
	}

	/**
	 * Cuts each span out of orig, so orig must be the text the offsets were measured on; an offset
	 * beyond its length makes substring throw.
	 */
	public static List<String> unnormalizedTokens(String orig, List<Token> tokens) {
		List<String> toRet = new ArrayList<String>();
		for (Token tok : tokens) {
			toRet.add(orig.substring(tok.getLeft(), tok.getRight()));
		}
		return toRet;
	}

	@Override
	public String toString() {
		return m_tok;
	}

	public String getTok() {
		return m_tok;
	}

	public int getLeft() {
		return m_origLeft;
	}

	public int getRight() {
		return m_origRight;
	}

	public Type getType() {
		return m_type;
	}
}
