/*
 * Two power sources, each carrying an int code: POE is 0 and ACPOWER is 1.
 */
package com.hg.osgi.fwk.services.power;

public enum PowerSource
{
  POE(0),
  ACPOWER(1);

  private int intValue;

  PowerSource(int intValue)
  {
    this.intValue = intValue;
  }

  public int getIntValue()
  {
    return intValue;
  }
}
