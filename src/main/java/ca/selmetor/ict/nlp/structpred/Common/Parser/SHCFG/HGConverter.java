/*
 * Converts a parse hypergraph into a dependency tree and reads only the first incoming edge of
 * each node. Spans from a recursive walk are halved into 1-based word positions. A pre-order pass
 * then sets heads from each parent's symbol and fills words and tags from terminal nodes. Position
 * 0 is a ROOT token, and heads that are never set stay -1.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.SHCFG;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.Sentence;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.HyperNode;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IHyperEdge;

import java.util.ArrayList;
import java.util.List;

public class HGConverter {
	public static DepTree ShHgToDepTree(HyperGraph<CfgEI> hg) {	
		List<Point> lpBounds = new ArrayList<Point>(hg.nodeCount());
		findNodeBoundaries(hg.root(), 0, lpBounds);

		// Map node boundaries to 1-based word positions.
		for (Point p : lpBounds) {
			// Each word covers two raw points. For example, raw points 0 and 1 map to word 1, and
			// 2 and 3 map to word 2.
			p.fst = (p.fst / 2) + 1;
			p.snd = (p.snd / 2) + 1;
		}
		
		// The root's right end is the last word, so the arrays hold that many words plus ROOT.
		int iLength = (lpBounds.get(hg.root().index())).snd + 1;
		String[] tags = new String[iLength];
		String[] words = new String[iLength];
		int[] heads = new int[iLength];
		
		for (int i = 0; i < iLength; i++) {
			heads[i] = -1;
		}
		words[0] = "ROOT";
		tags[0] = "ROOT";
		heads[0] = -1;
		
		for (HyperNode<CfgEI> hn : hg.nodesPreOrder()) {
			IHyperEdge<CfgEI> he = hn.firstEdge();
			Point p = lpBounds.get(he.parent().index());
			// iMid is the word where the two children's halved spans meet. For example, raw child
			// spans [0,2] and [3,5] halve to (1,2) and (2,3), giving word 2. Otherwise iMid stays
			// -1.
			int iMid = -1;
			if (he.childCount() == 2 && lpBounds.get((he.children().get(0)).index()).snd == (lpBounds.get((he.children().get(1)).index())).fst) {
				iMid = (lpBounds.get((he.children().get(0)).index())).snd;
			}
			
			// Symbols are matched by substring in this order. "~ML~" and "~MR~" contain neither
			// "~L~" nor "~R~", so they reach their own branches. An S node makes the mid word
			// depend on ROOT.
			if (he.parent().symbol().contains("~S~")) {
				assert heads[iMid] == -1 || heads[iMid] == 0;
				heads[iMid] = 0;
			} else if (he.parent().symbol().contains("~L~") && he.childCount() == 2) {
				assert heads[iMid] == -1 || heads[iMid] == p.snd;
				heads[iMid] = p.snd;
			} else if (he.parent().symbol().contains("~ML~")) {
				if ((he.children().get(0)).symbol().contains("~R~")) {
					heads[p.fst] = p.snd;
				} else if ((he.children().get(0)).symbol().contains("~M~")) {
					assert heads[p.fst] == -1 || heads[p.fst] == p.snd;
					heads[p.fst] = p.snd;		
					assert heads[iMid] == -1 || heads[iMid] == p.snd;
					heads[iMid] = p.snd;
				} else {
					assert false;
				}		
			} else if (he.parent().symbol().contains("~R~") && he.childCount() == 2) {
				assert heads[iMid] == -1 || heads[iMid] == p.fst;
				heads[iMid] = p.fst;
			} else if (he.parent().symbol().contains("~MR~")) {
				if ((he.children().get(1)).symbol().contains("~L~")) {
					heads[p.snd] = p.fst;
				} else if ((he.children().get(1)).symbol().contains("~M~")) {
					assert heads[iMid] == -1 || heads[iMid] == p.fst;
					heads[iMid] = p.fst;
					assert heads[p.snd] == -1 || heads[p.snd] == p.fst;
					heads[p.snd] = p.fst;								
				} else {
					assert false;
				}
			} else if (he.isTerminal() && (he.parent().symbol().contains("~LT~")
					|| he.parent().symbol().contains("~L~"))) {
				assert p.fst == p.snd;
				words[p.fst] = he.info().lex();
				NonTerm t = new NonTerm(he.parent());
				tags[p.fst] = t.rightTag;			
			} else if (he.isTerminal() && (he.parent().symbol().contains("~RT~")
					|| he.parent().symbol().contains("~R~"))) {
				assert p.fst == p.snd;
				words[p.fst] = he.info().lex();
				NonTerm t = new NonTerm(he.parent());
				tags[p.fst] = t.leftTag;
			}
		}
		
		return new DepTree(new Sentence(words, tags), heads);
	}
	
	/**
	 * Assigns raw spans by node index. A leaf gets [iLeft, iLeft], each later sibling starts one
	 * past the previous sibling's end, and the parent runs from iLeft to the last child's end,
	 * which is returned. Padding with nulls lets node indices arrive in any order.
	 */
	private static int findNodeBoundaries(HyperNode<CfgEI> hn, int iLeft, List<Point> lp) {
		int iNext = iLeft;
		boolean bFirst = true;
		for (HyperNode<CfgEI> hnChild : hn.firstEdge().children()) {
			if (!bFirst) { 
				iNext++; 
			} else {
				bFirst = false;
			}
			iNext = findNodeBoundaries(hnChild, iNext, lp);
		}
		
		while (lp.size() <= hn.index()) {
			lp.add(null);
		}
		lp.set(hn.index(), new Point(iLeft, iNext));
		
		return iNext;
	}
}
