/*
 * Copies an input stream line by line onto an output stream on its own thread, which the
 * constructor starts, so copying begins as soon as the object is built.
 */
package ca.selmetor.ict.nlp.structpred.Common.IO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Captures an input stream buffering it, and 
 * redirecting to an output stream
 */
public class InputStreamHandler extends Thread {

	private BufferedReader m_stream;
	private PrintStream m_captureBuffer;

	public InputStreamHandler(OutputStream captureBuffer, InputStream stream)
	{
		m_stream = new BufferedReader(new InputStreamReader(stream));
		m_captureBuffer = new PrintStream(captureBuffer);
		start();
	}

	public void run() {
		try {
			String sLine;
			while((sLine = m_stream.readLine()) != null) {
				// println writes the platform line separator, so the original line endings are not
				// kept.
				m_captureBuffer.println(sLine);
			}
			m_stream.close();
		}catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
