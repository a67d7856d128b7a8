/*
 * Twenty int constants numbered 0 to 19 without gaps, each name used once. The first is named
 * after the class, and the others run in alphabetical order from checkMode to systemProcessWakeUp.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveAssociation;

public class L  {
  /**
   * Being static final ints set from literals, these are compile-time constants: classes that read
   * them copy the values in when they are compiled, so a renumbered constant reaches them only
   * after they are recompiled. Inserting a name keeps the alphabetical run only if every later
   * value shifts up by one.
   */
  public static final  int
                          ZWaveAssociation
                          =0,
                          checkMode
                          =1,
                          create
                          =2,
                          doFakeInitialRead
                          =3,
                          doGetAfterSet
                          =4,
                          doInitialRead
                          =5,
                          get
                          =6,
                          getDeviceClassInterface
                          =7,
                          getMaxSupportedNodesNumber
                          =8,
                          getSupportedGroupingsNumber
                          =9,
                          getWakeUpProcessingRang
                          =10,
                          init
                          =11,
                          poll
                          =12,
                          processNIF
                          =13,
                          processWakeUp
                          =14,
                          remove
                          =15,
                          setControlEventInProgress
                          =16,
                          setStillProcessingWakeUp
                          =17,
                          systemProcessNIF
                          =18,
                          systemProcessWakeUp
                          =19;
}
