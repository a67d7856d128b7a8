/*
 * Seventeen int constants, 0 to 16, give each name a distinct number. The value 0 is the class's
 * own name, and the rest run in alphabetical order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveBasic;

public class L  {
  /**
   * The same names carry different numbers in the other holders here. For example, init is 9 in
   * this class but 11 under ZWaveAssociation, so a value means something only when read through
   * this class's name.
   */
  public static final  int
                          ZWaveBasic
                          =0,
                          basicGet
                          =1,
                          basicSet
                          =2,
                          checkExpectedReport
                          =3,
                          doFakeInitialRead
                          =4,
                          doGetAfterSet
                          =5,
                          doInitialRead
                          =6,
                          getDeviceClassInterface
                          =7,
                          getWakeUpProcessingRang
                          =8,
                          init
                          =9,
                          poll
                          =10,
                          processNIF
                          =11,
                          processWakeUp
                          =12,
                          setControlEventInProgress
                          =13,
                          setStillProcessingWakeUp
                          =14,
                          systemProcessNIF
                          =15,
                          systemProcessWakeUp
                          =16;
}
