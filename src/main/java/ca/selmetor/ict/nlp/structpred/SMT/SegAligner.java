/*
 * Aligns each token of a line monotonically to a contiguous run of one or more segments in its
 * segmented form, using dynamic programming over a chart indexed by token and last segment. align
 * fills the chart with best scores from chartScore and phraseScore, then backtraces the ChartItem
 * phrase sizes into Operations. readFromPair streams two parallel files through align into
 * Derivations, which toTaggerDerivation turns into tagger derivations. Every segment is covered,
 * and every token gets exactly one Operation.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Pair;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.Input;
import ca.selmetor.ict.nlp.structpred.Common.Tagger.OperationBank;
import ca.selmetor.ict.nlp.structpred.Common.Util.PairEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SegAligner
{
	private int m_iMaxPhraseSize;

	/**
	 * Pairs one token with the segments it covers; the index-based constructor also records
	 * positions, while the other leaves them at 0.
	 */
	public static class Operation
	{
	    private String m_tok;
	    private List<String> m_segs;
	    private int m_tokIndex;
	    private int m_segIndex;
	    private int m_phraseLength;

	    public Operation(String tok, List<String> segs)
	    {
		m_tok = tok;
		m_segs = new ArrayList<String>(segs);
	    }

	    public Operation(int iTok, int iSeg, int iPhraseSize, List<String> lsTokToks,
			     List<String> lsSegToks)
	    {
		m_tokIndex = iTok;
		m_segIndex = iSeg;
		m_phraseLength = iPhraseSize;
		m_tok = lsTokToks.get(iTok);
		// Segments end at iSeg inclusive, so size 2 at iSeg 3 covers segments 2 and 3.
		m_segs = new ArrayList<String>(lsSegToks.subList(iSeg-iPhraseSize+1, iSeg+1));
	    }

	    public String toString()
	    {
		return TokUtils.appendTokens(m_segs, " ") + " ||| " + m_tok;
	    }

	    public String segString()
	    {
		return TokUtils.appendTokens(m_segs, " ");
	    }

	    public String tokString()
	    {
		return m_tok;
	    }

	    public int tokIndex()
	    { return m_tokIndex; };

	    public int segIndex()
	    { return m_segIndex; };

	    public int phraseLength()
	    { return m_phraseLength; };
	}

	/**
	 * Stores the best path ending with a token at a given segment: its score and how many segments
	 * that last token took, which the backtrace reads.
	 */
	public static class ChartItem
	{
	    private int m_iPhraseSize;
	    private double m_dScore;

	    public ChartItem(int iPhraseSize, double dScore)
	    {
		m_iPhraseSize = iPhraseSize;
		m_dScore = dScore;
	    }

	    public int phraseSize()
	    { return m_iPhraseSize; };

	    public double score()
	    { return m_dScore; };

	    public String toString()
	    {
		return String.format("[%s,%g]",
				     m_iPhraseSize,
				     m_dScore);
	    }
	}

	public static class Derivation
	{
	    private int m_iLineNo;
	    private List<String> m_lsTokToks, m_lsSegToks;
	    private List<Operation> m_lOps;

	    public Derivation(int iLineNo, List<String> lsTokToks, List<String> lsSegToks, List<Operation> ops)
	    {
		assert lsTokToks.size() == ops.size();
		m_iLineNo = iLineNo;
		m_lsTokToks = lsTokToks;
		m_lsSegToks = lsSegToks;
		m_lOps = ops;
	    }

	    public List<Operation> ops()
	    {
		return Collections.unmodifiableList(m_lOps);
	    }

	    public List<String> tokToks() { return Collections.unmodifiableList(m_lsTokToks); }

	    public List<String> segToks() { return Collections.unmodifiableList(m_lsSegToks); }

	    public int lineNo()
	    {
		return m_iLineNo;
	    }

	    /**
	     * Uses the segment sequence as input. Each operation becomes the bank's operation for its
	     * segment and token strings, followed by end-of-sentence before finish.
	     */
	    public ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation toTaggerDerivation(OperationBank bank)
	    {
		ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation deriv =
		    new ca.selmetor.ict.nlp.structpred.Common.Tagger.Derivation(new Input(segToks()));
		for (Operation o: ops())
		    deriv.add(bank.get(o.segString(), o.tokString()));
		deriv.add(bank.getEndOfSentence());
		deriv.finish();
		return deriv;
	    }
	}

    public SegAligner(int iMaxPhraseSize)
    {
	m_iMaxPhraseSize = iMaxPhraseSize;
    }

    public List<Operation> align(List<String> lsTokToks,
				 List<String> lsSegToks)
    {
	assert lsTokToks.size() <= lsSegToks.size();
	// Every other token needs at least one segment, so no token can cover more than iDiff
	// segments, and token iTok can only end at segments iTok through iTok+iDiff-1.
	int iDiff =
	    ((lsSegToks.size() - lsTokToks.size())+1);
	int iMaxPhraseSize =
	    Math.min(m_iMaxPhraseSize,
		     iDiff);

	// chart: [tok,seg]
	// Build chart of paths through alignments
	List<List<ChartItem>> chart =
	    new ArrayList<List<ChartItem>>();
	for (String sTokTok: lsTokToks)
	{
	    List<ChartItem> lItems =
		new ArrayList<ChartItem>();
	    chart.add(lItems);
	    for (String sSegTok: lsSegToks)
	    {
		lItems.add(null);
	    }
	}

	// chart[iTok][iSeg] is the best score for covering tokens 0..iTok with segments 0..iSeg, with
	// token iTok ending at iSeg; cells with no finite path stay null.
	for (int iTok = 0; iTok < lsTokToks.size(); iTok++)
	{
	    for (int iSeg = iTok; iSeg < iTok + iDiff; iSeg++)
	    {
		int iLocalMaxPhraseSize = Math.min(iMaxPhraseSize, iSeg-iTok+1);
		double dBestScore = Double.NEGATIVE_INFINITY;
		int iBestPhrase = 0;
		for (int iPhraseSize = 1; iPhraseSize <= iLocalMaxPhraseSize; iPhraseSize++)
		{
		    double dScore =
			chartScore(chart, iTok-1, iSeg-iPhraseSize);
		    // phraseScore is never positive, so a predecessor that does not already beat the best
		    // cannot win, and its phrase scoring is skipped.
		    if (dScore > dBestScore)
			dScore +=
			    phraseScore(lsTokToks.get(iTok),
					lsSegToks.subList(iSeg-(iPhraseSize-1), iSeg+1),
					iPhraseSize);
		    if (dScore > dBestScore)
		    {
			dBestScore = dScore;
			iBestPhrase = iPhraseSize;
		    }
		}
		if (iBestPhrase > 0)
		    chart.get(iTok).set(iSeg, new ChartItem(iBestPhrase, dBestScore));
	    }
	}
	// For example, tokens "abc d" with segments "ab +c d" give cell (0,1) with size 2 and score
	// -2, and cell (1,2) with size 1 and score -2; the backtrace then reads sizes 1 and 2.
	assert chartScore(chart, lsTokToks.size()-1, lsSegToks.size()-1) > Double.NEGATIVE_INFINITY:
	    "SegAligner DP finished with -Inf chart value";
	List<Operation> lOps =
	    new ArrayList<Operation>();
	int iTok = lsTokToks.size()-1;
	int iSeg = lsSegToks.size()-1;
	// Walks back from the last cell, where each step consumes one token and that token's segments;
	// the list is then reversed into left-to-right order.
	while ((iTok >= 0) && (iSeg >= 0))
	{
	    ChartItem next = getItem(chart,iTok,iSeg);
	    lOps.add(new Operation(iTok, iSeg, next.phraseSize(), lsTokToks, lsSegToks));
	    iTok--;
	    iSeg-=next.phraseSize();
	}
	Collections.reverse(lOps);
	assert lOps.size() == lsTokToks.size():
	    "SegAligner found wrong number of ops; ops=" + lOps.size() + "; toks=" + lsTokToks.size();
	return lOps;
    }

    private ChartItem getItem(List<List<ChartItem>> chart, int iTok, int iSeg)
    {
	if ((iTok < 0) || (iSeg < 0))
	    return null;
	else
	    return chart.get(iTok).get(iSeg);
    }

    /**
     * A single segment must match exactly, scoring 0 or -Infinity. A longer phrase needs at least
     * one token character per segment, matching first and last characters, and a '+'-trimmed
     * segment length d at least the token's. The excess costs -(e^excess)-1, so "abc" over "ab"
     * "+c" scores -2, and any split ranks below an exact match.
     */
    private double phraseScore(String tok, List<String> segs, int iPhraseSize)
    {
	if (iPhraseSize == 1)
	{
	    assert(segs.size() == 1);
	    if (tok.equals(segs.get(0)))
		return 0.;
	    else
		return Double.NEGATIVE_INFINITY;
	}

	int iTokLen = tok.length();
	int iSegLen = 0;

	if (iTokLen < segs.size())
	    return Double.NEGATIVE_INFINITY;

	String sLastSeg = segs.get(segs.size()-1);

	if ((tok.charAt(0) != segs.get(0).charAt(0)) ||
	    (tok.charAt(tok.length()-1) != sLastSeg.charAt(sLastSeg.length()-1)))
	    return Double.NEGATIVE_INFINITY;

	for (String sSeg: segs)
	{
	    iSegLen += sSeg.length();
	    if (sSeg.charAt(0) == '+')
		iSegLen--;
	    if (sSeg.charAt(sSeg.length()-1) == '+')
		iSegLen--;
	}

	if (iSegLen >= iTokLen)
	    return -Math.exp(iSegLen-iTokLen)-1.;
	else
	    return Double.NEGATIVE_INFINITY;
    }

    /**
     * Both indices at -1 is the empty start, scored 0; only one at -1 means mismatched ends,
     * scored -Infinity.
     */
    private double chartScore(List<List<ChartItem>> chart,
			      int iTok,
			      int iSeg)
    {
	if ((iTok == -1) && (iSeg == -1))
	    return 0.;
	if ((iTok == -1) || (iSeg == -1))
	    return Double.NEGATIVE_INFINITY;
	ChartItem item = chart.get(iTok).get(iSeg);
	if (item == null)
	    return Double.NEGATIVE_INFINITY;
	else
	    return item.score();
    }

    public Iterable<Derivation> readFromPair(String sTokFile, String sSegFile, String sEncoding)
    {
	// Prints a progress mark every 100000 lines.
	return readFromPair(sTokFile, sSegFile, sEncoding, 100000);
    }

    /**
     * Uses a look-ahead iterator: m_ops holds the next aligned line, read before it is asked for,
     * and null ends iteration. Lines pair up in order across the two files.
     */
    public Iterable<Derivation> readFromPair(final String sTokFile,
					     final String sSegFile,
					     final String sEncoding,
					     final int iMarkLineNo)
    {
	return new Iterable<Derivation>()
	    {
		public Iterator<Derivation> iterator() 
		{
		    return new Iterator<Derivation>()
			{
			    Iterator<Pair<String,String>> m_fe;
			    Derivation m_ops;
			    int m_lineno = 1;

			    {
				m_fe = (PairEnum.of(new FileEnum(sTokFile, sEncoding),
						   new FileEnum(sSegFile, sEncoding)).
					iterator());
				m_ops = ReadFromPair(m_fe);
			    }
			    
			    public boolean hasNext()
			    {
				return m_ops != null;
			    }

			    public Derivation next()
			    {
				Derivation result = m_ops;
				if (m_ops != null)
				    m_ops = ReadFromPair(m_fe);
				return result;
			    }

			    public void remove()
			    {
				throw new UnsupportedOperationException();
			    }

			    private Derivation ReadFromPair(Iterator<Pair<String,String>> fe)
			    {
				if (fe.hasNext())
				{
				    Pair<String,String> pTokSeg = fe.next();
				    String sTok = pTokSeg.fst;
				    String sSeg = pTokSeg.snd;
				    List<String> lsTokToks = 
					Arrays.asList(TokUtils.whiteSpaceTokenize(sTok));
				    List<String> lsSegToks = 
					Arrays.asList(TokUtils.whiteSpaceTokenize(sSeg));
				    List<Operation> ops;
				    try
				    {
					// An assertion failing inside align is reported with its 1-based line number
					// and then rethrown.
					ops = align(lsTokToks, lsSegToks);
				    }
				    catch (AssertionError e)
				    {
					System.err.println("Problem reading alignment for line " +
							   m_lineno);
					throw e;
				    }
				    if (m_lineno % iMarkLineNo == 0)
					System.err.print(m_lineno/iMarkLineNo + ".");
				    m_lineno++;
				    return new Derivation(m_lineno - 1, lsTokToks, lsSegToks, ops);
				}
				else
				{
				    if (m_lineno >= iMarkLineNo)
					System.err.println();
				    return null;
				}
			    }
			};
		}
	    };
    }
}
