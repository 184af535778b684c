package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IWeightLoader;
import ca.selmetor.ict.nlp.structpred.Common.Util.FeatUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.List;

/**
 * A SemiMarkov Feature Extractor with only base and transition weights.
 */
public class BasicSemiMarkovFeatureExtractor extends AbstractSemiMarkovFeatureExtractor
                              implements Serializable, ISparseTemplate
{
	/**
	 * serial version id
	 */
	private static final long serialVersionUID = 1L;
	/** The order of the extractor/the context. */
	int m_iOrder;
	/** The factory for features */
	IFeaturesFactory m_ff;

	/** We may use a prefix/suffix window */
	int m_iPrefSufWindow = 0;
	/** for this prefix/suffix window we compute features up to the given length */
	int m_iPrefSufSize = 3;

	/**
	 * Returns the feature factory for this class
	 * @return
	 */
	@Override
	protected IFeaturesFactory getFactory()
	{
	    return m_ff;
	}

	/**
	 * This constructor keeps a prefix/suffix window of 0 and a size of 3, so only the current
	 * word's affixes are used.
	 */
	public BasicSemiMarkovFeatureExtractor(int iOrder, IFeaturesFactory ff)
	{
		m_iOrder = iOrder;
		m_ff = ff;
	}

	public BasicSemiMarkovFeatureExtractor(int iOrder, int iPrefSufWindow,
			int iPrefSufSize, IFeaturesFactory ff)
	{
		m_iOrder = iOrder;
		m_ff = ff;
		// Set up the prefix suffix constraints (if given)
		m_iPrefSufSize = iPrefSufSize;
		m_iPrefSufWindow = iPrefSufWindow;
	}

	/**
	 * Returns the order of the extractor (the length of the history)
	 */
	@Override
	public int order()
	{
		return m_iOrder;
	}

	/**
	 * Returns a set of features as a one stop shop.
	 *
	 */
	@Override
	public IFeaturesFactory.Builder
	extractSingleWordBase(Input input, int iIndex)
    {

	    IFeaturesFactory.Builder fb = getFactory().getBuilder();
		List<String> lSrc = input.inSeq();

		// Add the main word features
		fb.addFeature("Wi", FeatUtils.padList(iIndex, lSrc));

		// Add some word context features

		// Word indexes -2, -1, +1, and +2
		fb.addFeature("Wi-2", FeatUtils.padList(iIndex-2, lSrc));
		// Offsets from -2 to +2 can fall outside the sentence; padList gets the raw index.
		fb.addFeature("Wi-1", FeatUtils.padList(iIndex-1, lSrc));
		fb.addFeature("Wi+1", FeatUtils.padList(iIndex+1, lSrc));
		fb.addFeature("Wi+2", FeatUtils.padList(iIndex+2, lSrc));

		// This is where we will add in other optional features
		for (int i = 0; i < input.numAux(); i++)
		{
			// Each auxiliary list is read at the same indices as the words, so it is assumed to
			// align with inSeq.
			List<String> lSrcTags = input.getAuxList(i);
			String sAuxNum = Integer.toString(i);

			// Auxiliary tag at index 0, -2, -1, +1, and +2
			fb.addFeature("Ti~" + sAuxNum, FeatUtils.padList(iIndex, lSrcTags));
			fb.addFeature("Ti-2~" + sAuxNum, FeatUtils.padList(iIndex-2, lSrcTags));
			fb.addFeature("Ti-1~"  + sAuxNum, FeatUtils.padList(iIndex-1, lSrcTags));
			fb.addFeature("Ti+1~"  + sAuxNum, FeatUtils.padList(iIndex+1, lSrcTags));
			fb.addFeature("Ti+2~"  + sAuxNum, FeatUtils.padList(iIndex+2, lSrcTags));
		}

		// And (if specified) and prefix suffix windows ...
		for (int iMod = -m_iPrefSufWindow; iMod <= m_iPrefSufWindow; iMod++)
		{
			int iPos = iIndex + iMod;
			// Window positions outside the sentence are skipped instead of padded.
			if (iPos < 0 || iPos >= lSrc.size())
				continue;
			String sSrc = lSrc.get(iPos);
			int iLen = sSrc.length();
			String sPre = "PRE_" + Integer.toString(iMod);
			String sSuf = "SUF_" + Integer.toString(iMod);
			// Affixes grow from 1 to m_iPrefSufSize characters; e.g. "cats" with size 3 gives c,
			// ca, cat and s, ts, ats, while "a" gives only length 1.
			for (int iPref = 1; iPref <= m_iPrefSufSize; iPref++)
			{
				if (sSrc.length() >= iPref)
				{
					fb.addFeature(sPre, sSrc.substring(0, iPref));
					fb.addFeature(sSuf, sSrc.substring(iLen - iPref, iLen));
				}
			}
		}

		return fb;
	}

    /**
     * Features over the complete segment, annotated with the target label
     */
    @Override
    public IFeatures extractCompleteConFeats(Input input, int iStart, int iEnd, Operation op)
    {
        // No-op segments add no whole-segment features.
        if (op.isNoOp())
            return EmptyFeatures.getInstance();
        
        // iEnd is inclusive, so every sublist below uses iEnd + 1 as its end.
        IFeaturesFactory.Builder fb = getFactory().getBuilder();

        // Over various spans ...
        for (String sl : input.getSpanFeats(iStart, iEnd))
        {
            // Each span feature is added both on its own and joined with the segment's words.
            fb.addFeature("SPAN_FEAT", sl, op.tgt());
            fb.addFeature("SPAN_FEAT", sl,
                    TokUtils.appendTokens(input.inSeq().subList(iStart, iEnd + 1), "_"),
                    op.tgt());
        }

        // Features which capture the internal segment comprising the (continuous) phrase ...
        // the tokens are joined with the underscore
        fb.addFeature("CON_COMP", TokUtils.appendTokens(input.inSeq().subList(iStart, iEnd + 1),"_"), op.tgt());

        // Auxiliary lists are numbered in the order getAuxTags returns them, matching the
        // numbering in extractSingleWordBase.
        int jAux = 0;
        for (List<String> lsAuxToks : input.getAuxTags())
        {
            String sAuxNum = Integer.toString(jAux++);
            fb.addFeature("CON_COMP_AUX", sAuxNum,
                    TokUtils.appendTokens(lsAuxToks.subList(iStart, iEnd+1),"_"), op.tgt());
        }

        return fb.toFeatures();
    }

    @Override
    public IWeightLoader getWeightLoader()
    {
       return getFactory();
    }
}
