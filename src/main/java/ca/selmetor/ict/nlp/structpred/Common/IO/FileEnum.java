/*
 * Iterates the lines of a local file, a gzip file, a file: or jar: URL, or standard input, keeping
 * one line of look-ahead, allowing an optional cap on how many lines are read, and closing the
 * reader once the look-ahead runs out. Each call to iterator() opens a fresh reader. The static
 * helpers build on this iteration, or on open directly, to count lines or words, copy a file, take
 * its first line, or read it whole.
 */
package ca.selmetor.ict.nlp.structpred.Common.IO;

import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

/** simple iterator support for reading lines of a text file, only iterates over lines, no column splitting or other smarts.
 */
public class FileEnum implements Iterable<String> {
	final String filename;
	/**
	 * An empty encoding means the platform default charset, as chosen in open.
	 */
	final String encoding;
	/**
	 * The maximum number of lines the iterator returns; Integer.MAX_VALUE when no cap is given.
	 */
	final int max;
	public FileEnum(String filename) {
		this(filename,"");
	}
	public FileEnum(String filename, String encoding) {
		this(filename,encoding,Integer.MAX_VALUE);
	}
	public FileEnum(String filename, String encoding, int iMaxRead) {
		this.filename = filename;
		this.encoding = encoding;
		this.max = iMaxRead;
	}

	@Override
	public Iterator<String> iterator() {
		return new TextFileIterator();
	}

	class TextFileIterator implements Iterator<String> {

		BufferedReader in;
		int numRead = 0;
		/**
		 * A null look-ahead means the input is exhausted; hasNext checks it and next refills it.
		 */
		String nextline = null; //this is a "one-line look-ahead"

		public TextFileIterator() {
			try {
				in = open(filename, encoding);
				// With a cap of 0 no line is read, the look-ahead stays null, and hasNext is false
				// at once.
				if (numRead < max) {
					nextline = in.readLine();
				} else {
					close();
				}
			} catch (IOException e) {
				throw new FileEnumException("Error opening file: " + filename,e);
			}
		}

		public boolean hasNext() {
			if (nextline == null)  {
				close();
				return false;
			} else {
				return true;
			}
		}

		public String next() {
			try {
				String result = nextline;
				++numRead;
				if (nextline != null) {
					// With max 1, the first next() raises numRead to 1, which is not below max, so
					// the look-ahead becomes null and the reader closes after a single line.
					if (numRead < max) {
						nextline = in.readLine();
					} else {
						nextline = null;
					}
					if (nextline == null) {
						close();
					}
				}
				return result;
			} catch (IOException e) {
				throw new FileEnumException("Error getting next line for " + filename,e);
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		private void close() {
			// Standard input is never closed, and in is set to null so that repeated calls do
			// nothing.
			if (!filename.equals("STDIN")
					&& in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new FileEnumException("Error closing " + filename, e);
				} finally {
					in = null;
				}
			}
		}
	}

	/** count the number of lines of a text file */
	public static int wcl(String fname) {
		int iLines = 0;
		for (String sLine : new FileEnum(fname)) {
			// Counts every line the iterator yields, including empty ones.
			++iLines;;
		}
		return iLines;
	}
	/** count number of words */
	public static int wcw(String fname) {
		int iToks = 0;
		for (String sLine : new FileEnum(fname)) {
			// Counts the tokens that TokUtils.whiteSpaceTokenize returns for each line.
			for (String sTok : TokUtils.whiteSpaceTokenize(sLine)) {
				++iToks;
			}
		}
		return iToks;
	}

	/**
	 * The same relative name is used under both directories; lines are rewritten with println, so
	 * line endings follow the writer rather than the input.
	 */
	public static void cp(String sFile, String sInDir, String sOutDir) throws IOException {
		String sInFile = new File(sInDir,sFile).getPath();
		String sOutFile = new File(sOutDir,sFile).getPath();
		PrintWriter out = null;
		try {
			out = ItWriter.getStream(sOutFile);
			for (String sLine : new FileEnum(sInFile)) {
				out.println(sLine);
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public static String firstLine(String fname) {
		String sLine = null;
		// A cap of 1 reads only the first line, decoded as UTF-8; an empty file leaves null.
		for (String sLineBar : new FileEnum(fname,"UTF8",1)) {
			sLine = sLineBar;
		}
		return sLine;
	}
	
	public static BufferedReader open(String filename, String sEncoding) throws IOException {
		BufferedReader toRet = null;
		InputStream is;
		// Only the exact name "STDIN" means standard input; a ".gz" suffix adds gzip decompression
		// for both URLs and local files.
		if (!filename.equals("STDIN")) {
			if (filename.startsWith("file:")
					|| filename.startsWith("jar:")) { //(filename starts with 'file:' or 'jar:')
				is = new URL(filename).openStream();
				if (filename.endsWith(".gz")) {
					is = new GZIPInputStream(is);
				}
			} else { 
				//filename does not have a valid protocol, assume it is good old fashioned local FS and local filename
				is = new FileInputStream(filename);
				if (filename.endsWith(".gz")) {
					is = new GZIPInputStream(is);
				}
			}
		} else {
			is = System.in;
		}
		if (sEncoding.isEmpty()) {
			toRet = new BufferedReader(new InputStreamReader(is));
		} else {
			toRet = new BufferedReader(new InputStreamReader(is, sEncoding));
		}
		return toRet;
	}

	public static String readFile(String sFile) {
		StringBuilder sb = new StringBuilder();
		try {
			final int bufsize = 10000;
			BufferedReader in = open(sFile,"UTF8");
			char[] buf = new char[bufsize];
			int iRead;
			// Reads characters in chunks of 10000 until end of stream, so unlike line iteration
			// the original line endings are kept.
			while ((iRead = in.read(buf,0,bufsize)) != -1) {
				sb.append(buf, 0, iRead);
			}
			in.close();
		} catch (IOException e) {
			throw new FileEnumException("Error reading " + sFile + " into memory",e);
		}
		return sb.toString();
	}
}
