/*
 * Static helpers that open print or object streams to files, gzip-compressing when the name ends
 * in ".gz", and write each element of an iterable as one line using its string form. The shorter
 * write overloads and append all call the four-argument write, defaulting to UTF8 and choosing
 * truncate or append; callers of getStream and getOutStream own the returned stream and must close
 * it to flush the buffer and finish the gzip data.
 */
package ca.selmetor.ict.nlp.structpred.Common.IO;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * assorted code for writing out 
 *
 */
public class ItWriter {

	public static PrintWriter getStream(String sOutFile, String sEncoding) throws IOException {
		
		PrintWriter out = null;
        OutputStream os = new FileOutputStream(sOutFile);
        // If the gzip wrapper or the encoding lookup fails, the already opened file is closed
        // before rethrowing.
        try {
        if (sOutFile.endsWith(".gz")) {
        	os = new java.util.zip.GZIPOutputStream(os);
        }
        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os, sEncoding)));		
        } catch (IOException e) {
        	os.close();
        	throw e;
        }

        return out;
	}
	
	public static PrintWriter getStream(String sOutFile) throws IOException {
		
		PrintWriter out = null;
        OutputStream os = new FileOutputStream(sOutFile);
        if (sOutFile.endsWith(".gz")) {
        	os = new java.util.zip.GZIPOutputStream(os);
        }
        // Uses the platform default charset, unlike the overload that takes an encoding.
        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os)));		

        return out;
	}
	
	public static PrintStream getOutStream(String sOutFile) throws IOException {
		
		PrintStream out = null;
        OutputStream os = new FileOutputStream(sOutFile);
        if (sOutFile.endsWith(".gz")) {
        	os = new java.util.zip.GZIPOutputStream(os);
        }
        out = new PrintStream(os);		

        return out;
	}
	
	public static <T> void write(Iterable<T> toWrite,String sOutFile, String sEncoding, boolean bAppend) throws IOException {
		
		PrintWriter out = null;
		OutputStream os = null;
		  try {
	            // With bAppend and a ".gz" name, a new gzip member is written after the existing
	            // file data.
	            os = new FileOutputStream(sOutFile, bAppend);
	            if (sOutFile.endsWith(".gz")) {
	            	os = new java.util.zip.GZIPOutputStream(os);
	            }
	            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os, sEncoding)));		
	            for (T t : toWrite)
	            	out.println(t);
	        }
	        catch (IOException e) {
	            throw e;
	        }
	        finally {
	            // Closing the outermost writer flushes and closes the whole chain, gzip included;
	            // the raw stream is closed directly only when the writer was never built.
	            if (out != null) {
	                out.close();
	            } else if (os != null) {
	                os.close();
	            }
	        }
	}
	
	public static <T> void write(Iterable<T> toWrite,String sOutFile, String sEncoding) throws IOException {
		write(toWrite,sOutFile,sEncoding,false);
	}

	public static <T> void write(Iterable<T> toWrite,String sOutFile) throws IOException {
		write(toWrite,sOutFile,"UTF8",false);
	}

	public static <T> void append(Iterable<T> toWrite,String sOutFile) throws IOException {
		write(toWrite,sOutFile,"UTF8",true);
	}
	
	public static PrintStream encoded(PrintStream p, String encoding) throws UnsupportedEncodingException {
		// The new stream autoflushes and wraps p, so closing it also closes p.
		PrintStream out = new PrintStream (p, true, encoding);		
		return out;
	}

	
	public static void writeObjectFile(Object obj,String sFileOut) throws IOException {
		
		FileOutputStream fos = new FileOutputStream(sFileOut);
		ObjectOutputStream out = new ObjectOutputStream(fos);
		
		try {
			out.writeObject(obj);
		} catch(IOException e) {
			throw e;
		} finally {
			out.close();
		}		
	}
	
}
