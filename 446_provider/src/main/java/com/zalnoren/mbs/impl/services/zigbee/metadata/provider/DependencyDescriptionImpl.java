/*
 * Holds one dependency rule of a command parameter and serializes it. A rule carries an integer
 * type and either a single dependency entry or a tree of logical operations. The subclass fixes
 * the type in its constructor, and readObject replaces it. The command is handed to whichever
 * child readObject builds, so that names can later be resolved against it.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyEntryDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyOperationDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class DependencyDescriptionImpl
	extends ZCLExternalizable
	implements DependencyDescription
{
	private int type;
	private DependencyEntryDescriptionImpl dependencyEntry;
	private DependencyOperationDescriptionImpl dependencyLogic;

	final CommandDescriptionImpl command;

	DependencyDescriptionImpl(int type, CommandDescriptionImpl command)
	{
		this.type = type;
		this.command = command;
	}

	public int getDependencyType()
	{
		return type;
	}

	public DependencyEntryDescription getDependencyEntryDescription()
	{
		return dependencyEntry;
	}
	
	void setDependencyEntryDescription(DependencyEntryDescriptionImpl dependencyEntry)
	{
		this.dependencyEntry = dependencyEntry;
	}

	public DependencyOperationDescription getDependencyLogicDescription()
	{
		return dependencyLogic;
	}
	
	void setDependencyLogicDescription(DependencyOperationDescriptionImpl dependencyLogic)
	{
		this.dependencyLogic = dependencyLogic;
	}

	/**
	 * Reads the type, then a boolean flag that chooses which child follows. The other child is
	 * cleared, so exactly one of them is set afterwards.
	 */
	public void readObject(InputStream is)
		throws Exception
	{
		type = PDataStream.readInt(is);
		boolean hasLogic = PDataStream.readBoolean(is);
		if (hasLogic)
		{
			dependencyLogic = new DependencyOperationDescriptionImpl(command);
			dependencyLogic.readObject(is);
			dependencyEntry = null;
		}
		else
		{
			dependencyEntry = new DependencyEntryDescriptionImpl(command);
			dependencyEntry.readObject(is);
			dependencyLogic = null;
		}
	}

	/**
	 * Mirrors readObject. When logic is set it wins and any entry is not written, so one of the
	 * two must be non-null before writing.
	 */
	public void writeObject(OutputStream os)
		throws Exception
	{
		PDataStream.writeInt(type, os);
		if (dependencyLogic != null)
		{
			PDataStream.writeBoolean(true, os);
			dependencyLogic.writeObject(os);
		}
		else
		{
			PDataStream.writeBoolean(false, os);
			dependencyEntry.writeObject(os);
		}
	}
}
