/*
 * Describes how one target property maps to a source property, with lists of value, event, read
 * and write mappings. hasSameValue is fixed at construction and is true only when all four lists
 * are empty.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

import java.util.List;

public class PropertyMapping
{
	/**
	 * Cached once by the constructor; adding to the lists afterwards does not update it.
	 */
	private boolean				sameValue_	= false;

	private String				targetProperty;
	private String				sourceProperty;

	private List<ValueMapping>				valueMappings;
	private List<EventMappingData>		eventMappings;
	private List<ReadMappingData>			readMappings;
	private List<WriteMappingData>		writeMappings;

	public PropertyMapping( String targetProperty, String sourceProperty, List<ValueMapping> valueMapping,
			List<EventMappingData> eventMappings, List<ReadMappingData> readMappings, List<WriteMappingData> writeMapping )
	{
		this.targetProperty = targetProperty;
		this.sourceProperty = sourceProperty;

		this.valueMappings = valueMapping;
		this.eventMappings = eventMappings;
		this.readMappings = readMappings;
		this.writeMappings = writeMapping;

		// All four lists must be non-null here, because isSameValue calls isEmpty on each. For
		// example, four empty lists give true, while a single ValueMapping in valueMappings gives
		// false.
		sameValue_ = isSameValue();
	}

	public String getTargetProperty()
	{
		return targetProperty;
	}

	public String getSourceProperty()
	{
		return sourceProperty;
	}

	public List<ValueMapping> getValueMapping()
	{
		return valueMappings;
	}

	public List<EventMappingData> getEventMappings()
	{
		return eventMappings;
	}

	public List<ReadMappingData> getReadMappings()
	{
		return readMappings;
	}

	public List<WriteMappingData> getWriteMappings()
	{
		return writeMappings;
	}

	public boolean hasSameValue()
	{
		return sameValue_;
	}

	public boolean hasValueMapping()
	{
		// Unlike isSameValue, this tolerates a null valueMappings list and returns false for it.
		return valueMappings != null && valueMappings.size() > 0;
	}

	private boolean isSameValue()
	{
		return valueMappings.isEmpty()
				&& eventMappings.isEmpty()
				&& readMappings.isEmpty()
				&& writeMappings.isEmpty();
	}

	@Override
	public String toString()
	{
		return "PropertyMapping -> targetProperty: " + targetProperty + ", sourceProperty: " + sourceProperty;
	}
}
