package com.zalnoren.mbs.services.da.rest.dm.devices;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Representation of a device error: its code and message, nested in a device.
 */
@XmlType(name = "deviceError")
public class DeviceErrorDescription {
	private int code;
	private String message;

	/**
	 * Required, and an int is never null, so a code is always written: 0 when it was never set.
	 */
	@XmlElement(name = DeviceResourceFields.ERROR_CODE, required = true)
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Optional; a null message is left out of the output.
	 */
	@XmlElement(name = DeviceResourceFields.ERROR_MESSAGE, required = false)
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
