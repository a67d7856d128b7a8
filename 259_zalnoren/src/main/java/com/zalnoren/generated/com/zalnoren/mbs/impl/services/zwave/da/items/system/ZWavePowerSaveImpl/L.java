/*
 * Eighteen int constants, 0 to 17, each value used once. The class's own name is at 0, and the
 * rest are in alphabetical order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWavePowerSaveImpl;

public class L  {
  /**
   * Adding a name between setWakeUpInterval (14) and sleep (15) would push sleep and everything
   * after it up by one. Classes compiled against the old values would keep them, since these
   * constants are inlined.
   */
  public static final  int
                          ZWavePowerSaveImpl
                          =0,
                          dispose
                          =1,
                          doFakeInitialRead
                          =2,
                          doGetAfterSet
                          =3,
                          doInitialRead
                          =4,
                          getDeviceClassInterface
                          =5,
                          getWakeUpInterval
                          =6,
                          getWakeUpProcessingRang
                          =7,
                          init
                          =8,
                          poll
                          =9,
                          processNIF
                          =10,
                          processWakeUp
                          =11,
                          setControlEventInProgress
                          =12,
                          setStillProcessingWakeUp
                          =13,
                          setWakeUpInterval
                          =14,
                          sleep
                          =15,
                          systemProcessNIF
                          =16,
                          systemProcessWakeUp
                          =17;
}
