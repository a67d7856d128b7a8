/*
 * Wraps a discovered GATT service as the SCD settings service. The constructor fetches five raw
 * characteristics from the delegate by UUID: interface version, self-test results, mode selection,
 * generic commands and device name. It wraps each in its typed implementation, which also receives
 * this service and the provider. The wrappers are kept in the inherited chars array, and each
 * typed getter returns one of them by a fixed index. Lookups by UUID go through the inherited
 * search of chars, while identity queries pass to the delegate.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.GenericCommandsCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.InterfaceVersionCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.ModeSelectionCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.ScdDeviceNameCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SelfTestResultsCharacteristicImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.InterfaceVersionCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.ModeSelectionCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.ScdDeviceNameCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.ScdGenericCommandsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SelfTestResultsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * This service definition is responsible for exposing the features of the SCD.
 */
public class ScdSettingsServiceImpl extends BaseService implements ScdSettings {

	/**
	 * Constructor.
	 * @param service the {@link GattService} object
	 * @param provider the {@link GattProviderServiceImpl} object
	 */
	public ScdSettingsServiceImpl(GattService service, GattProviderServiceImpl provider) {
		// Sets the delegate and the assigned name before any wrapper is created; the name is what
		// getAssignedName later returns.
		super (service, "SCD Settings Service");

		// Each wrapper is handed this service while chars is still null, because the array is only
		// assigned once all five constructors have returned. The position of each entry is the
		// index its getter uses, so adding or reordering entries means updating the getters too.
		chars = new GattCharacteristic[] {
				new InterfaceVersionCharacteristicImpl(service.getCharacteristic(InterfaceVersionCharacteristic.UUID),
						this, provider),
				new SelfTestResultsCharacteristicImpl(service.getCharacteristic(SelfTestResultsCharacteristic.UUID),
						this, provider),
				new ModeSelectionCharacteristicImpl(service.getCharacteristic(ModeSelectionCharacteristic.UUID),
						this, provider),
				new GenericCommandsCharacteristicImpl(service.getCharacteristic(ScdGenericCommandsCharacteristic.UUID),
						this, provider),
				new ScdDeviceNameCharacteristicImpl(service.getCharacteristic(ScdDeviceNameCharacteristic.UUID),
						this, provider)
		};

	}

	/**
	 * @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings#getInterfaceVersionCharacteristic()
	 */
	@Override
	public InterfaceVersionCharacteristic getInterfaceVersionCharacteristic() {
		// Index 0 is the interface version wrapper, the first entry built in the constructor.
		return (InterfaceVersionCharacteristic) chars[0];
	}

	/**
	 * @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings#getSelfTestResultsCharacteristic()
	 */
	@Override
	public SelfTestResultsCharacteristic getSelfTestResultsCharacteristic() {
		// Index 1 is the self-test results wrapper.
		return (SelfTestResultsCharacteristic) chars[1];
	}

	/**
	 * @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings#getModeSelectionCharacteristic()
	 */
	@Override
	public ModeSelectionCharacteristic getModeSelectionCharacteristic() {
		// Index 2 is the mode selection wrapper; the cast fails with a ClassCastException if the
		// array order changes.
		return (ModeSelectionCharacteristic) chars[2];
	}

	/**
	 * @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings#getGenericCommandsCharacteristic()
	 */
	@Override
	public ScdGenericCommandsCharacteristic getGenericCommandsCharacteristic() {
		// Index 3 holds the generic commands wrapper, whose implementation class is named
		// differently from the interface it is cast to.
		return (ScdGenericCommandsCharacteristic) chars[3];
	}

	/**
	 * @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings#getDeviceNameCharacteristic()
	 */
	@Override
	public ScdDeviceNameCharacteristic getDeviceNameCharacteristic() {
		// Index 4, the last of the five entries, holds the device name wrapper.
		return (ScdDeviceNameCharacteristic) chars[4];
	}

}
