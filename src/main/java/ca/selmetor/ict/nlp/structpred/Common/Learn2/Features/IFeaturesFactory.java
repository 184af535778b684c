/*
 * Supplies weight loading and saving, plus a Builder that assembles one vector from string-named
 * features and an accumulator for gathering vectors. getSingleFeature gives an int for one feature
 * named by strings, and size gives a count. Builder methods add features named by one to four
 * strings or a varargs list, optionally with a leading double value, and toFeatures returns the
 * built vector.
 */
package ca.selmetor.ict.nlp.structpred.Common.Learn2.Features;

/**
 * Abstract interface for classes that create feature vectors.
 */
public interface IFeaturesFactory extends IWeightLoader {
    /**
     * Returns a builder that can be used to build a feature vector.
     */
    public Builder getBuilder();
    public IAccumulator getAccumulator();

    public int getSingleFeature(String... args);

    public int size();

    public interface Builder {
        public IFeatures toFeatures();
        public IFeatures annotatedToFeatures(String str);
        public Builder annotatedCopy(String... strings);
        public void addFeature(String str);
        public void addFeature(String str1, String str2);
        public void addFeature(String str1, String str2, String str3);
        public void addFeature(String str1, String str2, String str3, String str4);
        public void addFeature(String... args);
        public void addFeature(double d, String str);
        public void addFeature(double d, String... args);
        public void addFeature(double d, String str1, String str2);
        public void addFeature(double d, String str1, String str2, String str3);
        public void addFeature(double d, String str1, String str2, String str3, String str4);
        /**
         * start and collect return a Builder, so calls can be chained.
         */
        public Builder start(String args);
        public Builder start(String...args);
        public Builder collect(String args);
        public Builder collect(String...args);
        public void flush();
        public void flush(double d);
        public int size();
    }
}
