package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common;

import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Base device class object for devices with the IAS Zone cluster (0x0500).
 */
@ConsumerType
public abstract class AbstractIASZoneDeviceClassObject extends AbstractDeviceClassObjectV3 {

    /**
     * iStatus holds the raw Zone Status read at activation, and bStatus holds its converted
     * one-shot property value.
     */
    protected Object iStatus = null;
    protected Object bStatus = null;

    /**
     * Constructor with device class parameters
     *
     * @param zbHomeDevice ZigBee device Home Device object
     * @param spi Home Device access object
     * @param deviceClass configured device class name for the
     * given ZigBee device Home Device
     * @param log Logger object
     */
    public AbstractIASZoneDeviceClassObject( HomeDeviceSpiAccess zbHomeDevice,
                                            HomeDeviceAdminSpiAccess spi,
                                            String deviceClass,
                                            Log log) {
        // Passing a null type leaves the device type unset, so only the device class configures
        // this object.
        this(zbHomeDevice, spi, deviceClass, null, log);
    }

    /**
     * Constructor with device class parameters
     *
     * @param zbHomeDevice ZigBee device Home Device object
     * @param spi Home Device access object
     * @param deviceClass configured device class name for the
     * given ZigBee device Home Device
     * @param type configured device type for the
     * given ZigBee device Home Device
     * @param log Logger object
     */
    public AbstractIASZoneDeviceClassObject( HomeDeviceSpiAccess zbHomeDevice,
                                            HomeDeviceAdminSpiAccess spi,
                                            String deviceClass,
                                            String type,
                                            Log log) {
        // 1280 (0x0500) is the IAS Zone cluster
        super(zbHomeDevice, spi, deviceClass, type, 1280, log);
    }

    @Override
    public void activate() {
        super.activate();

        // read initial Zone Status value (attribute 2)
        AttributeIdentifier statusId = this.getAttributeIdentifier(2);
        try {
            // Passing null as the required list makes attribute 2 the only prepared attribute read
            // here. Element 0 is its raw value.
            this.iStatus = readPreparedAttributes(null, new AttributeIdentifier[]{statusId})[0];
            // The converted value is cached in bStatus so the first getSharedStatus call returns
            // it without another read.
            this.bStatus = attributeValueToPropertyValue(statusId, this.iStatus);
        } catch (IOException ex) {
            // A failed read leaves both cached statuses null, and activation still completes.
            log.warning("[AbstractIASZone] Failed initial reading of Zone Status attribute of device " + zbHomeDevice.getUID(), ex);
        }
    }

    @Override
    public String[] getOperationNames() {
        return null;
    }


    @Override
    protected CommandIdentifier getCommandIdForOperation(String operationName) {
        return null;
    }

    @Override
    protected boolean prepare() {
        // IAS Zone devices must be enrolled before use, so preparation is delegated to enrollment.
        // The shown enroll always returns true.
        return enroll();
    }

    /**
     * Overriden version of the same method in AbstractDeviceClassObjectV3.
     * Handles specifically IAS Zone Status Change Notification
     * commands (command 0) and reports them as a change of the Zone Status property.
     */
    @Override
    public void handleNotification(final ClusterDescription cluster,
            final CommandDescription command, final int frameControl,
            final int transactionId, final Object[] commandPayload) {

        // Notifications that arrive before activation or after deactivation are dropped.
        if (this.isActive() == false) {
            return;
        }

        // Only a cluster-specific IAS Zone command 0 that carries a non-null status is turned into
        // a property change. Everything else goes to the generic handler.
        if (FrameControlImpl.isClusterSpecificFrame(frameControl) &&
            cluster.getIdentifier() == 1280 &&
            command.getIdentifier() == 0 &&
            commandPayload[0] != null) {

            AttributeIdentifier id = getAttributeIdentifier(2);
            String property = getPropertyByAttributeId(id);
            // If no property is mapped to Zone Status, the notification is ignored and not
            // forwarded.
            if (property == null) {
                return;
            }

            Object value = attributeValueToPropertyValue(id, commandPayload[0]);

            // The payload's first field is reported as a Zone Status change, as if attribute 2 had
            // been read.
            spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, property, value);
        } else {
            super.handleNotification(cluster, command, frameControl, transactionId, commandPayload);
        }
    }

    /**
     * Implements the behavior needed for discovered sensor IAS devices.
     * Try to register/enroll the device
     */
    protected boolean enroll() {
        Integer zState = null;

        // Zone State attribute
        AttributeIdentifier iStateAttrib = getAttributeIdentifier(0);

        // IAS CIE Address attribute
        byte[] cieAddressOld = null;
        AttributeIdentifier iCieAddressAttrib = getAttributeIdentifier(16);
        try {
            // Zone State (0) and CIE Address (16) are required. Zone Status (2) is read as an
            // optional extra, and the values come back in that order.
            Object[] values = readPreparedAttributes(new AttributeIdentifier[] {iStateAttrib, iCieAddressAttrib}, getAttributeIdentifiers(2));
            zState = (Integer)values[0];
            cieAddressOld = (byte[])values[1];
        } catch (IOException e) {
            // After a read failure, zState and cieAddressOld stay null, so the code below goes on
            // to attempt enrollment.
            log.error("[AbstractIASZone] Could not read Zone State, Status and CIE Address attributes of device " + zbHomeDevice.getUID(), e);
        }

        // check if enrolled already
        if ((zState != null) && (zState.intValue() == 1)) {
            // A Zone State of 1 means the device is already enrolled, so nothing is written.
            return true;
        }

        // retrieve coordinator IEEE address as CIE address
        NodeDiscoveryService nds = this.zbHomeDevice.getZigBeeDevice().getCoordinatorConnection().getNodeDiscoveryService();
        ZigBeeDevice cDevice = nds.getDeviceByNetworkAddress(Constants._16_BIT_COORDINATOR_ADDRESS);
        if (cDevice == null) {
            // Without a known coordinator there is no CIE address to write. Preparation still
            // reports success.
            return true;
        }
        byte[] cieAddress = cDevice.getIEEEAddress();

        // The coordinator's IEEE address is written only when the stored CIE address is missing or
        // differs, which avoids needless writes.
        if ((cieAddressOld == null) || (!ByteUtils.match(cieAddressOld, cieAddress))) {
            // enroll if not yet enrolled
            try {
                writeAttribute(iCieAddressAttrib, cieAddress);
                // The value is stored locally only after the device has accepted the write.
                storeAttribute(iCieAddressAttrib, cieAddress);
            } catch (IOException e) {
                log.error("[AbstractIASZone] Could not enroll device " + zbHomeDevice.getUID(), e);
                // A failed write is logged but does not fail preparation.
                return true;
            }

            // read zone state attribute again
            try {
                // Zone State is read again because writing the CIE address may change the
                // enrollment state.
                zState = (Integer)readAttribute(iStateAttrib);
                if (zState != null) {
                    storeAttribute(iStateAttrib, zState);
                }
            } catch (IOException e) {
                log.warning("[AbstractIASZone] Could not read Zone State attribute of device " + zbHomeDevice.getUID(), e);
            }
        }

        return true;
    }


    /**
     * Retrieve the status attribute value appropriate for this device class
     * @param property propertyName for stored Status value
     * @return The property value computed based on the stored attribute
     * Status value storred in bStatus, or the current property value
     * @throws IOException If there was an error during reading of
     * the property state
     */
    protected Object getSharedStatus(String property) throws IOException {
        // The cached status is returned once and then cleared. Later calls read the live property.
        if (this.bStatus != null) {
            try {
                return this.bStatus;
            } finally {
                // NOTE: make sure that the status is consumed
                this.bStatus = null;
            }
        }

        // Returns the current attribute value
        return getProperty(property);
    }


    /**
     * Checks if certain bit is set inside a bit mask. The bit mask is
     * specified as input parameter.
     * @param o Object to be tested
     * @param mask bit mask for testing
     * @return true if any bit of the mask is set, false otherwise or if o is null
     */
    protected Boolean isMaskSet(Object o, int mask) {
        if (o == null) {
            // A null value counts as "bit not set" instead of throwing.
            return false;
        }
        // The value must be a Number, or a ClassCastException is thrown. Example: status 0x05 with
        // mask 0x04 gives TRUE.
        int status = ((Number)o).intValue();
        return (status & mask) != 0 ? Boolean.TRUE : Boolean.FALSE;
    }
}
