/*
 * Exposes the device-information characteristics of a wrapped GattService as typed objects.
 * registerCustomCharacteristics fills the inherited gattCharacteristicImpl map with short UUID
 * strings, each paired with the fully qualified name of an implementation class. The constructor
 * then passes the same strings to the inherited getCharacteristic, casts each result to its
 * interface and keeps it in a private field. The getters hand back those fields without any
 * further lookup, so each key is looked up once per instance. getClassName supplies the fixed name
 * DeviceInformation.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.service;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.FirmwareRevisionStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.HardwareRevisionStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ManufacturerNameStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.ModelNumberStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.PnPIDCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.RegulatoryCertificationDataListCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.SerialNumberStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.SoftwareRevisionStringCharacteristicImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic.SystemIDCharacteristicImpl;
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
import com.zalnoren.mbs.services.btle.gatt.service.DeviceInformation;

/**
 * Implementation of the DeviceInformation service.
 */
public class DeviceInformationImpl extends BaseService implements
		DeviceInformation {

	/**
	 * Stores class names taken from Class.getName(), not instances, keyed by four-hex-digit
	 * strings. The constructor looks up exactly these nine keys, so a key renamed here must be
	 * renamed there too. The object found under each key is expected to implement the interface
	 * the constructor casts it to.
	 */
	protected void registerCustomCharacteristics() {
		gattCharacteristicImpl.put("2A29",
				ManufacturerNameStringCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A24",
				ModelNumberStringCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A25",
				SerialNumberStringCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A27",
				HardwareRevisionStringCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A26",
				FirmwareRevisionStringCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A28",
				SoftwareRevisionStringCharacteristicImpl.class.getName());

		gattCharacteristicImpl.put("2A23",
				SystemIDCharacteristicImpl.class.getName());

		// The key is spelled in upper-case hex like the others, and the constructor uses the
		// identical string "2A2A" for its lookup.
		gattCharacteristicImpl.put("2A2A",
				RegulatoryCertificationDataListCharacteristicImpl.class.getName());
		
		gattCharacteristicImpl.put("2A50",
				PnPIDCharacteristicImpl.class.getName());
	}

	/**
	 * Each field is assigned only in the constructor and never reassigned. Java runs these null
	 * initializers after super(service) returns and before the lookups, so the fields hold only
	 * what the constructor body assigns.
	 */
	private ManufacturerNameStringCharacteristic manufacturerNameString = null;
	private ModelNumberStringCharacteristic modelNumberString = null;
	private SerialNumberStringCharacteristic serialNumberString = null;
	private HardwareRevisionStringCharacteristic hardwareRevisionString = null;
	private FirmwareRevisionStringCharacteristic firmwareRevisionString = null;
	private SoftwareRevisionStringCharacteristic softwareRevisionString = null;
	private SystemIDCharacteristic systemID = null;
	private RegulatoryCertificationDataListCharacteristic regCertDataList = null;
	private PnPIDCharacteristic pnpID = null;

	/**
	 * Java requires super(service) to run first; only then do the nine lookups run. A null result
	 * passes its cast and leaves that field null. An object that does not implement the target
	 * interface makes the cast throw ClassCastException.
	 */
	public DeviceInformationImpl(GattService service) {
		super(service);

		// Each key matches the one registered above for the same characteristic; for example, 2A29
		// is paired there with ManufacturerNameStringCharacteristicImpl and cast here to
		// ManufacturerNameStringCharacteristic.
		manufacturerNameString = (ManufacturerNameStringCharacteristic) getCharacteristic("2A29");
		modelNumberString = (ModelNumberStringCharacteristic) getCharacteristic("2A24");
		serialNumberString = (SerialNumberStringCharacteristic) getCharacteristic("2A25");
		hardwareRevisionString = (HardwareRevisionStringCharacteristic) getCharacteristic("2A27");
		firmwareRevisionString = (FirmwareRevisionStringCharacteristic) getCharacteristic("2A26");
		softwareRevisionString = (SoftwareRevisionStringCharacteristic) getCharacteristic("2A28");
		systemID = (SystemIDCharacteristic) getCharacteristic("2A23");
		regCertDataList = (RegulatoryCertificationDataListCharacteristic) getCharacteristic("2A2A");
		pnpID = (PnPIDCharacteristic) getCharacteristic("2A50");
	}

	/**
	 * Returns the Manufacturer Name String characteristic.
	 * 
	 * @return the characteristic.
	 */
	public ManufacturerNameStringCharacteristic getManufacturerNameStringCharacteristic() {
		return manufacturerNameString;
	}

	/**
	 * Returns the Model Number String characteristic.
	 * 
	 * @return the characteristic.
	 */
	public ModelNumberStringCharacteristic getModelNumberStringCharacteristic() {
		return modelNumberString;
	}

	/**
	 * Returns the Serial Number String characteristic.
	 * 
	 * @return the characteristic.
	 */
	public SerialNumberStringCharacteristic getSerialNumberStringCharacteristic() {
		return serialNumberString;
	}

	/**
	 * Returns the Hardware Revision String characteristic.
	 * 
	 * @return the characteristic.
	 */
	public HardwareRevisionStringCharacteristic getHardwareRevisionStringCharacteristic() {
		return hardwareRevisionString;
	}

	/**
	 * Returns the Firmware Revision String characteristic.
	 * 
	 * @return the characteristic.
	 */
	public FirmwareRevisionStringCharacteristic getFirmwareRevisionStringCharacteristic() {
		return firmwareRevisionString;
	}

	/**
	 * Returns the Software Revision String characteristic.
	 * 
	 * @return the characteristic.
	 */
	public SoftwareRevisionStringCharacteristic getSoftwareRevisionStringCharacteristic() {
		return softwareRevisionString;
	}

	/**
	 * Returns the System ID characteristic.
	 * 
	 * @return the characteristic.
	 */
	public SystemIDCharacteristic getSystemIDCharacteristic() {
		return systemID;
	}

	/**
	 * Returns the Regulatory Certification Data List characteristic.
	 * 
	 * @return the characteristic.
	 */
	public RegulatoryCertificationDataListCharacteristic getRegulatoryCertificationDataListCharacteristic() {
		return regCertDataList;
	}

	/**
	 * Returns the PnP ID characteristic captured by the constructor under key 2A50. It is null if
	 * that lookup returned null.
	 */
	public PnPIDCharacteristic getPnPIDCharacteristic() {
		return pnpID;
	}

	/**
	 * Returns a fixed name equal to the implemented interface's name; the value does not depend on
	 * the wrapped service.
	 */
	protected String getClassName() {
		return "DeviceInformation";
	}

}
