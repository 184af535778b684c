/*
 * Builds a ShellWrapper over the Commands class and passes it the command-line arguments.
 */
package ca.selmetor.ict.nlp.structpred.Clinical;

import ca.selmetor.ict.nlp.structpred.Common.Shell.ShellWrapper;

public class Program {
	public static void main(String[] args) {
		ShellWrapper sw = new ShellWrapper(Commands.class);
		sw.run(args);
	}
}
