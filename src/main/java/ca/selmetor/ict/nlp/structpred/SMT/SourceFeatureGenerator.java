/*
 * Builds string-named features for a source cluster, one per SrcFeat value, which is a single bias
 * feature, and maps them to indices in a shared Vocabulary.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.SparseIntFeaturesBuilder;

import java.util.ArrayList;
import java.util.List;

// Generate features for an entire source sentence
public class SourceFeatureGenerator
{
    private Vocabulary<String> m_voc;

    private enum SrcFeat {BIAS};

    public SourceFeatureGenerator(Vocabulary<String> voc)
    {
	m_voc = voc;
    }

    /**
     * Names take the form "<feature>~<cluster>", so cluster 3 gives ["BIAS~3"].
     */
    public List<String> feats(int i)
    {
	List<String> toRet = new ArrayList<String>();
	String sCluster = Integer.toString(i);
	for (SrcFeat s: SrcFeat.values())
	    toRet.add(s.toString() + "~" + sCluster);
	return toRet;
    }

    public IntFeatures getFeats(List<String> src, int iCluster)
    {
	SparseIntFeaturesBuilder ifb =
	    new SparseIntFeaturesBuilder();
	String sCluster = Integer.toString(iCluster);
	for (SrcFeat ft: SrcFeat.values())
	{
	    String f = ft.toString() + "~" + sCluster;
	    switch (ft)
	    {
	    case BIAS:
		// The bias fires with value 1 at the index that m_voc.lookupIndex gives for the
		// cluster-specific name.
		ifb.appendFeatVal(m_voc.lookupIndex(f, true),
				  1.);
		break;
	    default:
		assert false : "Should be no unhandled cases";
	    }
	}
	return ifb.toFeatures();
    }
}
