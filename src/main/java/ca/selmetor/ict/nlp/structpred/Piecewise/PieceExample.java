/*
 * Holds one modifier-head pair with its ±1 label, a latent filter and the filters allowed as gold,
 * and reads such examples from a file. In that file, ROOT lines describe sentences and all other
 * lines are pairs. ReadFromFile attaches the latest sentence's facts to each pair and numbers
 * pairs from 0; PieceEG and PieceIndexCost use that number to look up scores and costs.
 */
package ca.selmetor.ict.nlp.structpred.Piecewise;

import ca.selmetor.ict.nlp.structpred.Common.IO.FileEnum;
import ca.selmetor.ict.nlp.structpred.Common.Parser.DepParse.DepTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PieceExample {
  PiecePattern m_x;
  boolean m_y;
  PieceLatent m_z;
  PieceLatent m_activeZ;
  /**
   * Null unless the example was parsed from a line, and containsFilter needs it.
   */
  PieceFilt[] m_validGoldZs;
  int m_index;

  public PieceExample(PiecePattern x, boolean y, PieceLatent z){
    m_index = 0;
    m_x = x;
    m_y = y;
    m_z = z;
    m_validGoldZs = null;
    m_activeZ = null;
  }

  public PieceExample(PiecePattern x, boolean y,
                      PieceLatent z, DepTreeFacts dtf){
    m_index = 0;
    m_x = x;
    m_y = y;
    m_z = z;
    m_validGoldZs = null;
    m_x.addFacts(dtf);
    m_activeZ = null;
  }

  /**
   * Only for negative examples, which the assertion checks when assertions are enabled.
   */
  public PieceExample(PiecePattern x, boolean y,
                      PieceLatent z, PieceLatent activeZ){
    m_index = 0;
    m_x = x;
    m_y = y;
    m_z = z;
    m_validGoldZs = null;

    assert !y;
    m_activeZ = activeZ;
  }

  /**
   * Token 0 is the modifier, 1 the head, 2 the label, 3 comma-separated filter names and 4
   * comma-separated roots; token 5 is not read. An empty field yields an empty list, and a name
   * that is not a PieceFilt constant makes valueOf throw.
   */
  public PieceExample(String sLine){
    m_index = 0;
    // Format: Mod Head Label ValidFilters Roots, plus one more token.
    String[] rgsToks = sLine.split(" ");

    assert (rgsToks.length == 6) : String.format("Error: %s toks in example " +
        "line %s%n", rgsToks.length, sLine);

    List<Integer> roots = new ArrayList<Integer>();
    for (String sRoot: rgsToks[4].split(",")) {
      if (!sRoot.isEmpty())
        roots.add(Integer.parseInt(sRoot));
    }
    m_x = new PiecePattern(Integer.parseInt(rgsToks[0]),
        Integer.parseInt(rgsToks[1]), roots);

    // Any other label fails the assertion; with assertions off, m_y keeps its default of false.
    if (rgsToks[2].equals("1"))
      m_y = true;
    else if (rgsToks[2].equals("-1"))
      m_y = false;
    else
      assert false;

    // Parsed examples start with the NONE latent, which implies a negative label.
    m_z = new PieceLatent(PieceFilt.NONE);
    String[] rgsFiltToks = rgsToks[3].split(",");

    List<PieceFilt> filts = new ArrayList<PieceFilt>();
    for (String sLat: rgsFiltToks) {
      if (!sLat.isEmpty())
        filts.add(PieceFilt.valueOf(sLat));
    }

    m_validGoldZs = filts.toArray(new PieceFilt[0]);

  }

  public PieceExample(String sLine, int iIndex) {
    this(sLine);
    m_index = iIndex;
  }

  public PieceExample(String sLine, int iIndex, DepTreeFacts dtf) {
    this(sLine, iIndex);
    m_x.addFacts(dtf);
  }

  public PiecePattern x(){
    return m_x;
  }

  public boolean y() {
    return m_y;
  }

  public PieceLatent z(){
    return m_z;
  }

  public void setLatent(PieceLatent zbar){
    m_z = zbar;
  }

  public static Iterable<PieceExample> ReadFromFile(final String sFileName){
    // MAX_VALUE - 1 keeps the iMaxRead + 1 below from overflowing.
    return ReadFromFile(sFileName, Integer.MAX_VALUE - 1);
  }

  public static Iterable<PieceExample> ReadFromFile(final String sFileName,
                                                    final int iMaxRead) {
    return new Iterable<PieceExample>(){

      @Override
      public Iterator<PieceExample> iterator() {
        return new Iterator<PieceExample>(){
          int iNumInst = 0;
          int iOffset = 0;
          DepTreeFacts dtf = null;

          // The first line is consumed before any example, so one more line than iMaxRead is
          // requested; ROOT lines count toward that limit too.
          Iterator<String> m_fe =
              new FileEnum(sFileName, "", iMaxRead + 1).iterator();{
            m_fe.next();
          }

          // The next pair line, read ahead so that ROOT lines at the end leave no next example.
          String sNext = null;

          @Override
          public boolean hasNext() {
            // Skip over ROOTs.
            while (sNext == null && m_fe.hasNext()){
              sNext = m_fe.next();
              if (sNext.startsWith("ROOT")){
                // Offsets accumulate sentence lengths, so token indices are global across the
                // file; e.g. a first sentence of 10 tokens gives the second sentence offset 10.
                if (dtf != null) iOffset += dtf.length();
                DepTree dt = new DepTree(sNext);
                dt.stripRoot();
                dtf = new DepTreeFacts(dt, iOffset);
                sNext = null;
              }
            }
            return sNext != null;
          }

          @Override
          public PieceExample next() {
            // Returns null instead of throwing when no pair remains.
            if (hasNext()){
              String sCur = sNext;
              sNext = null;

              return new PieceExample(sCur, iNumInst++, dtf);
            }
            else
              return null;
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  public int index(){
    return m_index;
  }

  /**
   * Linear search; it works only on a line-parsed example.
   */
  public boolean containsFilter(PieceFilt filter){
    return Arrays.asList(this.m_validGoldZs).contains(filter);
  }

  public void setIndex(int i){
    m_index = i;
  }

  public int goldRoot() {
    return m_x.goldRoot();
  }

  public PieceLatent activeZ() {
    return m_activeZ;
  }
}
