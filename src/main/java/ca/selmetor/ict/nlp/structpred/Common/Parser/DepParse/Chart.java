/*
 * Holds an iLen by iLen by iNumNT table of Entry cells, plus a top entry that starts null.
 */
package ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse;

public class Chart {
    public Entry[][][] rgeChart;
    public Entry eTop = null;
    public Chart(int iLen, int iNumNT)
    {
        rgeChart = new Entry[iLen][iLen][iNumNT];
    }

}
