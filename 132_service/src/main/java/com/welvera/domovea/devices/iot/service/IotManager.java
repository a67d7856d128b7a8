package com.welvera.domovea.devices.iot.service;

import com.welvera.domovea.devices.services.BaseDeviceDiscoveryManager;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * IoT Manager base class for use
 */
@Item
@Name("IoT Manager")
@Description("IoT Manager base class")
@Version("1.0.0")
public interface IotManager extends BaseDeviceDiscoveryManager {

    /**
     * Starts discovering devices using current authentication mechanism.
     *
     * @return true if discovery was triggered, false otherwise.
     */
    @Operation
    @Description("Starts discovering devices")
    boolean startDiscoveringDevices();

}
