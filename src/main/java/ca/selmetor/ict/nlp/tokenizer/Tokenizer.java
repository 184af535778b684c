package ca.selmetor.ict.nlp.tokenizer;

import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;

import java.io.IOException;

/**
 * Predefined Tokenizer. The main functionality of a tokenizer is to split the input text into tokens.
 */
public interface Tokenizer {
	
	/**
	 * The platform line separator. wordSplit inserts it at kept line and paragraph breaks.
	 */
	public static final String NEWLINE = System.getProperty("line.separator");
	
	/**
	 * A null or empty input yields an empty document.
	 */
	public TokenizedDocument tokenize(TextDocument inputDoc) throws IOException;
	
	/**
	 * Gets the configuration of the tokenizer
	 */
	public ConfigUtil getConfigUtil();
	
	/**
	 * Releases system resources
	 */
	public void close();
	
}
