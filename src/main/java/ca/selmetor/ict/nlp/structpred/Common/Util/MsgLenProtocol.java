/*
 * Frames UTF-8 text messages over a socket: each message is a decimal byte-length line followed by
 * that many bytes, the last of which is a newline. send writes the header and then the payload.
 * receive reads the header, then exactly that many bytes, and strips the newline. Both methods use
 * the buffered socket streams opened by the constructor, and a debug level above 0 echoes traffic
 * to standard error.
 */
package ca.selmetor.ict.nlp.structpred.Common.Util;

import ca.selmetor.ict.nlp.structpred.Common.IO.ItWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

public class MsgLenProtocol {
    final String encoding = "UTF8";
    final int debug;
    
    PrintStream err = ItWriter.encoded(System.err, encoding);
    BufferedOutputStream out = null;
    BufferedInputStream in = null;
    
    public MsgLenProtocol(Socket socket, int debug) throws IOException {
    	this.debug = debug;
        try {
            out = new BufferedOutputStream(socket.getOutputStream());
            in = new BufferedInputStream(socket.getInputStream());
        } catch (IOException e) {
            throw new IOException("Error openining protocol", e);
        }
    }

    public MsgLenProtocol(Socket socket) throws IOException {
    	this(socket, 0);
    }
    
    /**
     * Reads single bytes as characters up to \n, \r or the end of the stream; returns null only
     * when the stream ends before any byte, so an empty line gives "".
     */
    private String readline(InputStream istream) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = istream.read()) != -1 && b != '\n' && b != '\r') {
            sb.append((char)b);
        }
        if (sb.length() == 0 && b == -1)
            return null;
        return sb.toString();
    }
    
    public String receive() throws IOException {
        try {
            String inputline = readline(in);
            if (inputline == null) {
                return null;
            }
            // A non-numeric header throws NumberFormatException, which the IOException wrapper
            // below does not catch.
            int bufSize = Integer.parseInt(inputline);
            if (bufSize < 0) {
                throw new IOException("Invalid message length: " + bufSize);
            }
            byte[] chunk = new byte[8192];
            // The initial capacity is capped at the chunk size, so a large declared length does
            // not allocate its full size up front.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(bufSize, chunk.length));
            int iTotal = 0;
            int iRead = 0;
            // Reads in chunks of at most 8192 bytes, never past bufSize, until the declared length
            // is reached or the stream ends.
            while (iTotal < bufSize && iRead != -1) {
                iRead = in.read(chunk, 0, Math.min(chunk.length, bufSize-iTotal));
                if (iRead > 0) {
                    bytes.write(chunk, 0, iRead);
                    iTotal += iRead;
                }
            }
            if (iTotal < bufSize) {
                throw new IOException("Stream ended after " + iTotal + " of " + bufSize + " bytes");
            }
            assert (iTotal == bufSize);
            String toRet = new String(bytes.toByteArray(), "UTF8");
            if (debug > 0) {
            	err.println("Received " + bufSize + ":");
            	err.println(toRet);
            }
            // Discard terminal \n
            return toRet.substring(0, toRet.length()-1);
        } catch (IOException e) {
            throw new IOException("Error receiving with MsgLenProtocol", e);
        }
    }
    
    public void send(String msg) throws IOException {
        try {
            // The length counts the appended newline in UTF-8 bytes: send("hi") writes "3\n" and
            // then "hi\n", which receive turns back into "hi".
            byte[] msgarray = (msg + "\n").getBytes("UTF8");
            String msglen = Integer.toString(msgarray.length) + "\n";
            out.write(msglen.getBytes("UTF8"));
            out.flush();
            out.write(msgarray);
            out.flush();
            if (debug > 0) {
            	err.print("Sent " + msglen);
            	err.println(msg+"\n");
            }
        } catch (IOException e) {
            throw new IOException("Error sending with MsgLenProtocol", e);
        }
    }
    
    public void close() throws IOException {
        try {
            // Closing a socket's stream also closes the socket.
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            throw new IOException("Error closing msg protocol input stream", e);
        }
    }
}
