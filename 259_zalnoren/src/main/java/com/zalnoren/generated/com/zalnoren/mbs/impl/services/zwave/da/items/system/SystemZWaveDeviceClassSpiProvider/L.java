/*
 * Eight int constants, 0 to 7, one distinct number per name. The value 0 carries the holder's own
 * name, and the rest follow in alphabetical order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.system.SystemZWaveDeviceClassSpiProvider;

public class L  {
  /**
   * These are compile-time constants, so any class reading them gets the literal values inlined
   * when it is compiled.
   */
  public static final  int
                          SystemZWaveDeviceClassSpiProvider
                          =0,
                          createInstance
                          =1,
                          getDeviceClassToSpiMap
                          =2,
                          getSpiClasses
                          =3,
                          getSupportedDeviceClasses
                          =4,
                          getSupportedTypes
                          =5,
                          getSystemSpiClasses
                          =6,
                          getUID
                          =7;
}
