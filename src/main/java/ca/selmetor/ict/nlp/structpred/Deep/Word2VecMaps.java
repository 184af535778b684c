/*
 * Static loaders: Java binary and text files give an InMemoryWord2VecMap, while packed files give
 * a MemMappedWord2VecMap.
 */
package ca.selmetor.ict.nlp.structpred.Deep;

public class Word2VecMaps {

    public static Word2VecMap loadJavaBinVectors(String sInFile) {
        return InMemoryWord2VecMap.loadJavaBinVectors(sInFile);
    }

    public static Word2VecMap loadTxtVectors(String sInFile) {
        return InMemoryWord2VecMap.loadTxtVectors(sInFile);
    }

    public static Word2VecMap loadPackedVectors(String sInFile) {
        return MemMappedWord2VecMap.loadPackedVectors(sInFile);
    }
}
