/*
 * Holds a mapping identifier, its string key-value configuration and the source device class
 * object it applies to; all three are set once in the constructor and only read after that.
 */
package com.zalnoren.mbs.impl.services.da.internal.mapping;

import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;

import java.util.Map;

public class MappingDCOSpiDataInternal {

	private String mappingUID;

	private Map<String,String> mappingConfig;
	
	private DeviceClassObjectSpiInternal sourceDCOSpiInternal;
	
	public MappingDCOSpiDataInternal(String mappingUID, Map<String,String> mappingConfig, DeviceClassObjectSpiInternal sourceDCOSpiInternal) {
		this.mappingUID = mappingUID;
		// The configuration map is kept by reference, so later edits by the caller show through
		// getMappingConfig.
		this.mappingConfig = mappingConfig;
		this.sourceDCOSpiInternal = sourceDCOSpiInternal;
	}
	
	public String getMappingUID() {
		return this.mappingUID;
	}
	
	public Map<String,String>  getMappingConfig() {
		return this.mappingConfig;
	}

	public DeviceClassObjectSpiInternal getSourceDeviceClassObjectSpiInternal() {
		return this.sourceDCOSpiInternal;
	}
}
