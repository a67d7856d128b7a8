/*
 * Twenty-six int constants numbered 0 to 25 without gaps. The first is named after the class, and
 * the remainder are in character-code order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveNodeProvisioning;

/**
 * The class holds only static constants, so it is used by name and no instance holds state.
 */
public class L  {
  /**
   * Near-identical names still get separate values. getProvisioningEntries is 7 and
   * getProvisioningEntry is 8, since 'i' sorts before 'y'. toAdapterSecurityClass at 20 precedes
   * toAdapterSecurityClasses at 21 because a prefix sorts first. All of these are compile-time
   * constants, so code that reads them holds copies of these numbers until it is recompiled.
   */
  public static final  int
                          ZWaveNodeProvisioning
                          =0,
                          checkMode
                          =1,
                          deleteProvisioningEntry
                          =2,
                          doFakeInitialRead
                          =3,
                          doGetAfterSet
                          =4,
                          doInitialRead
                          =5,
                          getDeviceClassInterface
                          =6,
                          getProvisioningEntries
                          =7,
                          getProvisioningEntry
                          =8,
                          getWakeUpProcessingRang
                          =9,
                          init
                          =10,
                          poll
                          =11,
                          processNIF
                          =12,
                          processWakeUp
                          =13,
                          setControlEventInProgress
                          =14,
                          setProvisioningEntry
                          =15,
                          setStillProcessingWakeUp
                          =16,
                          systemProcessNIF
                          =17,
                          systemProcessWakeUp
                          =18,
                          toAdapterEntry
                          =19,
                          toAdapterSecurityClass
                          =20,
                          toAdapterSecurityClasses
                          =21,
                          toDriverEntry
                          =22,
                          toDriverInfoType
                          =23,
                          toDriverSecurityClass
                          =24,
                          toDriverSecurityClasses
                          =25;
}
