package com.welvera.domovea.devices.objects;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.Map;

/**
 * Class for association between a device class and its prefix and available if method name
 */
public class DeviceClassWithPrefix {
	private Class<?> deviceClass;
	private String prefix;
	private String availableIfMethodName;
	private Map<String, String> parameters;
	
	/**
	 * Empty constructor
	 */
	public DeviceClassWithPrefix() {
		// Each shorter constructor passes null for every omitted argument, down to the complete
		// one.
		this(null);
	}
	
	/**
	 * Single parameter constructor
	 * 
	 * @param deviceClass Device class
	 */
	public DeviceClassWithPrefix(Class<?> deviceClass) {
		this(deviceClass, null);
	}
	
	/**
	 * Constructor with device class and prefix
	 * 
	 * @param deviceClass Device class
	 * @param prefix Device class prefix
	 */
	public DeviceClassWithPrefix(Class<?> deviceClass, String prefix) {
		this(deviceClass, prefix, null);
	}
	
	/**
	 * Constructor with device class, prefix and availableIf
	 * 
	 * @param deviceClass Device class
	 * @param prefix Device class prefix
	 * @param availableIf Device class availableIf
	 */
	public DeviceClassWithPrefix(Class<?> deviceClass, String prefix, String availableIf) {
		this(deviceClass, prefix, availableIf, null);
	}
	
	/**
	 * Complete constructor
	 * 
	 * @param deviceClass Device class
	 * @param prefix Device class prefix
	 * @param availableIf Device class availableIf
	 * @param parameters Key / Value device parameters
	 */
	public DeviceClassWithPrefix(Class<?> deviceClass, String prefix, String availableIf, Map<String, String> parameters) {
		this.deviceClass = deviceClass;
		this.prefix = prefix;
		this.availableIfMethodName = availableIf;
		// Parameters are held as a copy; a null map is passed on to ObjectUtils.clone as is.
		this.parameters = ObjectUtils.clone(parameters);
	}
	
	public Class<?> getDeviceClass() {
		return this.deviceClass;
	}
	
	/**
	 * Plain setters store class, prefix and method name as given, with no null check, unlike
	 * setParameters which copies.
	 */
	public void setDeviceClass(Class<?> deviceClass) {
		this.deviceClass = deviceClass;
	}	
	
	public String getPrefix() {
		return this.prefix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public String getAvailableIfMethodName() {
		return this.availableIfMethodName;
	}
	
	public void setAvailableIfMethodName(String availableIf) {
		this.availableIfMethodName = availableIf;
	}
	
	public Map<String, String> getParameters() {
		// Hands out a copy, so callers cannot change the stored parameters through the result.
		return ObjectUtils.clone(this.parameters);
	}
	
	public void setParameters(Map<String, String> parameters) {
		this.parameters = ObjectUtils.clone(parameters);
	}
}
