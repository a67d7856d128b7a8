/*
 * Builds the bulk data transfer service view. It looks up three characteristics of the wrapped
 * service by fixed UUIDs and wraps them as status, control and data. Each wrapper gets this
 * service and the provider. The three UUIDs differ only in their last hex digit: AFC, AFD and AFE.
 * The typed getters read chars by position, so the array order must stay status, control, data.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtControlCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtDataCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtStatusCharacteristicImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtControlCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtStatusCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.BulkDataTransfer;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

public class BulkDataTransferServiceImpl extends BaseService implements BulkDataTransfer {

    public BulkDataTransferServiceImpl(GattService service, GattProviderServiceImpl provider) {
        super(service, "Bulk Data Transfer Service");

        // The wrappers receive this while the constructor is still running, so during their
        // construction this object's chars is still null.
        chars = new GattCharacteristic[]{
                new BdtStatusCharacteristicImpl(service.getCharacteristic("F242E492-88B7-462E-8889-E55716A49AFC"), this, provider),
                new BdtControlCharacteristicImpl(service.getCharacteristic("F242E492-88B7-462E-8889-E55716A49AFD"), this, provider),
                new BdtDataCharacteristicImpl(service.getCharacteristic("F242E492-88B7-462E-8889-E55716A49AFE"), this, provider)
        };
    }

    @Override
    public BdtStatusCharacteristic getBdtStatusCharacteristic() {
        // Index 0 holds the status wrapper, so this cast succeeds as long as the array order above
        // is unchanged.
        return (BdtStatusCharacteristic) chars[0];
    }

    @Override
    public BdtControlCharacteristic getBdtControlCharacteristic() {
        // Index 1 is the control wrapper made from the AFD characteristic.
        return (BdtControlCharacteristic) chars[1];
    }

    @Override
    public BdtDataCharacteristic getBdtDataCharacteristic() {
        // Index 2 is the data wrapper made from the AFE characteristic.
        return (BdtDataCharacteristic) chars[2];
    }
}
