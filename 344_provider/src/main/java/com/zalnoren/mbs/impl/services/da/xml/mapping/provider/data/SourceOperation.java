/*
 * Name of a source operation plus its parameter values, kept in the list given to the constructor;
 * toString prints both.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data;

import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.Value;

import java.util.List;

public class SourceOperation
{
	private String			name;
	private List<Value<?>>	params;

	public SourceOperation( String name, List<Value<?>> sourceParams )
	{
		this.name = name;
		this.params = sourceParams;
	}

	public String getName()
	{
		return name;
	}

	public List<Value<?>> getParams()
	{
		return params;
	}

	@Override
	public String toString()
	{
		return "SourceOperation -> name:" + name + ", params: " + params;
	}
}
