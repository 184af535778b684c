/*
 * Checks JSONUtil.getValues on a file of two JSON objects, one per line, collecting the values of
 * one key.
 */
package ca.selmetor.ict.nlp.structpred.json;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSONUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Values of the key at any depth, over several top-level values, arrays giving each element. */
	@Test
	public void getValuesCollectsEveryValueOfTheKey() throws Exception {
		File f = tmp.newFile("e.json");
		Files.write(f.toPath(), ("{\"id\": 1, \"4_entity\": [\"Obama\", \"Paris\"]}\n"
				+ "{\"4_entity\": \"Nobody\", \"x\": [{\"4_entity\": 7}], \"y\": {\"4_entity_not\": \"z\"}}\n")
				.getBytes(StandardCharsets.UTF_8));
		// Values come back as strings in file order, so the number 7 becomes "7". Only the exact
		// key matches, so the "z" under 4_entity_not is left out.
		assertEquals(Arrays.asList("Obama", "Paris", "Nobody", "7"), JSONUtil.getValues(f, "4_entity"));
	}
}
