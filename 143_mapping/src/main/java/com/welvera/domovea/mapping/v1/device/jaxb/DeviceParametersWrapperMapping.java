package com.welvera.domovea.mapping.v1.device.jaxb;

import com.welvera.domovea.mapping.v1.device.DeviceDefaultDatapoint;
import com.welvera.domovea.mapping.v1.device.DeviceDefaultParameter;
import com.welvera.domovea.mapping.v1.device.DeviceParameterMapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Wrapper between devices and parameters.
 */
public class DeviceParametersWrapperMapping extends AbstractV1ToV2Mapping {

	/** The list of parameters. */
	@XmlElement(name = "parameter")
	private List<JAXBDeviceParameterMapping> parameters;
	
	/** The default parameters. */
	@XmlElement(name = "defaultParameter")
	private List<JAXBDeviceDefaultParameter> defaultParameters;

	/** The default datapoints. */
	@XmlElement(name = "defaultDatapoint")
	private List<JAXBDeviceDefaultDatapoint> defaultDatapoints;
	
	/**
	 * Get the device parameters mapping.
	 * 
	 * @return The device parameters mapping.
	 */
	public List<DeviceParameterMapping> getDeviceParametersMapping() {
		// Each getter here turns a missing element list into an empty list and returns a new list,
		// so callers never get null and cannot change the parsed lists.
		return parameters != null ? new ArrayList<DeviceParameterMapping>(parameters) : new ArrayList<DeviceParameterMapping>();
	}
	
	/**
	 * Get the default parameters.
	 * 
	 * @return The default parameters.
	 */
	public List<DeviceDefaultParameter> getDeviceDefaultParameters() {
		// Null when no "defaultParameter" element was read, which gives an empty result.
		return defaultParameters != null ? new ArrayList<DeviceDefaultParameter>(defaultParameters) : new ArrayList<DeviceDefaultParameter>();
	}
	
	/**
	 * Get the default datapoints.
	 * 
	 * @return The default datapoints.
	 */
	public List<DeviceDefaultDatapoint> getDeviceDefaultDatapoints() {
		// Null when no "defaultDatapoint" element was read, which gives an empty result.
		return defaultDatapoints != null ? new ArrayList<DeviceDefaultDatapoint>(defaultDatapoints) : new ArrayList<DeviceDefaultDatapoint>();
	}
}
