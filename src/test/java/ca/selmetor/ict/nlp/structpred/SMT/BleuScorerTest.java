package ca.selmetor.ict.nlp.structpred.SMT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BleuScorerTest {

	@Test
	public void foldInClipsMatchesAndCountsGuesses() {
		BleuScorer bleu = new BleuScorer(3);
		bleu.foldIn("the cat sat on the mat", "the cat the cat on the mat");
		// "the" x3 clipped to 2, "cat" x2 clipped to 1, plus "on" and "mat"
		assertArrayEquals(new double[] { 7, 5, 3, 1 }, bleu.matches(), 1e-12);
		assertArrayEquals(new double[] { 7, 7, 6, 5 }, bleu.guesses(), 1e-12);
		assertEquals(6, bleu.refLen(), 1e-12);
		// no brevity penalty for a longer hypothesis: (5/7 * 3/6 * 1/5)^(1/3)
		assertEquals(100 * Math.cbrt(5 / 7.0 * 0.5 * 0.2), bleu.calcBleu(false), 1e-9);
	}

	@Test
	public void shortHypothesisPaysBrevityPenalty() {
		BleuScorer bleu = new BleuScorer(2);
		bleu.foldIn("a b c d", "a b");
		assertEquals(100 * Math.exp(1 - 4 / 2.0), bleu.calcBleu(false), 1e-9);
	}

	@Test
	public void corpusBleuPoolsCountsOverSentences() {
		BleuScorer bleu = new BleuScorer(2);
		bleu.foldIn("a b c", "a b c");
		bleu.foldIn("d e", "d x");
		// unigrams 4/5 and bigrams 2/3 over the corpus, not the mean of 100 and 0
		assertEquals(100 * Math.sqrt(0.8 * 2 / 3.0), bleu.calcBleu(false), 1e-9);
	}

	@Test
	public void staticCalcBleuIsLogBleuWithZeroMatchGivingZero() {
		double dLog = BleuScorer.calcBleu(new double[] { 4, 3, 1 }, new double[] { 0, 4, 3 }, 5, 2, false);
		assertEquals(0.5 * (Math.log(0.75) + Math.log(1 / 3.0)) + (1 - 5 / 4.0), dLog, 1e-12);
		assertEquals(0, Math.exp(BleuScorer.calcBleu(new double[] { 4, 3, 0 }, new double[] { 0, 4, 3 }, 4, 2, false)), 0);
	}

	@Test
	public void targetNgramsAgreeWithBleuMatcher() {
		String[] rgsCtx = { "x", "y" };
		String[] rgsPhrase = { "a", "b", "c" };
		// the reference holds context and phrase once, so every counted n-gram matches
		BleuMatcher matcher = new BleuMatcher(new String[][] { { "x", "y", "a", "b", "c" } }, 4);
		int[] rgiMatch = matcher.match(rgsCtx, rgsPhrase);
		for (int n = 1; n <= 4; n++)
			assertEquals("order " + n, rgiMatch[n], BleuScorer.calcTargetNgrams(n, rgsCtx.length, rgsPhrase.length));
		assertEquals(0, BleuScorer.calcTargetNgrams(3, 0, 2));
		assertEquals(0, BleuScorer.calcTargetNgrams(2, 1, 0));
	}

	@Test
	public void linearBleuAgainstPseudoDocument() {
		BleuScorer bleu = new BleuScorer();
		bleu.foldIn(". . . .", ". . . .");
		// a two-word phrase with one unigram match and no context: 2, 1, 0, 0 guesses
		int[] c = { 2, 1, 0, 0, 0, 0 };
		double dLin = ((1 / 4.0 - 2 / 4.0) + (0 - 1 / 3.0)) / 4;
		assertEquals(dLin, bleu.linBleu(c, BleuScorer.LB.Lin), 1e-12);
		// the hypothesis is no longer than the reference: refLen/hypLen^2 per word
		assertEquals(dLin + 2 * 4 / 16.0, bleu.linBleu(c, BleuScorer.LB.LinBrev), 1e-12);
	}
}
