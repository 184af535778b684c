package ca.selmetor.ict.nlp.structpred.Emot;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Shell.ShellWrapper;

/**
 * Simple driver program for line-by-line script execution
 */

public class Program {
	/**
	 * Runs Commands through a shell wrapper, either directly from the arguments or, with "-f
	 * path", one command per line of a script file.
	 */
	public static void main(String[] args) {

		ShellWrapper sw = new ShellWrapper(Commands.class);

		if (args.length > 0 && args[0].equals("-f")) {
			boolean bFirst = true;
			for (String sLine : new FileEnum(args[1])) {
				// Lines starting with "%" are skipped as comments. Each other line is split on
				// single spaces, and a blank stderr line separates consecutive commands.
				if (!sLine.startsWith("%")) {
					if (bFirst)
						bFirst = false;
					else
						System.err.println();
					System.err.println("Running " + sLine);
					sw.run(sLine.split(" "));
				}
			}
		} else {
			sw.run(args);
		}
	}
}
