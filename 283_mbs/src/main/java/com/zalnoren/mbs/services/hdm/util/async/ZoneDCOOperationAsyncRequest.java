package com.zalnoren.mbs.services.hdm.util.async;

import com.zalnoren.mbs.services.hdm.zones.HomeZone;

/**
 * A background request that invokes a device class operation on the devices of a zone.
 */
public interface ZoneDCOOperationAsyncRequest extends AsyncRequest {

    /**
     * The zone on whose devices the operation is invoked.
     */
    HomeZone getHomeZone();

    String getDCOOperation();

    Object[] getDCOOperationArguments();
}
