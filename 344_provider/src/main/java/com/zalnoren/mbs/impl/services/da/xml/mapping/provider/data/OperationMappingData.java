/*
 * Record of one operation mapping: the target operation's name, the source operation to call, a
 * source property, a return script and a flag telling whether a value is returned. All fields are
 * set only in the constructor and have no setters.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

public class OperationMappingData
{
	private boolean				shouldReturn;

	private String				targetOperation;
	private ScriptData		returnScriptData;

	private Property					sourceProperty;

	private SourceOperation	sourceOperation;

	public OperationMappingData( String targetOperation, SourceOperation sourceOperation, Property sourceProperty,
			ScriptData returnScriptData, boolean shouldReturn )
	{
		this.targetOperation = targetOperation;
		this.sourceOperation = sourceOperation;
		this.sourceProperty = sourceProperty;
		this.returnScriptData = returnScriptData;
		this.shouldReturn = shouldReturn;
	}

	public String getTargetOperation()
	{
		return targetOperation;
	}

	public SourceOperation getSourceOperation()
	{
		return sourceOperation;
	}

	public Property getSourceProperty()
	{
		return sourceProperty;
	}

	public ScriptData getReturnScriptData()
	{
		return returnScriptData;
	}

	public boolean shouldReturn()
	{
		return shouldReturn;
	}
}
