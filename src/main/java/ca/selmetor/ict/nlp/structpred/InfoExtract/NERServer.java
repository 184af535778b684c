/*
 * Serves named-entity tagging over TCP. main reads options, loads the tagger configuration and
 * optional forward and inverse dictionaries, then accepts connections forever and starts one
 * thread per client. All client threads share the same NERConfig and MiniDictionary at once. Each
 * thread reads length-framed messages, tags every line, turns the tags into character spans
 * through BratDoc, and replies with one tab-separated annotation line per entity. Each annotation
 * line also carries a canonical name and a dictionary link.
 */
package ca.selmetor.ict.nlp.structpred.InfoExtract;

import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.IO.BratDoc;
import ca.selmetor.ict.nlp.structpred.Common.IO.ConfigUtil;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Util.MsgLenProtocol;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.entitylink.DictionaryEntry;
import ca.selmetor.ict.nlp.structpred.entitylink.MiniDictionary;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class NERServer extends Thread {

	private Socket socket = null;
	private NERConfig ner = null;
	private MiniDictionary dict = null;
	/**
	 * Values above zero print dictionary look-up misses to stderr; the value is also handed to the
	 * message protocol.
	 */
	private final int debug;

	public NERServer(Socket socket, NERConfig ner, MiniDictionary dict, int debug) {
		super("NERServerThread");
		this.socket = socket;
		this.ner = ner;
		this.dict = dict;
		this.debug = debug;
	}

	@Override
	public void run() {
		
		MsgLenProtocol proto = null;
		try {
			proto = new MsgLenProtocol(socket, debug);
			String input;
			// The loop ends when receive returns null or an IOException is thrown; either way the
			// finally block closes the protocol and the socket.
			while ((input = proto.receive()) != null) {
				// Each newline-separated line is tagged as its own sentence, so derivs.get(i)
				// belongs to lines.get(i).
				List<String> lines = TokUtils.newlineTokenize(input);
				List<Derivation> derivs = new ArrayList<Derivation>();
				for (String sLine : lines) {
					Input sent = ner.buildInput(sLine);
					Derivation d = ner.tagger.tag(sent);
					derivs.add(d);
				}
				StringBuilder sb = new StringBuilder();
				BratDoc doc = new BratDoc("tmp", lines, derivs, "O");
				List<SpanLabel<String>> entities = doc.getCharSpans();
				int iCurAnnot = 0;
				for (SpanLabel<String> e : entities) {
					// The defaults are an empty link and a canonical form equal to the surface
					// text; they stay in place whenever any look-up step finds nothing.
					String sWikiLink = "";
					String sCanon = e.src();
					// Dictionary look-up
					if (dict.hasDictionary()) {
						List<DictionaryEntry> matches = dict.searchDictionary(e.src());
						if (!matches.isEmpty()) {
							// Among several matches only the highest-probability entry is used;
							// its value becomes both the link and the key into the inverse
							// dictionary.
							DictionaryEntry link = DictionaryEntry.getMaxProb(matches);
							sWikiLink = link.getValue();
							if (dict.hasInvDictionary()) {
								DictionaryEntry invLink = dict.searchInvDictionary(sWikiLink);
								if (invLink != null) {
									sCanon = invLink.getValue();
								}
								else if (debug > 0) {
									System.err.println("null invLink for "+link.getValue());
								}
							}
							else if (debug > 0) {
								System.err.println("no inv dictionary to look up "+sWikiLink);
							}
						}
						else if (debug > 0) {
							System.err.println("no match for "+e.src());
						}
					}
					else if (debug > 0) {
						System.err.println("no dictionary to look up "+e.src());
					}
					// Add the entity
					sb.append(String.format("T%s\t%s %s %s\t%s\t%s\t%s%n", iCurAnnot, e.label(), e.left(), e.right(), e.src(), sCanon, sWikiLink));
					// update entity count
					iCurAnnot++;
				}
				// One reply is sent per received message; it is an empty string when no entities
				// were found.
				proto.send(sb.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Close errors are swallowed so that the socket is still closed afterwards.
			if (proto != null) {
				try {
				    proto.close();
				} catch (IOException e) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

	}


	public static void main(String[] arguments) throws IOException {
		ConfigUtil args = ConfigUtil.LoadFromArgs(arguments);
		String conf = args.getString("conf",null,true);
		// conf has no default; dict and inv_dict default to null, port to 4444 and debug to 0.
		String dictFile = args.getString("dict", null);
		String invDictFile = args.getString("inv_dict", null);
		int port = args.getInt("port", 4444);
		int debug = args.getInt("debug", 0);
		boolean bHelp = args.getBoolean("help");
		args.doneCollectingOptions(bHelp);
		// Load configuration
		NERConfig ner = new NERConfig(conf);
		MiniDictionary dict = null;
		// The dictionary object always exists even with no files, so threads can call
		// hasDictionary without a null check.
		dict = new MiniDictionary();
		// Load dictionary
		if (dictFile != null) {
			System.err.println("Loading dictionary...");
			dict.loadingDictionary(dictFile, false);
			if (invDictFile != null) {
				System.err.println("Loading inverse dictionary...");
				dict.loadingDictionary(invDictFile, true);
			}
		}
		else {
			// An inverse dictionary alone is rejected, since it is only consulted with a link
			// found in the forward dictionary.
			if (invDictFile != null) {
				System.err.println("Error: provided inv_dict with no dict");
				System.exit(1);
			}
		}
		System.err.println("Entering server mode.");
		
		// Launch server
		ServerSocket serverSocket = null;
        boolean listening = true;
        
        try {
            serverSocket = new ServerSocket(port);

            // accept blocks until a client connects, and listening is never set to false, so the
            // server runs until the process stops or accept throws.
            while (listening)
                new NERServer(serverSocket.accept(),ner,dict,debug).start();

            serverSocket.close();
        } catch (IOException e) {
            // This message is printed for any IOException here, including one thrown by accept
            // after the port was bound.
            System.err.println("Could not listen on port: "+port);
            System.exit(1);
        }
	}

}
