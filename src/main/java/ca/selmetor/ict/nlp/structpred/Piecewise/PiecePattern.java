/*
 * Describes a candidate dependency between modifier and head tokens by their file-wide indices.
 * Once addFacts attaches the sentence's DepTreeFacts, it derives candidate roots, a tag signature
 * and a distance from them, and every method beyond mod and head needs those facts first.
 */
package ca.selmetor.ict.nlp.structpred.Piecewise;

import java.util.Arrays;
import java.util.List;

public class PiecePattern {
  // index of mod/head, including the sentence offset.
  int m_iMod;
  int m_iHead; // -1 for ROOT.

  DepTreeFacts m_dtf;

  public PiecePattern(int iMod, int iHead, List<Integer> liRoots) {
    m_iMod = iMod;
    m_iHead = iHead;
  }

  public int mod() {
    return m_iMod;
  }

  public int head() {
    return m_iHead;
  }

  /**
   * With a root head, returns every possible root of the sentence except the modifier; otherwise
   * returns those strictly between modifier and head. E.g. with offset 10, mod 12 and head 15,
   * local tokens 3 and 4 are scanned and returned as 13 and 14 if they qualify.
   */
  public int[] roots(){
    int iHead = unOffsetIndex(m_iHead);
    int iMod = unOffsetIndex(m_iMod);

    int[] toRet = new int[m_dtf.length()];
    int iFound = 0;
    if (iHead == -1) {
      for (int i=0; i<m_dtf.length(); i++)
        if (m_dtf.posRoot(i) && i != iMod) {
          toRet[iFound++] = i + m_dtf.offset();
        }
    }
    else {
      int iStart = Math.min(iMod, iHead);
      int iEnd = Math.max(iMod, iHead);
      for (int i=iStart+1; i<iEnd; i++) {
        if (m_dtf.posRoot(i)) {
          toRet[iFound++] = i + m_dtf.offset();
        }
      }
    }

    return Arrays.copyOf(toRet, iFound);
  }

  public void addFacts(DepTreeFacts dtf) {
    m_dtf = dtf;
  }

  private int unOffsetIndex(int offsetIndex){
    if (offsetIndex == -1)
      return -1;
    else
      return offsetIndex - m_dtf.offset();
  }

  private String tag(int offsetIndex){
    int iUnoffset = unOffsetIndex(offsetIndex);
    if (iUnoffset == -1)
      return "ROOT";
    else
      return m_dtf.tags()[iUnoffset];
  }

  /**
   * E.g. "NN:VB:<" when the modifier precedes the head; a root head, with index -1, always gives
   * "ROOT" and ">".
   */
  public String pairSig(){
    return tag(m_iMod) + ":" + tag(m_iHead) + ":" +
        (m_iMod < m_iHead ? "<" : ">");
  }

  public int dist() {
    return Math.abs(unOffsetIndex(m_iMod) - unOffsetIndex(m_iHead));
  }

  public int sentLength() {
    return m_dtf.length();
  }

  public int goldRoot(){
    return m_dtf.root() + m_dtf.offset();
  }
}
