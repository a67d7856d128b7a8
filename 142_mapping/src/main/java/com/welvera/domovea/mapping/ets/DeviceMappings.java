package com.welvera.domovea.mapping.ets;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DeviceMappings")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DeviceMappings {

	/**
	 * Held as a private copy; the getter and setter pass clones through ObjectUtils so callers
	 * never share this list.
	 */
	private List<EtsDeviceMapping> etsDeviceMappings;

	@XmlElementWrapper(name = "EtsDeviceMappings")
	@XmlElement(name = "EtsDeviceMapping")
	public List<EtsDeviceMapping> getEtsDeviceMappings() {
		// Property access means JAXB also goes through this getter when marshalling, so it sees
		// the clone, not the field.
		return ObjectUtils.clone(this.etsDeviceMappings);
	}

	public void setEtsDeviceMappings(List<EtsDeviceMapping> etsDeviceMappings) {
		this.etsDeviceMappings = ObjectUtils.clone(etsDeviceMappings);
	}

}
