/*
 * Wraps a MappingProvider so it can be passed on as a MappingProviderInternal; getMappingProvider
 * returns the wrapped instance typed as Object, so callers cast it back.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingProviderInternal;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingProvider;

public class MappingProviderImpl implements MappingProviderInternal
{
	private MappingProvider		mappingProvider;
	
	public MappingProviderImpl(MappingProvider mappingProvider)
	{
		this.mappingProvider = mappingProvider;
	}

	@Override
	public Object getMappingProvider()
	{
		return this.mappingProvider;
	}
}
