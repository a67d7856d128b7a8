/*
 * Integer constants giving the ZWNetPollingConfig name the value 0 and its updated method the
 * value 1.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.ZWNetPollingConfig;

public class L {

    public static final int ZWNetPollingConfig = 0;
    public static final int updated = 1;

}
