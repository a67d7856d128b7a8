/*
 * Wraps a GattService and exposes its five generic-access characteristics as typed objects.
 * registerCustomCharacteristics pairs the short UUID strings 2A00 to 2A04 with implementation
 * class names in the inherited gattCharacteristicImpl map. The constructor looks up those same
 * strings through getCharacteristic and casts each result into a private field. The getters return
 * these fields without further lookups, and getClassName gives the fixed name GenericAccess.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.AppearanceCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.DeviceNameCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.PeripheralPrefConnParametersCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.PeripheralPrivacyFlagCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ReconnectionAddressCharacteristicImpl;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.AppearanceCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.DeviceNameCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.PeripheralPrefConnParametersCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.PeripheralPrivacyFlagCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ReconnectionAddressCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.service.GenericAccess;

/**
 * Implementation of the GenericAccess service.
 */
public class GenericAccessImpl extends BaseService implements GenericAccess {

	/**
	 * The keys run consecutively from 2A00 to 2A04. Each must equal the string the constructor
	 * later passes to getCharacteristic for the matching interface. Only the class name, from
	 * Class.getName(), is stored.
	 */
	protected void registerCustomCharacteristics() {
		gattCharacteristicImpl.put("2A00",
				DeviceNameCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A01",
				AppearanceCharacteristicImpl.class.getName());

		gattCharacteristicImpl
				.put("2A02",
						PeripheralPrivacyFlagCharacteristicImpl.class.getName());

		gattCharacteristicImpl
				.put("2A03",
						ReconnectionAddressCharacteristicImpl.class.getName());

		gattCharacteristicImpl
				.put("2A04",
						PeripheralPrefConnParametersCharacteristicImpl.class
								.getName());
	}

	/**
	 * Each field is set once by the constructor and never reassigned. The null initializers run
	 * after super(service) returns, so only the constructor's assignments count.
	 */
	private DeviceNameCharacteristic deviceName = null;
	private AppearanceCharacteristic appearance = null;
	private PeripheralPrivacyFlagCharacteristic peripheralPrivacyFlag = null;
	private ReconnectionAddressCharacteristic reconnectionAddress = null;
	private PeripheralPrefConnParametersCharacteristic peripheralPrefConnParameters = null;

	/**
	 * Java runs super(service) before anything else here. A null lookup result passes its cast and
	 * leaves the field null. An object not implementing the target interface makes the cast throw
	 * ClassCastException.
	 */
	public GenericAccessImpl(GattService service) {
		super(service);

		deviceName = (DeviceNameCharacteristic) getCharacteristic("2A00");
		appearance = (AppearanceCharacteristic) getCharacteristic("2A01");

		peripheralPrivacyFlag = (PeripheralPrivacyFlagCharacteristic) getCharacteristic("2A02");

		reconnectionAddress = (ReconnectionAddressCharacteristic) getCharacteristic("2A03");

		peripheralPrefConnParameters = (PeripheralPrefConnParametersCharacteristic) getCharacteristic("2A04");
	}

	/**
	 * Returns the Device Name characteristic.
	 * 
	 * @return the characteristic.
	 */
	public DeviceNameCharacteristic getDeviceNameCharacteristic() {
		return deviceName;
	}

	/**
	 * Returns the Appearance characteristic.
	 * 
	 * @return the characteristic.
	 */
	public AppearanceCharacteristic getAppearanceCharacteristic() {
		return appearance;
	}

	/**
	 * Returns the Peripheral Privacy Flag characteristic.
	 * 
	 * @return the characteristic.
	 */
	public PeripheralPrivacyFlagCharacteristic getPeripheralPrivacyFlagCharacteristic() {
		return peripheralPrivacyFlag;
	}

	/**
	 * Returns the Reconnection Address characteristic.
	 * 
	 * @return the characteristic.
	 */
	public ReconnectionAddressCharacteristic getReconnectionAddressCharacteristic() {
		return reconnectionAddress;
	}

	/**
	 * Returns the Peripheral Preferred Connection Parameters characteristic.
	 * 
	 * @return the characteristic.
	 */
	public PeripheralPrefConnParametersCharacteristic getPeripheralPreferredConnectionParametersCharacteristic() {
		return peripheralPrefConnParameters;
	}

	/**
	 * Returns a fixed name matching the implemented interface, independent of the wrapped service.
	 */
	protected String getClassName() {
		return "GenericAccess";
	}

}
