package com.zalnoren.mbs.services.hdm.util.async;

import com.zalnoren.mbs.services.hdm.HomeDevice;

/**
 * A background request that sets a device class property of a device.
 */
public interface SetDCOPropertyAsyncRequest extends AsyncRequest {

    HomeDevice getHomeDevice();

    String getDCOProperty();

    /**
     * The value the device class property is set to.
     */
    Object getDCOPropertyValue();
}
