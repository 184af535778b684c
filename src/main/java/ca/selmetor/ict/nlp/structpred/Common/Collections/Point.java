/*
 * Mutable pair of ints ordered by fst, then snd. The string constructor splits on '-' and parses
 * both halves, the inverse of toString, so "3-7" gives (3, 7) and prints back as "3-7".
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

/**
 * A simple class representing a point.
 * FIXME: Point should be Pair<Integer, Integer>...
 */
public class Point implements Comparable<Point>
{
  public int fst;
  public int snd;
  
  public Point(int fst, int snd)
  {
    this.fst = fst;
    this.snd = snd;
  }
  
  public Point(String sLine){
    String rgsToks[] = sLine.split("-");
    fst = Integer.parseInt(rgsToks[0]);
    snd = Integer.parseInt(rgsToks[1]);
  }
  
  public int getFirst()
  {
    return fst;
  }

  public int getSecond()
  {
    return snd;
  }

  public void setFirst(int v)
  {
    fst = v;
  }

  public void setSecond(int v)
  {
    snd = v;
  }

  public String toString()
  {
    return fst + "-" + snd;
  }

  @Override
  public boolean equals(Object other)
  {
    return (other != null && other instanceof Point &&
        fst == ((Point)other).fst && snd == ((Point)other).snd);
  }

  @Override
  public int hashCode()
  {
    // Equal points give equal hashes, since equals compares both fields; (3, 7) hashes to 3*17+7 =
    // 58.
    return fst*17+snd;
  }

  @Override
  public int compareTo(Point o)
  {
    int iFirst = fst - o.fst;
    if (iFirst != 0)
      return iFirst;
    else
      return snd - o.snd;
  }
}
