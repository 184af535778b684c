package ca.selmetor.ict.nlp.tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The output of a Tokenizer: the document's sentences in order, each a line of space-delimited
 * tokens.
 */
public class TokenizedDocument {
	
	private String fileName;
	
	private List<String> tokenizedSentence = new ArrayList<String>();
	
	public TokenizedDocument(){
	}
	
	public TokenizedDocument(String fileName){
		this.fileName = fileName;
	}
	
	public void addTokenizedSentence(String sentence){
		tokenizedSentence.add(sentence);
	}
	
	public List<String> getTokenizedSentence() {
		return tokenizedSentence;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * One sentence per line.
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(String each : tokenizedSentence){
			sb.append(each).append(Tokenizer.NEWLINE);
		}
		return sb.toString();
	}
}
