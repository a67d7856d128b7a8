/*
 * Integer constants that number the ZWaveHDMAdapterCommonUtils name as 0. Its eight helper method
 * names follow as 1 through 8, in alphabetical order, so every value in the file is distinct.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveHDMAdapterCommonUtils;

public class L {

    public static final int ZWaveHDMAdapterCommonUtils = 0;
    public static final int doHash = 1;
    public static final int generateDefaultAttributes = 2;
    public static final int generateProvidedChildDevUIDPostfix = 3;
    public static final int generateUID = 4;
    public static final int getDefaultControllerListenerFilter = 5;
    public static final int getDefaultEventHandlerProperties = 6;
    public static final int getMax = 7;
    public static final int toFixedLen4HEXString = 8;

}
