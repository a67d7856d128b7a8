package com.welvera.domovea.mapping.v1.device.jaxb;

import com.welvera.domovea.mapping.v1.ItemLocalizationMapping;
import com.welvera.domovea.mapping.v1.device.DeviceDatapointMapping;
import com.welvera.domovea.mapping.v1.device.DeviceDefaultDatapoint;
import com.welvera.domovea.mapping.v1.device.DeviceDefaultParameter;
import com.welvera.domovea.mapping.v1.device.DeviceMapping;
import com.welvera.domovea.mapping.v1.device.DeviceParameterMapping;
import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

/**
 * Device mapping built from the parsed wrappers rather than unmarshalled directly. Lists are
 * cloned on the way in and on the way out, so callers neither share nor change its state.
 */
public class JAXBDeviceMapping implements DeviceMapping {

	/** The v1 id. */
	private String v1;
	
	/** The v2 id. */
	private String v2;
	
	/** The usage. */
	private String usage;
	
	/** The datapoints mapping. */
	private List<DeviceDatapointMapping> datapointsMapping;
	
	/** The parameters mapping. */
	private List<DeviceParameterMapping> parametersMapping;
	
	/** The default parameters. */
	private List<DeviceDefaultParameter> defaultParameters;
	
	/** The default datapoints. */
	private List<DeviceDefaultDatapoint> defaultDatapoints;
	
	/** The localizations mapping. */
	private List<ItemLocalizationMapping> localizationsMapping;
	
	/**
	 * Constructor.
	 * 
	 * @param v1 The v1 id.
	 * @param v2 The v2 id.
	 * @param usage The usage.
	 * @param datapoints The device datapoints.
	 * @param parametersWrapper The parameter wrapper containing the device parameters and default parameters/datapoints.
	 * @param localizationsMapping The localizations mapping.
	 */
	public JAXBDeviceMapping(String v1, String v2, String usage, List<DeviceDatapointMapping> datapoints, DeviceParametersWrapperMapping parametersWrapper, List<ItemLocalizationMapping> localizationsMapping) {
		this.v1 = v1;
		this.v2 = v2;
		this.usage = usage;
		
		// Cloned so later changes to the caller's list do not reach this mapping.
		datapointsMapping = ObjectUtils.clone(datapoints);
		
		// With no parameter wrapper, the parameter, default parameter and default datapoint lists
		// stay null, and their getters pass that through the clone calls.
		if(parametersWrapper != null) {
			// The wrapper getters already return fresh lists; the clone keeps the same copy rule
			// as the other fields.
			parametersMapping = ObjectUtils.clone(parametersWrapper.getDeviceParametersMapping());
			defaultParameters = ObjectUtils.clone(parametersWrapper.getDeviceDefaultParameters());
			defaultDatapoints = ObjectUtils.clone(parametersWrapper.getDeviceDefaultDatapoints());
		}
		
		// Cloned for the same reason as the datapoints.
		this.localizationsMapping = ObjectUtils.clone(localizationsMapping);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getV1Id() {
		return v1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getV2Id() {
		return v2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUsage() {
		return usage;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DeviceDatapointMapping> getDeviceDatapointsMapping() {
		// A copy is returned so callers cannot change the list held here.
		return ObjectUtils.clone(datapointsMapping);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DeviceParameterMapping> getDeviceParametersMapping() {
		// Null when the constructor got no parameter wrapper.
		return ObjectUtils.clone(parametersMapping);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DeviceDefaultParameter> getDeviceDefaultParameters() {
		return ObjectUtils.clone(defaultParameters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<DeviceDefaultDatapoint> getDeviceDefaultDatapoints() {
		return ObjectUtils.clone(defaultDatapoints);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ItemLocalizationMapping> getDeviceLocalizationsMapping() {
		return ObjectUtils.clone(localizationsMapping);
	}
}
