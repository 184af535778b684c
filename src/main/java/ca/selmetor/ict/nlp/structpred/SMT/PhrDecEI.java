package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.Collections.PairBothComparer;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.EmptyFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Learn2.Features.IntFeatures;
import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;
import ca.selmetor.ict.nlp.structpred.Common.Parser.HyperGraph.IEdgeInfo;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.WordUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PhrDecEI implements IEdgeInfo
{
	private int[] m_phrase;
	private double m_score;
	private double m_modelScore;
	
	//m_matches is included history in the form of (-) source indices matched up for each edge 
	//note that m_matches does not necessarily contain the entire match history
	private int[] m_matches;
	private IFeatures m_fv;
	
	//m_coveredSpans keeps track of what's been covered on source side
	//m_coveredSpans has to be sorted (ideally), so let's use List<...>
	private List<Point> m_coveredSpans = null;
	
	//raw comment, kept when no feature vocabulary is given
	private String m_comment = null;

	//part of the phrase used for n-best list generation
	//-1 is default if feature doesn't have any information on it; 0 for regular phrase
	private int m_phrasePart = -1;

	/**
	 * Parses one phrase-table comment into an edge: an escaped-quoted phrase, plus optional a=
	 * source spans, v= features and c= match history. Arrays and span lists are taken from the
	 * shared banks in mem.
	 */
	public PhrDecEI(double score, String comment, IVocab<String> voc, IVocab<String> svoc, PhrDecMem mem)
	{
		m_modelScore = score;
		m_score = score;
		assert !Double.isNaN(m_score);
		m_matches = null;
		m_fv = null;
		m_phrase = mem.IntArray_bank.empty();
		String sFeatStr = null;
		if (comment != null && !comment.isEmpty())
		{
			// comment='\"get this straight\" v=0;0.124568' c=[23;23]
			// comment='get this straight v=0;0.124568' c=[23;23]
			// comment='\"get this straight\" v=0;0.124568' a=[?;50-52;?] c=[23;23]
			// comment='\"get this straight\" v=0;0.124568 a=[?;50-52;?]' c=[23;23] (this is dumb, we don't want the order switched up!)
			// comment='v=0;0.124568' c=[23;23]
			// comment='c=[23;23]'
			// comment='get this straight v=0;0.124568 c=[23;23]'
			// comment='' (in which case don't touch any of *-bin fields)
			
			// assume well-formatted comment with quotes (as output by comment())
			int iFirstQuote = comment.indexOf("\\\"");
			int iLastQuote  = comment.lastIndexOf("\\\"");
			// separate the two modes
			if (comment.contains("a=") || comment.contains("v=") || comment.contains("c="))
			{
				// keep the quoted phrase
				if (iFirstQuote >= 0)
				{
					// The escaped quote is two characters, a backslash and a quote, hence the
					// offset of 2.
					String[] rgsPhrase  = comment.substring(iFirstQuote + 2, iLastQuote).trim().split(" ");
					// Splitting an empty phrase gives one empty token; this check keeps the empty
					// bank array in that case.
					if (rgsPhrase.length != 1 || !rgsPhrase[0].isEmpty())
					{
						int[] rgiPhrase = new int[rgsPhrase.length];
						for (int i = 0; i < rgsPhrase.length; i++)
						{
							// strip leftover escape sequences
							rgsPhrase[i] = rgsPhrase[i].replace("\\\\\\", "");
							rgiPhrase[i] = svoc.lookupIndex(rgsPhrase[i]);
						}
						m_phrase = mem.IntArray_bank.get(rgiPhrase);
						rgiPhrase = null;
					}
				}

				String[] rgsComment;
				rgsComment = null;
				// remove quoted phrase and split by spaces
				if (iLastQuote > -1)
					rgsComment = comment.substring(iLastQuote + 2).trim().split(" ");
				else
					rgsComment = comment.trim().split(" ");

				for (String sField : rgsComment)
				{
					//skip to v=
					if (voc != null && sField.startsWith("v="))
						sFeatStr = sField.substring(3, sField.length() - 1).trim();
					else if (sField.startsWith("c="))
					{
						//trim off the brackets
						String[] rgsToks     = sField.substring(3, sField.length() - 1).trim().split(";");
						int[]    rgiMatches  = new int[rgsToks.length];
						int i = 0;
						for (String s : rgsToks)
						{
							rgiMatches[i++] = Integer.parseInt(s);
						}
						m_matches = mem.IntArray_bank.get(rgiMatches);
						rgiMatches = null;
					}
					else if (sField.startsWith("a="))// alignment information = a=[?;8-9;?]
					{
						//parse the second part
						String[] rgsToks     = sField.substring(3, sField.length() - 1).trim().split(";");
						//candidate aligned position, e.g. 8-9
						
						//multiple ranges are allowed (e.g. 34-34+35-36)
						String sSpanList = rgsToks[1];
						String[] rgsSpans = sSpanList.split("[+]");
						assert rgsSpans.length > 0 : "Error parsing span list: " + sSpanList;
							
						List<Point> lSpans = new ArrayList<Point>();
						for (int i = 0; i < rgsSpans.length; i++)
						{
							//phrase parts (parens denote phrase parts) 
							String sSpan = rgsSpans[i];
							// The phrase-part suffix is only looked for on the last span; e.g.
							// "34-34+35-36(2)" gives spans 34-34 and 35-36 with part 2.
							if (i == rgsSpans.length - 1)
							{
								int iOpen = sSpan.indexOf('(');
								if (iOpen > -1)
								{
									int iClose = sSpan.indexOf(')');
									assert iClose > iOpen + 1 : "Error parsing brackets in " + sSpanList;
									m_phrasePart = Integer.parseInt(sSpan.substring(iOpen + 1, iClose));
									sSpan = sSpan.substring(0, iOpen);
								}
							}

							String[] rgsLR = sSpan.split("[-]");
							assert rgsLR.length == 2: 
								"Lattice parsing error, expecting a=[* %d-%d(+%d-%d)*(\\(%d\\))? *], got '" + sSpanList + "'";
								
							int iLeft = Integer.parseInt(rgsLR[0]);
							int iRight = Integer.parseInt(rgsLR[1]);
							assert iRight >= iLeft;
							lSpans.add(new Point(iLeft, iRight));
						}
						m_coveredSpans = mem.Span_bank.get(new ArrayList<Point>(lSpans));
					}
				}
			}
			else
			{
				// plain phrase without any fields
				String[] rgsPhrase = comment.replace("\\\"", "\"").split(" ");
				if (rgsPhrase.length != 1 || !rgsPhrase[0].isEmpty())
				{
					int[] rgiPhrase = new int[rgsPhrase.length];
					for (int i = 0; i < rgsPhrase.length; i++)
						rgiPhrase[i] = svoc.lookupIndex(rgsPhrase[i]);
					m_phrase = mem.IntArray_bank.get(rgiPhrase);
				}
			}
		}
		
		// first see if voc's not there (which happens in n-best list marshalling of
		// phrase
		// boundaries)
		if (voc == null)
			m_comment = comment;
		// voc was there, so sFeatstr was looked up, otherwise don't bother with f-vs
		else if (sFeatStr != null)
		{
			//add real-valued features
			m_fv = mem.Feat_bank.get(sFeatStr);
			// Parsed vectors are cached by their raw string, so edges with identical v= fields
			// share one IFeatures instance.
			if (m_fv == null)
			{
				//real-valued feature description, either sparse or dense:
/*
* sparse: 1\\:0.606223;2\\:0.602811;3\\:0.666667;4\\:0.360534
* dense: 0.606223;0.602811;0.666667;0.360534 
*/
				String[] rgsToks = sFeatStr.split(";");
				int[] rgiFeats = new int[rgsToks.length];
				double[] rgdVals = new double[rgsToks.length]; 
				int iSize = rgsToks.length;
				if (rgsToks.length > 0)
				{
					 
					if (rgsToks[0].contains(":"))
					{
						//sparse representation
						//sort by feature values
						List<Pair<Integer, Double>> lpid = new ArrayList<Pair<Integer,Double>>();
						for (String sFeat : rgsToks)
						{
							String[] rgsColon = sFeat.split(":");
							assert rgsColon.length == 2 : "Expected space separated feat:val pairs";
							Double dVal = Double.parseDouble(rgsColon[1]);
							if (MathUtils.almostEqual(dVal, 0))
								//skip features with zero values
								continue;
							Integer iFeat = Integer.parseInt(rgsColon[0]);
							lpid.add(Pair.of(iFeat, dVal));
						}
						// implies that indices are comparable (strange)
						Collections.sort(lpid, new PairBothComparer<Integer, Double>());
						int iIndex = 0;
						for (Pair<Integer,Double> pid : lpid)
						{
							if (iIndex > 0)
								assert pid.fst >= rgiFeats[iIndex - 1];
							rgiFeats[iIndex] = pid.fst;
							rgdVals[iIndex]  = pid.snd;
							iIndex ++;
						}
						// Zero values were dropped, so only the first iSize slots hold features;
						// e.g. "1:0.5;2:0;3:1" keeps features 1 and 3 with iSize 2.
						iSize = iIndex;
					}
					else
					{
						// dense representation
						int iIndex = 0;
						int iFeat = 0;
						for (String s : rgsToks)
						{
							// Empty tokens are skipped without advancing the feature index, so
							// "0.6;;0.3" yields features 0 and 1.
							if (!s.isEmpty())
							{
								double dVal = Double.parseDouble(s);
								rgdVals[iIndex] = dVal;
								rgiFeats[iIndex] = iFeat;
								iIndex++;
								iFeat++;
							}
						}
						iSize = iIndex;
					}
				}
				
				//paranoia results in temp garbage:
				m_fv = new IntFeatures(rgiFeats, rgdVals, iSize).binarizeTail();
				mem.Feat_bank.put(sFeatStr, m_fv);
			}
		}
		else
			m_fv = EmptyFeatures.getInstance();
	}
	
	/**
	 * 
	 * @param info: PhrDecEI state to copy
	 * @param matches: remote history up to some distance
	 * @param mem: memory bank for shallow-copying m_matches
	 */
	public PhrDecEI(PhrDecEI info, int[] matches, PhrDecMem mem)
	{
		// Phrase, features and spans are shared by reference; the phrase part is not copied, so
		// the copy reports phrasePart() as 0.
		m_score = info.m_score;
		assert !Double.isNaN(m_score);
		m_modelScore = info.m_modelScore;
		m_fv = info.m_fv;
		m_phrase = info.m_phrase;
		m_coveredSpans = info.m_coveredSpans;
		if (matches == null)
			m_matches = null;
		else
		{
			// only copy comment information on matches if it was originally our of none
			// parsable form
			if (m_matches == null && info.m_comment != null)
			{
				// No separator is added when the stored comment is empty, so "" becomes "c=[1;2]".
				String sOpSpc = "";
				if (!info.m_comment.isEmpty())
					sOpSpc = " ";
				m_comment = info.m_comment + sOpSpc + "c=[" + TokUtils.appendTokens(matches, ";") + "]";
			}
			m_matches = mem.IntArray_bank.get(matches);
		}
	}

	/**
	 * Shares every field by reference; the raw comment and the phrase part are not copied.
	 */
	public PhrDecEI(PhrDecEI info)
	{
		m_score = info.m_score;
		assert !Double.isNaN(m_score);
		m_modelScore = info.m_modelScore;
		m_fv = info.m_fv;
		m_phrase = info.m_phrase;
		m_coveredSpans = info.m_coveredSpans;
		m_matches = info.m_matches;
	}
	
	/**
	 * elementwise pooling of references states
	 */
	public PhrDecEI(List<PhrDecEI> infos, PhrDecMem mem)
	{
		// Pools the parts in list order: scores add up, phrases are concatenated, spans are merged
		// and match histories are summed position by position onto the first part's history. An
		// empty list gives score 0, an empty phrase, null spans and an empty match array.
		m_score = 0;
		m_modelScore = 0;
		// Combine lists into a single list, and collapse the list.
		List<Integer> newMatches;
		List<Integer> newPhrase;
		newPhrase = new ArrayList<Integer>();
		List<Point> cov = new ArrayList<Point>();
		newMatches = new ArrayList<Integer>();
		boolean bIsFirst = true;
		for (PhrDecEI info : infos)
		{
			m_score += info.m_score;
			m_modelScore += info.m_modelScore;
			for (int i : info.m_phrase)
				newPhrase.add(i);

			// covered spans may be null
			if (info.m_coveredSpans != null)
				cov.addAll(info.m_coveredSpans);
			if (info.m_matches != null)
			{
				if (bIsFirst)
					newMatches = ArrayUtils.makeIntList(info.m_matches);
				else
					for (int i = 0; i < info.m_matches.length - 1; i++)
						newMatches.set(i, newMatches.get(i) + info.m_matches[i]);
			}
			// Only regular phrases, with no phrase part, can be pooled.
			assert info.m_phrasePart == -1;
			
			if (bIsFirst)
				bIsFirst = false;
		}

		
		m_phrase = mem.IntArray_bank.get(ArrayUtils.makeIntArray(newPhrase));
		
		// coalesce spans
		if (cov.size() > 0)
		{
			Point p;
			List<Point> lSpans = new ArrayList<Point>();
			Collections.sort(cov);
			for (int i = 0; i < cov.size(); i++)
			{
				p = cov.get(i);
				// Only spans that touch end to start are merged, and sorting first lets one pass
				// do it; e.g. 2-3, 4-6 and 8-8 become 2-6 and 8-8.
				while (i + 1 < cov.size() && p.snd + 1 == cov.get(i + 1).fst)
				{
					p = new Point(p.fst, cov.get(i + 1).snd);
					i++;
				}
				lSpans.add(p);
			}
			m_coveredSpans = mem.Span_bank.get(new ArrayList<Point>(lSpans));
		}
		else
			//todo: consider creating a static instance of an empty span
			m_coveredSpans = null;
		m_matches = mem.IntArray_bank.get(ArrayUtils.makeIntArray(newMatches));
		
		//not used
		m_comment = null;
		m_phrasePart = -1;
		
		m_phrasePart = -1;
	}

	@Override
	public IFeatures fv()
	{
		return m_fv;
	}

	@Override
	public String prettyPrint()
	{
		return null;
	}

	@Override
	public double score()
	{
		return m_score;
	}

	/**
	 * produces string without v= quotes
	 * TODO: this is a HACK (the idea was to skip sparse repr for dense feature
	 * sets)
	 */
	@SuppressWarnings("unused")
	public String comment(IVocab<String> ivoc, boolean bDense)
	{
		if (m_comment != null)
			return m_comment;

		StringBuffer sb = new StringBuffer();

		if (m_fv != null)
		{
			sb.append(" v=[");
			int iFeat = 0;
			boolean bFirst = true;
			IFeatures.View fvv = m_fv.view(true, true);

			for (int i = 0; i < fvv.size(); i++)
			{
				int iCurFeat = fvv.feat(i);
				double dCurVal = fvv.val(i);
				if (bDense)
				{

					// Dense output writes 0 for every index missing from the view so that position
					// equals feature index; features 1:0.5 and 3:2 print as 0;0.5;0;2.
					while (iFeat < iCurFeat)
					{
						if (bFirst)
							bFirst = false;
						else
							sb.append(";");
						sb.append("0");
						iFeat++;
					}
					if (bFirst)
						bFirst = false;
					else
						sb.append(";");
					sb.append(WordUtils.trimTrailingZeros(String.format("%g", dCurVal)));
					iFeat++;
				}
				else
				{
					if (bFirst)
						bFirst = false;
					else
						sb.append(";");
					sb.append(iCurFeat + ":" + WordUtils.trimTrailingZeros(String.format("%g", dCurVal)));
				}
			}
			sb.append("]");
		}
		
		// The order is quoted phrase, a=, v=, c=, which is the form the first constructor parses
		// back; the v= buffer already starts with its own space.
		return String.format("\\\"%s\\\"%s%s%s", TokUtils.appendTokens(phrase(ivoc), " "), 
				m_coveredSpans != null ? String.format(" a=[?;%s;?]", covString()) : "", 
				sb.toString(),
				m_matches == null ? "" : " c=[" + TokUtils.appendTokens(m_matches, ";") + "]");
	}

	/*
	 * returns new array of phrase
	 */
	public String[] phrase(IVocab<String> ivoc)
	{
		String[] rgsPhrase = new String[m_phrase.length];
		for (int i = 0; i < m_phrase.length; i++)
			rgsPhrase[i] = ivoc.lookup(m_phrase[i]);
		return rgsPhrase;
	}

	public int phraseWordAt(int i)
	{
		return m_phrase[i];
	}

	public int phraseSize()
	{
		return m_phrase.length;
	}

	public int matchAt(int i)
	{
		// Throws if there is no match history, so check hasMatches() first.
		return m_matches[i];
	}
	
	public boolean hasMatches()
	{
		return m_matches != null;
	}

	public int matchesLength()
	{
		return m_matches.length;
	}

	public int[] copyOfMatches()
	{
		if (m_matches == null)
			return null;
		// Returns a copy because the stored array comes from the bank and may be shared with other
		// edges.
		return Arrays.copyOf(m_matches, m_matches.length);
	}

	public double modelScore()
	{
		return m_modelScore;
	}

	public void setScore(double d)
	{
		assert !Double.isNaN(d);
		m_score = d;
	}
	
	/**
	 * Calculate source size
	 * @return source size
	 */
	public int srcSize()
	{
		if (m_coveredSpans == null)
			return 0;
		// Spans are inclusive, so 2-4 and 7-7 cover 4 source words; null spans count as 0.
		int iSize = 0;
		for (Point p : m_coveredSpans)
			iSize += p.snd - p.fst + 1;
		return iSize;
	}
	
	/**
	 * return number of new source words covered by a phrase
	 * 
	 * @return
	 */
	public double numNewSrcCovered()
	{
		// Phrase-boundary parts add no new source coverage; the default -1 counts as a regular
		// phrase.
		if (phrasePart() == 0)
			return srcSize();
		return 0;
	}
	
	/**
	 * convert source spans to string
	 * invariant: span is non-empty
	 * @return
	 */
	private String covString()
	{
		assert m_coveredSpans != null;
		StringBuilder sb = new StringBuilder();
		for (Point p : m_coveredSpans)
		{
			if (sb.length() > 0)
				sb.append("+");
			// Writes the same 2-4+7-7(1) form the a= parser reads back.
			sb.append(p.fst +  "-" + p.snd);
		}
		if (m_phrasePart >= 0)
			sb.append("(" + m_phrasePart + ")");
		return sb.toString();
	}

	public void setModelScore(double score)
	{
		assert !Double.isNaN(score);
		m_modelScore = score;
	}
	
	public List<Point> coveredSpans()
	{
		return Collections.unmodifiableList(m_coveredSpans);
	}

	/**
	 * Phrase part, 0 for normal phrase, one of (0, numFeats- 2) for phrase boundary
	 * @return
	 */
	public int phrasePart()
	{
		// An unknown part (-1) is treated as a regular phrase.
		if (m_phrasePart == -1)
			return 0;
		return m_phrasePart;
	}
}
