/*
 * Numbers the outer names 0 to 6 and continues into the nested class, whose two constants chain
 * from resetDevicePollingInfo, at 6, to take 7 and 8.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.PollingPriorityQueueImpl;

public class L {
    public static final int PollingPriorityQueueImpl = 0;
    public static final int calcExpectedNextPollTime = PollingPriorityQueueImpl + 1;
    public static final int clear = calcExpectedNextPollTime + 1;
    public static final int offer = clear + 1;
    public static final int printQueue = offer + 1;
    public static final int remove = printQueue + 1;
    public static final int reset = remove + 1;
    public static final int resetDevicePollingInfo = reset + 1;

    public class DevicePollingInfoComparator {
        /**
         * Reads its start from the outer class, so a new outer constant placed after
         * resetDevicePollingInfo without relinking this line would share the value 7 with it.
         */
        public static final int DevicePollingInfoComparator = L.resetDevicePollingInfo + 1;
        public static final int compare = DevicePollingInfoComparator + 1;
    }
}
