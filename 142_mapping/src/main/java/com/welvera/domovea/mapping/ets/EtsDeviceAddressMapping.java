/*
 * Binds one EtsDeviceAddressMapping element: a required device type and creation name, an optional
 * When condition, any DeviceParameter children and EtsAddressMapping children marked required.
 * Both lists are returned through ObjectUtils.clone, while the When object is returned as is.
 */
package com.welvera.domovea.mapping.ets;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class EtsDeviceAddressMapping {

	@XmlAttribute(name = "deviceType", required = true)
	private String deviceType;

	@XmlAttribute(name = "creationName", required = true)
	private String creationName;

	/**
	 * Null when the element has no When child, so callers must check before reading the condition.
	 */
	@XmlElement(name = "When")
	private When when;

	@XmlElement(name = "DeviceParameter")
	private List<DeviceParameter> deviceParameters;

	@XmlElement(name = "EtsAddressMapping", required = true)
	private List<EtsAddressMapping> etsAddressMappings;

	public String getDeviceType() {
		return deviceType;
	}

	public String getCreationName() {
		return creationName;
	}

	public When getWhen() {
		return when;
	}

	public List<DeviceParameter> getDeviceParameters() {
		return ObjectUtils.clone(this.deviceParameters);
	}

	public List<EtsAddressMapping> getEtsAddressMappings() {
		return ObjectUtils.clone(this.etsAddressMappings);
	}

}
