/*
 * Holds a device configuration's name, its set of tags and its attributes keyed by string name.
 */
package com.zalnoren.mbs.services.da.config;

import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface DeviceConfigurationData {
	
	public String getName();
	
	public Set<String> getTags();
	
	public Map<String, AttributeValue> getAttributes();

}
