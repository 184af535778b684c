package ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass;

import ca.selmetor.ict.nlp.structpred.Common.Collections.ImmutableVocab;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Serves one PDMultiClient connection in plain text lines. It first sends the class names in
 * index order, separated by spaces; then, for each "label features" line received, it replies with
 * the line's gold class index (-1 for an unknown label), a tab, and the space-separated class
 * scores. The IMulti is shared by every such thread.
 */
public class PDMultiServerThread extends Thread {

	private Socket socket = null;
	private IMulti multi = null;

	public PDMultiServerThread(Socket socket, IMulti multi) {
		super("PDMultiServerThread");
		this.socket = socket;
		this.multi = multi;
	}

	@Override
	public void run() {
		try {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			ImmutableVocab<String> voc = multi.voc();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < voc.size(); ++i) {
				if (sb.length() > 0) sb.append(" ");
				sb.append(voc.lookup(i));
			}
			out.println(sb.toString());
			String sLine;
			while ((sLine = in.readLine()) != null) {
				LabeledVector lv = multi.classify(sLine);
				sb = new StringBuilder();
				for (double dScore : lv.scores()) {
					if (sb.length() > 0) sb.append(" ");
					sb.append(dScore);
				}
				out.println(lv.gold() + "\t" + sb.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
