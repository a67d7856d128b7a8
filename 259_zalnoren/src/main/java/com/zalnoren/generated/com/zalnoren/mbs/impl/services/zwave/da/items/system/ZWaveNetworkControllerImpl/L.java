/*
 * Integer constants give each name a distinct number: 0 to 61 in the outer class, then 62 and 63
 * in the nested EvtHandler, so values never repeat within this file. Each list opens with a
 * constant named after its class, followed by the remaining names in sorted order. The numbers
 * have no gaps, so the highest value plus one equals the number of constants, 64. Names shared
 * with ZWaveDiscoveryImpl get other numbers here, such as getDuration, which is 18 here against 9
 * there.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.items.system.ZWaveNetworkControllerImpl;

/**
 * The class holds nothing but static constants, so it is read through the class name and no
 * instance state exists.
 */
public class L  {
  /**
   * The order is by character code, not dictionary order: capital letters sort ahead of lower-case
   * ones. That is why isSUCSIS takes 37 and isSecondary 38, and setSUCNode (57) comes before
   * setStillProcessingWakeUp (58). Keep that rule when adding a name, then shift every later value
   * up by one, including the EvtHandler pair.
   */
  public static final  int
                          ZWaveNetworkControllerImpl
                          =0,
                          addNodeS2
                          =1,
                          assignReturnRoute
                          =2,
                          bandwidthToEnum
                          =3,
                          cancelCurrentMode
                          =4,
                          cancelMode
                          =5,
                          checkMode
                          =6,
                          ctrlRoleToEnum
                          =7,
                          deleteReturnRoute
                          =8,
                          dispose
                          =9,
                          doFakeInitialRead
                          =10,
                          doGetAfterSet
                          =11,
                          doInitialRead
                          =12,
                          forceNetworkUpdate
                          =13,
                          frequencyToEnum
                          =14,
                          getChipVersion
                          =15,
                          getControllerVersionString
                          =16,
                          getDeviceClassInterface
                          =17,
                          getDuration
                          =18,
                          getHighPower
                          =19,
                          getHouseId
                          =20,
                          getMode
                          =21,
                          getModeDuration
                          =22,
                          getNetworkWide
                          =23,
                          getRadioFrequency
                          =24,
                          getRadioFrequencyBandwidth
                          =25,
                          getRole
                          =26,
                          getRoutingInfo
                          =27,
                          getSucNodeId
                          =28,
                          getWakeUpProcessingRang
                          =29,
                          getZwaveVersion
                          =30,
                          init
                          =31,
                          isFailedNode
                          =32,
                          isOnOtherNetwork
                          =33,
                          isRealPrimary
                          =34,
                          isSUC
                          =35,
                          isSUCPresent
                          =36,
                          isSUCSIS
                          =37,
                          isSecondary
                          =38,
                          learnMode
                          =39,
                          parseRoutingInfo
                          =40,
                          poll
                          =41,
                          processNIF
                          =42,
                          processWakeUp
                          =43,
                          registerListener
                          =44,
                          removeFailedNode
                          =45,
                          removeNode
                          =46,
                          replaceFailedNode
                          =47,
                          resetController
                          =48,
                          sendNOP
                          =49,
                          sendNodeInfoFrame
                          =50,
                          setControlEventInProgress
                          =51,
                          setDuration
                          =52,
                          setHighPower
                          =53,
                          setMode
                          =54,
                          setModeDuration
                          =55,
                          setNetworkWide
                          =56,
                          setSUCNode
                          =57,
                          setStillProcessingWakeUp
                          =58,
                          systemProcessNIF
                          =59,
                          systemProcessWakeUp
                          =60,
                          unregisterListener
                          =61;




  /**
   * This inner class's two constants pick up at 62, right after unregisterListener at 61. If the
   * outer list grows, these must move too, or a value would be shared. Static fields are allowed
   * here only because they are constant variables.
   */
  public class EvtHandler  {
    /**
     * Because these values are inlined at compile time, a change here reaches other classes only
     * when they are recompiled.
     */
    public static final  int
                          EvtHandler
                          =62,
                          handleEvent
                          =63;
  }
}
