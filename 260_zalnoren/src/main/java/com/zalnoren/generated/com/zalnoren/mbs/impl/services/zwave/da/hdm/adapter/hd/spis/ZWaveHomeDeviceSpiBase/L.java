/*
 * Assigns each name below a distinct int, starting at 0 and adding one per line, so the 64
 * constants take the values 0 through 63 with no gaps or repeats. Each value is defined only
 * through the one before it, so the position of a line in the chain is what fixes its number. All
 * fields are static final ints built from literals, which makes them compile-time constants that
 * Java copies into any class reading them; code that uses them must be recompiled whenever a value
 * here shifts.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveHomeDeviceSpiBase;

/**
 * Has no methods and no instance fields; only its static constants are read.
 */
public class L {
    /**
     * Anchors the chain at 0; changing this literal moves every later constant by the same amount.
     */
    public static final int ZWaveHomeDeviceSpiBase = 0;
    /**
     * Each following constant is its predecessor plus one, so addDCO is 1, addDCSpiNetAccess is 2
     * and calculateStatus is 3.
     */
    public static final int addDCO = ZWaveHomeDeviceSpiBase + 1;
    public static final int addDCSpiNetAccess = addDCO + 1;
    public static final int calculateStatus = addDCSpiNetAccess + 1;
    public static final int clearDCOs = calculateStatus + 1;
    public static final int clearDeviceData = clearDCOs + 1;
    public static final int clearDeviceDataNotifyHDA = clearDeviceData + 1;
    public static final int deviceContainsCommandClass = clearDeviceDataNotifyHDA + 1;
    public static final int deviceResetLocally = deviceContainsCommandClass + 1;
    public static final int dispose = deviceResetLocally + 1;
    public static final int doAddDCO = dispose + 1;
    public static final int doInitialRead = doAddDCO + 1;
    public static final int getAllZWaveChildHomeDeviceSpisAsList = doInitialRead + 1;
    public static final int getChannels = getAllZWaveChildHomeDeviceSpisAsList + 1;
    public static final int getChildUIDs = getChannels + 1;
    public static final int getCommandClasses = getChildUIDs + 1;
    public static final int getDefaultMinimalPollingInterval = getCommandClasses + 1;
    public static final int getDefaultPollingInterval = getDefaultMinimalPollingInterval + 1;
    public static final int getDeviceClassObjects = getDefaultPollingInterval + 1;
    public static final int getDeviceClassObjectsArray = getDeviceClassObjects + 1;
    public static final int getDisableFullPoll = getDeviceClassObjectsArray + 1;
    public static final int getError = getDisableFullPoll + 1;
    public static final int getMinimalPollingInterval = getError + 1;
    public static final int getName = getMinimalPollingInterval + 1;
    public static final int getParentUID = getName + 1;
    public static final int getProductType = getParentUID + 1;
    public static final int getProperties = getProductType + 1;
    public static final int getStatus = getProperties + 1;
    public static final int getType = getStatus + 1;
    public static final int getUID = getType + 1;
    public static final int getV10UID = getUID + 1;
    public static final int getV11UID = getV10UID + 1;
    public static final int getVendor = getV11UID + 1;
    public static final int getVersion = getVendor + 1;
    /**
     * Counting from 0 at the first constant, handleWakeUp is 34 and initialReadDone, next, is 35.
     */
    public static final int handleWakeUp = getVersion + 1;
    public static final int initialReadDone = handleWakeUp + 1;
    public static final int initializeChannelChildSpis = initialReadDone + 1;
    public static final int initializeDCSpis = initializeChannelChildSpis + 1;
    public static final int initializeDevicePropertiesBase = initializeDCSpis + 1;
    public static final int initializeDevicePropertiesChildInstance = initializeDevicePropertiesBase + 1;
    public static final int initializeDevicePropertiesConfigured = initializeDevicePropertiesChildInstance + 1;
    public static final int initializeDevicePropertiesPlus = initializeDevicePropertiesConfigured + 1;
    public static final int initializeDevicePropertiesPolling = initializeDevicePropertiesPlus + 1;
    public static final int initializeDevicePropertiesProduct = initializeDevicePropertiesPolling + 1;
    public static final int initializeDevicePropertiesSecurity = initializeDevicePropertiesProduct + 1;
    public static final int initializeDevicePropertiesSimpleDevice = initializeDevicePropertiesSecurity + 1;
    public static final int initializeDevicePropertiesVersions = initializeDevicePropertiesSimpleDevice + 1;
    public static final int initializeDeviceSpi = initializeDevicePropertiesVersions + 1;
    /**
     * Inserting a new name anywhere above this line raises initializeHDMDCO and every constant
     * after it by one, so any stored or compiled use of those numbers would then name a different
     * entry.
     */
    public static final int initializeHDMDCO = initializeDeviceSpi + 1;
    public static final int initializeSecureChildSpi = initializeHDMDCO + 1;
    public static final int initializeSystemOnlyDeviceSpi = initializeSecureChildSpi + 1;
    public static final int isControllerHomeDeviceSpi = initializeSystemOnlyDeviceSpi + 1;
    public static final int minimalPoll = isControllerHomeDeviceSpi + 1;
    public static final int performFullPoll = minimalPoll + 1;
    public static final int poll = performFullPoll + 1;
    public static final int refresh = poll + 1;
    public static final int registerDeviceInHDM = refresh + 1;
    public static final int reinitializeHomeDevice = registerDeviceInHDM + 1;
    public static final int setDeviceStatus = reinitializeHomeDevice + 1;
    public static final int setWakeUpStillInProgress = setDeviceStatus + 1;
    public static final int setupHomeDevice = setWakeUpStillInProgress + 1;
    public static final int toFixedLenHEXString = setupHomeDevice + 1;
    public static final int toString = toFixedLenHEXString + 1;
    /**
     * Last link in the chain, equal to 63; a name appended after it would take 64 without
     * disturbing any existing value.
     */
    public static final int updateProperties = toString + 1;
}
