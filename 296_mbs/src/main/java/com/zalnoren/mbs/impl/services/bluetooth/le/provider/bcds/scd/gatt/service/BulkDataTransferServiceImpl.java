/*
 * Wraps a discovered GATT service as the bulk data transfer service. The constructor looks up the
 * status, control and data characteristics on the delegate service by their UUIDs and wraps each
 * in a typed implementation that also receives this service and the provider. The wrappers go into
 * the inherited chars array in a fixed order, and the typed getters read them back by index.
 * Inherited methods pass identity queries such as UUID and instance id to the delegate, and search
 * chars by UUID.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtControlCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtDataCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtStatusCharacteristicImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtControlCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtDataCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtStatusCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.BulkDataTransfer;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * The service definition for Bulk Data Transfer Service.
 */
public class BulkDataTransferServiceImpl extends BaseService implements BulkDataTransfer {

	/**
	 * Constructor.
	 * @param service the {@link GattService} object
	 * @param provider the {@link GattProviderServiceImpl} object
	 */
	public BulkDataTransferServiceImpl(GattService service, GattProviderServiceImpl provider) {
		// The super call must come first so the delegate and the assigned name are set before the
		// wrappers are built; a null service fails on the lookups below.
		super (service, "Bulk Data Transfer Service");

		// The array is built in full before it is assigned, so chars is still null while the
		// wrapper constructors run. The order (status, control, data) fixes the indexes 0, 1 and 2
		// that the getters below rely on.
		chars = new GattCharacteristic[] {														
				new BdtStatusCharacteristicImpl(service.getCharacteristic(BdtStatusCharacteristic.UUID), this, provider),
				new BdtControlCharacteristicImpl(service.getCharacteristic(BdtControlCharacteristic.UUID), this, provider),
				new BdtDataCharacteristicImpl(service.getCharacteristic(BdtDataCharacteristic.UUID), this, provider)
		};

	}

	/**
	 * @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.BulkDataTransfer#getBdtStatusCharacteristic()
	 */
	@Override
	public BdtStatusCharacteristic getBdtStatusCharacteristic() {
		// Index 0 holds the status wrapper, as placed first in the constructor.
		return (BdtStatusCharacteristic) chars[0];
	}

	/**
	 * @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.BulkDataTransfer#getBdtControlCharacteristic()
	 */
	@Override
	public BdtControlCharacteristic getBdtControlCharacteristic() {
		// Index 1 holds the control wrapper; reordering the constructor's array would make this
		// cast fail.
		return (BdtControlCharacteristic) chars[1];
	}

	/**
	 * @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.BulkDataTransfer#getBdtDataCharacteristic()
	 */
	@Override
	public BdtDataCharacteristic getBdtDataCharacteristic() {
		// Index 2 holds the data wrapper, the last entry of the three-element array.
		return (BdtDataCharacteristic) chars[2];
	}

}
