/*
 * Tokenizes text in-process, either with SimpleTokenizer or with a plain split on spaces, and
 * produces a TokenizedDocument whose entries are space-joined sentences. tokenize serializes
 * callers with a lock, hands a Worker to a single-thread executor and blocks until it finishes.
 * The Worker chooses one of three splitting methods from the sentenceSplit and wordSplit flags.
 * preserveLineBreak decides whether a single line break ends a sentence, or survives as a newline
 * in wordSplit mode, while paragraph breaks always do.
 */
package ca.selmetor.ict.nlp.tokenizer;

import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.Tokenizer.SimpleTokenizer;
import ca.selmetor.ict.nlp.structpred.Common.Tokenizer.Token;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JFLexTokenizer extends AbstractTokenizer implements Tokenizer {
		
		private SimpleTokenizer wordTokenizer;
		
		private ConfigUtil confUtil;
		
		private boolean sentenceSplit;
		
		private boolean wordSplit;
		
		private boolean preserveLineBreak;
		
		/**
		 * Matches a token ending in sentence-final punctuation, optionally followed by spaces and
		 * closing quote marks, or ending in a run of ? or !.
		 */
		private Pattern sentDemilter = Pattern.compile("(?:[\\?|\\!|\\.][ ]*[´’'”\"]+|[.]|[\\?|\\!]+[´’'”\"]?)$");
		
		/**
		 * Matches one or more CR or LF characters at the very end of a token.
		 */
		private Pattern lineDemilter = Pattern.compile("[\\r\\n]+$");
		
		/**
		 * A single thread runs every Worker, so tokenization happens off the calling thread but
		 * never in parallel.
		 */
		private ExecutorService executor = Executors.newFixedThreadPool(1);
		
		/**
		 * Held for a whole tokenize call so that only one Worker is in flight and each caller
		 * reads its own result.
		 */
		private final Lock lock = new ReentrantLock();
		
		/**
		 * Carries one document through the executor; tokenize reads outputDoc only after
		 * Future.get returns.
		 */
		class Worker implements Callable<Worker> {
			
			 private TextDocument inputDoc;
			 
			 private TokenizedDocument outputDoc;
			 
			 Worker(TextDocument inputDoc){
				 this.inputDoc = inputDoc;
			 }
			 
			 public TokenizedDocument  getResult(){
				 return outputDoc;
			 }
		     
			 @Override
		     public Worker call() throws Exception{
		    	 // Both flags set, or neither, selects wordSentSplit; only wordSplit selects
		    	 // wordSplit; only sentenceSplit selects sentSplit.
		    	 if(sentenceSplit && wordSplit){
		    		 outputDoc = wordSentSplit(inputDoc);
		    	 }else if(wordSplit){
		    		 outputDoc = wordSplit(inputDoc);
		    	 }else if(sentenceSplit){
		    		 
		    		 outputDoc = sentSplit(inputDoc);
		    	 }else{
		    		 outputDoc = wordSentSplit(inputDoc);
		    	 }
		    	 return this;
		     }
		}
		
		/**
		 * These defaults equal the loadConfiguration defaults; confUtil stays null until
		 * loadConfiguration runs.
		 */
		public JFLexTokenizer(){
			wordTokenizer = new SimpleTokenizer(true);
			sentenceSplit = true;
			wordSplit = true;
			preserveLineBreak = true;
		}
		
		@Override
		public ConfigUtil getConfigUtil() {
			return confUtil;
		}
		
		/**
		 * Loads configuration for tokenizer
		 */
		@Override
		public void loadConfiguration(ConfigUtil config){
			 confUtil = config;
			 sentenceSplit = confUtil.getBoolean("sentence_split", true);
			 wordSplit = confUtil.getBoolean("word_split", true);
			 preserveLineBreak = confUtil.getBoolean("preserve_linebreak", true);
		}
		
		/**
		 * Performs tokenization
		 */
		@Override
		public TokenizedDocument tokenize(TextDocument inputDoc) throws IOException{
			TokenizedDocument result = new TokenizedDocument();
			// Null or empty input yields an empty document without touching the executor.
			if(wordTokenizer == null || inputDoc == null || inputDoc.getText().isEmpty()){
				return result;
			}
			try {
					lock.lock();
					Worker worker = new Worker(inputDoc);
					// get blocks until the Worker finishes. An interruption or an exception inside
					// the Worker is printed, and the caller gets an empty document.
					executor.submit(worker).get();
					result = worker.getResult();
	          
			} catch (InterruptedException e) {
				System.err.println(e);
				return result;
			} catch (ExecutionException e) {
				System.err.println(e);
				return result;
			} finally{
				lock.unlock();
			}
			return result; 
		}
		
		 /**
		  * Word and Sentence splits the input document.
		  */
		 public TokenizedDocument wordSentSplit(TextDocument inputDoc) throws IOException{
			 TokenizedDocument result = new TokenizedDocument(inputDoc.getFileName());
				
			 // Each token is either a break, sentence delimiter, punctuation or ordinary word;
			 // only ordinary words raise normTokenCnt.
			 List<Token> tokenList = wordTokenizer.tokenize(inputDoc.getText());
			 StringBuilder buffer = new StringBuilder();
			 int normTokenCnt = 0;
			 for(Token each : tokenList){
				 Token.Type type = each.getType();
				 if(type == Token.Type.LINE_BREAK || type == Token.Type.PARA_BREAK){
					 // A break closes a sentence only if it holds at least one non-punctuation
					 // token. Punctuation-only text therefore stays in the buffer and joins the
					 // next sentence.
					 if(normTokenCnt > 0 && (preserveLineBreak || type == Token.Type.PARA_BREAK)){
						 result.addTokenizedSentence(buffer.toString());
						 buffer.delete(0, buffer.length());
						 normTokenCnt = 0;
					 }
					 continue;
				 }
				
				 String token = each.getTok();
				 if(token == null || token.isEmpty()){
					 continue;
				 }
				 if(buffer.length() > 0){
					 buffer.append(' ');
				 }
				 // Tokens "Hello", "world" and a SENT_DELIM "." give the sentence "Hello world ."
				 // because the space is added first. A delimiter closes the sentence even when
				 // normTokenCnt is 0.
				 if(type == Token.Type.SENT_DELIM){
					 buffer.append(token);
					 result.addTokenizedSentence(buffer.toString());
					 buffer.delete(0, buffer.length());
					 normTokenCnt = 0;
				 }else{
					 buffer.append(token);
					 if(type != Token.Type.PUNCT){
						 normTokenCnt++;
					 }
				 }
			 }
			 // Leftover words form a final sentence; a buffer holding only punctuation is dropped
			 // here.
			 if(normTokenCnt > 0){
				 result.addTokenizedSentence(buffer.toString());
				 buffer.delete(0, buffer.length());
				 normTokenCnt = 0;
			}
			  
			return result;
		 }
		 
		 
		 /**
		  * Word splits the document. All sentences are preserved.
		  */
		 public TokenizedDocument wordSplit(TextDocument inputDoc) throws IOException{
			 TokenizedDocument result = new TokenizedDocument(inputDoc.getFileName());
				
			 // The whole document becomes one entry, with the tokens joined by spaces and the kept
			 // breaks written as NEWLINE.
			 List<Token> tokenList = wordTokenizer.tokenize(inputDoc.getText());
			 StringBuilder buffer = new StringBuilder();
			 for(Token each : tokenList){
				 Token.Type type = each.getType();
				 if(type == Token.Type.LINE_BREAK || type == Token.Type.PARA_BREAK){
					 if(preserveLineBreak || type == Token.Type.PARA_BREAK){
						 buffer.append(Tokenizer.NEWLINE);
					 }
					 continue;
				 }
				 String token = each.getTok();
				 if(token == null || token.isEmpty()){
					 continue;
				 }
				 
				 // The buffer is non-empty after a NEWLINE, so the next token is preceded by a
				 // space.
				 if(buffer.length() > 0){
					 buffer.append(' ');
				 }
				 buffer.append(token);
			 }
			 result.addTokenizedSentence(buffer.toString());
			 return result;
		 }
		 
		 /**
		  * Sentence splits the input document with space-delimited tokens.
		  */
		 public TokenizedDocument sentSplit(TextDocument inputDoc) throws IOException{
			 TokenizedDocument result = new TokenizedDocument(inputDoc.getFileName());
				
			 // Only spaces separate tokens, so line breaks stay attached to the word before them.
			 // A leading space yields an empty first element, which is skipped below.
			 List<String> tokenList = Arrays.asList(inputDoc.getText().split("[ ]+"));
			 StringBuilder buffer = new StringBuilder();
			 Matcher m;
			 // Counts the words in the buffer, including punctuated ones that did not close a
			 // sentence.
			 int sentTokenCnt = 0;
			 for(String each : tokenList){
				m = lineDemilter.matcher(each);
				// A token ending in line-break characters closes the current sentence; the text
				// before the break is kept and only the break itself is skipped.
				if(m.find()){
					// For "world\n" the match starts at 5, so "world" is kept.
					String word = each.substring(0, m.start());
					if(!word.isEmpty()){
						if(buffer.length() > 0){
							buffer.append(' ');
						}
						buffer.append(word);
						sentTokenCnt++;
					}
					// Without preserveLineBreak the break is simply dropped and the next word
					// continues the same sentence.
					if(preserveLineBreak && sentTokenCnt > 0){
						result.addTokenizedSentence(buffer.toString());
						buffer.delete(0, buffer.length());
						sentTokenCnt = 0;
					}
					continue;
				}
			 	if(each == null || each.isEmpty()){
			 		continue;
			 	}
			 	
			 	if(buffer.length() > 0){
					 buffer.append(' ');
				}
				 
				m = sentDemilter.matcher(each);
				if(m.find()){
					buffer.append(each);
					// A punctuated token closes the sentence only after at least three earlier
					// words. "We saw it now." closes at "now." with a count of 3, while "Mr." at
					// count 0 just counts as a word.
					if(sentTokenCnt > 2){
						result.addTokenizedSentence(buffer.toString());
						buffer.delete(0, buffer.length());
						sentTokenCnt = 0;
					} else{
						sentTokenCnt++;
					}
					continue;
				}
				
				sentTokenCnt++;
				buffer.append(each);
			 }
			 // Text without a final break or qualifying punctuation is emitted here as the last
			 // sentence.
			 if(sentTokenCnt > 0){
				 result.addTokenizedSentence(buffer.toString());
				 buffer.delete(0, buffer.length());
				 sentTokenCnt = 0;
			 }
			
			 return result;
		 }
		 
		/**
		 * Free resources of the executor
		 */
		@Override
		public void close(){
			// shutdown lets a running Worker finish; the field is then cleared so the pool is not
			// reused.
			if(executor != null){
				executor.shutdown();
			}
			executor = null;	 
		}
		
		
		public boolean isSentenceSplit() {
			return sentenceSplit;
		}

		/**
		 * Takes effect from the next tokenize call, since each Worker reads the flag when it runs.
		 */
		public void setSentenceSplit(boolean sentenceSplit) {
			this.sentenceSplit = sentenceSplit;
		}

		public boolean isPreserveLineBreak() {
			return preserveLineBreak;
		}

		public void setPreserveLineBreak(boolean preserveLineBreak) {
			this.preserveLineBreak = preserveLineBreak;
		}
}
