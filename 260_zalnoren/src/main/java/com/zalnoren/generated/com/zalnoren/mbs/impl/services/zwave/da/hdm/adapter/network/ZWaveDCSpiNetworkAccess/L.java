/*
 * Numbers the names of the outer class and its two nested classes as one continuous sequence, each
 * nested class starting one past the last constant it refers to. The outer constants take 0 to 5,
 * RealSystemNetworkAccess continues with 6 and 7, and RealZWaveNetworkAccess runs from 8 to 18, so
 * no value repeats across the three classes.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveDCSpiNetworkAccess;

public class L {
    public static final int ZWaveDCSpiNetworkAccess = 0;
    public static final int deviceClassObjectPropertyChanged = ZWaveDCSpiNetworkAccess + 1;
    public static final int dispose = deviceClassObjectPropertyChanged + 1;
    public static final int getBundleClassLoader = dispose + 1;
    public static final int getHDMDCOProxy = getBundleClassLoader + 1;
    public static final int setListener = getHDMDCOProxy + 1;

    public class RealSystemNetworkAccess {
        /**
         * Continues from L.setListener, which is 5, so this is 6; adding or removing an outer
         * constant shifts every value in both nested classes.
         */
        public static final int RealSystemNetworkAccess = L.setListener + 1;
        public static final int removeAllDevices = RealSystemNetworkAccess + 1;
    }

    public class RealZWaveNetworkAccess {
        public static final int RealZWaveNetworkAccess = L.RealSystemNetworkAccess.removeAllDevices + 1;
        /**
         * Shares its name with an outer constant but not its value: 1 in the outer class and 9
         * here; setListener likewise is 5 outside and 18 inside, so the qualifying class decides
         * which number is read.
         */
        public static final int deviceClassObjectPropertyChanged = RealZWaveNetworkAccess + 1;
        public static final int getChannel = deviceClassObjectPropertyChanged + 1;
        public static final int getCommandClassVersion = getChannel + 1;
        public static final int getController = getCommandClassVersion + 1;
        public static final int getDefaultOperationMetaData = getController + 1;
        public static final int getDefaultPropertyMetaData = getDefaultOperationMetaData + 1;
        public static final int getDevice = getDefaultPropertyMetaData + 1;
        public static final int isFullPollDisabled = getDevice + 1;
        public static final int isSecure = isFullPollDisabled + 1;
        public static final int setListener = isSecure + 1;
    }
}
