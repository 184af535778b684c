/*
 * Immutable pair of category and polarity strings for one sentence, filled in through the nested
 * Builder. The Builder's setters return void, so they are called as separate statements before
 * build(). AspectSentence's reader builds one of these for each aspectCategory element.
 */
package ca.selmetor.ict.nlp.structpred.InfoExtract;

public class AspectCategory {
    private String m_category;
    private String m_polarity;

    public String getCategory() {
        return m_category;
    }

    public String getPolarity() { return m_polarity; }

    @Override
    public String toString() {

        return String.format("category=\"%s\" polarity=\"%s\"", m_category, m_polarity);
    }

    private AspectCategory(Builder b) {
        m_category = b.m_category;
        m_polarity = b.m_polarity;
    }

    public static class Builder {
        private String m_category = null;
        private String m_polarity = null;

        /**
         * The null checks run only when assertions are enabled with -ea; without that flag a
         * missing attribute leaves the field null.
         */
        public AspectCategory build() {
            assert (m_category != null);
            assert (m_polarity != null);

            return new AspectCategory(this);
        }

        public void setCategory(String category) {
            m_category = category;
        }

        public void setPolarity(String polarity) {
            m_polarity = polarity;
        }
    }
}
