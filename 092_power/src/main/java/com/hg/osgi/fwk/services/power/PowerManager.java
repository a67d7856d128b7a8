/*
 * Reports a PowerSource, either POE or ACPOWER, through one getter.
 */
package com.hg.osgi.fwk.services.power;

public interface PowerManager
{
  PowerSource getPowerSource();
}
