/*
 * Trains and tests the multiclass learner through Commands.TrainTest once for every Update value,
 * on a small data set whose labels each have their own cue word. For each run it checks the split
 * and accuracy reported on stderr and that a model file is written. It also checks that the
 * decoder serialized at the model path plus ".obj" reloads and ranks the tech label first for a
 * single tech cue.
 */
package ca.selmetor.ict.nlp.structpred.Multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.ArrayMultiDecoder;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.BaseMultiInstance;
import ca.selmetor.ict.nlp.structpred.Common.Multiclass.IMultiDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trainTestLearnsSeparableDataWithEveryUpdate() throws Exception {
		// three labels, each with its own cue word (and a second one on odd lines) plus one shared word
		String[][] cues = { { "ball", "goal" }, { "cpu", "code" }, { "rice", "soup" } };
		String[] labels = { "sports", "tech", "food" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			int l = i % 3;
			// Each line is a label followed by feature:value pairs: "sports ball:1 the:1" for i =
			// 0, and "tech cpu:1 the:1 code:1" for i = 1.
			sb.append(labels[l]).append(" ").append(cues[l][0]).append(":1 the:1");
			if (i % 2 == 1)
				sb.append(" ").append(cues[l][1]).append(":1");
			sb.append("\n");
		}
		File data = tmp.newFile("data.txt");
		Files.write(data.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		for (Commands.Update upd : Commands.Update.values()) {
			String sModel = new File(tmp.getRoot(), "model-" + upd).getPath();
			PrintStream old = System.err;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// TrainTest reports on stderr, which is captured separately for each update kind and
			// restored in finally.
			System.setErr(new PrintStream(bytes, true));
			try {
				Commands.TrainTest(data.getPath(), upd, 0.1, 3, 0, 5, sModel);
			} finally {
				System.setErr(old);
			}
			String sErr = bytes.toString();
			// The 30 examples are expected to split into 24 for training and 6 for testing.
			assertTrue(upd + ": " + sErr, sErr.contains("Split into 24 train and 6 test"));
			assertTrue(upd + ": " + sErr, sErr.contains("Final accuracy 1.0000"));
			assertTrue(upd.toString(), new File(sModel).length() > 0);
			// the saved decoder reloads and ranks "tech" first for a tech cue
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(sModel + ".obj"))) {
				IMultiDecoder dec = (IMultiDecoder) in.readObject();
				HashRealFV fv = new HashRealFV();
				fv.append(new FeatureFactory().build("cpu"), 1.0);
				BaseMultiInstance inst = new BaseMultiInstance("tech", fv);
				// An array decoder scores with dense label and feature indices, so the instance is
				// first converted with the decoder's own vocabularies. Other decoders take the
				// hashed vector as built.
				if (dec instanceof ArrayMultiDecoder) {
					ArrayMultiDecoder adec = (ArrayMultiDecoder) dec;
					inst.arrayify(adec.labelVoc(), adec.featVoc(), false);
				}
				assertEquals(upd.toString(), "tech", dec.decode(inst).label());
			}
		}
	}
}
