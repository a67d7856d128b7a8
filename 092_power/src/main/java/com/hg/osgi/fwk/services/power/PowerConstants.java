/*
 * Holds the shared power event topic prefix; the private constructor prevents instances.
 */
package com.hg.osgi.fwk.services.power;

public class PowerConstants
{
  public static final String POWER_EVENT_TOPIC_PREFIX = "com/welvera/osgi/fw/services/powermanager/PowerEvent/";

  private PowerConstants()
  {

  }
}
