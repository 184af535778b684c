/*
 * Represents a dependency tree as a sentence plus one head index per token, with an optional
 * artificial root at index 0 whose head is -1. Trees come from three sources: a sentence and head
 * array (which adds a root when needed), one line of word_tag_head tokens, or MST files. MST files
 * are read lazily as blank-line-separated blocks of tab-separated words, tags, heads and optional
 * auxiliary tag lines. printMST and printDebug write these blocks back without the root.
 * countMatchingHeads scores a response tree against this one, and stripRoot removes the root and
 * renumbers the heads.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Point;
import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Util.ArrayUtils;
import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DepTree
{
    // When a root is present, it is at index 0 with head -1
    int[] m_heads;
    Sentence m_input;

    /**
     * If the first head is -1, the input is taken to already hold a root and the heads are copied.
     * Otherwise a root is prepended, and the head values are shifted one slot right without being
     * changed, so a value of 0 now points at the root. For example, heads [2,0] become [-1,2,0].
     */
    public DepTree(Sentence input, int[] rgiHeads)
    {
        m_input = new Sentence(input);
        if (rgiHeads[0] == -1) // handle the root special case
        {
            m_heads = Arrays.copyOf(rgiHeads, rgiHeads.length);
        }
        else
        {
            m_input.addRoot();
            m_heads = new int[rgiHeads.length+1];
            m_heads[0] = -1;
            for (int i=0; i<rgiHeads.length; i++)
            {
                m_heads[i+1] = rgiHeads[i];
            }
        }
        assert m_input.length() == m_heads.length;
        m_input.standardizeNotation();
    }

    /**
     * Splits each space-separated token on "_". For example, "dog_NN_2" gives word dog, tag NN and
     * head 2. No root is added, so a line from printOneLine of a rooted tree keeps its root token
     * with head -1. A token with fewer than three parts throws ArrayIndexOutOfBoundsException.
     */
    public DepTree(String sLine)
    {
        String[] rgsToks = sLine.split(" ");
        String[] rgsWords = new String[rgsToks.length];
        String[] rgsTags = new String[rgsToks.length];
        int[] rgiHeads = new int[rgsToks.length];
        int i=0;
        for (String sWord: rgsToks)
        {
            String[] rgsParts = sWord.split("_");
            rgsWords[i] = rgsParts[0];
            rgsTags[i] = rgsParts[1];
            rgiHeads[i] = Integer.parseInt(rgsParts[2]);
            i++;
        }
        m_input = new Sentence(rgsWords, rgsTags);
        m_heads = rgiHeads;
    }

    public static Iterable<DepTree> ReadFromMST(String sTrainFile)
    {
        return ReadFromMST(sTrainFile, "");
    }

    /**
     * Each call to iterator() opens the file again and reads one tree ahead. hasNext reports
     * whether that prefetched tree exists, and next returns it and reads the following one. Once
     * the trees run out, next returns null instead of throwing.
     */
    public static Iterable<DepTree> ReadFromMST(final String sFileName, final String sEncoding)
    {
        return new Iterable<DepTree>()
        {
            @Override
            public Iterator<DepTree> iterator() {
                return new Iterator<DepTree>() {
                    Iterator<String> m_fe = new FileEnum(sFileName, sEncoding).iterator();
                    // This field is declared after m_fe because its initializer reads from m_fe.
                    DepTree m_dt = DepTree.ReadFromMST(m_fe);

                    @Override
                    public boolean hasNext() { return m_dt != null; }

                    @Override
                    public DepTree next()
                    {
                        DepTree result = m_dt;
                        if (m_dt != null)
                        {
                            m_dt = DepTree.ReadFromMST(m_fe);
                        }
                        return result;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Skips leading blank lines, then reads the words, tags and heads lines. Returns null at end
     * of input, or when the input ends before a heads line, so a partial final block is dropped.
     */
    private static DepTree ReadFromMST(Iterator<String> mFe)
    {
        String sLine = null;
        if (mFe.hasNext())
        {
            sLine = mFe.next();
            while (sLine.isEmpty() && mFe.hasNext())
            {
                sLine = mFe.next();
            }
            if (sLine.isEmpty())
                return null;
            String[] rgsWords = sLine.split("\t");
            if (mFe.hasNext())
            {
                sLine = mFe.next();
                String[] rgsTags = sLine.split("\t");
                if (mFe.hasNext())
                {
                    sLine = mFe.next();
                    String[] rgsHeads = sLine.split("\t");
                    int[] rgiHeads = new int[rgsHeads.length];
                    int i = 0;
                    for (String sHead: rgsHeads)
                    {
                        rgiHeads[i++] = Integer.parseInt(sHead);
                    }
                    // Heads read from an MST file do not normally start with -1, so the
                    // constructor adds the root here.
                    DepTree dt = new DepTree(new Sentence(rgsWords, rgsTags), rgiHeads);
                    // get any additional tags, one per line
                    while (mFe.hasNext()) {
                        sLine = mFe.next();
                        // The blank line that ends a block is consumed here, so the next call
                        // starts at the following block.
                        if (sLine.isEmpty())
                            break;
                        dt.addAuxTags(sLine.split("\t"));
                    }
                    return dt;
                }
            }
        }
        return null;
    }

    public int head(int iIndex)
    {
        assert iIndex < m_input.length();
        return m_heads[iIndex];
    }

    public int length()
    {
        return m_input.length();
    }

    /**
     * Prints every token, including a root if one is present, as word_tag_head separated by
     * spaces.
     */
    public String printOneLine()
    {
        StringBuilder sb = new StringBuilder();
        boolean bFirst = true;
        for (int i=0; i<m_input.length(); i++)
        {
            if (bFirst)
            {
                bFirst = false;
            }
            else
            {
                sb.append(" ");
            }
            sb.append(String.format("%s_%s_%s", m_input.words()[i], m_input.tags()[i], m_heads[i]));
        }
        return sb.toString();
    }


    /**
     * Formats the tree in MST format: words, tags, heads and any auxiliary tags, one line each.
     * The root, if present, is not output.
     * @return single format string
     */
    public String printMST()
    {
        String newLine = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        // if we have a root, skip it
        int iOffset = 1;
        if (m_heads[0] != -1)
        {
            iOffset = 0;
        }
        // Head values are printed unchanged. With the root skipped, a head of 0 still means the
        // root, and a head of k means the k-th printed token.
        sb.append(TokUtils.appendTokens(m_input.words(),"\t",iOffset));
        sb.append(newLine);
        sb.append(TokUtils.appendTokens(m_input.tags(),"\t",iOffset));
        sb.append(newLine);
        sb.append(TokUtils.appendTokens(m_heads,"\t",iOffset));
        for (List<String> lsAuxTags: m_input.auxTags())
        {
            sb.append(newLine);
            sb.append(TokUtils.appendTokens(lsAuxTags,"\t",iOffset));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof DepTree)
        {
            DepTree trOther = (DepTree)o;
            if (length() != trOther.length())
                return false;
            if (!Arrays.equals(m_heads, trOther.m_heads))
                return false;
            if (!m_input.equals(trOther.m_input))
                return false;
            return true;
        }
        return false;

    }

    /**
     * Compares heads at indices 1 onward, so the root is never counted, and returns Point(matches,
     * tried). If sGPos is non-empty, it is read as space-separated gold tags aligned with this
     * tree's indices including 0, and tokens tagged ``, '', :, comma or period are skipped. For
     * example, with tokens 1 to 4 where token 3 is a comma and only tokens 1 and 2 match, the
     * result is (2, 3).
     */
    public Point countMatchingHeads(DepTree trResp, String sGPos)
    {
        int iMatches = 0;
        int iTried = 0;
        // punctuation is skipped when gold tags are given
        String[] sGoldTags = null;
        boolean bIgnorePunc = !sGPos.isEmpty();
        if (bIgnorePunc)
        {
            sGoldTags = sGPos.split(" ");
        }

        for (int i=1; i<m_input.length(); i++)
        {
            if (!bIgnorePunc || !(   sGoldTags[i].equals("``") || sGoldTags[i].equals("''") || sGoldTags[i].equals(":")
                    || sGoldTags[i].equals(",") || sGoldTags[i].equals(".") ))
            {
                if (m_heads[i] == trResp.m_heads[i])
                    iMatches++;
                iTried++;
            }
        }
        return new Point(iMatches, iTried);
    }

    public Sentence sentence()
    {
        return m_input;
    }

    public Sentence sentence(String sFilterString)
    {
        return new Sentence(m_input,sFilterString);
    }

    // Add an extra line of per-token tags
    public void addAuxTags(String[] rgsTags)
    {
        m_input.addAuxTags(rgsTags);
    }

    /**
     * Acts only when a root is present. It drops index 0 and subtracts 1 from each remaining head,
     * so a head that pointed at the root becomes -1 and head k becomes k-1.
     */
    public void stripRoot()
    {
        if (m_heads[0] == -1)
        {
            int[] newHeads = new int[m_heads.length - 1];
            m_input.stripRoot();
            for (int i=1; i<m_heads.length; i++)
            {
                newHeads[i-1] = m_heads[i] - 1;
            }
            m_heads = newHeads;
        }
    }


    /**
     * Format for debugging
     * @return formatted string
     */
    public String printDebug()
    {
        String newLine = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        // if we have a root, skip it
        int iOffset = 1;
        if (m_heads[0] != -1)
        {
            iOffset = 0;
        }
        // The index row uses the same offset as every other row, so its columns stay aligned with
        // the words, tags and heads.
        sb.append(TokUtils.appendTokens(ArrayUtils.buildSequence(m_input.length()), "\t", iOffset));
        sb.append(newLine);
        sb.append(TokUtils.appendTokens(ArrayUtils.truncateAll(m_input.words(),6),"\t",iOffset));
        sb.append(newLine);
        sb.append(TokUtils.appendTokens(m_input.tags(),"\t",iOffset));
        sb.append(newLine);
        sb.append(TokUtils.appendTokens(m_heads,"\t",iOffset));
        for (List<String> lsAuxTags: m_input.auxTags())
        {
            sb.append(newLine);
            sb.append(TokUtils.appendTokens(lsAuxTags,"\t",iOffset));
        }
        return sb.toString();
    }
}
