/*
 * Describes one named parameter condition: a value string and optional bit positions. The name is
 * resolved against the owning command when first needed. Only name, value and bit positions go to
 * the stream, in that order.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyEntryDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class DependencyEntryDescriptionImpl
	extends ZCLExternalizable
	implements DependencyEntryDescription
{
	private String name;
	private String value;
	private int[] bitsPositions;

	private final transient CommandDescriptionImpl command;
	
	private transient ParameterDescription dependencyParameter;
	
	DependencyEntryDescriptionImpl(CommandDescriptionImpl command)
	{
		this.command = command;
	}

	DependencyEntryDescriptionImpl(String name, CommandDescriptionImpl command)
	{
		this.name = name;
		this.command = command;
	}
	
	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
	
	void setValue(String value)
	{
		this.value = value;
	}

	public int[] getBitsPositions()
	{
		return bitsPositions;
	}
	
	void setBitsPositions(int[] bitsPositions)
	{
		this.bitsPositions = bitsPositions;
	}

	/**
	 * Looks the parameter up by name on the first call and caches it. A null result is not cached,
	 * so the lookup repeats on later calls.
	 */
	public ParameterDescription getDependencyParameter()
	{
		if (dependencyParameter == null)
		{
			dependencyParameter = command.findParameterDescription(name);
		}
		return dependencyParameter;
	}

	/**
	 * The field order here must stay in step with writeObject.
	 */
	public void readObject(InputStream is)
		throws Exception
	{
		name = PDataStream.readString(is);
		value = PDataStream.readString(is);
		bitsPositions = ZCLUtils.readIntArray(is);
	}

	public void writeObject(OutputStream os)
		throws Exception
	{
		PDataStream.writeString(name, os);
		PDataStream.writeString(value, os);
		ZCLUtils.writeIntArray(bitsPositions, os);
	}
}
