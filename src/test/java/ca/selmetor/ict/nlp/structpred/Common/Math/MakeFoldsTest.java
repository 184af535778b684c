/*
 * Checks that MakeFolds cuts an ordered list into equal contiguous folds. main writes the fold
 * named by curfold as the test file and the rest, in order, as train. make also returns a dev
 * slice, taken from just before the test fold or from the end.
 */
package ca.selmetor.ict.nlp.structpred.Common.Math;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MakeFoldsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesTheCurrentFoldAsTestAndTheRestAsTrain() throws Exception {
		File items = tmp.newFile("items.txt");
		Files.write(items.toPath(), Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i", "j"));
		File train = new File(tmp.getRoot(), "train"), test = new File(tmp.getRoot(), "test");
		MakeFolds.main(new String[] { "-itemfile", items.getPath(), "-numfolds", "5", "-curfold", "1",
				"-otrain", train.getPath(), "-otest", test.getPath() });
		// Ten items in five folds gives two per fold, so fold 1 holds the third and fourth items.
		assertEquals(Arrays.asList("c", "d"), Files.readAllLines(test.toPath()));
		assertEquals(Arrays.asList("a", "b", "e", "f", "g", "h", "i", "j"), Files.readAllLines(train.toPath()));
	}

	@Test
	public void devIsTakenBeforeTheTestSliceOrFromTheEnd() {
		List<Integer> all = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		// Fold 2 is items 4 and 5, and the dev slice is the two items just before it.
		MakeFolds.Instance<Integer> mid = MakeFolds.make(all, 2, 5, 25);
		assertEquals(Arrays.asList(4, 5), mid.lTest);
		assertEquals(Arrays.asList(2, 3), mid.lDev);
		// Fold 0 has nothing before it, so dev comes from the last two items.
		MakeFolds.Instance<Integer> first = MakeFolds.make(all, 0, 5, 25);
		assertEquals(Arrays.asList(8, 9), first.lDev);
		// Fold -1 with 0 as the last argument puts every item in train and none in test.
		MakeFolds.Instance<Integer> none = MakeFolds.make(all, -1, 5, 0);
		assertEquals(10, none.lTrain.size());
		assertEquals(0, none.lTest.size());
	}
}
