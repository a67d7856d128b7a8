package com.zalnoren.mbs.services.hdm.config;

import com.zalnoren.mbs.services.hdm.HomeDevice;

/**
 * A home device seen together with its child devices, as a configuration is matched against it.
 */
public interface ComplexHomeDevice extends HomeDevice {

    /**
     * Each child again has its own children, so the device and its children form a tree.
     */
    ComplexHomeDevice[] getChildHomeDevices();
}
