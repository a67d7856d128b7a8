package com.zalnoren.mbs.impl.services.da.internal.devices;

/**
 * Status without the error detail; StatusInternal pairs it with a StatusErrorInternal.
 */
public enum StatusCodeInternal
{
    INITIALIZING, // the device is initializing

    ONLINE, // the device is online

    NOT_CONFIGURED, // the device is not configured correctly

    OFFLINE, // the device is offline

    NOT_INITIALIZED, // the device is not initialized

    FIRMWARE_UPDATING, // the device's firmware is being updated

    REMOVING, // the device is being removed

    REMOVED, // the device is removed
}
