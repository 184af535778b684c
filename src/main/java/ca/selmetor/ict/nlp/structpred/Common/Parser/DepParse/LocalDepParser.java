/*
 * Parses by picking each token's head independently. For every non-root token, it scores each
 * candidate from the sentence's filtered head list using the pair feature extractor and the
 * weights, and keeps the best. extractFeatures appends the pair features of every arc in a tree,
 * the same arcs that parse scores. getAverage pairs the averaged weights with the same extractor.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse;

import ca.selmetor.ict.nlp.structpred.Common.Learn.HashRealFV;
import ca.selmetor.ict.nlp.structpred.Common.Learn.IWeightVector;

public class LocalDepParser implements IDepParser
{
    IWeightVector m_weights;
    PairFeatureExtractor m_pf;

    public LocalDepParser(IWeightVector weights, PairFeatureExtractor pf)
    {
        m_weights = weights;
        m_pf = pf;
    }

    @Override
    public DepTree parse(Sentence s)
    {
        int[] heads = new int[s.length()];
        // The sentence is expected to include its root already. Setting -1 at index 0 makes the
        // DepTree constructor keep the sentence as it is instead of adding another root.
        heads[0] = -1;    // artificial root
        for (int iMod = 1; iMod < s.length(); iMod++)
        {
            int iBestHead = -1;
            double dBestScore = Double.NEGATIVE_INFINITY;
            for (int iHead : s.filteredHeads(iMod))
            {
                if (iHead != iMod)      // skip head = mod (sanity check!)
                {
                    double dScore = score(iHead, iMod, s);
                    // The check on -1 accepts the first candidate even if its score is negative
                    // infinity. Ties keep the earlier candidate. If no candidate other than the
                    // token itself exists, the head stays -1.
                    if (iBestHead == -1 || dScore > dBestScore)
                    {
                        iBestHead = iHead;
                        dBestScore = dScore;
                    }
                }
            }
            heads[iMod] = iBestHead;
        }
        return new DepTree(s, heads);
    }

    private double score(int iHead, int iMod, Sentence s)
    {
        return m_weights.score(m_pf.extractFeatures(iHead, iMod, s));
    }

    @Override
    public HashRealFV extractFeatures(DepTree dtTree)
    {
        HashRealFV fv = new HashRealFV();
        // Starting at 1 skips the root, matching the modifiers that parse assigns heads to.
        for (int iMod = 1; iMod < dtTree.length(); iMod++)
        {
            fv.append(m_pf.extractFeatures(dtTree.head(iMod), iMod, dtTree.sentence()));
        }
        return fv;
    }

    @Override
    public IDepParser getAverage()
    {
        return new LocalDepParser(m_weights.average(),m_pf);
    }

    @Override
    public IWeightVector weights() {
        return m_weights;
    }
}
