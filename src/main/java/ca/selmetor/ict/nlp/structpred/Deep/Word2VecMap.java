/*
 * Contract for a word-vector table: saving in four formats, word-to-index and word-to-vector
 * lookup, vocabulary and dimension access, and the addUnk and normalizeVectors changes, which
 * return a Word2VecMap.
 */
package ca.selmetor.ict.nlp.structpred.Deep;

import ca.selmetor.ict.nlp.structpred.Common.Collections.Vocabulary;

import java.io.IOException;

public interface Word2VecMap {

    void saveCBinVectors(String sOutFile) throws IOException;

    void saveJavaBinVectors(String sOutFile) throws IOException;

    void savePackedVectors(String sOutFile) throws IOException;

    void saveTxtVectors(String sOutFile) throws IOException;

    int getDimension();

    float[] getWordVector(String word);

    int getIndex(String word);

    Vocabulary<String> voc();

    Word2VecMap addUnk();

    Word2VecMap normalizeVectors();

    void close();
}
