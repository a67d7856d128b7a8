/*
 * EventMappingData subtype with no extra state; only its type marks a pair as a value mapping.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

public class ValueMapping extends EventMappingData
{
	public ValueMapping( Property sourceProperty, Property targetProperty )
	{
		super( sourceProperty, targetProperty );
	}
}
