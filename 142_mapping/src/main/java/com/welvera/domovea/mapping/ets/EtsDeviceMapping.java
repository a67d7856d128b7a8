/*
 * Groups EtsDeviceAddressMapping entries under an EtsDeviceAddressMappings wrapper element.
 * MappingService.getEtsDeviceMapping returns one of these for a product id, and DeviceMappings
 * holds a list of them.
 */
package com.welvera.domovea.mapping.ets;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "EtsDeviceMapping")
public class EtsDeviceMapping {

	@XmlElementWrapper(name = "EtsDeviceAddressMappings")
	@XmlElement(name = "EtsDeviceAddressMapping", required = true)
	private List<EtsDeviceAddressMapping> etsDeviceAddressMappings;

	public List<EtsDeviceAddressMapping> getEtsDeviceAddressMappings() {
		return ObjectUtils.clone(this.etsDeviceAddressMappings);
	}

}
