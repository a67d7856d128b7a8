package com.welvera.domovea.mapping.v1.device.jaxb;

import com.welvera.domovea.mapping.v1.device.DeviceOperationMapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Wrapper between devices and operations.
 */
public class DeviceOperationsWrapperMapping extends AbstractV1ToV2Mapping {

	/** The list of operations. */
	@XmlElement(name = "operation")
	private List<JAXBDeviceOperationMapping> operations;
	
	/**
	 * Get the device operation mapping.
	 * 
	 * @return The device operation mapping.
	 */
	public List<DeviceOperationMapping> getDeviceOperationsMapping() {
		// Operations never given in the XML give an empty list, not null. The returned list is new
		// on each call, so adding or removing entries leaves the parsed data unchanged.
		return operations != null ? new ArrayList<DeviceOperationMapping>(operations) : new ArrayList<DeviceOperationMapping>();
	}
}
