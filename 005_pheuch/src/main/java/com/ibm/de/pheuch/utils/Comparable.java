/*
 * Ordering contract; SortedVector.insert places elements by calling lessEqual.
 */
package com.ibm.de.pheuch.utils;

public interface Comparable
{
  public final static String sourceFileName = "Comparable.nrx";
  public boolean lessEqual(Comparable obj);
  public boolean equal(Comparable obj);
}
