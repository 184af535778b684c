package ca.selmetor.ict.nlp.tokenizer;

/**
 * A named document of raw text, the input of a Tokenizer.
 */
public class TextDocument {
	
	private String fileName;
	
	private String text;
	
	public TextDocument(String fileName, String text){
		this.fileName = fileName;
		this.text = text;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getText() {
		return text;
	}
}
