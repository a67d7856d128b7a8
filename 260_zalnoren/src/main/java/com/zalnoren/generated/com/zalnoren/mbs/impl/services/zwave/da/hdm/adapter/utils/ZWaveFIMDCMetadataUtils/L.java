/*
 * Integer constants that number the ZWaveFIMDCMetadataUtils name as 0. Its six metadata and getter
 * method names follow as 1 through 6, in alphabetical order.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveFIMDCMetadataUtils;

public class L {

    public static final int ZWaveFIMDCMetadataUtils = 0;
    public static final int extractOperationMetadata = 1;
    public static final int extractPropertyMetadata = 2;
    public static final int getInterfaces = 3;
    public static final int getKeysToArray = 4;
    public static final int getOperations = 5;
    public static final int getProperties = 6;

}
