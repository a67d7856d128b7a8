package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.pellatec.ver10.device.wsdl.GetDeviceInformationResponse;

/**
 * Data structure holding ONVIF device identification information.
 */
public class DeviceInfo {
	/**
	 * Device manufacturer
	 */
	private String manufacturer;
	/**
	 * Device model
	 */
	private String model;
	/**
	 * Device serial number
	 */
	private String serialNumber;
	/**
	 * Hardware id
	 */
	private String hardwareId;
	/**
	 * Firmware version
	 */
	private String firmwareVersion;
	
	/**
	 * Converts a GetDeviceInformationResponse object to DeviceInfo object
	 * @param soapDeviceInformation will be converted
	 * @return DeviceInfo object having the same values
	 */
	public static DeviceInfo fromSoap(GetDeviceInformationResponse soapDeviceInformation) {
		// Copies each field as it stands, so fields the response leaves null stay null.
		DeviceInfo info = new DeviceInfo();
		info.manufacturer = soapDeviceInformation.getManufacturer();
		info.model = soapDeviceInformation.getModel();
		info.serialNumber = soapDeviceInformation.getSerialNumber();
		info.hardwareId = soapDeviceInformation.getHardwareId();
		info.firmwareVersion = soapDeviceInformation.getFirmwareVersion();
		return info;
	}
	
	/**
	 * Gets the device manufacturer
	 * @return device manufacturer
	 */
	public String getManufacturer() {
		return manufacturer;
	}
	
	/**
	 * Gets the device model
	 * @return device model
	 */
	public String getModel() {
		return model;
	}
	
	/**
	 * Gets the device serial number
	 * @return device serial number
	 */
	public String getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * Gets the hardware id
	 * @return hardware id
	 */
	public String getHardwareId() {
		return hardwareId;
	}

	/**
	 * Gets the firmware version
	 * @return firmware version
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	/**
	 * Writes the fields in a fixed order that readObject must read back identically.
	 */
	public void writeObject(OutputStream oStream) throws IOException {
		PDataStream.writeUTF(this.manufacturer, oStream);
		PDataStream.writeUTF(this.model, oStream);
		PDataStream.writeUTF(this.serialNumber, oStream);
		PDataStream.writeUTF(this.hardwareId, oStream);
		PDataStream.writeUTF(this.firmwareVersion, oStream);
	}
	
	/**
	 * Reads the fields in the order writeObject writes them. The databaseVersion argument does not
	 * change the layout.
	 */
	public void readObject(InputStream iStream, int databaseVersion) throws IOException {
		this.manufacturer = PDataStream.readUTF(iStream);
		this.model = PDataStream.readUTF(iStream);
		this.serialNumber = PDataStream.readUTF(iStream);
		this.hardwareId = PDataStream.readUTF(iStream);
		this.firmwareVersion = PDataStream.readUTF(iStream);
	}
	
	@Override
	public String toString() {
		// Missing fields are appended as the text "null".
		StringBuilder sb = new StringBuilder("ONVIF DeviceInfo");
		sb.append(" manufacturer=").append(this.manufacturer);
		sb.append(", model=").append(this.model);
		sb.append(", serialNumber=").append(this.serialNumber);
		sb.append(", hardwareId=").append(this.hardwareId);
		sb.append(", firmwareVersion=").append(this.firmwareVersion);
		return sb.toString();
	}
}
