package ca.selmetor.ict.nlp.structpred.Common.Tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Split a list of tokens into sentences
 *
 */
public class SentenceSplitter {
	
	boolean m_bIgnoreSingleNewLine=true;
	
	public SentenceSplitter( boolean bIgnoreSingleNewLines ) {
		m_bIgnoreSingleNewLine = bIgnoreSingleNewLines;
	}
	
	/**
	 * Paragraph breaks, and line breaks when they are not ignored, end a sentence; all breaks are dropped.
	 * A sentence delimiter is kept as the last token of its sentence. Consecutive breaks never
	 * produce an empty sentence.
	 */
	public List<List<Token>> split( List<Token> toks ) {
		List<List<Token>> toRet = new ArrayList<List<Token>>();
		List<Token> cur = new ArrayList<Token>();
		for( Token tok : toks ) {
			if( tok.getType() == Token.Type.PARA_BREAK || (!m_bIgnoreSingleNewLine && tok.getType()==Token.Type.LINE_BREAK ) ) {
				if( cur.size() > 0 ) {
					toRet.add( cur );
					cur = new ArrayList<Token>();
				}
				continue;
			}
			// An ignored line break is dropped without ending the sentence.
			if( tok.getType() == Token.Type.LINE_BREAK ) {
				continue;
			}
			if( tok.getType() == Token.Type.SENT_DELIM ) {
				cur.add( tok );
				toRet.add( cur );
				cur = new ArrayList<Token>();
				continue;
			}
			// Every other token must carry non-empty text, or the whole split fails.
			if( tok.getTok() == null || tok.getTok().isEmpty() ) {
				throw new IllegalArgumentException( "Illegal token " + tok );
			}
			cur.add( tok );
		}
		if( cur.size() > 0 ) toRet.add( cur );
		return toRet;
	}
	
}
