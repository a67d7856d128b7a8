/*
 * Eighteen int constants, 0 to 17, give one distinct number per name. The class's own name comes
 * first, and the rest are in alphabetical order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveBasicV2;

public class L  {
  /**
   * The list matches the ZWaveBasic holder except for parseDuration, inserted at 10. Every name
   * after it therefore sits one higher: poll is 11 here and 10 there, while init stays 9 in both.
   * Values from the two holders must not be mixed.
   */
  public static final  int
                          ZWaveBasicV2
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
                          parseDuration
                          =10,
                          poll
                          =11,
                          processNIF
                          =12,
                          processWakeUp
                          =13,
                          setControlEventInProgress
                          =14,
                          setStillProcessingWakeUp
                          =15,
                          systemProcessNIF
                          =16,
                          systemProcessWakeUp
                          =17;
}
