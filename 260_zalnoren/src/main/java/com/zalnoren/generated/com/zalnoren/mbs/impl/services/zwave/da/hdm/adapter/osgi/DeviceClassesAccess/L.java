/*
 * Gives four names the values 0 to 3 in listing order, so setObserver is 3.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.DeviceClassesAccess;

public class L {
    public static final int DeviceClassesAccess = 0;
    public static final int dispose = DeviceClassesAccess + 1;
    public static final int serviceChanged = dispose + 1;
    public static final int setObserver = serviceChanged + 1;
}
