package com.zalnoren.mbs.services.hdm.util.async;

import com.zalnoren.mbs.services.hdm.HomeDevice;

/**
 * A background request that invokes a device class operation of a device.
 */
public interface DCOOperationAsyncRequest extends AsyncRequest {

    /**
     * The device on whose device class object the operation is invoked.
     */
    HomeDevice getHomeDevice();

    String getDCOOperation();

    Object[] getDCOOperationArguments();
}
