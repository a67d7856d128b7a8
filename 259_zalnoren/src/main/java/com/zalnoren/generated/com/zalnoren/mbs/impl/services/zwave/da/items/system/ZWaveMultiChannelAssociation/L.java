/*
 * Eighteen int constants, 0 to 17, one per name. The list starts with the class's own name and
 * continues alphabetically.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveMultiChannelAssociation;

public class L  {
  /**
   * This list has the ZWaveAssociation names without getMaxSupportedNodesNumber and
   * getSupportedGroupingsNumber, so every name after getDeviceClassInterface sits two lower. For
   * example, getWakeUpProcessingRang is 8 here and 10 there, and systemProcessWakeUp is 17 against
   * 19. Numbers from the two holders are therefore not interchangeable.
   */
  public static final  int
                          ZWaveMultiChannelAssociation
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
                          remove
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
