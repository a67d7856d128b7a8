/*
 * Integer constants give each name a unique number: 0 to 30 in the outer class and 31 to 32 in the
 * nested EvtHandler class. Numbering continues across the nesting instead of restarting, so no two
 * constants in this file share a value. Within each class the first constant repeats the class
 * name and the rest are in alphabetical order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveDiscoveryImpl;

public class L  {
  /**
   * These are compile-time constants, so readers get the literal values inlined and can use them
   * as switch case labels.
   */
  public static final  int
                          ZWaveDiscoveryImpl
                          =0,
                          cancelCurrentMode
                          =1,
                          cancelMode
                          =2,
                          checkMode
                          =3,
                          dispose
                          =4,
                          doFakeInitialRead
                          =5,
                          doGetAfterSet
                          =6,
                          doInitialRead
                          =7,
                          getDeviceClassInterface
                          =8,
                          getDuration
                          =9,
                          getHighPower
                          =10,
                          getModeDuration
                          =11,
                          getNetworkWide
                          =12,
                          getWakeUpProcessingRang
                          =13,
                          init
                          =14,
                          isStarted
                          =15,
                          poll
                          =16,
                          processNIF
                          =17,
                          processWakeUp
                          =18,
                          registerListener
                          =19,
                          setControlEventInProgress
                          =20,
                          setDuration
                          =21,
                          setHighPower
                          =22,
                          setNetworkWide
                          =23,
                          setStillProcessingWakeUp
                          =24,
                          start
                          =25,
                          startWithTimeout
                          =26,
                          stop
                          =27,
                          systemProcessNIF
                          =28,
                          systemProcessWakeUp
                          =29,
                          unregisterListener
                          =30;




  /**
   * EvtHandler is a non-static inner class, but it may still declare these static fields because
   * each is a constant variable. Its values start where the outer list stops, at 31, so the outer
   * list cannot grow without moving these.
   */
  public class EvtHandler  {
    public static final  int
                          EvtHandler
                          =31,
                          handleEvent
                          =32;
  }
}
