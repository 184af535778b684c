/*
 * Filter kinds; getValue(i) returns the constant after position i, so 0 gives NAH, 8 gives PAIR, 9
 * gives NONE, and 10 or more throws.
 */
package ca.selmetor.ict.nlp.structpred.Piecewise;

public enum PieceFilt {
  // N / A
  NONE,

  NAH,

  HTOL,
  HTOR,

  HTOL1,
  HTOR1,

  HTOL5,
  HTOR5,

  ROOT,
  PAIR;

  public static PieceFilt getValue(int iIndex){
    if (iIndex + 1 < values().length)
      return values()[iIndex + 1];
    else if (iIndex + 1 == values().length)
      return NONE;
    else {
      throw new UnsupportedOperationException();
    }
  }
}
