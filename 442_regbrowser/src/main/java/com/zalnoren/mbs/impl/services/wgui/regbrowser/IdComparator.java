/*
 * Sorts web components by ascending component id; the explicit comparisons return -1, 0 or 1
 * without the overflow an int subtraction could hit.
 */
package com.zalnoren.mbs.impl.services.wgui.regbrowser;

import org.welnetra.services.wgui.WComponent;

/**
 * Orders web components by their id.
 */
public class IdComparator implements WComponentComparator
{
  public int compare (WComponent obj1, WComponent obj2)
  {
    int id1 = obj1.getComponentId ();
    int id2 = obj2.getComponentId ();
    if(id1 < id2)
      return -1;
    else if (id1 == id2)
      return 0;
    else
      return 1;
  }
}
