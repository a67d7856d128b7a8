/*
 * Three consecutive constants from 0, ending with toString at 2.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.DevicePollingInfo;

public class L {
    public static final int DevicePollingInfo = 0;
    public static final int resetDefaultPollingInfo = DevicePollingInfo + 1;
    public static final int toString = resetDefaultPollingInfo + 1;
}
