/*
 * Integer constants that number the ZWNetPollingTask name as 0. Each of its nine method names then
 * gets a value from 1 to 9, in alphabetical order, with no gaps or repeats.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.ZWNetPollingTask;

public class L {

    public static final int ZWNetPollingTask = 0;
    public static final int configureDevice = 1;
    public static final int pollClassicDevice = 2;
    public static final int pollDevice = 3;
    public static final int processPollingException = 4;
    public static final int setDeviceStatus = 5;
    public static final int updateDeviceOnlineStatusWeight = 6;
    public static final int verifyAndProcessControllerState = 7;
    public static final int verifyAndProcessMaintenanceStarted = 8;
    public static final int verifyDPIBeforePolling = 9;

}
