/*
 * Builds a hypergraph of every edit alignment between a source token list s and a target list t
 * for one class label. Each node is (i, j, op): i source and j target tokens consumed, with op the
 * last operation. sub enters from (i-1, j-1), ins from (i-1, j) and del from (i, j-1). Every edge
 * is scored by the scorer from the previous and current positions and operations plus the class. A
 * single start node at (0, 0, start) and a final node at (|s|+1, |t|+1, start) bracket the graph.
 * Operations absent from the vocabulary look up as -1, and their nodes and edges are skipped.
 */
package ca.selmetor.ict.nlp.structpred.Common.StrEdit;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperNode;

import java.util.ArrayList;
import java.util.List;

public class StrEditAligner
{
	Vocabulary<String> m_opVoc;	
	boolean m_bRedundant;
	StrEditScorer m_scorer;
	
	public StrEditAligner(StrEditScorer scorer, 
				 Vocabulary<String> opVocab, 
				 boolean bRedundant)
	{
		m_opVoc = opVocab;
		// Growth stops here, so the lookups in getIntance cannot add operations to the shared
		// vocabulary.
		m_opVoc.stopGrowth();
		m_scorer = scorer;
		m_bRedundant = bRedundant;
	}
	
	private class HNode extends HyperNode<StrEditEI> { 
		public HNode(int index, int code, String symbol) {
			super(index, code, symbol);
		}
		public HNode(int index, String symbol) {
			super(index, symbol);
		}
		public HyperNode<StrEditEI> toHyperNode() { return this; }
		private List<HyperNode<StrEditEI>> singleton() {
			List<HyperNode<StrEditEI>> l = new ArrayList<HyperNode<StrEditEI>>();
			l.add(this);
			return l;
		}
	}
	
	public StrEditInstance getIntance(List<String> s, List<String> t, String sClass) 
	{
		// Unused cells stay null; later steps test for null to decide whether a predecessor
		// exists.
		HNode [][][] nodeMap = new HNode[s.size()+1][t.size()+1][m_opVoc.size()];
		IVocab<StrEditNode> nodeCodebook;
		nodeCodebook = new Vocabulary<StrEditNode>();
		
		
		int iStart = m_opVoc.lookupIndex("start", false);
		int iSub =   m_opVoc.lookupIndex("sub",   false);
		int iIns =   m_opVoc.lookupIndex("ins",   false);
		int iDel =   m_opVoc.lookupIndex("del",   false);
		// Only start is required; any of sub, ins or del may be absent.
		assert(iStart != -1);
		
		// The scorer is primed with the two token lists before any score call below.
		m_scorer.prime(s,t);
		
		List<HyperNode<StrEditEI>> lNodes = new ArrayList<HyperNode<StrEditEI>>();
		// Special start node
		StrEditNode sen = new StrEditNode(0,0,iStart);
		HNode n = new HNode(lNodes.size(), nodeCodebook.lookupIndex(sen), sen.toString());
		nodeMap[0][0][iStart] = n;
		lNodes.add(n);
		
		// The border cells (i, 0) are reachable only by ins and (0, j) only by del, so they get
		// just that operation's node.
		if (iIns != -1) {
			for (int i=1; i < s.size()+1; i++) {
				StrEditNode sen1 = new StrEditNode(i,0,iIns);
				HNode n1 = new HNode(lNodes.size(), nodeCodebook.lookupIndex(sen1), sen1.toString());
				nodeMap[i][0][iIns]	= n1;
				lNodes.add(n1);
			}
		}
		if (iDel != -1) {
			for (int j=1; j < t.size()+1; j++) {
				StrEditNode sen1 = new StrEditNode(0,j,iDel);
				HNode n1 = new HNode(lNodes.size(), nodeCodebook.lookupIndex(sen1), sen1.toString());
				nodeMap[0][j][iDel]	= n1;
				lNodes.add(n1);
			}
		}
		// Interior cells get a node for every operation except start.
		for (int i=1; i < s.size()+1; i++) {
			for (int j=1; j < t.size()+1; j++) {
				for (int k=0; k < m_opVoc.size(); k++) {
					if (k != iStart) {
						StrEditNode sen1 = new StrEditNode(i,j,k);
						HNode n1 = new HNode(lNodes.size(), nodeCodebook.lookupIndex(sen1), sen1.toString());
						nodeMap[i][j][k] = n1;
						lNodes.add(n1);
					}
				}
			}
		}
		
		// The final node sits one past both ends and reuses the start operation.
		StrEditNode senFinal = new StrEditNode(s.size()+1, t.size()+1, iStart);
		HNode hnFinal = new HNode(lNodes.size(), nodeCodebook.lookupIndex(senFinal), senFinal.toString());
		lNodes.add(hnFinal);

		HyperGraph<StrEditEI> hg = new HyperGraph<StrEditEI>(hnFinal, lNodes);
		
		// The start node gets an edge with no tail, scored with positions -1 and an empty previous
		// operation.
		StrEditEI eScore = m_scorer.score(-1,-1, "", 0, 0, m_opVoc.lookup(iStart), m_opVoc.lookup(iStart), sClass);
		hg.addEdge(nodeMap[0][0][iStart], new ArrayList<HyperNode<StrEditEI>>(0), eScore);
		
		for (int i=0; i < s.size()+1; i++) {
			for (int j=0; j < t.size()+1; j++) {
				for (int iPrevState=0; iPrevState < m_opVoc.size(); iPrevState++) {
					
					// Null checks drop predecessors that were never created. For s="a" and t="b",
					// (1, 1, sub) gets an edge only from (0, 0, start). The graph has 7 nodes:
					// start, (1,0,ins), (0,1,del), three nodes at (1,1), and final.
					if (iSub != -1 && i > 0 && j > 0 && nodeMap[i-1][j-1][iPrevState] != null) {
						StrEditEI eScore1 = m_scorer.score(i-1,j-1,m_opVoc.lookup(iPrevState), 
								                     i,j,m_opVoc.lookup(iSub), m_opVoc.lookup(iSub), sClass);
						hg.addEdge(nodeMap[i][j][iSub], nodeMap[i-1][j-1][iPrevState].singleton(), eScore1);
					}
					if (iIns != -1 && i > 0 && nodeMap[i-1][j][iPrevState] != null) {
						StrEditEI eScore1 = m_scorer.score(i-1,j,m_opVoc.lookup(iPrevState), 
				                     						i,j,m_opVoc.lookup(iIns), m_opVoc.lookup(iIns), sClass);
						hg.addEdge(nodeMap[i][j][iIns], nodeMap[i-1][j][iPrevState].singleton(), eScore1);
					}
					// When m_bRedundant is false, a del may not follow an ins. DPInterface passes
					// true, so it allows that transition.
					if (iDel != -1 && j > 0 && (m_bRedundant || iPrevState != iIns)
							&& nodeMap[i][j-1][iPrevState] != null) 
					{
						StrEditEI eScore1 = m_scorer.score(i,j-1,m_opVoc.lookup(iPrevState), 
	                     					    			 i,j,m_opVoc.lookup(iDel), m_opVoc.lookup(iDel), sClass);
						hg.addEdge(nodeMap[i][j][iDel], nodeMap[i][j-1][iPrevState].singleton(), eScore1);
					}
				}
			}
		}
		// Each existing node at (|s|, |t|) links to the final node. With both lists empty, only
		// the start node does.
		for (int iPrevState=0; iPrevState < m_opVoc.size(); iPrevState++) {
			if (nodeMap[s.size()][t.size()][iPrevState] != null) 
			{
				StrEditEI eScore1 = m_scorer.score(s.size(), t.size(), m_opVoc.lookup(iPrevState), 
								                     s.size()+1, t.size()+1, m_opVoc.lookup(iStart), m_opVoc.lookup(iStart), sClass);
				hg.addEdge(hnFinal, nodeMap[s.size()][t.size()][iPrevState].singleton(), eScore1);
			}
		}
		
		StrEditInstance seInst = new StrEditInstance(s, t, hg, nodeCodebook);
		return seInst;
	}
	
}
