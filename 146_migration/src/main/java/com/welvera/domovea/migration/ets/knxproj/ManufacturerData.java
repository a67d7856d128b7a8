/*
 * JAXB binding for a container of repeated Manufacturer elements, whose list is returned through
 * ObjectUtils.clone.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class ManufacturerData {
	@XmlElement(name="Manufacturer")
	private List<Manufacturer>  manufacturers;

	public List<Manufacturer> getManufacturers() {
		return ObjectUtils.clone(manufacturers);
	}

}
