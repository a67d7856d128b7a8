/*
 * Selects the mapping configurations that apply to a device being added. The SPI name, vendor,
 * version, type, properties, tags and attributes of the add operation are packed into a
 * MappingDeviceProperties, and each configuration's OSGi filter is tested against it.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Filter;

public final class MappingConfigMatcher
{	
	private MappingConfigMatcher()
	{}

	public static List<MappingConfig> getMatchedConfiguration(List<MappingConfig> configs, OperationAddSpi operationAddSpi)
	{
		String spi = operationAddSpi.getSpiName();
		String spiVendor = operationAddSpi.getSpiVendor();
		String spiVersion = operationAddSpi.getSpiVersion();
		String spiType = operationAddSpi.getSpiType();
		DAPropertyArray<String> spiProperties = operationAddSpi.getSpiProperties();
		Set<String> spiTags = operationAddSpi.getSpiTags();
		DAPropertyArray<Object> spiAttributes = operationAddSpi.getSpiAttributes();
		
		MappingDeviceProperties matchProperties = new MappingDeviceProperties(spi,
				spiVendor, spiVersion, spiType, spiProperties, spiTags, spiAttributes);
		
		// Sized to the input so no resizing occurs; input order is kept, and an empty input yields
		// an empty list.
		List<MappingConfig> matchedMappingConfigs = new ArrayList<MappingConfig>(configs.size());
		for(MappingConfig mappingConfig : configs)
		{
			if(isMappingConfigMatched(mappingConfig, matchProperties))
			{
				matchedMappingConfigs.add(mappingConfig);
			}
		}
		
		return matchedMappingConfigs;
	}
	
	private static boolean isMappingConfigMatched(MappingConfig defaultMappingConfig, MappingDeviceProperties matchProperties)
	{
		Filter filter = defaultMappingConfig.getFilter();
		// A configuration without a filter matches every device; otherwise matchCase compares
		// attribute names case-sensitively.
		return filter == null ? true : filter.matchCase(matchProperties);
	}
}
