/*
 * Runs the commands declared in Commands by handing the command-line arguments to ShellWrapper.
 */
package ca.selmetor.ict.nlp.structpred.ParaUtil;

import ca.selmetor.ict.nlp.structpred.Common.Shell.ShellWrapper;

public class Program {

	public static void main(String[] args) {
		ShellWrapper sw = new ShellWrapper(Commands.class);
		sw.run(args);
	}

}
