package com.zalnoren.mbs.services.hdm.hooks;

import com.zalnoren.mbs.services.hdm.HomeDevice;

/**
 * A hook, registered as a service, that decides whether a newly found home device is taken in: it is told of
 * each such device and answers through the handler it is given.
 */
public interface HomeDeviceAddHook {

    /**
     * @param handler the handler to answer through, or null when the manager leaves
     */
    void setHandler(HomeDeviceAddHookHandler handler);

    /**
     * Called for each newly found device; the hook answers through the handler's accept or reject.
     */
    void deviceAvailable(HomeDevice device);
}
