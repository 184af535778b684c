/*
 * Drives the entity-link command line through its filter, inv-filter and inv-query commands on
 * small dictionaries, checking the exact file and stdout contents. Each step reads the file the
 * step before it wrote. A final direct LinkString call looks up one string in the filtered
 * dictionary. All files and captured output are UTF-8.
 */
package ca.selmetor.ict.nlp.structpred.entitylink;

import static org.junit.Assert.assertEquals;

import ca.selmetor.ict.nlp.structpred.InfoExtract.Commands;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EntityLinkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String sName, String sText) throws Exception {
		File f = new File(tmp.getRoot(), sName);
		Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private String read(String sFile) throws Exception {
		return new String(Files.readAllBytes(new File(sFile).toPath()), StandardCharsets.UTF_8);
	}

	private String stdout(String[] args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF8"));
		try {
			EntityLink.main(args);
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF8");
	}

	/** Filter both dictionaries, then look up the entities of a JSON file and their canonical forms. */
	@Test
	public void filterThenQuery() throws Exception {
		// Each line is a surface string, a tab, then a probability, a target and a count field.
		String google = write("google.dict", "Obama\t0.7 Barack_Obama W:25/40\nObama\t0.1 Obama_(surname) W:25/40\n"
				+ "Paris\t0.8 Paris D W:50/60\nRare\t0.9 Rare_thing W:3/5\nDon't Stop\t0.9 Song W:30/40\n");
		String inv = write("google.inv.dict", "Barack_Obama\t0.9 Barack Obama\nBarack_Obama\t0.1 Obama\nOther\t0.5 Other\n");
		String filt = new File(tmp.getRoot(), "filt.dict").getPath();
		String filtInv = new File(tmp.getRoot(), "filt.inv.dict").getPath();
		stdout(new String[] { "-cmd", "filter", "-google-dict", google, "-filter-dict", filt, "-min-prob", "0.5" });
		// The expected file is sorted by surface, has Don't split as Do n't, and is fully
		// tab-separated. Probabilities print as a float widened to double, so 0.9 appears as
		// 0.8999999761581421. Obama_(surname) at 0.1 and Rare are absent.
		assertEquals("Do n't Stop\t0.8999999761581421\tSong\nObama\t0.699999988079071\tBarack_Obama\n"
				+ "Paris\t0.800000011920929\tParis\tD\n", read(filt));
		stdout(new String[] { "-cmd", "inv-filter", "-google-inv-dict", inv, "-filter-dict", filt, "-filter-inv-dict", filtInv });
		// Of the three inverse lines only the 0.9 Barack_Obama entry is kept.
		assertEquals("Barack_Obama\t0.8999999761581421\tBarack Obama\n", read(filtInv));
		String json = write("e.json", "{\"4_entity\": [\"Obama\", \"Nobody\"]}\n");
		// A known entity prints its forward entry, then a line starting with *** holding its
		// inverse entry. An unknown entity prints bare.
		assertEquals("{Obama\t0.699999988079071 Barack_Obama}\n*** {Barack_Obama\t0.8999999761581421 Barack Obama}\nNobody\n",
				stdout(new String[] { "-cmd", "inv-query", "-filter-dict", filt, "-filter-inv-dict", filtInv, "-jfile", json }));

		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF8"));
		try {
			Commands.LinkString(filt, "Obama");
		} finally {
			System.setOut(old);
		}
		// LinkString prints only the forward entry, with no inverse line.
		assertEquals("{Obama\t0.699999988079071 Barack_Obama}\n", bytes.toString("UTF8"));
	}
}
