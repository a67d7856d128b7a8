package com.zalnoren.mbs.services.hdm.util.async;

import com.zalnoren.mbs.services.hdm.zones.HomeZone;

/**
 * A background request that sets a device class property on the devices of a zone.
 */
public interface SetZoneDCOPropertyAsyncRequest extends AsyncRequest {

    /**
     * The zone whose devices get the property set.
     */
    HomeZone getHomeZone();

    String getDCOProperty();

    Object getDCOPropertyValue();
}
