/*
 * One parsed mapping definition: its identity and endpoints in a MappingInfo, plus property
 * mappings, operation mappings, default properties and script language names. The UID, source info
 * and target info getters delegate to that MappingInfo. MappingBundleManager keys these objects by
 * getUID when it adds them to or removes them from the provider.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

import com.zalnoren.mbs.impl.services.da.mapping.MappingInfo;
import com.zalnoren.mbs.impl.services.da.mapping.MappingSourceInfo;
import com.zalnoren.mbs.impl.services.da.mapping.MappingTargetInfo;

import java.util.List;

public class XMLMappingData
{
	private MappingInfo					mappingInfo;

	private List<PropertyMapping>			propertyMappings;
	
	private List<OperationMappingData>	operationMappings;
	
	private List<Property>				defaults;
	private List<String>				scriptLanguages; 

	public XMLMappingData( String uid, MappingSourceInfo sourceInfo, MappingTargetInfo targetInfo,
						   List<PropertyMapping> propertyMappings, List<OperationMappingData> operationMappings, List<Property> defaults,
						   List<String> scriptLanguages )
	{
		// uid, sourceInfo and targetInfo are wrapped once here; the lists are stored as passed,
		// without copying.
		mappingInfo = new MappingInfo( uid, sourceInfo, targetInfo );

		this.propertyMappings = propertyMappings;
		this.operationMappings = operationMappings;
		
		this.defaults = defaults;
		
		this.scriptLanguages = scriptLanguages;
	}

	public String getUID()
	{
		return mappingInfo.getUID();
	}

	public MappingSourceInfo getMappingSourceInfo()
	{
		return mappingInfo.getMappingSourceInfo();
	}

	public MappingTargetInfo getMappingTargetInfo()
	{
		return mappingInfo.getMappingTargetInfo();
	}

	public MappingInfo getMappingInfo()
	{
		return mappingInfo;
	}

	public List<PropertyMapping> getPropertyMappings()
	{
		return propertyMappings;
	}

	public List<OperationMappingData> getOperationMappings()
	{
		return operationMappings;
	}

	public List<Property> getDefaults()
	{
		return defaults;
	}
	
	public List<String> getScriptLanguages()
	{
		return scriptLanguages;
	}
}
