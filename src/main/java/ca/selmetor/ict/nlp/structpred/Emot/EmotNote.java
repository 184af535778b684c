package ca.selmetor.ict.nlp.structpred.Emot;

import ca.selmetor.ict.nlp.structpred.Clinical.Concept;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.SpanLabel;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.StrIntFeaturesFactory;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class EmotNote
{
	String m_sInputFile;
	String m_sOutputFile;
	/**
	 * -1 means not yet counted; sentences() overwrites it on every call.
	 */
	private int m_numSentences = -1;
	
	/**
	 * Construct an EmotNote from a file containing a note and a file concist of 
	 * extracted concepts
	 * @param sInFile
	 * @param sOutFile
	 */
	public EmotNote(
			String sInFile,
			String sOutFile)
	{
		m_sInputFile = sInFile;
		m_sOutputFile = sOutFile;
	}
	
	/**
	 * Construct and EmotNote from just a file containing a raw note
	 * @param sInFile
	 */
	public EmotNote(String sInFile)
	{
		m_sInputFile = sInFile;
		m_sOutputFile = null;
	}
	
	/**
	 * find out how many sentence there are in the file
	 * @return # of sentences
	 */
	public int numSentences()
	{
		// Counting parses both files, so the result is kept after the first call.
		if (m_numSentences == -1) {
			List<EmotSent> lSents = sentences();
			m_numSentences = lSents.size(); 
		}
		return m_numSentences;
	}
	
	/**
	 * Access point for input file
	 * @return input file name
	 */
	public String input()
	{
		return m_sInputFile;
	}
	
	/**
	 * Access point for output file
	 * @return output file name
	 */
	public String output()
	{
		return m_sOutputFile;
	}
	
	/**
	 * Represents a single EmotSentence
	 *
	 */
	public class EmotSent
	{
		String m_sentence;
		Set<Concept> m_concepts;
		IFeatures m_fv = null;
		int m_index;
		EmotNote m_note;
		
		/**
		 * Constructs and EmotSent based on the index specifying the sentence's position in the text,
		 * the sentence's text, and a set of concepts in that sentence.
		 * @param index
		 * @param sent
		 * @param concepts
		 * @param note
		 */
		EmotSent(int index, String sent, Set<Concept> concepts, EmotNote note)
		{
			m_index = index;
			m_sentence = sent;
			// Copied so this sentence owns its set, kept in Concept's natural ordering.
			m_concepts = new TreeSet<Concept>(concepts);
			m_note = note;
		}
		/**
		 * 
		 * @return index value assigned to EmotSent
		 */
		public int index()
		{
			return m_index;
		}
		/**
		 * 
		 * @return sentence
		 */
		public String sentence()
		{
			return m_sentence;
		}

		/**
		 * 
		 * @return labels of the sentence's concepts
		 */
		public Set<String> labels()
		{
			Set<String> toRet = new TreeSet<String>();
			for (Concept c : m_concepts)
				toRet.add(c.label);
			return toRet;
		}

		public IFeatures bowFeatConstructor(Vocabulary<String> fvoc, EmotResourceManager res)
		{
			StrIntFeaturesFactory fbf = new StrIntFeaturesFactory(fvoc, true);
			IFeaturesFactory.Builder fb = fbf.getBuilder();
			if(res.bagOfFeats())
			{
				String[] rgsToks = TokUtils.whiteSpaceTokenize(m_sentence);
				// Feature features are seperated by a space, and are formatted token:value.
				// However, :, may appear in a token. We split by the last colon in the string, requiring the user must ensure
				// that the last colon is the seperator.
				for (int i = 0; i < rgsToks.length; i++)
				{
					String sTok = rgsToks[i];
					int iLastColon = sTok.lastIndexOf(':');
					if(iLastColon == -1)
					{
						System.err.println("Warning, missing colon: "+sTok);
						continue;
					}
					String sFeat = sTok.substring(0, iLastColon);
					double dVal = Double.parseDouble(sTok.substring(iLastColon + 1));
					fb.addFeature(dVal, sFeat);
				}
			}
			else
			{
				//Bias
				fb.addFeature("BIAS");
				
				// Unigram
				// Bigram
				// Trigram

				String[] rgsToks = TokUtils.whiteSpaceTokenize(m_sentence.toLowerCase()
						+ " <b>");
				for (int i = 0; i < rgsToks.length; i++)
				{
					String sWord = rgsToks[i];
					if (i != rgsToks.length - 1)
					{
						// skip the trailing boundary token
						if (res.unigram())
							fb.addFeature("1G", sWord);
					}
					String sPrevWord = "<b>";
					if (i > 0)
						sPrevWord = rgsToks[i - 1];
					if (res.bigram())
						fb.addFeature("2G", sPrevWord, sWord);
					
					String sPrevPrevWord = "<b>";
					if (i > 1)
						sPrevPrevWord = rgsToks[i - 2];
					if (res.trigram())
						fb.addFeature("3G", sPrevPrevWord, sPrevWord, sWord);
				}

				// Thesaurus
				if (res.thesaurus() != null)
				{
					// A match is looked up from every position, so overlapping matches each add a
					// feature.
					for (int i = 0; i < rgsToks.length; i++)
					{
						SpanLabel<String> sLabel = res.thesaurus().longestMatch(i
								, Arrays.asList(rgsToks));
						if (sLabel != null)
							fb.addFeature("THSRS", sLabel.label());
					}
				}

				// EmotLex
				if (res.emotlex() != null)
				{
					// Lookup is per lowercased whitespace token, so only single-word lowercase
					// lexicon entries can match.
					for (int i = 0; i < rgsToks.length; i++)
					{
						Set<String> emotset = res.emotlex().get(rgsToks[i]);
						if (emotset != null)
						{
							for (String sEmot : emotset)
								fb.addFeature("EMOT", sEmot);
						}
					}
				}
			}
			
			IFeatures fv = fb.toFeatures();
			// Scales the vector to unit Euclidean length; e.g. a squared norm of 4 gives a factor
			// of 0.5.
			if (res.normalize())
				fv = fv.scalarMultiply(1.0 / Math.sqrt(fv.squaredNorm()));
			return fv;
		}
		
		/**
		 * 
		 * @param fvoc
		 * @param res
		 * @return Features (sparse array) for the sentence, built once and cached
		 */
		public IFeatures bowFeats(Vocabulary<String> fvoc, EmotResourceManager res)
		{
			// Built from the first fvoc and res passed in; later calls with other arguments still
			// get this vector.
			if (m_fv == null)
				m_fv = bowFeatConstructor(fvoc, res);
			return m_fv;
		}
		
		/**
		 * 
		 * @return unmodifiable set of concepts for the given sentence
		 */
		public Set<Concept> concepts()
		{
			return Collections.unmodifiableSet(m_concepts);
		}
		
		/**
		 * Concepts that become equal once boundaries are dropped collapse into one entry.
		 */
		public Set<Concept> boundarylessConcepts()
		{
			Set<Concept> toRet = new HashSet<Concept>();
			for (Concept c : concepts())
				toRet.add(c.boundaryLessVersion());
			return toRet;
		}
		
		public String printConcept(String sCon, boolean bBag)
		{
			// The sentence index is written as both start and end position with offset 0; bBag
			// replaces the text with BAG.
			return String.format(
					"c=\"%s\" %s:%s %s:%s||e=\"%s\""
					,bBag ? "BAG" : sentence()
					,index(),0
					,index(),0
					,sCon);
		}
	}
	
	/**
	 * extract sentence information from the referenced EmotNote object
	 * @return List of constructed EmotSentences
	 */
	List<EmotSent> sentences()
	{
		// Both files are re-read on every call and new EmotSent objects are built, so features
		// cached on earlier objects are not carried over.
		List<EmotSent> toRet = new ArrayList<EmotSent>();
		List<Set<Concept>> lConSets = new ArrayList<Set<Concept>>();
		if (output() != null)
		{
			for (String sLine : new FileEnum(output()))
			{
				Concept c = new Concept(sLine);
				// Concept sentence numbers are 1-based; the list grows so index lSent exists, and
				// concepts beyond the last input line are never attached.
				while (lConSets.size() <= c.lSent)
					lConSets.add(new TreeSet<Concept>());
				lConSets.get(c.lSent).add(c);
			}
		}
		List<String> lsSents = new ArrayList<String>();
		lsSents.add(null); // to adust for 1-start
		for (String sLine : new FileEnum(input()))
			lsSents.add(sLine);
		// Every input line gets a set, which is empty when there is no output file or no concepts
		// for it.
		while (lConSets.size() < lsSents.size())
			lConSets.add(new TreeSet<Concept>());
		for (int i = 1; i < lsSents.size(); i++)
			toRet.add(new EmotSent(i, lsSents.get(i), lConSets.get(i), this));
		
		m_numSentences = toRet.size();
		return toRet;
	}
	
	/**
	 * 
	 * @return FilenameFilter for .con files
	 */
	public static FilenameFilter GetConFilter()
	{
		return new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return (name.endsWith(".con"));
			}
		};
	}
	
	/**
	 * 
	 * @return FilenameFilter for .txt files
	 */
	public static FilenameFilter GetTxtFilter()
	{
		return new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return (name.endsWith(".txt"));
			}
		};		
	}
	
	/**
	 * 
	 * @param sInDir
	 * @param sOutDir
	 * @return list of EmotNotes pairing the .txt note files in sInDir with the .con output files in sOutDir
	 */
	public static List<EmotNote> GetNotes(String sInDir, String sOutDir)
	{
		FilenameFilter conFilter = GetConFilter();
		FilenameFilter txtFilter = GetTxtFilter();
		
		List<EmotNote> toRet = new ArrayList<EmotNote>();
		List<String> lsInFiles = Arrays.asList(
				new File(sInDir).list(txtFilter));
		Collections.sort(lsInFiles);
		List<String> lsOutFiles = Arrays.asList(
				new File(sOutDir).list(conFilter));
		Collections.sort(lsOutFiles);
		// Files are paired by position after sorting, not by name, so each .txt must sort to the
		// same place as its .con.
		for (Pair<String, String> pss : PairEnum.of(lsInFiles, lsOutFiles))
		{
			toRet.add(new EmotNote(
					new File(sInDir, pss.fst).getAbsolutePath()
					,new File(sOutDir, pss.snd).getAbsolutePath()
					));
		}
		return toRet;
	}
	
	/**
	 * Create an EmotNote list with no output (to be used to predict)
	 * @param sSentDir
	 * @return list of EmotNotes for the .txt files in sSentDir
	 */
	public static List<EmotNote> GetNotes(String sSentDir) 
	{
		FilenameFilter txtFilter =  new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return (name.endsWith(".txt"));
			}
		};
		List<EmotNote> toRet = new ArrayList<EmotNote>();
		List<String> lsInFiles = Arrays.asList(
				new File(sSentDir).list(txtFilter));
		Collections.sort(lsInFiles);
		for (String s : lsInFiles)
		{
			toRet.add(new EmotNote(
					new File(sSentDir, s).getAbsolutePath()
					));
		}
		return toRet;
	}
	
	/**
	 * 
	 * @return complete note 
	 */
	public String doc()
	{
		// Sentence lines are joined with single spaces, re-reading the files each time.
		StringBuilder toRet = new StringBuilder();
		for (EmotSent s : sentences())
		{
			if (toRet.length() > 0)
				toRet.append(" ");
			toRet.append(s.sentence());
		}
		return toRet.toString();
	}
}
