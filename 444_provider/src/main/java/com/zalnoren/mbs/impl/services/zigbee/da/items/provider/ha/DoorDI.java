/*
 * Exposes a door's state as a Door item backed by one integer attribute (0x0003) of the cluster
 * given to the base class. prepare reads that attribute once and caches the converted state. The
 * first getState call returns and clears that cache, and later calls fetch the "state" property
 * through the base class. The overrides tell the base class which attribute backs "state", that
 * there are no operations, and how a raw integer becomes a Door.State.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha;

import com.zalnoren.mbs.services.zigbee.da.items.ha.Door;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.zcl.closures.DoorLock;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public class DoorDI extends AbstractDeviceClassObjectV3 implements Door, DoorLock {

    private static final String LOG_PREFIX = "[" + DoorDI.class.getSimpleName() + "] ";

    /**
     * Raw attribute values that attributeValueToPropertyValue maps onto Door.State constants; any
     * other value is logged and treated as UNDEFINED.
     */
    private static final int OPEN = 0, CLOSED = 1, JAMMED = 2, FORCED_OPEN = 3,
            ERROR = 4, UNDEFINED = 255;

    private Door.State state;

    public DoorDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log) {
        super(zbHomeDevice, spi, Door.class.getName(), null, 0x0101, log);
    }

    // interface Door
    public Door.State getState() throws IOException {
        // One-shot cache: the value set by prepare is handed out once and cleared in the finally
        // block, so a later call reads fresh data instead of the prepare-time value.
        if (this.state != null) {
            try {
                return this.state;
            } finally {
                this.state = null;
            }
        } else {
            return (Door.State) this.getProperty("state");
        }
    }

    @Override
    public boolean prepare() {
        try {
            // Only the state attribute is requested, and values[0] is taken as its raw value.
            Object[] values = readPreparedAttributes(null, getAttributeIdentifiers(0x0003));
            this.state = (Door.State) this.attributeValueToPropertyValue(
                    getAttributeIdentifier(0x0003), values[0]);
        } catch (IOException e) {
            log.error(LOG_PREFIX + "Could not read door state of device "
                    + zbHomeDevice.getUID(), e);
        }
        // Returns true even when the read fails; state then stays null and the first getState
        // queries the device.
        return true;
    }

    @Override
    public String[] getPropertyNames() {
        return new String[] {
            "state"
        };
    }

    @Override
    protected AttributeIdentifier[] getAttributeIdsForProperty(
            String propertyName) {
        if ("state".equals(propertyName)) {
            return getAttributeIdentifiers(0x0003);
        }
        return null;
    }

    @Override
    protected CommandIdentifier getCommandIdForOperation(String operationName) {
        return null;
    }

    @Override
    protected Object attributeValueToPropertyValue(
            AttributeIdentifier attributeId, Object attributeValue) {
        // Example: raw Integer 2 returns JAMMED, while 9 is logged and returns UNDEFINED. Values
        // of other attributes, or non-Integer values, pass through unchanged.
        if (attributeId.getId() == 0x0003 && attributeValue instanceof Integer) {
            switch (((Integer) attributeValue).intValue()) {
                case OPEN:
                    return Door.State.OPEN;

                case CLOSED:
                    return Door.State.CLOSED;

                case JAMMED:
                    return Door.State.JAMMED;

                case FORCED_OPEN:
                    return Door.State.FORCED_OPEN;

                case ERROR:
                    return Door.State.ERROR;

                case UNDEFINED:
                    return Door.State.UNDEFINED;

                default:
                    log.warning(LOG_PREFIX + "Unknown door state: " + attributeValue, null);
                    return Door.State.UNDEFINED;
            }
        } else {
            return attributeValue;
        }
    }
}
