package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtControlCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtStatusCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents the Bulk Data Transfer Service.
 */
@ProviderType
public interface BulkDataTransfer extends GattService {
    /** The UUID of the BulkDataTransfer service */
    static final String UUID = "F242E492-88B7-462E-8889-E55716A49AFB";
    /** The assigned name of the BulkDataTransfer service */
    static final String ASSIGNED_NAME = "Bulk Data Transfer Service";

    /**
     * Returns the BdtStatusCharacteristic.
     * @return the BdtStatusCharacteristic
     */
    BdtStatusCharacteristic getBdtStatusCharacteristic();

    /**
     * Returns the BdtControlCharacteristic.
     * @return the BdtControlCharacteristic
     */
    BdtControlCharacteristic getBdtControlCharacteristic();

    /**
     * Returns the BdtDataCharacteristic.
     * @return the BdtDataCharacteristic
     */
    BdtDataCharacteristic getBdtDataCharacteristic();
}
