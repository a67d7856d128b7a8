/*
 * Gathers nine device information characteristics behind plain getters that declare no checked
 * exception. Each returned characteristic has a single read method that may throw GattException
 * and no setter. Six of these reads return a String; the others return SystemID, RegCertDataList
 * and PnPID.
 */
package com.zalnoren.mbs.services.btle.gatt.service;

import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.characteristic.FirmwareRevisionStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.HardwareRevisionStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ManufacturerNameStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ModelNumberStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.PnPIDCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.RegulatoryCertificationDataListCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SerialNumberStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SoftwareRevisionStringCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.characteristic.SystemIDCharacteristic;

/**
 * The GATT service Device Information, as its provider offers it.
 */
public interface DeviceInformation extends GattService {

	/**
	 * Read through getManufacturerName; the other string characteristics follow the same pattern
	 * with their own getter names.
	 */
	ManufacturerNameStringCharacteristic getManufacturerNameStringCharacteristic();

	ModelNumberStringCharacteristic getModelNumberStringCharacteristic();

	SerialNumberStringCharacteristic getSerialNumberStringCharacteristic();

	HardwareRevisionStringCharacteristic getHardwareRevisionStringCharacteristic();

	FirmwareRevisionStringCharacteristic getFirmwareRevisionStringCharacteristic();

	SoftwareRevisionStringCharacteristic getSoftwareRevisionStringCharacteristic();

	/**
	 * Its read returns a SystemID object rather than text.
	 */
	SystemIDCharacteristic getSystemIDCharacteristic();

	/**
	 * Its read method is getDataList, which returns a RegCertDataList.
	 */
	RegulatoryCertificationDataListCharacteristic getRegulatoryCertificationDataListCharacteristic();

	/**
	 * Its read method is getPnPID, which returns a PnPID value.
	 */
	PnPIDCharacteristic getPnPIDCharacteristic();
}
