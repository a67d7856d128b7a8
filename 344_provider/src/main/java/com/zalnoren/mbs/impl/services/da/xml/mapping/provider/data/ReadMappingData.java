/*
 * EventMappingData subtype that adds no state; only the type distinguishes read mappings.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

public class ReadMappingData extends EventMappingData
{
	public ReadMappingData( Property sourceProperty, Property targetProperty )
	{
		super( sourceProperty, targetProperty );
	}

}
