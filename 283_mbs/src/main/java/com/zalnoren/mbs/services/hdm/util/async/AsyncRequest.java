package com.zalnoren.mbs.services.hdm.util.async;

/**
 * A request that the async utility runs in the background on a device or zone; its callback gets the result.
 */
public interface AsyncRequest {

    /**
     * @return the device class the request is for
     */
    String getDeviceClass();

    /**
     * @return the time the request may wait before it is dropped, in milliseconds
     */
    long getTimeout();

    /**
     * Cancels the request if it has not run yet.
     */
    void cancel();
}
