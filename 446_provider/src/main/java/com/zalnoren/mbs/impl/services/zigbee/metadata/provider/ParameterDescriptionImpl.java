/*
 * Common base for command parameters: name, description, optional flag and dependency rules, tied
 * to the owning command. Subclasses report their own parameter type. Their readObject and
 * writeObject call these first, so the base fields always open a parameter's record.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class ParameterDescriptionImpl
	extends ZCLExternalizable
	implements ParameterDescription
{
	private String name;
	private String description;
	private boolean isOptional;
	private DependencyDescriptionImpl[] dependencies;

	final CommandDescriptionImpl command;

	ParameterDescriptionImpl(CommandDescriptionImpl command)
	{
		this.command = command;
	}

	ParameterDescriptionImpl(CommandDescriptionImpl command, String name)
	{
		this.command = command;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}
	
	void setDescription(String description)
	{
		this.description = description;
	}

	public DependencyDescription[] getDependencyDescriptions()
	{
		return dependencies;
	}
	
	void setDependencyDescriptions(DependencyDescriptionImpl[] dependencies)
	{
		this.dependencies = dependencies;
	}

	public boolean isOptional()
	{
		return isOptional;
	}
	
	void setOptional(boolean isOptional)
	{
		this.isOptional = isOptional;
	}

	public void readObject(InputStream is)
		throws Exception
	{
		name = PDataStream.readString(is);
		description = PDataStream.readString(is);
		isOptional = PDataStream.readBoolean(is);
		// A count of zero leaves dependencies null. Each dependency is built by
		// ZCLUtils.readDependency with this parameter's command.
		int depSize = PDataStream.readInt(is);
		if (depSize != 0)
		{
			dependencies = new DependencyDescriptionImpl[depSize];
			for (int i = 0; i < depSize; i++)
			{
				dependencies[i] = ZCLUtils.readDependency(command, is);
			}
		}
		else
		{
			dependencies = null;
		}
	}

	public void writeObject(OutputStream os)
		throws Exception
	{
		PDataStream.writeString(name, os);
		PDataStream.writeString(description, os);
		PDataStream.writeBoolean(isOptional, os);
		if (dependencies != null)
		{
			PDataStream.writeInt(dependencies.length, os);
			for (int i = 0; i < dependencies.length; i++)
			{
				// Each dependency record is preceded by its type, and its own writeObject then
				// writes the type again. The order must match what ZCLUtils.readDependency reads.
				PDataStream.writeInt(dependencies[i].getDependencyType(), os);
				dependencies[i].writeObject(os);
			}
		}
		else
		{
			PDataStream.writeInt(0, os);
		}
	}
}
