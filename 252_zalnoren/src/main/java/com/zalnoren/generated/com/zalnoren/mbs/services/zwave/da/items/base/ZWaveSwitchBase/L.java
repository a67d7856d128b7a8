package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.da.items.base.ZWaveSwitchBase;

/**
 * Class containing method IDs for all methods of the
 * {@link com.zalnoren.mbs.services.zwave.da.items.base.ZWaveSwitchBase} class.
 * This is an auto-generated file, it must not be edited by hand.
 *
 */
public class L {
    /**
     * IDs run from zero in the order the members are listed, with the constructor first; the
     * values are what identify a method, so regenerate rather than renumber by hand.
     */
    public static final int ZWaveSwitchBase = 0;
    public static final int dispose = 1;
    public static final int doFakeInitialRead = 2;
    public static final int doGetAfterSet = 3;
    public static final int doInitialRead = 4;
    public static final int getDeviceClassInterface = 5;
    public static final int init = 6;
    public static final int isOn = 7;
    public static final int off = 8;
    public static final int on = 9;
    public static final int poll = 10;
    public static final int processNIF = 11;
    public static final int processWakeUp = 12;
}
