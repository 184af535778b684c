package ca.selmetor.ict.nlp.structpred.ServerPlay;

import ca.selmetor.ict.nlp.structpred.Common.FlexMulticlass.PDMulti;
import ca.selmetor.ict.nlp.structpred.InfoExtract.NERServer;

import java.io.IOException;

/**
 * Starts the code base's servers, each with its own options.
 */
public class Commands
{
	/**
	 * NER server, e.g. NERServer -conf ner.cfg -port 4444; InfoExtract's NERClient asks it.
	 */
	public static void NERServer(String... rgsOptions) throws IOException
	{
		NERServer.main(rgsOptions);
	}

	/**
	 * PDMulti in server mode, e.g. PDMultiServer -modelin m.model -port 4445; PDMulti's client mode
	 * (-host, -port) asks it.
	 */
	public static void PDMultiServer(String... rgsOptions) throws IOException
	{
		PDMulti.main(rgsOptions);
	}
}
