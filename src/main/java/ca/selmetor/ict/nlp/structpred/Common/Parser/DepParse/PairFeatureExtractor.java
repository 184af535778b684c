package ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Learn.Feature;
import ca.selmetor.ict.nlp.structpred.Common.Learn.FeatureFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Feature extractor for edges in the dependency parse graph
 */
public class PairFeatureExtractor {

    FeatureFactory m_featFact;

    /**
     * Null means no vocabulary filtering; it is filled by buildValidWordlist.
     */
    Counter<String> m_validWords = null;

    /** Construct a FeatureExtractor that uses the given FeatureFactory */
    public PairFeatureExtractor(FeatureFactory ff) {
        m_featFact = ff;
    }

    /**
     * Extracts the features for the directed modifier-head pair described by the
     * given indices from the input sentence.
     * 
     * @param iHead
     *            The index of the head token
     * @param iMod
     *            The index of the modifier token
     * @param input
     *            The sentence that the head-modifier pair is in
     * @return A featurevector for the pair
     */
    public HashRealFV extractFeatures(int iHead, int iMod, Sentence input) {
        HashRealFV fv = new HashRealFV();

        // Extract unsigned pair features
        HashRealFV fvBase = extractPairFeatures(iHead, iMod, input);
        // iHead == iMod also takes the left branch.
        if (iHead < iMod) {
            // Right dir
            fv.append(fvBase);
        } else {
            // Left dir, add features with flag
            Feature fDir = m_featFact.build("-");
            // Every left-direction feature is combined with "-", so a pair seen in the two
            // directions shares no features.
            for (Pair<Feature, Double> pfd : fvBase.vals())
                fv.append(m_featFact.build(pfd.fst, fDir), pfd.snd.doubleValue());
        }

        return fv;
    }

    /** A list of distance threshold that keep distances and bin them */
    private static final int[] THRESHES = { 1, 2, 3, 4, 5, 10 };

    /** Extract distance features */
    public Feature extractDistFeature(int iHead, int iMod) {
        int iDistance = Math.abs(iHead - iMod);
        // Distance 0 is below the first threshold and matches no bin, so it reaches the assert and
        // the "Error" fallback. For example, distance 7 gives "D>=5" and distance 12 gives
        // "D>=10".
        for (int i = 0; i < THRESHES.length; i++)
            if (iDistance >= THRESHES[i]
                    && (i == THRESHES.length - 1 || iDistance < THRESHES[i + 1])) {
                Feature fDist = m_featFact.build("D>=", Integer.toString(THRESHES[i]));
                return fDist;
            }

        assert (false);
        return m_featFact.build("Error");
    }

    private HashRealFV extractPairFeatures(int iHead, int iMod, Sentence input) {
        // Extract features for left to right
        // Prep datastructures for access
        HashRealFV fv = new HashRealFV();

        // Invalid words are nulled in a copy, so the array returned by input.words() is not
        // changed. The loop starts at 1, so the word at index 0 is never nulled.
        String[] rgsWords = Arrays.copyOf(input.words(), input.words().length);
        for (int i = 1; i < rgsWords.length; i++) {
            if (!checkValid(rgsWords[i]))
                rgsWords[i] = null;
        }
        String sHeadWd = rgsWords[iHead];
        // The prefix is taken from the raw word, so a rare word can still contribute a frequent
        // prefix.
        String sHeadPrf = getPrefix(input.word(iHead));
        if (!checkValid(sHeadPrf))
            sHeadPrf = null;
        // Shapes are never checked against the valid list, so shape features fire even for pruned
        // words.
        String sHeadShp = getWordShape(input.word(iHead));
        String sModWd = rgsWords[iMod];
        String sModPrf = getPrefix(input.word(iMod));
        if (!checkValid(sModPrf))
            sModPrf = null;
        String sModShp = getWordShape(input.word(iMod));

        // --- Extract features ---
        // Bare pair
        fv.append(extractKooDistance("DT",iHead, iMod, input.tag(iHead), input.tag(iMod), true));
        fv.append(extractPair("TAG",input.tag(iHead), input.tag(iMod)));
        fv.append(extractKooDistance("DW",iHead, iMod, rgsWords[iHead], rgsWords[iMod], false));
        fv.append(extractPair("WD",sHeadWd, sModWd));
        fv.append(extractKooDistance("DSHP",iHead, iMod, sHeadShp, sModShp, false));
        fv.append(extractPair("SHP",sHeadShp, sModShp));
        // Bare pair, after coarsening
        fv.append(extractPair("ATAG",input.atag(iHead), input.atag(iMod)));
        fv.append(extractPair("PRF",sHeadPrf, sModPrf));

        // Word-POS back off features
        fv.append(extractBackoff("WDB",sHeadWd, input.tag(iHead), sModWd, input.tag(iMod), false));
        fv.append(extractBackoff("PRFB",sHeadPrf, input.tag(iHead), sModPrf, input.tag(iMod), false));

        // Context features

        // Context of full set of POS
        fv.append(extractPairContext("C_POS",iHead, iMod, input.tags(), input.tags()));
        // Context of full set of coarse POS
        fv.append(extractPairContext("C_APOS",iHead, iMod, input.atags(), input.atags()));
        // Context of full set of word
        fv.append(extractPairContext("C_WD",iHead, iMod, rgsWords, rgsWords));

        // Mixed context features
        // Context of word and coarse
        fv.append(extractPairContext("C_WD_APOS",iHead, iMod, rgsWords, input.atags()));
        // Context of coarse and word
        fv.append(extractPairContext("C_APOS_WD",iHead, iMod, input.atags(), rgsWords));

        // Aux tag features
        int iAux = 0;
        for (List<String> lsAuxTags : input.auxTags()) {
            // Direct tag match
            String[] rgsAux = lsAuxTags.toArray(new String[0]);
            // Each aux tag list is indexed by token position, so it must be at least as long as
            // the sentence.
            String sAuxHeadTag = lsAuxTags.get(iHead);
            String sAuxModTag = lsAuxTags.get(iMod);
            fv.append(extractPair(String.format("TAG[%s]", iAux),sAuxHeadTag, sAuxModTag));

            fv.append(extractKooDistance(String.format("DT[%s]", iAux),iHead, iMod, rgsAux[iHead], rgsAux[iMod], false));

            // Back off distrib
            fv.append(extractBackoff(String.format("TAGB[%s]", iAux),sAuxHeadTag, input.tag(iHead), sAuxModTag, input.tag(iMod), true));
            // The word is combined with the aux tag instead of the POS tag. Because the flag is
            // true, only the two cross features are produced.
            fv.append(extractBackoff(String.format("WDB[%s]", iAux),sHeadWd, sAuxHeadTag, sModWd, sAuxModTag, true));

            // Context
            if (iAux < 2) { // Context features only for the first 2 aux sources
                // Context of aux and aux
                fv.append(extractPairContext(String.format("C_C[%s]_C[%s]", iAux, iAux),iHead, iMod, rgsAux, rgsAux));
                // Context of aux and coarse pos
                fv.append(extractPairContext(String.format("C_C[%s]_P", iAux),iHead, iMod, rgsAux, input.atags()));
                // Context of aux and word
                fv.append(extractPairContext(String.format("C_C[%s]_W", iAux),iHead, iMod, rgsAux, rgsWords));
                // Context of coarse pos and aux
                fv.append(extractPairContext(String.format("C_P_C[%s]", iAux),iHead, iMod, input.atags(), rgsAux));
                // Context of word and aux
                fv.append(extractPairContext(String.format("C_W_C[%s]", iAux),iHead, iMod, rgsWords, rgsAux));
            }
            iAux++;
        }

        return fv;
    }

    private HashRealFV extractPair(String sPref, String sHeadTag, String sModTag) {
        HashRealFV fv = new HashRealFV();
        // Emits the joint feature plus each side alone. A null side drops every feature that
        // mentions it.
        if (sHeadTag != null && sModTag != null)
            fv.append(m_featFact.build(new String[]{sPref, "t_t=", sHeadTag, sModTag}));
        if (sHeadTag != null)
            fv.append(m_featFact.build(new String[]{sPref, "th=", sHeadTag}));
        if (sModTag != null)
            fv.append(m_featFact.build(new String[]{sPref, "tm=", sModTag}));
        return fv;
    }

    /**
     * 
     * @param sAltHead
     *            A word or alternative token
     * @param sHeadTag
     *            A POS tag
     * @param sAltMod
     *            A modifier word or alternative
     * @param sModTag
     *            A modifier POS tag
     * @param bAltImpliesTag
     *            If using a non-lexical representation for one of the elements
     * @return The back-off features for the pair
     */
    private HashRealFV extractBackoff(String sPref, String sAltHead, String sHeadTag, String sAltMod, String sModTag, boolean bAltImpliesTag) {
        HashRealFV fv = new HashRealFV();

        // Backoffs combining aux with POS

        if (sAltHead != null && sModTag != null)
            fv.append(m_featFact.build(new String[]{sPref, "w_t=", sAltHead, sModTag}));

        if (sHeadTag != null && sAltMod != null)
            fv.append(m_featFact.build(new String[]{sPref, "t_w=", sHeadTag, sAltMod}));

        if (!bAltImpliesTag) {
            // Case of word mixed with POS and aux
            // Since if bAltImpliesTag is true,
            // then both of these options would equal
            // their parental distributions

            if (sHeadTag != null && sModTag != null) {
                if (sAltHead != null)
                    fv.append(m_featFact.build(new String[]{sPref, "wt_t=", sAltHead, sHeadTag, sModTag}));
                if (sAltMod != null)
                    fv.append(m_featFact.build(new String[]{sPref, "t_wt=", sHeadTag, sAltMod, sModTag}));
            }

            // Case of filling in holes in normalization of above
            if (sAltHead != null && sAltMod != null) {
                // fill in head
                if (sModTag != null)
                    fv.append(m_featFact.build(new String[]{sPref, "w_wt=", sAltHead, sAltMod, sModTag}));
                // fill in mod
                if (sHeadTag != null)
                    fv.append(m_featFact.build(new String[]{sPref, "wt_w=", sAltHead, sHeadTag, sAltMod}));
                // fill in both, add full distrib
                if (sHeadTag != null && sModTag != null)
                    fv.append(m_featFact.build(new String[]{sPref, "wt_wt=", sAltHead, sHeadTag, sAltMod, sModTag}));
            }
        }

        return fv;
    }

    /** Binned distance features for the pair, without combinations */
    private HashRealFV extractKooDistance(String sPref, int iHead, int iMod, String sHead, String sMod, boolean bExtractExact) {
        HashRealFV fv = new HashRealFV();

        if (iHead != 0) { // if Head isn't root
            // Exact distances are capped at 41, so 50 gives "exact 41". The capped value still
            // falls in the top bin (10), so binning is unchanged. Root heads produce no distance
            // features at all.
            int iDist = Math.min(41, Math.abs(iHead - iMod));

            // Add the exact general features
            if (bExtractExact) {
                // "exact" and "bin" do not depend on sHead or sMod, so they are emitted only when
                // the caller asks for them.
                fv.append(m_featFact.build(new String[]{sPref, "exact", Integer.toString(iDist)}));
            }

            // Add all binned features
            for (int i = 0; i < THRESHES.length; i++)
                if (iDist >= THRESHES[i]
                        && (i == THRESHES.length - 1 || iDist < THRESHES[i + 1])) {
                    int iThresh = THRESHES[i];
                    String sThresh = Integer.toString(iThresh);

                    if (bExtractExact)
                        fv.append(m_featFact.build(new String[]{sPref, "bin", sThresh}));
                    if (sHead != null)
                        fv.append(m_featFact.build(new String[]{sPref, "bin_h", sThresh, sHead}));
                    if (sMod != null)
                        fv.append(m_featFact.build(new String[]{sPref, "bin_m", sThresh, sMod}));
                    if (sHead != null && sMod != null)
                        fv.append(m_featFact.build(new String[]{sPref, "bin_h_m", sThresh, sHead, sMod}));
                }
        }

        return fv;
    }

    private HashRealFV extractPairContext(String sPref, int iHead, int iMod, String[] rgsCenterTags, String[] rgsContextTags) {
        // Pre-condition: Context and centers should have the same size
        HashRealFV fv = new HashRealFV();

        // If either centre is null, the result is an empty vector.
        if (rgsCenterTags[iHead] != null && rgsCenterTags[iMod] != null) {
            String shl = "%EOS%";
            // The sentinel is non-null, so boundary features still fire. A null neighbour, such as
            // a filtered word, suppresses every feature that uses it.
            String shr = "%EOS%";
            String sml = "%EOS%";
            String smr = "%EOS%";
            // Index 0 is never used as left context: a head or modifier at position 1 gets the
            // %EOS% sentinel, just like one at the last position on the right.
            if (iHead - 1 > 0)
                shl = rgsContextTags[iHead - 1];
            if (iHead + 1 < rgsContextTags.length)
                shr = rgsContextTags[iHead + 1];
            if (iMod - 1 > 0)
                sml = rgsContextTags[iMod - 1];
            if (iMod + 1 < rgsContextTags.length)
                smr = rgsContextTags[iMod + 1];

            String sPair = String.format("%s~%s", rgsCenterTags[iHead], rgsCenterTags[iMod]);

            // With a root head, only modifier-side context is used.
            if (iHead == 0) {// if Head is Root
                // Only add context features on the mod
                if (sml != null)
                    fv.append(m_featFact.build(new String[]{sPref, "ml_p", sml, sPair}));
                if (smr != null)
                    fv.append(m_featFact.build(new String[]{sPref, "mr_p", smr, sPair}));
                if (sml != null && smr != null)
                    fv.append((m_featFact.build(new String[]{sPref, "ml_mr_p", sml, smr, sPair})));
            } else if (iHead == iMod - 1) { // If head is just before mod
                fv.append(m_featFact.build(new String[]{sPref, "adjp", sPair}));
                if (shl != null)
                    fv.append(m_featFact.build(new String[]{sPref, "hl_adjp", shl, sPair}));
                if (shl != null)
                    fv.append(m_featFact.build(new String[]{sPref, "hl_p", shl, sPair}));
                if (smr != null)
                    fv.append(m_featFact.build(new String[]{sPref, "mr_adjp", smr, sPair}));
                if (smr != null)
                    fv.append(m_featFact.build(new String[]{sPref, "mr_p", smr, sPair}));
                if (shl != null && smr != null)
                    fv.append((m_featFact.build(new String[]{sPref, "hl_mr_adjp", shl, smr, sPair})));
                if (shl != null && smr != null)
                    fv.append((m_featFact.build(new String[]{sPref, "hl_mr_p", shl, smr, sPair})));
            } else if (iMod == iHead - 1) { // if mod is just before head
                fv.append(m_featFact.build(new String[]{sPref, "adjp", sPair}));
                if (sml != null)
                    fv.append(m_featFact.build(new String[]{sPref, "ml_adjp", sml, sPair}));
                if (sml != null)
                    fv.append(m_featFact.build(new String[]{sPref, "ml_p", sml, sPair}));
                if (shr != null)
                    fv.append(m_featFact.build(new String[]{sPref, "hr_adjp", shr, sPair}));
                if (shr != null)
                    fv.append(m_featFact.build(new String[]{sPref, "hr_p", shr, sPair}));
                if (sml != null && shr != null)
                    fv.append((m_featFact.build(new String[]{sPref, "hr_ml_adjp", sml, shr, sPair})));
                if (sml != null && shr != null)
                    fv.append((m_featFact.build(new String[]{sPref, "hr_ml_p", sml, shr, sPair})));
            } else {
                // Right and left contexts
                if (shl != null)
                    fv.append((m_featFact.build(new String[]{sPref, "hl_p", shl, sPair})));
                if (shr != null)
                    fv.append((m_featFact.build(new String[]{sPref, "hr_p", shr, sPair})));
                if (sml != null)
                    fv.append((m_featFact.build(new String[]{sPref, "ml_p", sml, sPair})));
                if (smr != null)
                    fv.append((m_featFact.build(new String[]{sPref, "mr_p", smr, sPair})));
                if (shl != null && sml != null)
                    fv.append((m_featFact.build(new String[]{sPref, "hl_ml_p", shl, sml, sPair})));
                if (shl != null && smr != null)
                    fv.append((m_featFact.build(new String[]{sPref, "hl_mr_p", shl, smr, sPair})));
                if (shr != null && sml != null)
                    fv.append((m_featFact.build(new String[]{sPref, "hr_ml_p", shr, sml, sPair})));
                if (shr != null && smr != null)
                    fv.append((m_featFact.build(new String[]{sPref, "hr_mr_p", shr, smr, sPair})));

                // This branch is reached only when the tokens are not adjacent, so the range
                // between them holds at least one position.
                int iMin = Math.min(iHead, iMod) + 1; // Increment past end of word
                int iMax = Math.max(iHead, iMod);
                // set of tags seen already
                Set<String> seenSet = new HashSet<String>();
                for (int iPos = iMin; iPos < iMax; iPos++) {
                    String sMid = rgsContextTags[iPos];
                    // For example, in-between tags NN NN VB yield one b_p feature for NN and one
                    // for VB. Null entries are skipped.
                    if (sMid != null && !seenSet.contains(sMid)) { // only add once for each distinct tag
                        fv.append(m_featFact.build(new String[]{sPref, "b_p", sMid, sPair}));
                        seenSet.add(sMid);
                    }
                }
            }
        }

        return fv;
    }

    public int buildValidWordlist(Iterable<DepTree> inputs, int iToKeep) {
        m_validWords = new Counter<String>();

        for (DepTree dt : inputs) {
            Sentence input = dt.sentence();
            for (String sWord : input.words()) {
                m_validWords.increment(sWord);
                m_validWords.increment(getPrefix(sWord));
                m_validWords.increment(getWordShape(sWord));
            }
        }

        // The returned value is whatever pruneToTopK reports. Words, prefixes and shapes compete
        // for the same iToKeep slots.
        int iPruned = m_validWords.pruneToTopK(iToKeep);
        int iPref = 0;
        int iWhole = 0;
        int iShape = 0;
        // Kinds are told apart only by the "_" markers that getWordShape and getPrefix add.
        for (String sWord : m_validWords.keySet())
            if (sWord.startsWith("_"))
                iShape++;
            else if (sWord.endsWith("_"))
                iPref++;
            else
                iWhole++;
        System.out.printf("Left %s prefixes, %s shapes and %s whole words%n", iPref, iShape, iWhole);
        return iPruned;

    }

    public boolean checkValid(String s) {
        // Until buildValidWordlist has run, every string passes, null included; afterwards null
        // always fails and a string passes only if it survived the pruning.
        return m_validWords == null || s != null && m_validWords.hasCountFor(s);
    }

    public FeatureFactory getFeatureFactory() {
        return m_featFact;
    }

    /** Compute a word shape value that is prefixed with '_'. */
    private String getWordShape(String s) {
        if (s == null)
            return null;
        // The leading "_" keeps shape keys apart from whole words and prefixes in m_validWords.
        return "_" + WordUtils.getWordShape(s);
    }

    /** Compute the prefix feature for the given word, using the first 5 charecters */
    private String getPrefix(String s) {
        if (s == null)
            return null;
        // Keeps at most the first 5 characters and appends "_": "walking" gives "walki_", "dog"
        // gives "dog_". The suffix keeps a short word's prefix distinct from the word itself in
        // the shared counter.
        return s.substring(0, Math.min(5, s.length())) + "_";
    }
}
