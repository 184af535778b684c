/*
 * Holds one Chart cell: a score, a split value, a production index and an adjacency flag. Each of
 * the three constructors sets a different subset of these fields.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse;

public class Entry {
    public double score;
    public int split;
    public int prod;
    boolean isAdjacent;

    public Entry(double scr, int splt) {
        score = scr;
        split = splt;
        isAdjacent = false;
        prod = -1;
    }

    public Entry(double scr, int splt, boolean adj) {
        score = scr;
        split = splt;
        isAdjacent = adj;
    }

    public Entry(double scr, int splt, int prd) {
        score = scr;
        split = splt;
        prod = prd;
        isAdjacent = false;
    }
}
