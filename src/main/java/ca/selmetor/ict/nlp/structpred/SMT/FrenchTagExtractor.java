/*
 * Wraps another word feature extractor and forwards the order, end-of-sentence symbol, emission
 * features and accumulator to it. It builds its own transition features from the factory passed
 * here. These pair the target with each suffix of the context n-gram. They also add an "Illegal+"
 * feature when a target ending in '+' does not agree with the previous context token. Scores are
 * cached per word with WordTagScoreCache.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IWordFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.WordTagScoreCache;

import java.io.Serializable;

public class FrenchTagExtractor implements IWordFeatureExtractor, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Source of emission features, order, end-of-sentence symbol and accumulator.
     */
    IWordFeatureExtractor m_baseExtractor;
    /**
     * Factory used for transition features and returned as the weight loader; it can differ from
     * the base extractor's own factory.
     */
    IFeaturesFactory m_ff;

    private final boolean m_transBackoff = false;
    private final boolean m_WiTrn = false;

    public FrenchTagExtractor(IWordFeatureExtractor baseExtractor,
	    IFeaturesFactory ff) {
	m_baseExtractor = baseExtractor;
	m_ff = ff;
    }

    @Override
    public String eos() {
	return m_baseExtractor.eos();
    }

    @Override
    public IFeaturesFactory.Builder extractEmBase(Input input, int iStart,
	    int iEnd) {
	return m_baseExtractor.extractEmBase(input, iStart, iEnd);
    }

    @Override
    public IFeatures extractEmFeats(IFeaturesFactory.Builder fvBase,
	    Operation op) {
	return m_baseExtractor.extractEmFeats(fvBase, op);
    }

    @Override
    public IFeatures extractEmFeats(Input input, final int iStart,
	    final int iEnd, Operation op) {
	return m_baseExtractor.extractEmFeats(input, iStart, iEnd, op);
    }

    @Override
    public IFeatures extractTransFeats(Input input, int iStart, int iEnd,
	    Operation op, Context con) {
	IFeaturesFactory.Builder builder = m_ff.getBuilder();
	// With an empty context no features are added at all, not even the Illegal+ check, so the last
	// context token is only read when at least one exists.
	if (con.ngramLen() > 0) {

	    if (con.ngramLen() > 0) {
		// Add ngram context
		for (int iOffSet = 0; iOffSet < con.ngramLen(); iOffSet++) {
		    builder.start("TRN");
		    for (int i = iOffSet; i < con.ngramLen(); i++) {
			builder.collect(con.ngram()[i]);
		    }
		    builder.collect(op.tgt()).flush();
		}
	    }

	    // A prefix must attach to a matching previous token
	    if (op.tgt().endsWith("+")) {
		// When the previous token is itself a prefix, the target must equal it exactly. Example:
		// previous "w+" with target "w+" adds nothing, while target "b+" adds Illegal+.
		if (con.ngram()[con.ngramLen() - 1].endsWith("+")) {
		    if (!op.tgt().equals(con.ngram()[con.ngramLen() - 1]))
		    {
			builder.start("Illegal+").flush();
		    }
		} else if (!op.tgt().substring(0, op.tgt().length() - 1).
			equals(con.ngram()[con.ngramLen() - 1])) {
		    builder.start("Illegal+").flush();
		}
	    }
	}
	return builder.toFeatures();
    }

    private String toGen(String s) {
	// "sing" is tested before "plur", so a string containing both maps to "sing". Anything else
	// maps to "neut".
	if (s.contains("sing")) {
	    return "sing";
	} else if (s.contains("plur")) {
	    return "plur";
	} else {
	    return "neut";
	}
    }

    private String toNum(String s) {
	// "masc" is tested before "femi", and a string with neither maps to "neut".
	if (s.contains("masc")) {
	    return "masc";
	} else if (s.contains("femi")) {
	    return "femi";
	} else {
	    return "neut";
	}
    }

    private String toPos(String s) {
	// Keeps the text before the first '-'. Example: "noun-masc" becomes "noun", and a string
	// without '-' is returned whole.
	if (s.contains("-")) {
	    return s.substring(0, s.indexOf('-'));
	} else {
	    return s;
	}
    }

    private String[] numToks(String[] ngram) {
	// Builds a new array of the same length, leaving the input unchanged. The same holds for
	// genToks and posToks.
	String[] toRet = new String[ngram.length];
	for (int i = 0; i < ngram.length; ++i) {
	    toRet[i] = toNum(ngram[i]);
	}
	return toRet;
    }

    private String[] genToks(String[] ngram) {
	String[] toRet = new String[ngram.length];
	for (int i = 0; i < ngram.length; ++i) {
	    toRet[i] = toGen(ngram[i]);
	}
	return toRet;
    }

    private String[] posToks(String[] ngram) {
	String[] toRet = new String[ngram.length];
	for (int i = 0; i < ngram.length; ++i) {
	    toRet[i] = toPos(ngram[i]);
	}
	return toRet;
    }

    @Override
    public ITagScoreCache getScoreCache(Input input, IWeights weights) {
	return new WordTagScoreCache(input, this, weights);
    }

    @Override
    public int order() {
	return m_baseExtractor.order();
    }

    @Override
    public String toString() {
	// The description includes the wrapped extractor's own toString.
	return "FrenchTagEx, with Tfex=" + m_baseExtractor;
    }

    @Override
    public IAccumulator getAccumulator() {
	return m_baseExtractor.getAccumulator();
    }

    @Override
    public IFeaturesFactory getWeightLoader() {
	return m_ff;
    }

}
