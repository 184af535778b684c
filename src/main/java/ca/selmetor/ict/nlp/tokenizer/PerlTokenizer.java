/*
 * Uses an external Perl script as the tokenizer. loadConfiguration builds the command line: the
 * interpreter, the script, then option flags copied verbatim from the configuration. Each tokenize
 * call runs the script once on a single worker thread under a lock, writes the document text to
 * its stdin and turns each stdout line into one tokenized sentence. loadConfiguration has to run
 * first; with an empty command tokenize returns an empty document.
 */
package ca.selmetor.ict.nlp.tokenizer;

import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PerlTokenizer extends AbstractTokenizer {
	
	private ConfigUtil confUtil;
	
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	private final Lock lock = new ReentrantLock();
	
	/**
	 * Argument list handed to ProcessBuilder as-is, so no shell parses the values;
	 * loadConfiguration appends to it, and calling it twice repeats every entry.
	 */
	private List<String> command = new ArrayList<String>();
	
	@Override
	protected void loadConfiguration(ConfigUtil confUtil){
		this.confUtil = confUtil;
		
		String perlHome = confUtil.getString("perl_home", "perl");
		command.add(perlHome);
		
		String script = confUtil.getString("script_file", "");
		// A missing script aborts configuration, so initTokenizer fails with this
		// RuntimeException.
		if(script==null || script.isEmpty()){
			System.err.println("Perl script file name is missing in the token configration file.");
			throw new RuntimeException("Perl script file name is missing in the token configration file.");
		}
		command.add(script);
		
		// The sentence flag defaults to "-ss" and is added without the emptiness check the later
		// options get.
		String sent = confUtil.getString("token_sentence", "-ss");
		command.add(sent);
		
		// Each optional flag is added only when non-empty, and always in this fixed order after
		// the sentence flag.
		String para = confUtil.getString("token_paraline", "");
		if(para!=null && !para.isEmpty()){
			command.add(para);
		}
		
		
		String xtags = confUtil.getString("token_xtags", "");
		if(xtags!=null && !xtags.isEmpty()){
			command.add(xtags);
		}
		
		
		String lang = confUtil.getString("text_lang", "");
		if(lang!=null && !lang.isEmpty()){
			command.add(lang);
		}
		
		
		String vert = confUtil.getString("print_vert", "");
		if(vert!=null && !vert.isEmpty()){
			command.add(vert);
		}
		
		
		String newline = confUtil.getString("print_newline", "");
		if(newline!=null && !newline.isEmpty()){
			command.add(newline);
		}
		
		String notok = confUtil.getString("out_notok", "");
		if(notok!=null && !notok.isEmpty()){
			command.add(notok);
		}
	}
	
	
	@Override
	public TokenizedDocument tokenize(TextDocument inputDoc) throws IOException{
		TokenizedDocument result = new TokenizedDocument();
		// An unconfigured instance, or null or empty input, yields an empty document without
		// starting a process.
		if(command.isEmpty() || inputDoc == null || inputDoc.getText().isEmpty()){
			return result;
		}
		try {
				lock.lock();
				Worker worker = new Worker(inputDoc);
				// An IOException from run reaches this point wrapped in ExecutionException and is
				// printed, and the caller gets an empty document.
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
	 * Reads the command list when it runs, so setCommand affects the next tokenize call.
	 */
	class Worker implements Callable<Worker> {
	 
		 TextDocument inputDoc;
		 TokenizedDocument outputDoc;
		 
		 Worker(TextDocument inputDoc){
			 this.inputDoc = inputDoc;
		 }
		 
		 public TokenizedDocument getResult(){
			 return outputDoc; 
		 }
		 
		 @Override
		 public Worker call() throws Exception{
	    	 outputDoc = run(command, inputDoc);
	    	 return this;
	     }
	 } 
	
	public TokenizedDocument run(List<String> command, TextDocument inputDoc) throws IOException{
		// Entries follow the script's output lines exactly, so the script alone decides sentence
		// boundaries.
		TokenizedDocument result = new TokenizedDocument(inputDoc.getFileName());
		Process process = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(command);
            // stderr goes straight to this program's stderr, so a full stderr pipe cannot block
            // the script while stdout is read.
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            // start process
            process = pb.start();  
            // Input is written and closed from its own thread while output is read here, so a
            // script that answers as it reads cannot fill its stdout pipe and block both sides; the
            // close lets the script see end of input. Both streams use the platform default charset.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            FutureTask<Void> feeder = new FutureTask<Void>(() -> {
                // write to Perl script
                writer.write(inputDoc.getText()); 
                writer.close();
                return null;
            });
            new Thread(feeder).start();
    		// read from Perl script
            String line;
            BufferedReader isrrd = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // readLine strips line terminators and returns null once the script closes its stdout.
            while ((line = isrrd.readLine()) != null) {
            	result.addTokenizedSentence(line);
            }
            isrrd.close(); // close buffered reader
            // Waits for the writer thread; an IOException from writing surfaces as
            // ExecutionException.
            feeder.get(); // a failed write throws here
            // output error
            BufferedReader esrrd = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = esrrd.readLine()) != null) {
                System.err.println(line);
            }
            esrrd.close(); // close buffered reader
            // The exit status is not read; the lines collected above are returned whatever it is.
            process.waitFor();
            process.destroy();
		}catch (IOException e) {
			if (process != null)
				process.destroy();
			System.err.println(e);
			throw e;
		} catch (ExecutionException e) {
			// process is always non-null here because the feeder only exists after start
			// succeeded.
			process.destroy();
			System.err.println(e.getCause());
			throw new IOException(e.getCause());
		} catch (InterruptedException e) {
			// An interrupted wait still returns the lines read so far.
			System.err.println(e);
		}
		return result;
	}

	@Override
	public ConfigUtil getConfigUtil() {
		return confUtil;
	}

	public List<String> getCommand() {
		// Returns the live list, so changes made by the caller are seen by later runs.
		return command;
	}

	public void setCommand(List<String> command) {
		this.command = command;
	}
	
	/**
	 * Free the Executor resources
	 */
	@Override
	public void close(){
		// shutdown lets a running script call finish; afterwards the field is null.
		if(executor != null){
			executor.shutdown();
		}
		executor = null;	
	}
}
