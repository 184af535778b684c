/*
 * Recasts the same line-per-item feature files as sentences for a dynamic-programming tagger with
 * the two tags "0" and "1". The constructor groups lines into sentences by the number in each
 * line's second token. It stores every token's precomputed feature vector in an
 * IndexFeatureExtractor and builds gold Derivations whose Input index points back into that table.
 * trainPA learns weights with the passive-aggressive trainer, and test tags each sentence and
 * turns tags back into booleans. The Vocabulary passed in must be the one later used to load the
 * weights, so that feature strings keep their ids.
 */
package ca.selmetor.ict.nlp.structpred.Confidence;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IAccumulator;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrStrFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Learners.Mira;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Weights.IWeights;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.AccEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Context;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.DPTagger;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IEvaluator;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagDict;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.ITagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.IWordFeatureExtractor;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Operation;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.PassAggressTrainer;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.WordTagScoreCache;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ConfidenceTagger 
{
	BinaryTagDict m_dict;
	IndexFeatureExtractor m_extractor;
	/**
	 * Gold derivations, one for each sentence, holding placeholder words and the file's tags.
	 */
	List<Derivation> m_sents;
	
	/**
	 * Beam and phrase length go to DPTagger; m_percepIt is the number of training iterations in
	 * trainPA.
	 */
	final int m_beam = 1000;
	final int m_phrase = 1;
	final int m_percepIt = 15;
	int m_order = 2;
	
	/**
	 * This just reconstructs what the tagger needs.
	 * @param lsDocs
	 */
	public ConfidenceTagger(List<String> lsDocs, int order, Vocabulary<String> voc)
	{
		m_dict = new BinaryTagDict();
		m_sents = new ArrayList<Derivation>();
		m_order = order;
		
		System.err.printf("Building confidence tagger with beam=%s, phrase=%s, it=%s, order=%s%n",
				m_beam, m_phrase, m_percepIt, m_order);
		
		List<List<IFeatures>> feats = new ArrayList<List<IFeatures>>();
		List<List<String>> tags = new ArrayList<List<String>>();
		for (String sFile: lsDocs)
		{
			// Reset for each file, so a sentence never continues across files.
			int iLastSentIndex = -1;
			List<IFeatures> sentFeats = null;
			List<String> sentTags = null;
			for(String sLine: new FileEnum(sFile))
			{
				List<String> lsToks = Arrays.asList(sLine.split(" "));
				// Takes the integer after the colon: "s:7" gives 7. A line starts a new sentence
				// whenever this number differs from the previous line's, so indices 0, 0, 1, 0
				// give three sentences.
				int iSentIndex= Integer.parseInt(lsToks.get(1).split(":")[1]);
				
				if (iSentIndex != iLastSentIndex)
				{
					sentFeats = new ArrayList<IFeatures>();
					sentTags = new ArrayList<String>();
					feats.add(sentFeats);
					tags.add(sentTags);
					iLastSentIndex = iSentIndex;
				}
				
				IFeatures vec = new IntFeatures(
						TokUtils.appendTokens(lsToks.subList(2, lsToks.size()), " ").replace(':', ' '));
				sentFeats.add(vec);
				sentTags.add(lsToks.get(0));
			}
		}
		
		// The extractor keeps this list itself, and row i is looked up through Input index i.
		m_extractor = new IndexFeatureExtractor(m_order, feats, voc);
		
		for(int i=0; i < feats.size(); i++)
		{
			assert feats.get(i).size() == tags.get(i).size();
			// Skipping an empty sentence still consumes i, so each Input index keeps matching its
			// feature row.
			if (feats.get(i).isEmpty()) continue;
			
			// The words are placeholders, one "." per token; all emission features come from the
			// stored vectors instead.
			List<String> lsSrc = new ArrayList<String>();
			for(int j=0; j<feats.get(i).size(); j++)
				lsSrc.add(".");
			m_sents.add(new Derivation(new Input(lsSrc, i), tags.get(i), 
					m_extractor.eos()));
		}
	}
	
	/**
	 * Offers both tags "0" and "1" for any span of words.
	 */
	private static class BinaryTagDict implements ITagDict, Serializable {
		
		private static final long serialVersionUID = 1L;

		@Override
		public Collection<Operation> getOps(List<String> lsWords) 
		{
			String sSrc = TokUtils.appendTokens(lsWords, " ");
			return Arrays.asList(new Operation[]{
					new Operation(sSrc, "0", true),
					new Operation(sSrc, "1", true)});
		}

		@Override
		public int size() 
		{
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * Emission features come from the precomputed vectors of the current sentence and token.
	 * Transition features come from the tag context.
	 */
	private static class IndexFeatureExtractor implements 
		IWordFeatureExtractor, Serializable
	{
		private static final long serialVersionUID = 1L;
		
		IFeaturesFactory m_ff;
		int m_order = 0;
		/**
		 * Transient, so the feature table is not serialized with the extractor.
		 */
		transient List<List<IFeatures>> m_featIndex = new ArrayList<List<IFeatures>>();
		
		public IndexFeatureExtractor(int iOrder, List<List<IFeatures>> feats, Vocabulary<String> voc)
		{
			m_order = iOrder;
			m_featIndex = feats;
			m_ff = new StrStrFeaturesFactory(voc);
		}
		
		public int order() 
		{
			return m_order;
		}

		public String eos() 
		{
			return "%EOS%";
		}

		/**
		 * No-op operations contribute no features. Other operations get the base features
		 * annotated with the target tag, so each tag has its own weights.
		 */
		public IFeatures extractEmFeats(IFeaturesFactory.Builder fvBase, Operation op) 
		{
			if (op.isNoOp())
				return EmptyFeatures.getInstance();
			
			IFeatures instFeats = fvBase.annotatedToFeatures(op.tgt());
			return instFeats;
		}

		public IFeatures extractEmFeats(Input input, int iStart, int iEnd, Operation op) 
		{
			IFeaturesFactory.Builder fvBase = extractEmBase(input, iStart, iEnd);
			return extractEmFeats(fvBase, op);
		}

		/**
		 * Handles only single-position spans. Positions at or past the input length return an
		 * empty builder; otherwise each stored feature id becomes a string feature with its value.
		 */
		public IFeaturesFactory.Builder extractEmBase(Input input, int iStart, int iEnd) 
		{
			assert iStart == iEnd;
			
			IFeaturesFactory.Builder fb = m_ff.getBuilder();
			if (iStart < input.length())
			{
				IFeatures fv = m_featIndex.get(input.index()).get(iStart);
				IFeatures.View fvv = fv.view(true, false);
				for(int i=0; i<fv.size(); i++)
					fb.addFeature(fvv.val(i), Integer.toString(fvv.feat(i)));
			}
			
			return fb;
		}

		public IFeatures extractTransFeats(Input input, int iStart, int iEnd,
				Operation op, Context con) 
		{
			IFeaturesFactory.Builder fb = m_ff.getBuilder();
			
			// Adds one TRN feature for each offset from 0 to ngramLen minus one. Each feature
			// joins the context n-gram with "~" from that offset and pairs it with the target tag.
			if (con.ngramLen() > 0)
			{
				for(int iOffSet = 0; iOffSet < con.ngramLen(); iOffSet++)
				{
					String sCon = TokUtils.appendTokens(con.ngram(), "~", iOffSet);
					fb.addFeature("TRN", sCon, op.tgt());
				}
			}
			
			return fb.toFeatures();
		}

		public ITagScoreCache getScoreCache(Input input, IWeights weights) 
		{
			return new WordTagScoreCache(input, this, weights);
		}

		public IAccumulator getAccumulator() 
		{
			return m_ff.getAccumulator();
		}

		public IFeaturesFactory getWeightLoader() 
		{
			return m_ff;
		}	
	}
	
	/**
	 * The tagger uses Mira's own weight vector, so updates show up during decoding. The gold
	 * sentences serve as both training and evaluation sets.
	 */
	public void trainPA(Mira mira, String sOut) throws IOException
	{
		DPTagger tagger= new DPTagger(mira.wv(), m_extractor, m_dict, m_beam, m_phrase);
		PassAggressTrainer.train(tagger, mira, m_sents, m_sents, m_percepIt, new AccEvaluator(), sOut);
	}
	
	public List<Boolean> test(IWeights wv)
	{
		List<Boolean> toRet = new ArrayList<Boolean>();
		
		DPTagger tagger= new DPTagger(wv, m_extractor, m_dict, m_beam, m_phrase);
		IEvaluator eval = new AccEvaluator();
		
		for(Derivation deriv: m_sents)
		{
			Derivation dResp = tagger.tag(deriv.input());
			eval.eval(deriv, dResp);
			// Non-no-op operations are read in tagging order, giving one guess per token in file
			// order, as Commands expects.
			for(Operation op: dResp.ops())
			{
				if (!op.isNoOp())
				{
					// Tag "1" becomes false and tag "0" becomes true, matching
					// collectBinaryInstances, where label "0" gives true.
					if (op.tgt().equals("1")) toRet.add(false);
					else if (op.tgt().equals("0")) toRet.add(true);
					else assert(false);
				}
			}
		}
		System.err.println("Internal evaluation: " + eval.reportStr());
		return toRet;
	}
	
	public ITagFeatureExtractor tfex()
	{
		return m_extractor;
	}
}
