package com.ibm.de.pheuch.utils;

import java.util.NoSuchElementException;
import java.util.Vector;

/*
 * SortedVector is an extension of java.util.Vector with methods to handle a Vector whose
 * elements are sorted.
 */

public class SortedVector extends Vector
{


  public SortedVector()
  {
    super();
  }

  public SortedVector(int initialSize)
  {
    super(initialSize);
  }

  public SortedVector( int initialSize, int incr)
  {
    super(initialSize, incr);
  }
  /**
   * Inserts an element into the SortedVector and keeps the sort order
   */
  public final void insert(Comparable obj)
  {
    try
    {
      // Fast path for input that arrives already in order: append when the last element is
      // lessEqual to obj.
      if( ((Comparable)(super.lastElement())).lessEqual(obj) ) /* obj sorts after the last element, */
      {                                                        /* just add the element .. */
        super.addElement(obj);
        return;
      }
    }
    catch( NoSuchElementException nse ) /* list is still empty */
    {
      super.addElement(obj);
      return;
    }

    // Reached only when obj sorts before the current last element, so it is inserted somewhere
    // inside the range 0..size-1.
    insertElement(0, elementCount-1, obj);
  }
 
  /**
   * Finds the first element whose sorting order is not less than obj and inserts obj before it.
   * This method is called recursively and uses a binary search. 
   * @param obj the Object to be inserted
   * @param top the index of the first element of the sublist
   * @param bottom the index of the last element of the sublist
   */
  private void insertElement(int top, int bottom, Comparable obj)
  {
    int length = bottom-top+1;

    try
    {
      // Ranges of up to 3 elements are scanned linearly. An empty range (bottom = top-1) inserts
      // at top.
      if( length <= 3 ) /* now trivial search */
      {
        for( int i=top; i<=bottom; i++)
        {
          // Inserts before the first element that obj is lessEqual to, so obj goes ahead of
          // elements that compare equal.
          if( obj.lessEqual(((Comparable)super.elementAt(i))) )
          {
            super.insertElementAt(obj, i);
            return;
          }
        }
        super.insertElementAt(obj, bottom+1);
        return;
      }
      else
      { 
        // e.g. top 0, bottom 9 gives length 10 and half 5. If obj sorts at or before element 5 the
        // search continues in 0..4, otherwise in 5..9.
        int half = top+length/2; /* divide and conquer ! */
        if(obj.lessEqual(((Comparable)super.elementAt(half))))
          insertElement(top, half-1, obj);
        else
          insertElement(half, bottom, obj);
        return;
      }
    }
    catch( ArrayIndexOutOfBoundsException aiobe )
    { 
      System.out.println("Exception "+aiobe);
      return; 
    }
  }

}
