/*
 * Integer constants that number the ZWaveListUtils name as 0 and its five method names as 1
 * through 5. A nested holder continues the sequence for the comparator class.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveListUtils;

public class L {

    public static final int ZWaveListUtils = 0;
    public static final int findFirst = 1;
    public static final int generateDCInterfaceToSpisMap = 2;
    public static final int getAllByDeviceClassSpiInterface = 3;
    public static final int getAllByDeviceClassSpiInterfaceAsMap = 4;
    public static final int sortByDeviceClassSpiInterface = 5;

    /**
     * Numbering continues from the outer class at 6 rather than restarting at 0, so every value in
     * this file stays distinct.
     */
    public class ZWaveDeviceClassSpiInterfaceComparator {

        public static final int ZWaveDeviceClassSpiInterfaceComparator = 6;
        public static final int compare = 7;
        public static final int getInstance = 8;

    }

}
