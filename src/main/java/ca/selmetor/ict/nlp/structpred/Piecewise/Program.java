/*
 * Entry point that runs commands of the Commands class through ShellWrapper, either one command
 * from the arguments or, with "-f file", each file line not starting with "%", split on spaces,
 * with a blank line printed between runs.
 */
package ca.selmetor.ict.nlp.structpred.Piecewise;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Shell.ShellWrapper;

public class Program {
  public static void main(String[] args) {
    ShellWrapper sw = new ShellWrapper(Commands.class);
    if (args.length > 0 && args[0].equals("-f")) {
      boolean bFirst = true;
      for (String sLine: new FileEnum(args[1])) {
        if (!sLine.startsWith("%")) {
          if (bFirst) bFirst = false;
          else System.err.println();

          System.err.println("Running " + sLine);
          sw.run(sLine.split(" "));
        }
      }
    }
    else
      sw.run(args);
  }
}
