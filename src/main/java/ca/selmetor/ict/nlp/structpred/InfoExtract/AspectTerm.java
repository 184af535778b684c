/*
 * Immutable aspect term holding its text, polarity and character offsets, created through a fluent
 * Builder whose setters return the builder for chaining. Ordering and equality depend only on the
 * from and to offsets. Two terms with the same span are therefore equal even if their text or
 * polarity differ, and sorting orders terms by start, then by end.
 */
package ca.selmetor.ict.nlp.structpred.InfoExtract;

public class AspectTerm implements Comparable<AspectTerm> {
    private String m_term;
    private String m_polarity;
    private int    m_from;
    private int    m_to;

    public String getTerm() {
        return m_term;
    }

    public String getPolarity() {
        return m_polarity;
    }

    public int getFrom() {
        return m_from;
    }

    public int getTo() {
        return m_to;
    }

    @Override
    public String toString() {
        return String.format("term=\"%s\" polarity=\"%s\" from=\"%s\" to=\"%s\"", m_term, m_polarity, m_from, m_to);
    }

    private AspectTerm(Builder b) {
        m_term = b.m_term;
        m_polarity = b.m_polarity;
        m_from = b.m_from;
        m_to = b.m_to;
    }

    public static class Builder {
        private String m_term = null;
        private String m_polarity = null;
        private int m_from = -1;
        private int m_to = -1;

        public Builder setTerm(String term) {
            m_term = term;
            return this;
        }

        public Builder setPolarity(String polarity) {
            m_polarity = polarity;
            return this;
        }

        public Builder setFrom(int from) {
            m_from = from;
            return this;
        }

        public Builder setTo(int to) {
            m_to = to;
            return this;
        }

        /**
         * The null and -1 sentinels are checked only when assertions are enabled; without -ea an
         * unset offset stays -1.
         */
        public AspectTerm build() {
            assert (m_term != null);
            assert (m_polarity != null);
            assert (m_from != -1);
            assert (m_to != -1);
            return new AspectTerm(this);
        }
    }

    @Override
    public int compareTo(AspectTerm o) {
        // Ints widen to double without loss, so this gives the usual numeric order. For example,
        // (4,9) sorts before (4,12) and after (2,20).
        int toRet = Double.compare(this.m_from, o.m_from);
        if (toRet != 0)
            return toRet;
        return Double.compare(this.m_to, o.m_to);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof  AspectTerm) {
            return (0 == this.compareTo((AspectTerm) o));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal terms hash alike; for example, from=4 and
        // to=9 give 31*4+9=133.
        return 31 * m_from + m_to;
    }

    public String printNoPolarity() {
        return String.format("term=\"%s\" from=\"%s\" to=\"%s\"", m_term, m_from, m_to);
    }
}
