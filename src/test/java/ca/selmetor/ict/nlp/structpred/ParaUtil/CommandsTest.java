/*
 * Tests the commands that split tagger training across parallel learners. MST files are sharded
 * round robin or with overlap, each shard is trained from a shared tagger object, and shard
 * learners are combined by averaging. The helpers reuse the ConvexEM test's Job interface, stdout
 * capture and MST file builder.
 */
package ca.selmetor.ict.nlp.structpred.ParaUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.selmetor.ict.nlp.structpred.ConvexEM.CommandsTest.Job;

public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns what the job printed on stdout.
	 */
	static String out(Job job) throws Exception {
		return ca.selmetor.ict.nlp.structpred.ConvexEM.CommandsTest.capture(true, job);
	}

	static List<String> read(String sFile) throws Exception {
		return Files.readAllLines(new File(sFile).toPath());
	}

	@Test
	public void shardsCommandsAndMstFiles() throws Exception {
		// In the expected lines "out.m" gains ".shard.0" or ".shard.1", one command per shard, and
		// the doubled space is gone.
		assertEquals(Arrays.asList("train out.m.shard.0 x", "train out.m.shard.1 x"),
				Arrays.asList(out(() -> Commands.DupCommand("train  out.m x", "out", 2)).split("\\R")));

		File mst = ca.selmetor.ict.nlp.structpred.ConvexEM.CommandsTest.makeMst(tmp.newFile("in.mst"), 5, 3);
		String sPref = new File(tmp.getRoot(), "sh").getPath();
		Commands.ShardMST(mst.getPath(), 2, sPref);
		List<String> in = read(mst.getPath());
		// Round robin: sentences 0, 2, 4 in shard 0 and 1, 3 in shard 1, without the heads line.
		List<String> sh0 = read(sPref + ".shard.0"), sh1 = read(sPref + ".shard.1");
		assertEquals(Arrays.asList(in.get(0), in.get(1), "", in.get(8), in.get(9), "", in.get(16), in.get(17), ""), sh0);
		assertEquals(Arrays.asList(in.get(4), in.get(5), "", in.get(12), in.get(13), ""), sh1);

		// With size 1 every shard draws every sentence.
		String sOver = new File(tmp.getRoot(), "ov").getPath();
		Commands.OverlapShardMST(mst.getPath(), 2, 1, sOver);
		// Five sentences of three output lines each make 15 lines.
		assertEquals(15, read(sOver + ".shard.0").size());
		assertEquals(read(sOver + ".shard.0"), read(sOver + ".shard.1"));

		String sDup = out(() -> Commands.DupMST(mst.getPath()));
		// DupMST's printed copy begins with the input's first sentence unchanged.
		assertEquals(in.subList(0, 4), Arrays.asList(sDup.split("\\R")).subList(0, 4));
	}

	@Test
	public void combiningAveragesShardLearners() throws Exception {
		String sPref = new File(tmp.getRoot(), "m").getPath();
		// Learner files: tick count, then "index<TAB>weight<TAB>total".
		Files.write(new File(sPref + ".shard.0").toPath(), Arrays.asList("4", "0\t2.0\t6.0", "1\t-1.0\t-2.0"));
		Files.write(new File(sPref + ".shard.1").toPath(), Arrays.asList("2", "0\t1.0\t2.0", "2\t3.0\t3.0"));
		String sComb = sPref + ".comb";
		// Worked numbers: ticks are (4 + 2) / 2 = 3, and index 0 averages (2 + 1) / 2 and (6 + 2)
		// / 2. Indices present in one shard only are halved, as if the other shard held 0.
		Commands.CombineModels(sPref, 2, sComb);
		assertEquals(Arrays.asList("3", "0\t1.5\t4.0", "1\t-0.5\t-1.0", "2\t1.5\t1.5"), read(sComb));
		// The averaged weight is total / ticks.
		String sAvg = sPref + ".avg";
		Commands.CombineAndAverageModels(sPref, 2, sAvg);
		List<String> avg = read(sAvg);
		assertEquals(3, avg.size());
		// 4.0 / 3 is index 0's combined total over 3 ticks; index 2 gives 1.5 / 3 = 0.5.
		assertEquals(4.0 / 3, Double.parseDouble(avg.get(0).split(" ")[1]), 1e-9);
		assertEquals(-1.0 / 3, Double.parseDouble(avg.get(1).split(" ")[1]), 1e-9);
		assertEquals(0.5, Double.parseDouble(avg.get(2).split(" ")[1]), 1e-9);
	}

	@Test
	public void trainsTaggerInStepsAndMakesFinalObject() throws Exception {
		File train = ca.selmetor.ict.nlp.structpred.ConvexEM.CommandsTest.makeMst(tmp.newFile("train.mst"), 30, 1);
		String sDir = tmp.getRoot().getPath() + "/";
		// Trains the whole tagger in one call as a check that the full run writes a model.
		Commands.TrainTagger(train.getPath(), "empty", sDir + "full.model", 2, 2, "A");
		assertTrue(read(sDir + "full.model").size() > 10);
		// An untrained learner and, beside it, the hashed-feature tagger object the steps share.
		Commands.TrainTagger(train.getPath(), "empty", sDir + "init", 2, 0, "A");
		// With zero passes the learner file holds only its tick count.
		assertEquals(Arrays.asList("0"), read(sDir + "init"));
		String sObj = sDir + "init.obj";
		// The untrained tagger's number of correct answers, the baseline the stepwise model must
		// beat.
		int iUntrained = right(out(() -> Commands.TagOverrideModel(sObj, "empty", train.getPath())));

		Commands.ShardMST(train.getPath(), 2, sDir + "tr");
		String sLearner = sDir + "init";
		// Each round trains every shard from the previous round's combined learner, starting from
		// the untrained one, and writes the combination as the next learner. The shard learners of
		// round r are m<r>.shard.<i>.
		for (int iRound = 1; iRound <= 2; iRound++) {
			for (int i = 0; i < 2; i++)
				Commands.TrainStep(sDir + "tr.shard." + i, sObj, sLearner, sDir + "m" + iRound + ".shard." + i, i);
			sLearner = sDir + "c" + iRound;
			Commands.CombineModels(sDir + "m" + iRound, 2, sLearner);
		}
		// Each step saves its learner: 15 sentences, one tick each.
		assertEquals("15", read(sDir + "m1.shard.0").get(0));
		// Joins the last combined learner with the shared tagger object into one object that
		// TagOverrideModel can load.
		Commands.MakeFinalObject(sObj, sLearner, sDir + "final.obj");
		String sOut = out(() -> Commands.TagOverrideModel(sDir + "final.obj", "empty", train.getPath()));
		assertTrue(sOut, sOut.startsWith("Loaded tagger, Order = 2, Beam = "));
		assertTrue(sOut, right(sOut) > iUntrained);
	}

	/**
	 * Returns the number of correct answers from the first "right / total = " match, failing when
	 * none is printed.
	 */
	static int right(String sOut) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+) / \\d+ = ").matcher(sOut);
		assertTrue(sOut, m.find());
		return Integer.parseInt(m.group(1));
	}
}
