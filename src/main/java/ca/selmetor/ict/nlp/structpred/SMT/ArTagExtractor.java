/*
 * Builds the feature vectors a sequence tagger scores: emission features describe one input
 * position (words, auxiliary tag layers, prefixes, suffixes and character classes) and are joined
 * to a candidate tag, while transition features join the preceding tag n-gram, and optionally the
 * current word, to that tag. Positions outside the sentence read as the same "%EOS%" marker that
 * eos() returns. All features are made by builders from the shared features factory, which also
 * supplies the accumulator and serves as the weight loader. getScoreCache passes this extractor
 * and the weights to a WordTagScoreCache.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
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
import java.util.regex.Pattern;

public class ArTagExtractor
                    implements IWordFeatureExtractor, Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Tag history length, reported by order(); no other code here reads it.
     */
    private int m_iOrder;
    private IFeaturesFactory m_ff;

    /**
     * Each pattern is tested with find(), so a single uppercase letter, digit or hyphen anywhere
     * in the word fires its feature.
     */
    private Pattern pCap = Pattern.compile("[A-Z]");
    private Pattern pDig = Pattern.compile("[0-9]");
    private Pattern pHyp = Pattern.compile("-");
    
    public ArTagExtractor(int iOrder, IFeaturesFactory ff) {
        m_iOrder = iOrder;
        m_ff = ff;
    }
    
    public String eos() {
        return "%EOS%";
    }
    
    public int order() {
        return m_iOrder;
    }
    
    /**
     * Pads out-of-range indexes with the end marker, so "Wi-1" at position 0 becomes "%EOS%";
     * auxiliary tag arrays go through it too, each checked against its own length.
     */
    private String getSrc(int i, String[] rgsSrc) {
        if (i < 0)
            return "%EOS%";
        if (i >= rgsSrc.length)
            return "%EOS%";
        return rgsSrc[i];
    }
    
    public IFeaturesFactory.Builder extractEmBase(Input input
                                                  , int iStart
                                                  , int iEnd) {
        // Emission features cover a single position, so start and end must coincide.
        assert(iStart == iEnd);
        int iIndex = iStart;
        IFeaturesFactory.Builder builder = m_ff.getBuilder();
        String[] rgsSrc = input.inSeqArray();
        // An out-of-range position yields a builder with no features, not end-of-sentence
        // features.
        if (iIndex < 0 || iIndex >= rgsSrc.length)
            return builder;
        builder.addFeature("TRN");
        builder.addFeature("Wi", getSrc(iIndex,rgsSrc));
        builder.addFeature("Wi-1", getSrc(iIndex-1, rgsSrc));
        builder.addFeature("Wi-1Wi", getSrc(iIndex-1,rgsSrc), getSrc(iIndex,rgsSrc));
        // Each auxiliary layer adds a pair of features keyed by its layer number, so the same tag
        // string in two layers still gives distinct features.
        for (int i = 0;i < input.numAux();i++) {
            String[] rgsSrcTags = input.getAuxArray(i);
            String sAuxNum = Integer.toString(i);
            builder.addFeature("Ti", sAuxNum, getSrc(iIndex, rgsSrcTags));
            builder.addFeature("Ti-1", sAuxNum, getSrc(iIndex-1, rgsSrcTags));
        }
        String sSrc = rgsSrc[iIndex];
        int iLen = sSrc.length();
        // Affixes of lengths 1 to 4, skipped once the word is shorter: "walks" gives prefixes w,
        // wa, wal, walk and suffixes s, ks, lks, alks, while "on" gives only lengths 1 and 2.
        for (int iPref = 1;iPref <= 4;iPref++) {
            if (sSrc.length() >= iPref) {
                builder.addFeature("PRE"
                                   , sSrc.substring(0, iPref));
                builder.addFeature("SUF"
                                   , sSrc.substring(iLen - iPref, iLen));
            }
        }
        if (pHyp.matcher(sSrc).find())
            builder.addFeature("HYPH");
        if (pCap.matcher(sSrc).find())
            builder.addFeature("CAP");
        if (pDig.matcher(sSrc).find())
            builder.addFeature("DIGIT");

        return builder;
    }

    public IFeatures extractEmFeats(IFeaturesFactory.Builder fvBase
                                        , Operation op) {
        // Conjoins the tag-independent base features with the operation's target tag.
        return fvBase.annotatedToFeatures(op.tgt());
    }
    
    public IFeatures extractEmFeats(Input input
                                    , int iStart
                                    , int iEnd
                                    , Operation op) {
        // A no-op has no emission, so it contributes empty features instead of extracting
        // anything.
        if (!op.isNoOp()) {
            IFeaturesFactory.Builder fvBase = extractEmBase(input, iStart, iEnd);
            return extractEmFeats(fvBase, op);
        }
        return EmptyFeatures.getInstance();
    }

    public IFeatures extractTransFeats(Input input
                                       , int iStart
                                       , int iEnd
                                       , Operation op
                                       , Context con) {
        // The mismatch is printed to stderr before the assert, so the message appears even when
        // assertions are disabled.
        if(iStart != iEnd) {
        	System.err.println("Error with input " + input.inSeq() + " " + iStart + " != " + iEnd);
        	assert(iStart == iEnd);
        }
        IFeaturesFactory.Builder builder = m_ff.getBuilder();
        String sWi = null;
        // At the end position there is no word, so sWi stays null and only the word-free
        // transition features are produced.
        if (iStart < input.length())
        	sWi = input.inSeq().get(iStart);
        
        String sTgt = op.tgt();
        
        // With an empty tag history no transition features are added and an empty feature set is
        // returned.
        if (con.ngramLen() > 0) {
        	
            // Previous tag features
            for(int iOffSet = 0; iOffSet < con.ngramLen(); iOffSet++) {
                // Each offset drops the oldest tags, giving backed-off histories: with history [A,
                // B] and target C it emits TRN A B C and TRN B C, plus WiTRN copies that begin
                // with the current word.
                builder.start("TRN");
                for (int i = iOffSet;i < con.ngramLen();i++)
                    builder.collect(con.ngram()[i]);
                builder.collect(sTgt)
                       .flush();
                
                // Tag context conditioned on the current word
                if (iStart < input.length()) { 
	                builder.start("WiTRN", sWi);
	                for (int i = iOffSet;i < con.ngramLen();i++) {
	                    builder.collect(con.ngram()[i]);
	                }
	                builder.collect(sTgt)
	                       .flush();
                }
            }
        }
        
        return builder.toFeatures();
    }
    
    public ITagScoreCache getScoreCache(Input input
                                        , IWeights weights) {
        // The cache is given this extractor, so the scores it caches come from the features
        // defined above.
        return new WordTagScoreCache(input, this, weights);
    }
    
    public IAccumulator getAccumulator() {
        return m_ff.getAccumulator();
    }

    public String toString() {
        return String.format("PosTFex; FF = %s", m_ff);
    }
    
    public IFeaturesFactory getWeightLoader() {
        return m_ff;
    }
}
