/*
 * Starts the program by passing its command-line arguments to a ShellWrapper built over the
 * Commands class.
 */
package ca.selmetor.ict.nlp.structpred.DocCoder;

import ca.selmetor.ict.nlp.structpred.Common.Shell.ShellWrapper;

public class Program {
	public static void main(String[] args) {
		ShellWrapper sw = new ShellWrapper(Commands.class);
		sw.run(args);
	}
}
