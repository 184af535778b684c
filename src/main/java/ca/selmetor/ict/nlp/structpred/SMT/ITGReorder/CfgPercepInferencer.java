/*
 * Trains and evaluates an ITG-style reordering parser with the online trainer. grad parses each
 * gold tree's input under the current weights and, when the response differs, returns gold
 * features minus response features; otherwise it asks for no update. The static helpers read trees
 * whose internal nodes are labeled A (children kept in order) or B (children swapped) over phrase
 * leaves labeled C. They turn such trees into target-order words, phrase spans, MSD tags, labeled
 * spans or per-pair order relations. eval runs every gold tree's input through the parser and
 * pools these into reorder error, BLEU, bracket and B-pair scores, MSD tag accuracy and hypergraph
 * coverage.
 */
package ca.selmetor.ict.nlp.structpred.SMT.ITGReorder;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Counter;
import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.OnlineTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Math.PrecRec;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Node;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Terminal;
import ca.selmetor.ict.nlp.structpred.Common.Parser.Tree.Tree;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;
import ca.selmetor.ict.nlp.structpred.SMT.BleuScorer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * <p>Inferencer that is used to learn a CFG parser using the {@link OnlineTrainer} tool.</p>
 */
public class CfgPercepInferencer implements OnlineTrainer.IInferencer<Tree> {

	/**
	 * Parser used for both training and evaluation; the weights are swapped into it before every
	 * parse.
	 */
	ICfgParser m_parser;
	/**
	 * Same object as m_parser when that is a CfgParser, else null; when set, eval prints the gold
	 * and response scores and checks hypergraph coverage.
	 */
	CfgParser m_cfg;
	/**
	 * Number of edges kept per input word when pruning the hypergraph in eval: with 10 words and a
	 * density of 2.5, pruneToKEdges gets 25.
	 */
	double m_density = 1e8;

	public CfgPercepInferencer(ICfgParser parser, double dDensity) {
		m_parser = parser;
		this.m_density = dDensity;
		if(m_parser instanceof CfgParser)
			this.m_cfg = (CfgParser)parser;
		else
			m_cfg = null;
	}
	
	/**
	 * Leaves m_cfg null and m_density at 1e8, so eval skips the hypergraph check and reports 0
	 * coverage.
	 */
	public CfgPercepInferencer(ICfgParser parser) {
		m_parser = parser;
	}

	/**
	 * Whether an update happens depends only on Tree.equals between the response and the gold
	 * tree.
	 */
	@Override
	public Gradient grad(Tree gold, IWeights wv) {
		// Get the most likely response tree under the 
		// current weights
		m_parser.replaceWeights(wv);
		Tree resp = m_parser.parse(gold.input());
		// If we found a tree other than the gold one,
		// we can adjust the weights such as to get higher
		// score for the gold one and lower score for the
		// response.
		if(!resp.equals(gold)) {
			IFeatures fvGold = m_parser.extractFeatures(gold);
			IFeatures fvResp = m_parser.extractFeatures(resp);
			return new Gradient(true, fvGold.sub(fvResp), 0.0);
		} else {
			// Otherwise, we don't have to adjust anything
			return new Gradient(false, null, 0.0);
		}
	}

	@Override
	public void saveWeights(IWeights avg, String sModelOut) throws IOException {
		// Delegates to the feature factory, so a parser whose fex() throws, such as
		// EagerBaselineParser, cannot save weights here.
		m_parser.fex().getFactory().saveWeights(avg, sModelOut);
	}
	
	/**
	 * Order relation of a word pair: A and B come from internal node labels, and C marks two words
	 * inside one leaf phrase.
	 */
	private static enum Rel {
		A,B,C;
	}
	
	/**
	 * One pair of source positions, with from < to, and its relation; ordering, equality and
	 * hashing all use (from, to, rel).
	 */
	private static class PairRel implements Comparable<PairRel> {
		
		int from;
		int to;
		Rel rel;
		
		public PairRel(int iLeft, int iRight, Rel r) {
			assert(iLeft >= 0);
			assert(iRight > 0);
			assert(iLeft < iRight);
			from = iLeft;
			to = iRight;
			this.rel = r;
		}

		/** Can this {@link PairRel} object be matched against another? */
		public boolean isCompatible(PairRel pr) {
			return from == pr.from && to == pr.to;
		}

		/**
		 * Callers must first pair up relations over the same positions; the assertion checks this.
		 */
		public boolean isMatch(PairRel pr) {
			assert(isCompatible(pr));
			return rel == pr.rel;
		}
		
		/**
		 * Sorts by from, then to, then enum order A < B < C; treeToOrderRels relies on this so
		 * that two trees' pairs line up.
		 */
		@Override
		public int compareTo(PairRel o) {
			if(from != o.from)
				return from - o.from;
			if(to != o.to)
				return to - o.to;
			return rel.compareTo(o.rel);
		}
		@Override
		public String toString() {
			return String.format("%s-%s:%s", from,to,rel);
		}
		@Override
		public boolean equals(Object other) {
			if(other instanceof PairRel) {
				PairRel o = (PairRel)other;
				if(from != o.from)
					return false;
				if(to != o.to)
					return false;
				if(rel != o.rel)
					return false;
				return true;
			} else {
				return false;
			}
		}
		@Override
		public int hashCode() {
			// Example: from 1, to 3, rel B gives (1*37+3)*37+1 = 1481.
			int iHash = from;
			iHash *= 37; iHash += to;
			iHash *= 37; iHash += rel.ordinal();
			return iHash;
		}
	}
	
	/**
	 * Returns (pairs whose relation agrees, total pairs). Both sorted lists cover the same
	 * position pairs, so zipping them compares like with like; the assertion checks that the first
	 * list is strictly increasing.
	 */
	private static Point itgPairOrderAcc(Tree t1, Tree t2) {
		List<PairRel> t1Rels = treeToOrderRels(t1);
		List<PairRel> t2Rels = treeToOrderRels(t2);
		assert(t1Rels.size() == t2Rels.size());
		int iMatches = 0;
		Pair<PairRel, PairRel> pppPrev = null;
		for(Pair<PairRel, PairRel> ppp : PairEnum.of(t1Rels, t2Rels)) {
			assert(pppPrev == null || pppPrev.fst.compareTo(ppp.fst) < 0);
			pppPrev = ppp;
			if(ppp.fst.isMatch(ppp.snd))
				iMatches++;
		}
		return new Point(iMatches, t1Rels.size());
	}
	

	/**
	 * Adds the sets of B pairs from t1 and t2 to toUpdate, first tree's set first; eval passes
	 * gold, then response.
	 */
	private static void updateBPrecRed(Tree t1, Tree t2, PrecRec toUpdate) {
		List<PairRel> t1Rels = treeToOrderRels(t1);
		List<PairRel> t2Rels = treeToOrderRels(t2);
		assert(t1Rels.size() == t2Rels.size());
		Set<PairRel> t1Bs = new HashSet<PairRel>();
		Set<PairRel> t2Bs = new HashSet<PairRel>();
		for(PairRel p : t1Rels)
			if(p.rel == Rel.B)
				t1Bs.add(p);
		for(PairRel p : t2Rels)
			if(p.rel == Rel.B)
				t2Bs.add(p);
		toUpdate.addSet(t1Bs, t2Bs);
	}

	/**
	 * Gives each pair i < j inside the root span the relation of the lowest node covering both: C
	 * if one leaf covers them, otherwise the A or B node whose children separate them. Example:
	 * B(C[0,2), C[2,3)) gives 0-1:C, 0-2:B, 1-2:B.
	 */
	private static List<PairRel> treeToOrderRels(Tree t) {
		List<PairRel> toRet = new ArrayList<PairRel>();
		for(Node n : t.nodesInPreOrder()) {			
			List<Node> children = n.children();
			Rel r = Rel.valueOf(n.label());
			if(children.size() == 0) {
				assert(r == Rel.C);
				// Every pair within the phrase, e.g. span [3,6) gives 3-4, 3-5, 4-5.
				for(int i = n.leftBound(); i < n.rightBound() - 1; i++) {
					for(int j = i+1; j < n.rightBound(); j++) {
						toRet.add(new PairRel(i,j,r));
					}
				}
			}
			else {
				assert(children.size() == 2);
				assert(r == Rel.A || r == Rel.B);
				int iLeft = n.leftBound(); 
				assert(iLeft == children.get(0).leftBound());
				int iMid = children.get(0).rightBound();
				assert(iMid == children.get(1).leftBound());
				int iRight = n.rightBound();
				assert(iRight == children.get(1).rightBound());
				// Adds only pairs that cross the split; pairs inside one child are added when that
				// child is visited.
				for(int i = iLeft; i < iMid; i++){
					for(int j = iMid; j < iRight; j++){
						toRet.add(new PairRel(i,j,r));
					}
				}
			}
		}
		// Sorting makes the list independent of traversal order, so two trees over the same input
		// align.
		Collections.sort(toRet);
		return toRet;
	}
	
	/**
	 * Extracts the terminals of an ITG tree in final target-language order, 
	 * i.e. without reordering
	 */
	public static List<String> itgOrder(Tree tree) {
		// Depth-first with an explicit stack. Example: B(C"a", C"b") pushes a then b and pops b
		// first, giving "b a", while an A node gives "a b". Each leaf's text is split on
		// whitespace, so one phrase can yield several tokens.
		List<String> toks = new ArrayList<String>();
		Stack<Node> stack = new Stack<Node>();
		stack.push(tree.root());
		while(!stack.isEmpty()) {
			Node cur = stack.pop();
			if(cur.label().equals("A")) {
				// In an A-node, the children should be pushed in reverse since they
				// are being popped off the stack.
				for(int i = cur.children().size()-1; i >= 0; i--)
					stack.push(cur.children().get(i));
			} else if(cur.label().equals("B")) {
				// Pushed in order, so the right child is popped and emitted first; this is how B
				// inverts its children.
				for(int i = 0; i < cur.children().size(); i++)
					stack.push(cur.children().get(i));
			} else if(cur.label().equals("C")) {
				for(String w : TokUtils.whiteSpaceTokenize(((Terminal)cur).lex()))
					toks.add(w);
			} else {
				assert(false): "Unexpected ITG symbol " + cur.symbol();
			}
		}
		return toks;
	}
	
	/**
	 * Extracts phrase spans used in this particular ITG tree, in 
	 * final target-language order, i.e. without reordering.
	 */
	public static List<Point> itgPhrSeq(Tree tree) {
		// Same traversal as itgOrder, but records each leaf's source span instead of its words:
		// B(C[0,2), C[2,3)) gives [2,3) then [0,2).
		List<Point> toks = new ArrayList<Point>();
		Stack<Node> stack = new Stack<Node>();
		stack.push(tree.root());
		while(!stack.isEmpty()) {
			Node cur = stack.pop();
			if(cur.label().equals("A")) {
				// In an A-node, the children should be pushed in reverse since they
				// are being popped off the stack.
				for(int i = cur.children().size()-1; i >= 0; i--)
					stack.push(cur.children().get(i));
			} else if(cur.label().equals("B")) {
				for(int i = 0; i < cur.children().size(); i++)
					stack.push(cur.children().get(i));
			} else if(cur.label().equals("C")) {
				toks.add(new Point(cur.leftBound(), cur.rightBound()));
			} else {
				assert(false): "Unexpected ITG symbol " + cur.symbol();
			}
		}
		return toks;
	}
	
	/**
	 * Tags each word with where its phrase sits under its parent: B_ on the phrase's first word,
	 * I_ on the rest, then the parent symbol and LC or RC. Example: leaf "x y" as left child of a
	 * parent with symbol A gives B_A_LC, I_A_LC. Every leaf needs a binary parent, so a tree that
	 * is a single leaf fails the assertion.
	 */
	public static Derivation msdTagSeq(Tree tree, String sEOS) {
		List<String> lsWords = new ArrayList<String>();
		List<String> lsTags = new ArrayList<String>();
		for(Terminal term: tree.terminals()) {
			Node p = term.parent();
			assert(p != null) : "Root is parent of leaf " + term + " in " + tree;
			String sTagSuf = p.symbol() + "_";
			assert(p.children().size() == 2) : term + " has non-binary parent " + p;
			if(p.children().get(0) == term) {
				sTagSuf = sTagSuf + "LC";
			} else if(p.children().get(1) == term) {
				sTagSuf = sTagSuf + "RC";
			} else {
				assert(false) : "Parent " + p + " does not seem to have child " + term;
			}
			boolean bFirst = true;
			for(String s : TokUtils.whiteSpaceTokenize(term.lex())) {
				String sTag; 
				if(bFirst) {bFirst = false; sTag = "B_" + sTagSuf;}
				else sTag = "I_" + sTagSuf;
				lsWords.add(s);
				lsTags.add(sTag);
			}
		}
		return new Derivation(lsWords, lsTags, sEOS);
	}

	/**
	 * Collects (left, right, label) for every node; because the result is a set, the comparison in
	 * PrecRec does not depend on traversal order.
	 */
	public static Set<SpanLabel<String>> labeledSpans(Tree tree) {
		Set<SpanLabel<java.lang.String>> spans = new HashSet<SpanLabel<String>>();
		Stack<Node> stack = new Stack<Node>();
		stack.push(tree.root());
		while(!stack.isEmpty()) {
			Node cur = stack.pop();
			spans.add(new SpanLabel<String>(cur.leftBound(), cur.rightBound(), null, cur.label()));
			for(Node c: cur.children())
				stack.push(c);
		}
		return spans;
	}
	
	/**
	 * Pools counts over all sentence pairs before dividing: 8 of 10 pairs agreeing in one sentence
	 * and 2 of 10 in another give 1 - 10/20 = 0.5. With no pairs at all the result is NaN.
	 */
	public static double reorderErrorRate(List<Tree> lResp, List<Tree> lGold) {
		int iMatches = 0;
		int iTotal = 0;
		for(Pair<Tree, Tree> ptt : PairEnum.of(lResp, lGold)) {
			Point pmt = itgPairOrderAcc(ptt.fst, ptt.snd);
			iMatches += pmt.fst;
			iTotal += pmt.snd;
		}
		return 1 - iMatches/(double)iTotal;
	}

	/**
	 * For each gold tree, parses its input, feeds target-order strings to BLEU, adds labeled spans
	 * and B pairs to their trackers and compares pair relations. It then prints diagnostics,
	 * checks hypergraph coverage if m_cfg is set and compares MSD tags. Rates are formed only at
	 * the end from pooled counts, so an empty input gives NaN values.
	 */
	@Override
	public Eval eval(Iterable<Tree> lGold, IWeights wv) {
		final String sEOS = "%EOS%";
		int iMatches = 0, iTotal = 0, iNumInGraph = 0, iNumSent = 0;
		int iTagsWrong = 0, iTagsTried = 0;
		BleuScorer bleu = new BleuScorer(4);
		// Precision/Recall trackers for bracketings and B pairs
		PrecRec pr = new PrecRec();
		PrecRec Bpr = new PrecRec();
		System.out.println("===Starting Evaluation===");
		for(Tree gold : lGold) {
			// Parse the input
			m_parser.replaceWeights(wv);
			List<String> input = gold.input();
			Tree resp = m_parser.parse(input);
			// Calculate the BLEU score
			bleu.foldIn(TokUtils.appendTokens(itgOrder(gold), " "), TokUtils.appendTokens(itgOrder(resp), " "));
			pr.addSet(labeledSpans(gold), labeledSpans(resp));
			updateBPrecRed(gold, resp, Bpr);
			// Calculate and print the reordering error rate
			Point pmt = itgPairOrderAcc(resp, gold);
			iMatches += pmt.fst;
			System.out.println("Comparing");
			System.out.println("Gold: " + TokUtils.appendTokens(itgPhrSeq(gold), " ") + " : " + gold);
			Counter<String> gCount = new Counter<String>();
			for(Node n : gold.nodesInPreOrder())
				gCount.increment(n.label());
			System.out.println(gCount.prettyPrint());
			if(m_cfg != null)
				System.out.printf("Gold weight: %1.4g%n",wv.score(m_cfg.extractFeatures(gold)));
			System.out.println("Resp: " + TokUtils.appendTokens(itgPhrSeq(resp), " ") + " : " + resp);
			Counter<String> rCount = new Counter<String>();
			for(Node n : resp.nodesInPreOrder())
				rCount.increment(n.label());
			System.out.println(rCount.prettyPrint());
			if(m_cfg != null)
				System.out.printf("Resp weight: %1.4g%n",wv.score(m_cfg.extractFeatures(resp)));
			System.out.println(pmt);
			// Determine whether the gold reference parse is found in the pruned hypergraph
			if(m_cfg != null) {
				// Uses a fresh vocabulary for each sentence. The graph is sorted into target order
				// and pruned before the gold tree is looked up, so coverage reflects the pruned
				// graph.
				IVocab<CfgNodeCode> codes = new Vocabulary<CfgNodeCode>();
				ITGHyperGraph hg = new ITGHyperGraph(m_cfg.parseToHypergraph(input, codes), codes);
				hg.sortIntoTargetOrder();
				// The cast truncates, and a product above Integer.MAX_VALUE becomes
				// Integer.MAX_VALUE, e.g. 30 words at the default density of 1e8.
				hg.pruneToKEdges((int)(input.size()*m_density));
				if(hg.containsTree(gold))
					iNumInGraph++;
			}
			// Calculate the MSD tagging accuracy
			List<String> goldTags = msdTagSeq(gold, sEOS).output();
			List<String> respTags = msdTagSeq(resp, sEOS).output();
			// Hamming loss counts position-wise disagreements, and the number of tags tried is
			// taken from the gold sequence.
			iTagsWrong += ArrayUtils.hammingLoss(goldTags, respTags);
			iTagsTried += goldTags.size();
			// Update reorder error rate
			iTotal += pmt.snd;
			// Counter so that we can calculate the percentage of gold parses found in the pruned hypergraph
			++iNumSent;
		}

		// The objective is the pooled reorder error rate; coverage is the fraction of sentences
		// whose gold tree survived pruning.
		return new ParseEval(1 - iMatches/(double)iTotal, bleu, pr, Bpr, 
				             iNumInGraph/(double)iNumSent, 1 - iTagsWrong/(double)iTagsTried);
	}
	
	/**
	 * Holds the pooled results; obj() returns the reorder error as a fraction, while reportStr
	 * scales the rates to percent.
	 */
	public class ParseEval implements Eval {

		double m_dObj;
		BleuScorer m_bleu;
		PrecRec m_pr;
		PrecRec m_Bpr;
		double m_pcntInGraph;
		double m_dTagAcc;
		
		public ParseEval(double d, BleuScorer bleu, PrecRec pr, PrecRec bpr, double pcntInGraph, double dTagAcc) {
			this.m_dObj = d;
			this.m_bleu = bleu;
			this.m_pr = pr;
			this.m_Bpr = bpr;
			this.m_pcntInGraph = pcntInGraph;
			this.m_dTagAcc = dTagAcc;
		}
		
		@Override
		public String reportStr() {
			// Reorder error is printed as a percent padded to width 5, e.g. 0.1234 prints as
			// 12.34.
			return String.format("ReorderER=%s, BLEU=%1.2f, Brackets=%s, B-pairs=%s, PcntInGraph=%1.2f, MSD_Tag_Acc=%1.2f, Objective=%1.4f",
					WordUtils.padLeft(String.format("%1.2f", 100*this.m_dObj), 5), 
					this.m_bleu.calcBleu(false), m_pr.microScore(),
					this.m_Bpr.microScore(), 100*this.m_pcntInGraph, 100*this.m_dTagAcc, obj());
		}
		
		@Override
		public String toString() {
			return reportStr();
		}

		@Override
		public double obj() {
			return this.m_dObj;
		}
		
	}

}
