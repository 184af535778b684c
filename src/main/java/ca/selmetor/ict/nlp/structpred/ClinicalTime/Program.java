/*
 * Starts the program by passing the command-line arguments to a shell wrapper built over Commands.
 */
package ca.selmetor.ict.nlp.structpred.ClinicalTime;

import ca.selmetor.ict.nlp.structpred.Common.Shell.ShellWrapper;

/**
 * Main entry point
 */
public class Program {
    public static void main(String[] args) {
        ShellWrapper sw = new ShellWrapper(Commands.class);
        sw.run(args);
    }
}
