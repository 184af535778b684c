package ca.selmetor.ict.nlp.structpred.Common.StrEdit;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.ForBackSummary;
import ca.selmetor.ict.nlp.structpred.Common.Semiring.Ring;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one edit lattice: a hypergraph plus a codebook that maps each node code back to a
 * StrEditNode position in the source and target token lists.
 */
public class StrEditInstance
{
    /**
     * The instance includes a hypergraph and a value for every node on the graph. Together these represent a lattice. 
     */
    HyperGraph<StrEditEI> m_graph;
    /**
     * The instance also holds links between nodes and tokens. This codebook maps node codes to edit nodes.
     */
    IVocab<StrEditNode> m_codeBook;
    /**
     * For convenience we'll hold on to the source and target tokens 
     */
    List<String> m_src;
    List<String> m_tgt;
    
    
    /**
     * Simple constructor
     * @param s
     * @param t
     * @param hg
     * @param nodeCodeBook
     */
    public StrEditInstance(List<String> s, List<String> t, HyperGraph<StrEditEI> hg, IVocab<StrEditNode> nodeCodeBook)
    {
        m_src = s;
        m_tgt = t;
        m_graph = hg;
        m_codeBook = nodeCodeBook;
    }
    
    /**
     * Allows access to the hypergraph
     * @return
     */
    public HyperGraph<StrEditEI> hypherGraph()
    {
        return m_graph;
    }
    
    /**
     * Allows access to the code book 
     * @return
     */
    public IVocab<StrEditNode> codeBook()
    {
        return m_codeBook;
    }
    
    /**
     * Returns the best alignment path.
     * @return
     */
    public StrEditAlignment align()
    {
        // The Viterbi result is a single derivation, which is what hypToAlign requires.
        HyperGraph<StrEditEI> vit = hypherGraph().viterbiParse();
        
        return hypToAlign(vit);
    }
	
    /**
     * Returns the k best alignment paths.
     * @return
     */
	public List<Pair<StrEditAlignment,Double>> kBestAlign(int k)
	{
        List<Pair<StrEditAlignment,Double>> lpad = new ArrayList<Pair<StrEditAlignment,Double>>();
        
		// Scores stay paired with their derivations, in the order kbestParse returns them.
		List<Pair<HyperGraph<StrEditEI>, Double>> lphd = hypherGraph().kbestParse(k);
		
		for (Pair<HyperGraph<StrEditEI>, Double> phd : lphd)
        	lpad.add(Pair.of(hypToAlign(phd.fst), phd.snd));
		
		return lpad;			
	}

    /**
     * Takes a hypergraph (derivation) and returns a human-readable alignment object.
     * @param vit
     * @return
     */
    private StrEditAlignment hypToAlign(HyperGraph<StrEditEI> vit)
    {
        StrEditAlignment align = new StrEditAlignment();
        for (HyperNode<StrEditEI> hn : vit.nodesInsideOrder())
        {    
            // A derivation gives each node exactly one incoming edge; the assertions are only
            // checked when the JVM runs with -ea.
            assert(hn.edges().size() == 1);
            IHyperEdge<StrEditEI> hEdge = hn.edges().get(0);
            List<HyperNode<StrEditEI>> lChildren = hEdge.children();
            // Leaf nodes have no child and add no operation, so the alignment holds one op per
            // non-leaf edge.
            assert(lChildren.size() <= 1);
            if (lChildren.size() == 1)
            {
                // Grab the parent and child nodes
                HyperNode<StrEditEI> hnChild = lChildren.get(0);
                Point pFirst = m_codeBook.lookup(hnChild.code()).position(); 
                Point pSecond = m_codeBook.lookup(hn.code()).position();
                
                // Positions past the end of either token list are pseudo-sentinel nodes, so edges
                // into them produce no operation.
                if (pSecond.fst > m_src.size() || pSecond.snd > m_tgt.size())
                    continue;
                
                // Figure out the source and target strings 
                String sSrc = "-"; 
                // "-" marks a side that consumes no tokens; e.g. child (2,3) to parent (4,3) joins
                // source tokens 2 and 3 with an empty separator and gives "-" for the target.
                String sTgt = "-";
                // A side is read only when the index moves forward; an equal index leaves it as
                // "-".
                if (pFirst.fst < pSecond.fst)
                {
                    sSrc = TokUtils.appendTokens(m_src.subList(pFirst.fst, pSecond.fst), "");                        
                }
                if (pFirst.snd < pSecond.snd)
                {
                    sTgt = TokUtils.appendTokens(m_tgt.subList(pFirst.snd, pSecond.snd), "");
                }
                
                align.addOp(sSrc, sTgt, hEdge.weight());
            }        
        }
                
        return align;
    }
    
    /**
     * Allows clients to retrieve posterior marginals, provided a ring.
     * @param r
     * @return
     */
    public ForBackSummary forwardBackward(Ring r)
    {
        return hypherGraph().insideOutside(r);
    }
}
