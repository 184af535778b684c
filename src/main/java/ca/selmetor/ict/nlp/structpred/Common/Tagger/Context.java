package ca.selmetor.ict.nlp.structpred.Common.Tagger;

import ca.selmetor.ict.nlp.structpred.Common.Util.TokUtils;

import java.util.Arrays;

/**
 * 
 * An n-gram context used in Markov models.
 * 
 * 
 */
public class Context {
    String[] m_ngram;
    int m_unpadLen;

    /**
     * Construct an empty Context of length iLen, consisting of iLen sStart
     * symbols.
     * 
     * @param iLen
     * @param sStart
     */
    public Context(int iLen, String sStart) {
        m_ngram = new String[iLen];
        Arrays.fill(m_ngram, sStart);
        m_unpadLen = 0;
    }

    /**
     * A little helper to prevent having to instantiate too many empty contexts:
     * if prev is empty, just reuse that one, otherwise instantiate a new one.
     * 
     * @param prev
     * @param op
     * @return
     */
    public static Context ExpandContext(Context prev, Operation op) {
        if (prev.isEmpty()) {
            return prev;
        }

        return new Context(prev, op);
    }

    /**
     * Check if this Context is empty, i.e. has an n-gram of length zero.
     * 
     */
    public boolean isEmpty() {
        return m_ngram.length == 0;
    }

    /**
     * 
     * @return The number of tokens in this n-gram that are not padding tokens.
     */
    public int unpadLen() {
        return m_unpadLen;
    }

    /**
     * Constructor to convert an Operation to a new appropriately sized Context.
     * 
     * @param prev
     * @param op
     */
    public Context(Context prev, Operation op) {
        this(prev, op.tgtArray());

        int iTgt = op.tgtSize();

        if (iTgt > 0) {
            assert !op.tgt().isEmpty();
        }
    }

    /**
     * Constructor for appending a string-array to the end of the Context to
     * produce a new Context of appropriate size.
     * 
     * @param prev
     * @param rgsTgt
     */
    public Context(Context prev, String[] rgsTgt) {
        int iLen = prev.ngramLen();
        m_ngram = new String[iLen];
        int iTgt = rgsTgt.length;

        m_unpadLen = Math.min(iLen, prev.m_unpadLen + iTgt);

        if (iLen > 0) {
            // Shift the previous context left, then append the last target tokens
            for (int i = iTgt; i < iLen; i++) {
                m_ngram[i - iTgt] = prev.m_ngram[i];
            }
            if (iTgt > 0) {
                for (int i = Math.max(0, iTgt - iLen); i < iTgt; i++) {
                    m_ngram[iLen + i - iTgt] = rgsTgt[i];
                }
            }
        }
    }

    /**
     * Return the length of this Context's n-gram.
     * 
     * @return
     */
    public int ngramLen() {
        return m_ngram.length;
    }

    /**
     * Return the whole n-gram as a string array.
     * 
     * @return
     */
    public String[] ngram() {
        return m_ngram;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Context)) {
            return false;
        }

        Context cOther = (Context) obj;
        if (this.ngramLen() != cOther.ngramLen()) {
            return false;
        }

        int iLen = this.ngramLen();

        for (int i = 0; i < iLen; i++) {
            if (!this.m_ngram[i].equals(cOther.m_ngram[i])) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int iHashCode = 0;

        for (int i = 0; i < this.ngramLen(); i++) {
            iHashCode *= 37;
            iHashCode += this.m_ngram[i].hashCode();
        }

        return iHashCode;
    }

    @Override
    public String toString() {
        return TokUtils.appendTokens(m_ngram, " ");
    }
}
