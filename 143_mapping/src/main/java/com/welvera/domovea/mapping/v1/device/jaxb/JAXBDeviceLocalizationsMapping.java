package com.welvera.domovea.mapping.v1.device.jaxb;

import com.welvera.domovea.mapping.v1.ItemLocalizationMapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Wrapper between the device mapping and their localization.
 */
public class JAXBDeviceLocalizationsMapping extends AbstractV1ToV2Mapping {

	/** The list of localizations. */
	@XmlElement(name = "localization")
	private List<JAXBDeviceLocalizationMapping> localizations;
	
	/**
	 * Get the device localization mapping.
	 * 
	 * @return The device localization mapping.
	 */
	public List<ItemLocalizationMapping> getDeviceLocalizationsMapping() {
		// Returns an empty list when no "localization" element was read. Each call returns a new
		// list.
		return localizations != null ? new ArrayList<ItemLocalizationMapping>(localizations) : new ArrayList<>();
	}
	
}
