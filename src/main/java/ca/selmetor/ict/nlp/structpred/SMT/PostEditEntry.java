/*
 * Parses one tab-separated record into its eight fields in column order, from id to revTgt; a line
 * with fewer than eight fields throws on array indexing.
 */
package ca.selmetor.ict.nlp.structpred.SMT;

public class PostEditEntry
{
    String id;
    String domain;
    String srcLang;
    String rtaFile;
    String nrcFile;
    
    String src, portageTgt, revTgt;

    public PostEditEntry(String sLine)
    {
	String [] rgsToks = sLine.split("\t");
	id = rgsToks[0];
	domain = rgsToks[1];
	srcLang = rgsToks[2];
	rtaFile = rgsToks[3];
	nrcFile = rgsToks[4];
	src = rgsToks[5];
	portageTgt = rgsToks[6];
	revTgt = rgsToks[7];
    }

}
