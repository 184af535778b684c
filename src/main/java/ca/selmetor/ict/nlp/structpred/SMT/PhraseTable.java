/*
 * Accumulates count vectors for source and target phrase pairs read from " ||| "-separated lines,
 * and lets them be walked back in sorted order. addLine packs each phrase with its side's Packer,
 * files the counts under source and then target in nested TreeMaps, and sums counts element-wise
 * when a pair repeats. entries() walks the same maps and unpacks the keys with the same Packers,
 * so map keys and packers must stay in step.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Bank;
import ca.selmetor.ict.nlp.structpred.Common.Collections.IVocab;
import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.Packer;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PhraseTable
{
    /**
     * The outer key is the packed source phrase and the inner key the packed target. An inner map
     * is created only just before its first put, so no inner map is ever empty.
     */
    Map <String, Map<String, List<Integer>>> m_phraseTable =
	new TreeMap<String, Map<String, List<Integer>>>();
    
    Bank<List<Integer>> m_bank = new Bank<List<Integer>>();

    IVocab<String> m_srcVoc = new Vocabulary<String>();
    IVocab<String> m_tgtVoc = new Vocabulary<String>();

    Packer m_srcPacker =
	new Packer(1, m_srcVoc);
    Packer m_tgtPacker =
	new Packer(1, m_tgtVoc);

    /**
     * Counts distinct source-target pairs, while m_numSource counts distinct sources; a repeated
     * pair adds to neither.
     */
    int m_numEntries = 0;
    int m_numSource = 0;
    
    public void addLine(String sLine)
    {
	// A line such as "a b ||| x y ||| 1 2" gives source "a b", target "x y" and counts [1, 2].
	String [] rgsToks = sLine.split(" \\|\\|\\| ");
	assert rgsToks.length == 3 : "Wrong number of ||| fields in dmcount line " +
	    sLine + " : " +
	    TokUtils.appendTokens(rgsToks, ";");
	String sSrc = m_srcPacker.packPhrase(rgsToks[0]);
	String sTgt = m_tgtPacker.packPhrase(rgsToks[1]);
	String sVal = rgsToks[2];
	List<Integer> vals =
	    m_bank.get(ArrayUtils.makeIntList(TokUtils.parseToIntArray(sVal))
		);
	Map<String, List<Integer>> tgt =
	    m_phraseTable.get(sSrc);
	if (tgt == null)
	{
	    tgt =
		new TreeMap <String, List<Integer>>();
	    m_phraseTable.put(sSrc, tgt);
	    m_numSource++;
	}
	List<Integer> stored = tgt.get(sTgt);
	if (stored == null)
	{
	    tgt.put(sTgt, vals);
	    m_numEntries++;
	}
	else
	{
	    // The element-wise sum is sized by the stored list, so the new line needs at least as many
	    // counts. For example, [1, 2] followed by [3, 0] stores [4, 2].
	    List<Integer> sum = new ArrayList<Integer>();
	    for (int i = 0; i < stored.size(); i++)
		sum.add(stored.get(i) + vals.get(i));
	    tgt.put(sTgt, m_bank.get(sum));
	}
    }

    public class Entry
    {
	private String m_src, m_tgt;
	private List<Integer> m_counts;

	public Entry(String src, String tgt, List<Integer> counts)
	{
	    m_src = src;
	    m_tgt = tgt;
	    m_counts = Collections.unmodifiableList(counts);
	}

	public String src()
	{ return m_src; }

	public String tgt()
	{ return m_tgt; }

	public List<Integer> counts()
	{ return m_counts; }

	public String toString()
	{
	    return m_src + " ||| " + m_tgt + " ||| "
		+ TokUtils.appendTokens(m_counts, " ");
	}
    }

    /**
     * Iterates by look-ahead: toRet already holds the entry that next() will return, and hasNext()
     * only tests it for null. The order follows the TreeMaps' ordering of packed keys.
     */
    public Iterable<Entry> entries()
    {
	return new Iterable<Entry>()
	    {
		public Iterator<Entry> iterator()
		{
		    return new Iterator<Entry>()
			{
			    Iterator<Map.Entry<String, Map<String, List<Integer>>>> outIt;
			    Iterator<Map.Entry<String, List<Integer>>> inIt;
			    Map.Entry<String, Map<String, List<Integer>>> outEntry;
			    Map.Entry<String, List<Integer>> inEntry;
			    Entry toRet = null;

			    {
				outIt =
				    m_phraseTable.entrySet().iterator();
				outEntry = outIt.hasNext() ? outIt.next() : null;
				if (outEntry != null)
				{
				    inIt =
					outEntry.getValue().entrySet().iterator();
				    // Needs no hasNext check, because addLine never leaves an inner map empty.
				    inEntry = inIt.next();
				}
				if ((outEntry != null) && (inEntry != null))
				    toRet = new Entry(m_srcPacker.unpackPhrase(outEntry.getKey()),
						      m_tgtPacker.unpackPhrase(inEntry.getKey()),
						      inEntry.getValue());
				else
				    toRet = null;
			    }

			    public boolean hasNext()
			    { return (toRet != null); }

			    public Entry next()
			    {
				Entry next = toRet;
				// step
				if (inIt.hasNext())
				    inEntry = inIt.next();
				else if (outIt.hasNext())
				{
				    // When the current source's targets run out, moves to the next source and
				    // takes its first target.
				    outEntry = outIt.next();
				    inIt = outEntry.getValue().entrySet().iterator();
				    inEntry = inIt.next();
				}
				else
				{
				    outEntry = null;
				    inEntry = null;
				}
				if ((outEntry != null) && (inEntry != null))
				    toRet = new Entry(m_srcPacker.unpackPhrase(outEntry.getKey()),
						      m_tgtPacker.unpackPhrase(inEntry.getKey()),
						      inEntry.getValue());
				else
				    toRet = null;
				return next;
			    }

			    public void remove()
			    {
				throw new UnsupportedOperationException();
			    }
			};
		}
	    };
    }

    public int numEntries()
    { return m_numEntries; }

    public int numSource()
    { return m_numSource; }
    
}
