/*
 * Pairs an int key with a double value. Ordering and hashCode use the key alone, while equals also
 * requires the values to be almost equal by MathUtils.almostEqual, so two pairs with one key but
 * distant values compare as 0 yet are unequal.
 */
package ca.selmetor.ict.nlp.structpred.Common.Collections;

import ca.selmetor.ict.nlp.structpred.Common.Math.MathUtils;

/**
 * Defines a simple key-val pair.
 *
 *
 */
public class KeyVal implements Comparable<KeyVal>
{
  private int m_key;
  private double m_val;
  
  public KeyVal(int key, double val)
  {
    m_key = key;
    m_val = val;
  }
  
  public static KeyVal of(int key, double val)
  {
    return new KeyVal(key, val);
  }
  
  @Override
  public int compareTo(KeyVal o)
  {
    return m_key - o.m_key;
  }
  
  public int key()
  {
    return m_key;
  }
  
  public double val()
  {
    return m_val;
  }
  
  @Override
  public boolean equals(Object other)
  {
    return (other != null && (other instanceof KeyVal) &&
      key() == ((KeyVal)other).key() && MathUtils.almostEqual(val(), ((KeyVal)other).val()));
  }
  
  @Override
  public int hashCode()
  {
    return ((Integer)m_key).hashCode();
  }
}
