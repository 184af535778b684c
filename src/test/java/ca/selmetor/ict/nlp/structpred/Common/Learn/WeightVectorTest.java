/*
 * Checks two weight-vector learners against hand-worked numbers. The passive-aggressive case
 * checks the step size of two updates and an average that weighs each weight by how long it held.
 * The array perceptron case checks updates separated by tick, averaging, scoring, and saving and
 * reloading through WeightVectors.load. The class that comes back depends on whether the full
 * vector or its average was saved.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeightVectorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final double EPS = 1e-9;

	/**
	 * Wraps parallel index and value arrays as a vector using every entry.
	 */
	private static ArrayRealFV afv(int[] feats, double[] vals) {
		return new ArrayRealFV(feats, vals, feats.length);
	}

	@Test
	public void passAggressStepAndLazyAverage() {
		FeatureFactory ff = new FeatureFactory();
		Feature a = ff.build("a"), b = ff.build("b");
		HashRealFV fvA = new HashRealFV();
		fvA.append(a);
		HashRealFV fvB = new HashRealFV();
		fvB.append(b);
		PassAggressWV wv = new PassAggressWV();
		// diff {a:1, b:-1}: tau = (1 - 0) / 2
		wv.update(fvA, fvB);
		assertEquals(0.5, wv.weight(a), EPS);
		assertEquals(-0.5, wv.weight(b), EPS);
		// diff {a:-1, b:1} scores -1: tau = (1 + 1) / 2
		wv.update(fvB, fvA);
		assertEquals(-0.5, wv.weight(a), EPS);
		assertEquals(0.5, wv.weight(b), EPS);
		// a was 0.5 for one step and -0.5 for one: it averages to 0
		IWeightVector avg = wv.average();
		assertEquals(0.0, avg.weight(a), EPS);
		assertEquals(0.0, avg.weight(b), EPS);
	}

	@Test
	public void arrayPerceptronAveragesAndReloads() throws Exception {
		// A perceptron over three feature slots, indices 0 to 2.
		ArrayPerceptronWV wv = new ArrayPerceptronWV(3);
		wv.update(afv(new int[] { 0 }, new double[] { 1 }), afv(new int[] { 1 }, new double[] { 1 }));
		// tick advances the step count that the average weighs by; after the first update the
		// weights are {0:1, 1:-1, 2:0}.
		wv.tick();
		// shared index 1 cancels: diff {0:-1, 1:0, 2:1}
		wv.update(afv(new int[] { 1, 2 }, new double[] { 1, 1 }), afv(new int[] { 0, 1 }, new double[] { 1, 1 }));
		assertEquals(0.0, wv.weight(0), EPS);
		assertEquals(-1.0, wv.weight(1), EPS);
		assertEquals(1.0, wv.weight(2), EPS);
		// The expected averages hold the first weights for two of three steps and the final ones
		// for one: index 0 gives (1 + 1 + 0) / 3 = 2/3 and index 2 gives (0 + 0 + 1) / 3 = 1/3.
		double[] rgdAvg = { 2.0 / 3, -1.0, 1.0 / 3 };
		IWeightVector avg = wv.average();
		for (int i = 0; i < 3; i++)
			assertEquals(rgdAvg[i], avg.weight(i), EPS);
		// The score is the dot product with the averaged weights: 2/3 times 1 plus 1/3 times -1.
		assertEquals(2.0 / 3 - 1.0 / 3, avg.score(afv(new int[] { 0, 2 }, new double[] { 1, -1 })), EPS);

		// the full form reloads as an ArrayPerceptronWV with the same totals
		File full = tmp.newFile("full");
		wv.saveToFile(full.getPath());
		IWeightVector wvLoaded = WeightVectors.load(full.getPath());
		assertTrue(wvLoaded instanceof ArrayPerceptronWV);
		for (int i = 0; i < 3; i++)
			assertEquals(rgdAvg[i], wvLoaded.average().weight(i), EPS);

		// the averaged form reloads as fixed ArraySimpleWV weights
		File flat = tmp.newFile("flat");
		avg.saveToFile(flat.getPath());
		IWeightVector wvFlat = WeightVectors.load(flat.getPath());
		assertTrue(wvFlat instanceof ArraySimpleWV);
		for (int i = 0; i < 3; i++)
			assertEquals(rgdAvg[i], wvFlat.weight(i), EPS);
		// An index beyond the three saved weights reads as 0.
		assertEquals(0.0, wvFlat.weight(7), EPS);
	}
}
