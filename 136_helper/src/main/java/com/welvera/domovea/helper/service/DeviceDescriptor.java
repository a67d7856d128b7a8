package com.welvera.domovea.helper.service;

import com.welvera.domovea.helper.json.JSONOperation;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Describes one device: its adapter, type, configuration and the operations to run on it, plus the
 * properties inherited from ItemDescriptor.
 */
public interface DeviceDescriptor extends ItemDescriptor {
    /**
     * @return binding adapter name
     */
    String getAdapter();

    /**
     * @return The device type
     */
    String getDeviceType();

    /**
     * Gets the device configuration from the device descriptor
     *
     * @return The device configuration described by the given device descriptor as key/value pairs
     */
    Map<String, String> getConfiguration();

    /**
     * @return List of operation to perform on the device
     */
    JSONOperation[] getOperations();

    /**
     * Writes this descriptor's description to the given printer.
     */
    void toPrint(PrintWriter printer);
}
