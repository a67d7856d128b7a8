/*
 * Declares a GATT characteristic that offers only a read of one status byte and exposes its Client
 * Characteristic Configuration descriptor for notifications.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface BdtStatusCharacteristic extends GattCharacteristic {
    public static final String UUID = "F242E492-88B7-462E-8889-E55716A49AFC";
    public static final String ASSIGNED_NAME = "Bulk Data Transfer Status Characteristic";
    /**
     * These five constants, 0 to 4, are the byte values to compare against the result of
     * getCurrentStatus.
     */
    public static final byte IDLE = 0;
    public static final byte TRANSFER_ONGOING = 1;
    public static final byte TRANSFER_FINISHED = 2;
    public static final byte TRANSFER_STOPPED = 3;
    public static final byte ERROR = 4;

    public byte getCurrentStatus() throws GattException;
    public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
