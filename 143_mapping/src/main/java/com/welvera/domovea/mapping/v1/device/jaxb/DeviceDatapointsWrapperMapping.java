package com.welvera.domovea.mapping.v1.device.jaxb;

import com.welvera.domovea.mapping.v1.device.DeviceDatapointMapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Wrapper between datapoints and device.
 */
public class DeviceDatapointsWrapperMapping extends AbstractV1ToV2Mapping {

	/** The list of datapoints. */
	@XmlElement(name = "datapoint")
	private List<JAXBDeviceDatapointMapping> datapoints;
	
	/**
	 * Get the list of device datapoints mapping.
	 * 
	 * @return The list of device datapoints mapping.
	 */
	public List<DeviceDatapointMapping> getDeviceDatapointsMapping() {
		// An absent datapoint element leaves the field null, so an empty list is returned instead.
		// Each call returns a new list, so callers can change it without touching this wrapper.
		return datapoints != null ? new ArrayList<DeviceDatapointMapping>(datapoints) : new ArrayList<DeviceDatapointMapping>();
	}
}
