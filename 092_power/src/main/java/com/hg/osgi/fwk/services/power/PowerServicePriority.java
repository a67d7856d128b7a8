/*
 * Three priority levels, each mapped to an int: HIGH is 2, MEDIUM is 1 and LOW is 0.
 */
package com.hg.osgi.fwk.services.power;

public enum PowerServicePriority
{
  HIGH(2),
  MEDIUM(1),
  LOW(0);

  private int intValue;

  PowerServicePriority(int priority)
  {
    this.intValue = priority;
  }

  public int getIntValue()
  {
    return this.intValue;
  }

  /**
   * Scans values() in order and returns the first match, or null for any int outside 0 to 2; for
   * example getEnum(3) returns null.
   */
  public static PowerServicePriority getEnum(int intValue)
  {
    for (PowerServicePriority powerServicePriority : PowerServicePriority.values())
    {
      if (powerServicePriority.getIntValue() == intValue)
      {
        return powerServicePriority;
      }
    }

    return null;
  }
}
