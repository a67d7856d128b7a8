/*
 * Assigns seven names the values 0 to 6, each one more than the last, so getDB is 1, setValue is 4
 * and stopTracker is 6.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.ZWaveDBTracker;

public class L {
    public static final int ZWaveDBTracker = 0;
    public static final int getDB = ZWaveDBTracker + 1;
    public static final int getValue = getDB + 1;
    public static final int releaseDB = getValue + 1;
    public static final int setValue = releaseDB + 1;
    public static final int startTracker = setValue + 1;
    public static final int stopTracker = startTracker + 1;
}
