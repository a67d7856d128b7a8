package com.zalnoren.mbs.services.btle.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.type.RegCertDataList;

/**
 * The GATT characteristic Regulatory Certification Data List Characteristic, as its provider offers it.
 */
public interface RegulatoryCertificationDataListCharacteristic extends GattCharacteristic {

	/**
	 * Reads the whole certification data list from the device; a failed read throws GattException.
	 */
	RegCertDataList getDataList() throws GattException;
}
