package com.zalnoren.mbs.services.hdm.hooks;

import com.zalnoren.mbs.services.hdm.HomeDevice;

/**
 * How a {@link HomeDeviceAddHook} answers for a device it was told of.
 */
public interface HomeDeviceAddHookHandler {

    /**
     * Takes the device in.
     */
    void accept(HomeDevice device);

    /**
     * Refuses the device: it is removed.
     *
     * @param rejectArguments the remove arguments
     * @return true if the device was removed
     */
    boolean reject(HomeDevice device, int rejectArguments);
}
