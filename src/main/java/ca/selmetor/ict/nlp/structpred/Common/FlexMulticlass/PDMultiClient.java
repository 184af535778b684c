/*
 * Classifies text lines by sending each one over a TCP socket and parsing the one-line reply. The
 * constructor connects and then reads a first line of whitespace-separated labels into a
 * vocabulary, which it freezes; lookup and voc use that vocabulary afterwards. A failure to
 * connect or to receive the labels ends the process rather than throwing. Each classify call
 * writes one line and blocks for one reply, so requests and replies pair up only in call order.
 * close releases both streams and the socket.
 */
package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.ImmutableVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class PDMultiClient implements IMulti {

  private Socket pdmSocket = null;
  private PrintWriter serverout = null;
  private BufferedReader serverin = null;
  private ImmutableVocab<String> voc = null;

  private PDMultiClient(String sHost, int iPort) {

    try {
      pdmSocket = new Socket(sHost, iPort);
      // Autoflush makes each println go out at once; without it classify would block waiting for a
      // reply to a line still sitting in the buffer.
      serverout = new PrintWriter(pdmSocket.getOutputStream(), true);
      serverin = new BufferedReader(new InputStreamReader(
          pdmSocket.getInputStream()));
    } catch (UnknownHostException e) {
      System.err.println("Don't know about host: " + sHost);
      System.exit(1);
    } catch (IOException e) {
      System.err.println("Couldn't get I/O for the connection to: " + sHost
          + ":" + iPort);
      System.exit(1);
    }

    Vocabulary<String> mvoc = new Vocabulary<>();
    try {
      // The label line must be consumed here, before any classify call, or it would be taken as
      // the first reply.
      String sBack = serverin.readLine();
      for (String label : TokUtils.whiteSpaceTokenize(sBack)) {
        mvoc.lookupIndex(label, true);
      }
      voc = ImmutableVocab.of(mvoc);
    } catch (IOException e) {
      System.err.println("Error receiving vocab from server: " + sHost + ":"
          + iPort);
      System.exit(1);
    }
  }

  public static PDMultiClient client(String sHost, int iPort) {
    return new PDMultiClient(sHost, iPort);
  }

  @Override
  public LabeledVector classify(String sLine) {
    serverout.println(sLine);

    String sBack = null;
    try {
      // A null reply, meaning the stream ended, makes the split below throw NullPointerException.
      sBack = serverin.readLine();
    } catch (IOException e) {
      throw new UncheckedIOException("Error receiving reply from server", e);
    }
    // Reply format is the line's gold label index, a tab, then the score list; the guess is
    // recomputed from the scores.
    String[] rgsTab = sBack.split("\t");

    // Example: the reply "3\t0.1 0.7 0.2" gives index 3 and the scores parsed from the second
    // field; a reply with no tab throws ArrayIndexOutOfBoundsException.
    LabeledVector lv = new LabeledVector(Integer.parseInt(rgsTab[0]),
        TokUtils.parseToDoubleArray(rgsTab[1]), null);
    return lv;
  }

  @Override
  public String lookup(int iGuess) {
    return voc.lookup(iGuess);
  }

  @Override
  public ImmutableVocab<String> voc() {
    return voc;
  }

  public void close() throws IOException {
    serverin.close();
    serverout.close();
    pdmSocket.close();
  }
}
