/*
 * Pairs a MappingConfigurator with the integer service ranking passed to the constructor; both are
 * read back unchanged through the getters.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.config.MappingConfigurator;

public class MappingConfiguratorInfo
{
	private int							serviceRanking;
	private MappingConfigurator			mappingConfigurator;
	
	public MappingConfiguratorInfo(MappingConfigurator defaultMappingConfigurator, int serviceRanking)
	{
		this.serviceRanking = serviceRanking;
		this.mappingConfigurator = defaultMappingConfigurator;
	}

	public int getServiceRanking()
	{
		return serviceRanking;
	}
	
	public MappingConfigurator getDefaultMappingConfigurator()
	{
		return mappingConfigurator;
	}
}
