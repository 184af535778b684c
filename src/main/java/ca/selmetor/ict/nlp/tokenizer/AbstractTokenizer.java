/*
 * Builds a tokenizer from a UTF8 configuration file. The tokenizer_class key names the class to
 * load by reflection, and the key defaults to JFLexTokenizer. An unknown class name only prints a
 * warning and also falls back to JFLexTokenizer. The new instance then receives the same
 * ConfigUtil through loadConfiguration before it is returned.
 */
package ca.selmetor.ict.nlp.tokenizer;

import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;

public abstract class AbstractTokenizer implements Tokenizer{
	
	/**
	 * Loads configuration for tokenizer
	 */
	protected abstract void loadConfiguration(ConfigUtil config);
	
	
	public static Tokenizer initTokenizer(String fileName){
        ConfigUtil confUtil = ConfigUtil.LoadFromFile(new FileEnum(fileName, "UTF8"));
        String tokenClassName = confUtil.getString("tokenizer_class", JFLexTokenizer.class.getName());
        Class cls = null;
        try {
			cls = Class.forName(tokenClassName);
		} catch (ClassNotFoundException e) {
			System.err.println("Warning: Tokenizer Class Name does not exist: " + tokenClassName);
		}
		
		AbstractTokenizer instance = null;
		try {
			// The named class needs an accessible no-argument constructor and must extend
			// AbstractTokenizer. A class that only implements Tokenizer fails this cast with an
			// unchecked ClassCastException.
			instance = (cls == null)? new JFLexTokenizer() : (AbstractTokenizer) cls.newInstance();
			instance.loadConfiguration(confUtil);
		} catch (InstantiationException e) {
			throw new RuntimeException("Error to Instantiate the tokenizer Class: " + tokenClassName);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Error to Instantiate the tokenizer Class: " + tokenClassName);
		}
		return instance;
	}
	
}
