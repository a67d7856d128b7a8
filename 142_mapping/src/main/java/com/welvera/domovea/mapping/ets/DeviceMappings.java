package com.welvera.domovea.mapping.ets;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DeviceMappings")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceMappings {

	/**
	 * Held as a private copy; the getter and setter pass clones through ObjectUtils so callers
	 * never share this list.
	 */
	@XmlElementWrapper(name = "EtsDeviceMappings")
	@XmlElement(name = "EtsDeviceMapping")
	private List<EtsDeviceMapping> etsDeviceMappings;

	public List<EtsDeviceMapping> getEtsDeviceMappings() {
		// Field access means JAXB reads and fills the field directly, so it never goes through
		// this getter or sees the clone.
		return ObjectUtils.clone(this.etsDeviceMappings);
	}

	public void setEtsDeviceMappings(List<EtsDeviceMapping> etsDeviceMappings) {
		this.etsDeviceMappings = ObjectUtils.clone(etsDeviceMappings);
	}

}
