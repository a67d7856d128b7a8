/*
 * Orders two components; Utils uses it to drive its merge sort.
 */
package com.zalnoren.mbs.impl.services.wgui.regbrowser;

import org.welnetra.services.wgui.WComponent;

public interface WComponentComparator
{
  public int compare (WComponent obj1, WComponent obj2);
}
