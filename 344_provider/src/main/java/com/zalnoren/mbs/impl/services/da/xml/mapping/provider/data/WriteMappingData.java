/*
 * Extends the source-to-target property pair with a SourceOperation, set once in the constructor
 * and exposed by a getter.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

public class WriteMappingData extends EventMappingData
{
	private SourceOperation	sourceOperation;

	public WriteMappingData( Property sourceProperty, Property targetProperty, SourceOperation sourceOperation )
	{
		super( sourceProperty, targetProperty );
		this.sourceOperation = sourceOperation;
	}

	public SourceOperation getSourceOperation()
	{
		return sourceOperation;
	}
}
