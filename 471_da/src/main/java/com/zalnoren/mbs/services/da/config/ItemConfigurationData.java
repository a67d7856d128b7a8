/*
 * Item-level counterpart of device data: a name, tags and keyed attributes, plus ordered lists of
 * property data and operation data entries.
 */
package com.zalnoren.mbs.services.da.config;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface ItemConfigurationData {
	
	public String getName();
	
	public Set<String> getTags();
	
	public Map<String, AttributeValue> getAttributes();
	
	public List<PropertyConfigurationData> getPropertyData();
	
	public List<OperationConfigurationData> getOperationData();

}
