/*
 * Declares a GATT characteristic that takes a record request with a starting record number, or a
 * delete request. It also exposes its Client Characteristic Configuration descriptor, which a
 * client writes to enable notifications.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface BdtDataCharacteristic extends GattCharacteristic {
    public static final String UUID = "F242E492-88B7-462E-8889-E55716A49AFE";
    public static final String ASSIGNED_NAME = "Bulk Data Transfer Data Characteristic";

    public void setRecordRequest(int start_record) throws GattException;
    public void setDeleteRequest() throws GattException;
    public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor();
}
