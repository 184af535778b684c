/*
 * Aligns a source token sequence to a target token sequence by treating alignment as tagging. A
 * DPTagger splits the source into single tokens or dictionary phrases and tags each piece with an
 * inclusive target span written "i:j", or with the empty string for a deletion. TagDict supplies
 * the candidate spans for the current target sentence. Extractor scores each choice with emission
 * features (match, shared lemma, substitution, deletion) and first-order transition features
 * (reordering, skipped target tokens) against fixed weights. align must prime the tag dictionary
 * before decoding, because the candidate list is shared state that each call overwrites.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StringFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.SimpleWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IWordFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PEMorphAlign {
	Vocabulary<String> m_voc = new Vocabulary<String>();
	MorphDictionary m_morphoDict;
	TagDict m_tagDict;
	Extractor m_tfex;
	SimpleWeights m_weights;
	IFeaturesFactory m_ff = new StrStrFeaturesFactory(m_voc);
	
	private class TagDict implements ITagDict {
		List<String> m_currentTgts;
		/**
		 * Rebuilds the candidate tags for one target sentence; multi-token spans start at j = i+1
		 * because single tokens are already listed. For target [a, b, c] with only "b c" in the
		 * dictionary, the list is "", "0:0", "1:1", "2:2", "1:2".
		 */
		public void prime(List<String> lsTargetWords) {
			// candidate target spans: empty, every single token,
			// and every multi-token span known to the dictionary
			m_currentTgts = new ArrayList<String>();
			m_currentTgts.add("");
			for (int i = 0; i < lsTargetWords.size(); ++i)
				m_currentTgts.add(Integer.toString(i) + ":" + Integer.toString(i));
			for (int i = 0; i < lsTargetWords.size(); ++i)
				for (int j = i+1; j < lsTargetWords.size(); ++j)
					if (m_morphoDict.findPhrase(lsTargetWords.subList(i, j+1)) != null) 
						m_currentTgts.add(Integer.toString(i) + ":" + Integer.toString(j));
		}
		@Override
		public Collection<Operation> getOps(List<String> lsWords) {
			Collection<Operation> opSet = new ArrayList<Operation>();
			// A source span gets operations only if it is one token or a known dictionary phrase;
			// any other span returns an empty set, so the decoder cannot pick it. Each allowed
			// span is paired with every candidate from the last prime call.
			if (lsWords.size() == 1 || 
				m_morphoDict.findPhrase(lsWords) != null) {
				String sSrc = TokUtils.appendTokens(lsWords, " ");
				for (String con: m_currentTgts) {
					opSet.add(new Operation(sSrc, con, true));
				}
			}
			return opSet;
		}
		
		public int size() { throw new UnsupportedOperationException(); }
	}
	
	private class Extractor implements IWordFeatureExtractor {
		public String eos() {
			return "*";
		}

		public IFeatures extractEmFeats(Input input, int iStart, int iEnd,
				Operation op) {
			StringFeatures fv = new StringFeatures(m_voc);
			// No-op operations add no emission features, so they score zero.
			if (!op.isNoOp()) {
				String sTgt = getTgt(op.tgt(), input).toLowerCase();

				// some special rules for deletion
				if (iStart == iEnd && sTgt.isEmpty()) {
					fv.append("DEL", 1.0);
					return fv;
				}
				
				// Only a one-token source with an empty target is a plain deletion; a multi-token
				// source with an empty target falls through to the cases below.
				String sSrc = TokUtils.appendTokens(input.inSeq().subList(iStart, iEnd+1), " ").toLowerCase();
				MorphDictionary.SurfaceForm surfSrc = m_morphoDict.findPhrase(sSrc);
				MorphDictionary.SurfaceForm surfTgt = m_morphoDict.findPhrase(sTgt);
				
				Set<String> srcStems = new HashSet<String>();
				if (surfSrc != null)
					for (MorphDictionary.Inflection i: surfSrc.derivations)
						srcStems.add(i.stem.lemma);
				Set<String> tgtStems = new HashSet<String>();
				if (surfTgt != null)
					for (MorphDictionary.Inflection i: surfTgt.derivations)
						tgtStems.add(i.stem.lemma);
				
				// A lemma shared by any analysis of the source form and any analysis of the target
				// form marks a morphological variant; both sides were lowercased, so the
				// comparison ignores case.
				Set<String> intersect = new HashSet<String>(srcStems);
				intersect.retainAll(tgtStems);
				// Cases are tried in order, so an identical single token is MATCH even when lemmas
				// also overlap. MORPHF wins over MORPH when the shared lemmas include one of the
				// three listed. Anything left is SUB only for one source token against one target
				// token, and SUBPHR otherwise.
				if (iStart == iEnd && sSrc.equals(sTgt)) 
					fv.append("MATCH", 1.0);
				else if (!intersect.isEmpty()) {
					if (intersect.contains("le")||intersect.contains("je")||intersect.contains("du"))
						fv.append("MORPHF", 1.0);
					else
						fv.append("MORPH", 1.0);
				} else if (iStart == iEnd && sTgt.indexOf(' ') == -1)
					fv.append("SUB", 1.0);
				else 
					fv.append("SUBPHR", 1.0);
				
			}
			return fv;
		}

		public IFeatures extractTransFeats(Input input, int iStart, int iEnd,
				Operation op, Context con) {
			StringFeatures fv = new StringFeatures(m_voc);
			if (op.tgtSize() > 0) {
				// A current tag without a span, such as the end marker, takes the target length as
				// its left edge, so INS then counts target tokens left unaligned at the end.
				int iCurLeft = input.getAuxTags().get(0).size();
				if (op.tgt().contains(":"))
					iCurLeft = Integer.parseInt(op.tgt().split(":")[0]);
				// A previous tag without a span, such as the start marker, counts as ending at -1,
				// so a first span starting at 0 gets no penalty.
				int iPrevRight = -1;
				String sPrev = con.ngram()[0];
				if (sPrev.contains(":"))
					iPrevRight = Integer.parseInt(sPrev.split(":")[1]);

				// With a previous right edge of 2, a current span starting at 2 or earlier is
				// NONMONO. A start at 3 costs nothing, and a start at 5 adds INS with value 2,
				// which costs -2.0.
				if (iCurLeft - iPrevRight <= 0)
					fv.append("NONMONO", 1.0);
				else if (iCurLeft - iPrevRight > 1)
					fv.append("INS", iCurLeft - iPrevRight - 1);
			}
			return fv;
		}
		
		public ITagScoreCache getScoreCache(Input input, IWeights weights) {
			return new Cache(input);
		}

		/**
		 * First order: the context holds only the previous tag, which extractTransFeats reads as
		 * ngram()[0].
		 */
		public int order() { return 1; }
		
		public IAccumulator getAccumulator() { 
			return m_ff.getAccumulator(); 
		}
		
		public IFeaturesFactory getWeightLoader() { return m_ff; }

		@Override
		public IFeaturesFactory.Builder extractEmBase(Input input, int iStart, int iEnd) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IFeatures extractEmFeats(IFeaturesFactory.Builder fvBase, Operation op) {
			throw new UnsupportedOperationException();
		}
		
		public String toString() { return "MorphAlign extractor"; }
	}
	
	/**
	 * Each score is recomputed from a fresh feature vector rather than stored. The object only
	 * holds the input, so the extractor can see both the source tokens and the target tokens
	 * attached as aux tags.
	 */
	private class Cache implements ITagScoreCache {
		Input m_input;
		public Cache(Input input) {
			m_input = input;
		}
		public double emScore(int iStart, int iEnd, Operation op) {
			return m_weights.score(m_tfex.extractEmFeats(m_input, iStart, iEnd, op));
		}

		public double transScore(int iStart, int iEnd, Operation op,
				Context conPrev) {
			return m_weights.score(m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev));
		}

		public IFeatures getEmFeats(int iStart, int iEnd, Operation op) { 
			return m_tfex.extractEmFeats(m_input, iStart, iEnd, op); 
		}
		public IFeatures getTransFeats(int iStart, int iEnd, Operation op, Context conPrev) { 
			return m_tfex.extractTransFeats(m_input, iStart, iEnd, op, conPrev); 
		}
		public IFeatures getFullVec(int iStart, int iEnd, Operation op,
				Context conPrev) {
			StringFeatures fv = new StringFeatures(m_voc);
			fv.appendAll(getEmFeats(iStart, iEnd, op));
			fv.appendAll(getTransFeats(iStart, iEnd, op, conPrev));
			return fv;
		}
	}
	
	/**
	 * One alignment link: an inclusive source span, a target span, and the type code set by
	 * extractStrOps.
	 */
	public class Link {
		public Point src;
		public Point tgt;
		public int type;
		
		public Link(Point s, Point t, int ty) {
			src = s;
			tgt = t;
			type = ty;
		}
		
		public String toString() {
			return String.format("%s,%s,%s", src, tgt, type);
		}
	}
	
	public PEMorphAlign(MorphDictionary m) {
		m_morphoDict = m;
		m_tagDict = new TagDict();
		m_tfex = new Extractor(); 
		m_weights = new SimpleWeights(10);
		// The weights are fixed by hand: MATCH is free, morphological variants are cheap, and
		// deletion, substitution and each skipped target token cost more. NONMONO and SUBPHR at
		// -1000 effectively bar reordering and multi-token substitution.
		m_weights.add(m_ff.getSingleFeature("MATCH"), 0.0);
		m_weights.add(m_ff.getSingleFeature("MORPHF"), -0.2);
		m_weights.add(m_ff.getSingleFeature("MORPH"), -0.1);
		m_weights.add(m_ff.getSingleFeature("DEL"), -1.0);
		m_weights.add(m_ff.getSingleFeature("SUB"), -2.0);
		m_weights.add(m_ff.getSingleFeature("INS"), -1.0);
		m_weights.add(m_ff.getSingleFeature("NONMONO"), -1000.0);
		m_weights.add(m_ff.getSingleFeature("SUBPHR"), -1000.0);
	}
	
	public List<Link> align(String[] rgsSrc, String[] rgsTgt) {
		m_tagDict.prime(Arrays.asList(rgsTgt));
		
		DPTagger dec = new DPTagger(m_weights, m_tfex, m_tagDict, 1000, 5);
		Input in = new Input(Arrays.asList(rgsSrc));
		// target tokens go in as aux info so operations can refer to target spans
		in.addAuxList(Arrays.asList(rgsTgt));
		Derivation d = dec.tag(in);
		// Prints the feature vector of the chosen derivation to standard error.
		System.err.println(dec.extractFeatures(d));
		return extractStrOps(d, rgsTgt);
	}

	private String getTgt(String sTgt, Input input) {
		// Passes the empty deletion tag and the "*" end marker through unchanged. Otherwise "i:j"
		// names an inclusive range of target tokens, hence j+1 in subList.
		if (sTgt.isEmpty() || sTgt.equals("*"))
			return sTgt;
		else {
			String[] rgsToks = sTgt.split(":");
			int i = Integer.parseInt(rgsToks[0]);
			int j = Integer.parseInt(rgsToks[1]);
			return TokUtils.appendTokens(input.getAuxTags().get(0).subList(i, j+1), " ");
		}
	}

	// Turns the decoded operations into source/target span links,
	// typed by their emission feature (1 = match, 2 = morph, 3 = morph on function word, 0 = other)
	private List<Link> extractStrOps(Derivation d, String[] rgsTgt) {
		List<Link> lsOps = new ArrayList<Link>();
		// i is the source start of the current operation. It advances by srcSize after every
		// operation, no-ops included. For sizes 1 then 2, the links cover source 0..0 and then
		// 1..2.
		int i = 0;
		for (Operation op: d.ops()) {
			if (!op.isNoOp()) {
				// Re-extracting emission features repeats the decoder's classification; DEL, SUB
				// and SUBPHR all fall to type 0.
				StringFeatures fv = (StringFeatures)m_tfex.extractEmFeats(d.input(), i, i +op.srcSize() - 1, op);
				int iType = 0;
				if (fv.feats().contains("MATCH"))
						iType = 1;
				else if (fv.feats().contains("MORPH"))
					iType = 2;
				else if (fv.feats().contains("MORPHF"))
					iType = 3;
				Point psrc = new Point(i, i+op.srcSize()-1);
				// Deletions and the end marker keep the target point at (-1, -1).
				Point ptgt = new Point(-1, -1);
				if (!op.tgt().isEmpty() && !op.tgt().equals("*")) {
					String[] rgsToks = op.tgt().split(":");
					int left = Integer.parseInt(rgsToks[0]);
					int right = Integer.parseInt(rgsToks[1]);
					ptgt = new Point(left, right);
				}
				lsOps.add(new Link(psrc, ptgt, iType));
			}
			i += op.srcSize();
		}
		return lsOps;
	}
}
