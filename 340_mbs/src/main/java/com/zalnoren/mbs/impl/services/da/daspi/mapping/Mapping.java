/*
 * Fixed triple linking a mapping target, its mapping source and the MappingProvider serving them;
 * the constructor takes target before source, the opposite of the field order, so callers must
 * pass arguments in that order.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingProvider;

public class Mapping
{
	// mapping
	private MappingSourceImpl		mappingSourceImpl;
	private MappingTargetImpl		mappingTargetImpl;
	private MappingProvider			mappingProvider;
	
	public Mapping(MappingTargetImpl mappingTargetImpl, MappingSourceImpl mappingSourceImpl, MappingProvider mappingProvider)
	{
		this.mappingSourceImpl = mappingSourceImpl;
		this.mappingTargetImpl = mappingTargetImpl;
		this.mappingProvider = mappingProvider;
	}

	public MappingSourceImpl getMappingSourceImpl()
	{
		return mappingSourceImpl;
	}
	

	public MappingTargetImpl getMappingTargetImpl()
	{
		return mappingTargetImpl;
	}

	public MappingProvider getMappingProvider()
	{
		return mappingProvider;
	}
}
