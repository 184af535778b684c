/*
 * Contract for turning an input string into Tokens and releasing tokenizer resources.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tokenizer;

import java.io.IOException;
import java.util.List;

public interface ITokenizer {
	
	public List<Token> tokenize( String input );
	
	public void closse() throws IOException;
}
