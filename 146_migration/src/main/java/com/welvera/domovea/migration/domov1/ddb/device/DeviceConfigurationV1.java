/*
 * JAXB binding for a "Configuration" document that carries two parameter lists, field bus
 * addresses and device parameters; the getters return the bound lists themselves.
 */
package com.welvera.domovea.migration.domov1.ddb.device;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Configuration")
public class DeviceConfigurationV1 {

	/**
	 * Both lists use the element name "Parameter", so only the enclosing wrapper element decides
	 * which list an entry joins.
	 */
	@XmlElementWrapper(name="FieldBusAddresses")
	@XmlElement(name="Parameter")
	private List<DeviceConfigurationParameterV1> fieldBusAddresses;

	@XmlElementWrapper(name="DeviceParameters")
	@XmlElement(name="Parameter")
	private List<DeviceConfigurationParameterV1> deviceParameters;

	public List<DeviceConfigurationParameterV1> getFieldBusAddresses() {
		return fieldBusAddresses;
	}

	public List<DeviceConfigurationParameterV1> getDeviceParameters() {
		return deviceParameters;
	}

}
