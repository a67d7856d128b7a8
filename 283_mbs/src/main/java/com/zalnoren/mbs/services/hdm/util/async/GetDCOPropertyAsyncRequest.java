package com.zalnoren.mbs.services.hdm.util.async;

import com.zalnoren.mbs.services.hdm.HomeDevice;

/**
 * A background request that reads a device class property of a device.
 */
public interface GetDCOPropertyAsyncRequest extends AsyncRequest {

    HomeDevice getHomeDevice();

    /**
     * The name of the device class property read from the device.
     */
    String getDCOProperty();
}
