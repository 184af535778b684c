/*
 * Checks SimpleTokenizer on one sentence full of hard cases: the token texts, offsets that agree
 * with entity normalization, token types, and a flag that keeps contractions whole. A second test
 * checks the line and paragraph break tokens, and how SentenceSplitter treats line breaks
 * depending on its flag.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tokenizer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SimpleTokenizerTest {

	/** Offsets index the (normalized) input, and a contraction is split into word and suffix. */
	@Test
	public void offsetsAndContractions() {
		// Mixes a contraction, an acronym, quotes, an HTML entity, a possessive, a decimal with a
		// hyphen and an ellipsis.
		String s = "I don't like U.S. \"Dr. Who\"&amp;co's 3.5-hour shows...";
		SimpleTokenizer toker = new SimpleTokenizer();
		List<Token> toks = toker.tokenize(s);
		assertEquals(Arrays.asList("I", "do", "n't", "like", "U.S.", "\"", "Dr.", "Who", "\"", "&", "co", "'s", "3.5",
				"-", "hour", "shows", "..."), Token.normalizedTokens(toks));
		// Normalization turns "&amp;" into "&"; cutting the normalized string at the token offsets
		// must give back the same texts.
		String norm = toker.entityNormalize(s);
		assertEquals(Token.normalizedTokens(toks), Token.unnormalizedTokens(norm, toks));
		assertEquals("ACRONYM", toks.get(4).getType().toString());
		assertEquals("SENT_DELIM", toks.get(16).getType().toString());
		// kept whole when asked
		assertEquals("CONTRACTION", new SimpleTokenizer(false, true, true).tokenize("don't").get(0).getType().toString());
	}

	/** Line and paragraph breaks come out only when preserved; "\r\n" is one line break. */
	@Test
	public void breaksAndSentences() {
		String s = "One two\r\nthree.\r\n\r\nFour\n \nfive";
		// "\r\n" becomes one LINE_BREAK, while "\r\n\r\n" and "\n \n" each become one PARA_BREAK.
		assertEquals(Arrays.asList("NORMAL", "NORMAL", "LINE_BREAK", "NORMAL", "SENT_DELIM", "PARA_BREAK", "NORMAL",
				"PARA_BREAK", "NORMAL"), Token.types(new SimpleTokenizer(true).tokenize(s)));
		assertEquals(Arrays.asList("One", "two", "three", ".", "Four", "five"),
				Token.normalizedTokens(new SimpleTokenizer(false).tokenize(s)));
		// With false the splitter also ends a sentence at each line break; with true it joins
		// across line breaks but still splits at paragraph breaks, and break tokens never appear
		// in the output.
		List<List<Token>> sents = new SentenceSplitter(false).split(new SimpleTokenizer(true).tokenize(s));
		assertEquals("[[One, two], [three, .], [Four], [five]]", sents.toString());
		sents = new SentenceSplitter(true).split(new SimpleTokenizer(true).tokenize(s));
		assertEquals("[[One, two, three, .], [Four], [five]]", sents.toString());
	}
}
