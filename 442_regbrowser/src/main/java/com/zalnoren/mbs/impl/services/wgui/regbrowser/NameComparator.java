/*
 * Orders components first by runtime class name, then by component id, so instances of one class
 * group together in ascending id order.
 */
package com.zalnoren.mbs.impl.services.wgui.regbrowser;

import org.welnetra.services.wgui.WComponent;

public class NameComparator implements WComponentComparator
{
  public int compare (WComponent obj1, WComponent obj2)
  {
    String cl1 = obj1.getClass ().getName ();
    String cl2 = obj2.getClass ().getName ();

    int r = cl1.compareTo (cl2);
    if (r != 0)
      return r;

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
