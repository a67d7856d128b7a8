/*
 * Copies a Vector of components into an array and sorts it in place with a recursive, stable merge
 * sort driven by a caller-supplied comparator.
 */
package com.zalnoren.mbs.impl.services.wgui.regbrowser;

import java.util.Vector;

import org.welnetra.services.wgui.WComponent;

public class Utils
{
  public static WComponent[] sortComponents (Vector infos, WComponentComparator comp)
  {
    WComponent[] array = toArray (infos);
    sort (array, comp);
    return array;
  }

  public static void sort (WComponent[] array, WComponentComparator compar)
  {
    sort (0, array.length, array, compar);
  }

  /**
   * Sorts the half-open range [left, right) by sorting each half, then merging; for example,
   * left=0 and right=5 give middle=2, so the halves are [0,2) and [2,5).
   */
  private static void sort (int left, int right, WComponent[] array, WComponentComparator compar) 
  {
    int middle = (left + right) / 2;
    if (left + 1 < middle)
      sort (left, middle, array, compar);
    if (middle + 1 < right)
      sort (middle, right, array, compar);

    if (left + 1 >= right) // fewer than two elements
      return;

    if (compar.compare (array[middle - 1], array[middle]) <= 0) // already ordered
      return;

    if (left + 2 == right) 
    {
      WComponent temp = array[left];
      array[left] = array[middle];
      array[middle] = temp;
      return;
    }

    int l = left, r = middle, p = 0;
    Object[] merge = new Object[right - left];

    // On ties the left element is taken, which keeps the sort stable.
    while ((l < middle) && (r < right))
      merge[p++] = compar.compare (array[l], array[r]) > 0 ? array[r++] : array[l++];
  
    if (l < middle) 
      System.arraycopy (array, l, merge, p, middle - l);

    // If the right half ran out first, its leftovers are already in place; otherwise r equals
    // right, and merge holds the whole range.
    System.arraycopy (merge, 0, array, left, r - left);
  }

  public static WComponent[] toArray (Vector v)
  {
    WComponent[] array = new WComponent[v.size ()];
    for (int i = 0; i < v.size (); i++)
      array[i] = (WComponent)v.elementAt (i);

    return array;
  }
}
