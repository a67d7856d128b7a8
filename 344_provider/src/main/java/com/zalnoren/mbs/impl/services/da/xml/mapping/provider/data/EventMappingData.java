/*
 * Pairs a source property with a target property; ReadMappingData, ValueMapping and
 * WriteMappingData extend it and reuse the pair.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

public class EventMappingData {
	private Property		targetProperty;
	private Property		sourceProperty;

	public EventMappingData( Property sourceProperty, Property targetProperty )
	{
		this.targetProperty = targetProperty;
		this.sourceProperty = sourceProperty;
	}

	public Property getTargetProperty()
	{
		return targetProperty;
	}

	public Property getSourceProperty()
	{
		return sourceProperty;
	}
}
