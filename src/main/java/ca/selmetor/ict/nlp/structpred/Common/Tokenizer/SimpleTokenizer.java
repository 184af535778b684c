/*
 * Tokenizes text by optionally unescaping HTML entities and feeding the result to one reusable
 * SimpleLexer. Unless contractions are kept, it splits each CONTRACTION token into a word part and
 * a clitic part. The lexer is a shared field that tokenize resets on every call, so calls on one
 * instance must not overlap; closse releases the lexer.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tokenizer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A simple tokenizer built on top of the SimpleLexer.
 *
 */
public class SimpleTokenizer implements ITokenizer {

    private SimpleLexer lexer;
    private boolean preserveLineBreak;
    
    // whether to unescape HTML entities before tokenizing
    private boolean doNormalization = true;
    
    // whether to keep a "word contraction" as one token; if false, I'd -> I + 'd
    private boolean doContraction = false;
	
    // this is basically to separate words from contraction
    private Pattern WORD_CONTRACTION = 
    		Pattern.compile("(?i:(\\w+)(n['’′´]t|['’′´](ve|ll|d|re|s|m)))");

    /**
     * Line breaks are not preserved by the lexer, entities are unescaped, and contractions are
     * split.
     */
    public SimpleTokenizer() {
    	preserveLineBreak = false;
    	doNormalization = true;
    	doContraction = false;
    	lexer = new SimpleLexer(preserveLineBreak);
    }
    
    public SimpleTokenizer(boolean preserve_nl) {
    	preserveLineBreak = preserve_nl;
    	doNormalization = true;
    	doContraction = false;
    	lexer = new SimpleLexer(preserve_nl);
    }
    
    public SimpleTokenizer(boolean preserve_nl, boolean doNormalization, boolean doContraction) {
    	preserveLineBreak = preserve_nl;
    	this.doNormalization = doNormalization;
    	this.doContraction = doContraction;
    	lexer = new SimpleLexer(preserve_nl);
    }

    @Override
    public List<Token> tokenize( String input ) {
        List<Token> toRet = new ArrayList<Token>();
        // When normalization is on, the lexer reads the unescaped text, so token offsets index
        // that text rather than the raw input.
        input = doNormalization ? entityNormalize( input ) : input;
        StringReader reader = new StringReader( input );
        lexer.yyreset( reader );
        Token next = null;
        try {
        	while( (next = lexer.next_token() ) != null ) {
                if (!doContraction && next.getType()==Token.Type.CONTRACTION) {
                	Matcher m = WORD_CONTRACTION.matcher(next.getTok());
                	if (m.find()) {
                		String wd = m.group(1);
                		String con = m.group(2);
                		// The offsets assume the match starts at the token's left edge and ends at
                		// its right edge: for "don't" at [10,15), the word gets [10,12) and "n't"
                		// gets [12,15).
                		Token word = new Token(wd, next.getLeft(), next.getLeft()+wd.length(), 
                				Token.Type.NORMAL);
                		toRet.add(word);
                		toRet.add(new Token(con, next.getRight()-con.length(), next.getRight(), 
                				Token.Type.NORMAL));
                		continue;
                	} 
                }
                // Tokens of other types, and contractions the pattern does not match, are kept
                // whole.
                toRet.add( next );
        	}
		} catch (IOException e) {
			// On a lexer IOException, the tokens read so far are still returned.
			e.printStackTrace();
		} finally {
			if (reader!=null) {
				reader.close();
			}
		}
        return toRet;
    }
    
    public String entityNormalize(String text) {
    	// "&amp;" is replaced first, so "&amp;lt;" becomes "&lt;" and then "<" after the general
    	// unescape.
    	text = text.replaceAll("&amp;", "&");
    	text = StringEscapeUtils.unescapeHtml(text);
    	return text;
    }

	@Override
	public void closse() throws IOException {
		if (lexer!=null)
			lexer.yyclose();
	}
	
}
