/*
 * Starts WordSeg.Program in a child JVM with the test's class path, feeds it command lines with no
 * command, an unknown command and too few arguments, and checks the console text. Each run must
 * exit with status 1.
 */
package ca.selmetor.ict.nlp.structpred.Common.Shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Runs a program in its own JVM, as a user starts it, since a bad command ends in System.exit. */
public class ShellWrapperTest {
	private String run(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		// Uses the running JVM's own java binary and class path so the child loads the same
		// classes.
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "ca.selmetor.ict.nlp.structpred.WordSeg.Program";
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Standard error is merged into standard output, so listings and error messages arrive in
		// one string; all output is read before waitFor.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String sOut = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The captured output doubles as the failure message.
		assertEquals(sOut, 1, p.waitFor());
		return sOut;
	}

	@Test
	public void noCommandListsTheCommandsOnTheConsole() throws Exception {
		String sOut = run();
		assertTrue(sOut, sOut.contains("WordSeg(String, String)"));
		assertTrue(sOut, sOut.contains("CheckSeg(String)"));
	}

	@Test
	public void badCommandNameAndWrongArgumentCountAreReported() throws Exception {
		assertTrue(run("NoSuchCommand").contains("Method NoSuchCommand not found."));
		// Calling CheckSeg without its argument prints its signature.
		assertTrue(run("CheckSeg").contains("CheckSeg(String)"));
	}
}
