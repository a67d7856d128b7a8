/*
 * Exposes a door lock as a Lock item. It reports the lock state from one integer attribute
 * (0x0000) and sends lock, unlock and toggle commands with an optional PIN. prepare reads the
 * state once and caches it, and getState hands that cache out a single time before asking the base
 * class for the "state" property. Each command goes through executeCheckOperation, which runs the
 * operation and then checks the reply frame: a cluster-specific reply is parsed as the matching
 * command response, and any other ZCL frame is parsed with general command 0x0b. A non-zero status
 * or an unparseable frame becomes an IOException. The constructor turns the lock type string into
 * the map returned by getAttributes.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ha;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.da.items.ha.Lock;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.zcl.closures.DoorLock;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * DeviceItem Implementation for Home Automation Lock Item Interface. The Lock
 * Item Interface monitors the state of the door lock, and provides methods to
 * lock or unlock the door.
 */
public class LockDI extends AbstractDeviceClassObjectV3 implements Lock, DoorLock {

    private static final String LOG_PREFIX = "[" + LockDI.class.getSimpleName() + "] ";

    /**
     * Raw state values mapped by attributeValueToPropertyValue; anything else logs a warning and
     * maps to UNDEFINED.
     */
    private static final int NOT_FULLY_LOCKED = 0x00,
            LOCKED = 0x01, UNLOCKED = 0x02, UNDEFINED = 0xFF;

    /**
     * Descriptive attributes handed out by getAttributes; the constructor sets this to null when
     * the type is not recognised.
     */
    private Map<String, String> fiAttributes = new HashMap<String, String>();
    private Lock.State state;

    public LockDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spiAdminAccess, String type, Log log) {
        super(zbHomeDevice, spiAdminAccess, Lock.class.getName(), null, 0x0101, log);
        // Example: type "latchBolt" stores "latch-bolt" under zigbee.lock.type. A null or unknown
        // type leaves no map at all, so getAttributes then returns null.
        if ("deadBolt".equals(type)) {
            this.fiAttributes.put("zigbee.lock.type", "dead-bolt");
        } else if ("magnetic".equals(type)) {
            this.fiAttributes.put("zigbee.lock.type", "magnetic");
        } else if ("other".equals(type)) {
            this.fiAttributes.put("zigbee.lock.type", "other");
        } else if ("mortise".equals(type)) {
            this.fiAttributes.put("zigbee.lock.type", "mortise");
        } else if ("rim".equals(type)) {
            this.fiAttributes.put("zigbee.lock.type", "rim");
        } else if ("latchBolt".equals(type)) {
            this.fiAttributes.put("zigbee.lock.type", "latch-bolt");
        } else if ("cylindricalLock".equals(type)) {
            this.fiAttributes.put("zigbee.lock.type", "cylindrical-lock");
        } else if ("tubularLock".equals(type)) {
            this.fiAttributes.put("zigbee.lock.type", "tubbular-lock");
        } else if ("interconnectedLock".equals(type)) {
            this.fiAttributes.put("zigbee.lock.type", "interconnected-lock");
        } else if ("deadLatch".equals(type)) {
            this.fiAttributes.put("zigbee.lock.type", "dead-latch");
        } else if ("doorFurniture".equals(type)) {
            this.fiAttributes.put("zigbee.lock.type", "door-furniture");
        } else {
            this.fiAttributes = null;
        }
    }

    // interface Lock
    public Lock.State getState() throws IOException {
        // One-shot cache filled by prepare: it is returned once and cleared in finally, and later
        // calls read the property from the device.
        if (this.state != null) {
            try {
                return this.state;
            } finally {
                this.state = null;
            }
        } else {
            return (Lock.State) this.getProperty("state");
        }
    }

    public void lock(String pinCode) throws IOException {
        // All three commands share the property name "state" and the same response check; the PIN
        // may be null.
        executeCheckOperation("lock", "state", pinCode);
    }

    public void unlock(String pinCode) throws IOException {
        executeCheckOperation("unlock", "state", pinCode);
    }

    public void toggle(String pinCode) throws IOException {
        executeCheckOperation("toggle", "state", pinCode);
    }

    @Override
    public boolean prepare() {
        try {
            // Only attribute 0x0000 is requested, and values[0] is taken as its raw value.
            Object[] values = readPreparedAttributes(null, getAttributeIdentifiers(0x0000));
            this.state = (Lock.State) this.attributeValueToPropertyValue(
                    getAttributeIdentifier(0x0000), values[0]);
        } catch (IOException e) {
            log.error(LOG_PREFIX + "Could not read lock state of device "
                    + zbHomeDevice.getUID(), e);
        }
        // Returns true even when the read fails; state stays null and getState then queries the
        // device.
        return true;
    }

    @Override
    public String[] getPropertyNames() {
        return new String[] {
            "state"
        };
    }

    @Override
    public String[] getOperationNames() {
        return new String[] {
            "lock", "unlock", "toggle"
        };
    }

    @Override
    protected AttributeIdentifier[] getAttributeIdsForProperty(
            String propertyName) {
        if ("state".equals(propertyName)) {
            return getAttributeIdentifiers(0x0000);
        }
        return null;
    }

    @Override
    protected CommandIdentifier getCommandIdForOperation(String operationName) {
        // The operation names from getOperationNames map to request command ids 0x00, 0x01 and
        // 0x02; any other name yields null.
        if ("lock".equals(operationName)) {
            return getCommandIdentifier(0x00);

        } else if ("unlock".equals(operationName)) {
            return getCommandIdentifier(0x01);

        } else if ("toggle".equals(operationName)) {
            return getCommandIdentifier(0x02);
        }

        return null;
    }

    @Override
    protected Object attributeValueToPropertyValue(
            AttributeIdentifier attributeId, Object attributeValue) {
        // Example: raw Integer 1 returns LOCKED and 0 returns NOT_FULLY_LOCKED, while 7 logs a
        // warning and returns UNDEFINED. Other attributes and non-Integer values are returned as
        // they are.
        if (attributeId.getId() == 0x0000 && attributeValue instanceof Integer) {
            switch (((Integer) attributeValue).intValue()) {
                case NOT_FULLY_LOCKED:
                    return Lock.State.NOT_FULLY_LOCKED;

                case LOCKED:
                    return Lock.State.LOCKED;

                case UNLOCKED:
                    return Lock.State.UNLOCKED;

                case UNDEFINED:
                    return Lock.State.UNDEFINED;

                default:
                    log.warning(LOG_PREFIX + "Unknown lock state: " + attributeValue, null);
                    return Lock.State.UNDEFINED;
            }
        } else {
            return attributeValue;
        }
    }

    @Override
    public Map<String, ?> getAttributes() {
        return fiAttributes;
    }

    private void executeCheckOperation(String operationName, String propertyName, String pinCode) throws IOException {

        // A null PIN sends the command with no parameters; otherwise the PIN is its single
        // parameter.
        Object[] parameters = pinCode != null ? new Object[] {
            pinCode
        }
        : new Object[] {
        };

        // The reply is inspected below, and its frame type decides which parser and which status
        // position apply.
        ZigBeeMessage response = executeOperation(operationName, propertyName, parameters, false, true);

        // A cluster-specific frame is handled as the lock's own command response, and any other
        // ZCL frame as a general reply. A non-ZCL frame cannot be checked and fails the operation.
        if (response.getFrame() instanceof ZCLFrame) {
            ZCLFrame frame = (ZCLFrame) response.getFrame();
            if (FrameControlImpl.isClusterSpecificFrame(frame.getFrameControl())) {
                checkClusterResponse(operationName, response, frame);
            } else {
                checkGeneralrResponse(operationName, response, frame);
            }
        } else {
            throw new IOException(LOG_PREFIX + "Unexpected response!\n" + response, null);
        }
    }

    private void checkClusterResponse(String operationName, ZigBeeMessage response, ZCLFrame frame) throws IOException {
        // The response command id is looked up by operation name, so an unknown name throws here
        // before any parsing.
        CommandIdentifier commandId = getCommandIdForOperationResponse(operationName);
        try {
            Object[] values = ZCLFrameParser.parseZCLFrame(spi.getZCLMetaDataService(), commandId.getDescription(), frame);
            // The first parsed field is the status: zero means success, and any other value is
            // reported by name in the thrown IOException.
            int status = ((Integer) values[0]).intValue();
            if (status != 0) {
                throw new IOException(LOG_PREFIX + "Operation '" + operationName + "' returned response status: "
                        + ZCLStatusEnumeration.toString(status), null);
            }
        } catch (ZigBeeException zbe) {
            // Parse failures are wrapped so that callers of lock, unlock and toggle see only
            // IOException.
            throw new IOException(LOG_PREFIX + "Could not parse response!\n" + response, zbe);
        }
    }

    private void checkGeneralrResponse(String operationName, ZigBeeMessage response, ZCLFrame frame) throws IOException {
        // Builds the identifier of general command 0x0b for this cluster and profile, which the
        // parse error below calls the default response.
        CommandIdentifier commandId = getCommandIdentifier(0x0b, getCluster(), true, false,
                simpleDescriptor.getApplicationProfileId(), false);
        try {
            Object[] values = ZCLFrameParser.parseZCLFrame(spi.getZCLMetaDataService(), commandId.getDescription(), frame);
            // Here the status is the second parsed field, not the first as in
            // checkClusterResponse.
            int status = ((Integer) values[1]).intValue();
            if (status != 0) {
                throw new IOException(LOG_PREFIX + "Operation '" + operationName + "' returned response status: "
                        + ZCLStatusEnumeration.toString(status), null);
            }
        } catch (ZigBeeException zbe) {
            throw new IOException(LOG_PREFIX + "Could not parse default response!\n" + response, zbe);
        }
    }

    /**
     * Response ids reuse the numbers 0x00 to 0x02 of the request commands but are built with
     * different flags and the device's application profile id; an unknown name throws IOException.
     */
    private CommandIdentifier getCommandIdForOperationResponse(String operationName) throws IOException {
        if ("lock".equals(operationName)) {
            return getCommandIdentifier(0x00, getCluster(), false, false, simpleDescriptor.getApplicationProfileId(), false);
        } else if ("unlock".equals(operationName)) {
            return getCommandIdentifier(0x01, getCluster(), false, false, simpleDescriptor.getApplicationProfileId(), false);
        } else if ("toggle".equals(operationName)) {
            return getCommandIdentifier(0x02, getCluster(), false, false, simpleDescriptor.getApplicationProfileId(), false);
        } else {
            throw new IOException(LOG_PREFIX + "Unexpected operation: " + operationName, null);
        }
    }
}
