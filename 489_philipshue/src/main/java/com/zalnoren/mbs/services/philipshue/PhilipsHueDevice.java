package com.zalnoren.mbs.services.philipshue;

public interface PhilipsHueDevice {

    /**
     * Status is shared by manager, bridges and lights.
     */
    enum Status { ONLINE, OFFLINE }

    /**
     * The status of the device.
     * */
    String STATUS = "status";
    Status getStatus();

    /**
     * The ordinals 0, 1, 2 match the documented TYPE values, so reordering these constants changes
     * them.
     */
    enum Type { BRIDGE_MANAGER, BRIDGE, LIGHT }

    /**
     * The type of the device
     *
     * Allowed values are:
     *      BRIDGE_MANAGER(0), BRIDGE(1), LIGHT(2)
     * */
    String TYPE = "type";
    Type getType();

    /**
     * The user friendly name of the device.
     * */
    String NAME = "name";
    String getName();

    /**
     * The id of the device. Used to identify the device.
     * For a Bridge Manager: "PhilipsHue::BridgeManager"
     * */
    String ID = "id";
    String getId();
}
