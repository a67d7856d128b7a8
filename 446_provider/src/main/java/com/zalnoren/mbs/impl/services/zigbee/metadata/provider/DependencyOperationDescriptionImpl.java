/*
 * Node of a logical dependency tree: an integer operator type plus entry leaves and nested
 * operation nodes, either of which can be absent. readObject and writeObject walk the tree
 * recursively in the same order: operator, entry count and entries, then node count and nested
 * nodes. The same command is passed down so every leaf can resolve its parameter.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyEntryDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyOperationDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class DependencyOperationDescriptionImpl
	extends ZCLExternalizable
	implements DependencyOperationDescription
{
	private int operatorType;
	/**
	 * May be null when the node has no entries, so readers of the getter must handle null.
	 */
	private DependencyEntryDescriptionImpl[] dependencyEntries;
	private DependencyOperationDescriptionImpl[] dependencyLogics;

	private final CommandDescriptionImpl command;

	DependencyOperationDescriptionImpl(CommandDescriptionImpl command)
	{
		this.command = command;
	}

	DependencyOperationDescriptionImpl(CommandDescriptionImpl command, int operatorType)
	{
		this.operatorType = operatorType;
		this.command = command;
	}

	public int getOperatorType()
	{
		return operatorType;
	}

	public DependencyEntryDescription[] getDependencyEntryDescriptions()
	{
		return dependencyEntries;
	}
	
	void setDependencyEntryDescriptions(DependencyEntryDescriptionImpl[] dependencyEntries)
	{
		this.dependencyEntries = dependencyEntries;
	}

	public DependencyOperationDescription[] getDependencyLogicDescriptions()
	{
		return dependencyLogics;
	}
	
	void setDependencyLogicDescriptions(DependencyOperationDescriptionImpl[] dependencyLogics)
	{
		this.dependencyLogics = dependencyLogics;
	}

	/**
	 * A count of zero yields a null array rather than an empty one.
	 */
	public void readObject(InputStream is)
		throws Exception
	{
		operatorType = PDataStream.readInt(is);
		int dependencyEntriesLen = PDataStream.readInt(is);
		if (dependencyEntriesLen == 0)
		{
			dependencyEntries = null;
		}
		else
		{
			dependencyEntries = new DependencyEntryDescriptionImpl[dependencyEntriesLen];
			for (int i = 0; i < dependencyEntriesLen; i++)
			{
				dependencyEntries[i] = new DependencyEntryDescriptionImpl(command);
				dependencyEntries[i].readObject(is);
			}
		}
		int dependencyLogicsLen = PDataStream.readInt(is);
		if (dependencyLogicsLen == 0)
		{
			dependencyLogics = null;
		}
		else
		{
			dependencyLogics = new DependencyOperationDescriptionImpl[dependencyLogicsLen];
			for (int i = 0; i < dependencyLogicsLen; i++)
			{
				// Each nested node reads its whole subtree before the next sibling, so the stream
				// is depth first.
				dependencyLogics[i] = new DependencyOperationDescriptionImpl(command);
				dependencyLogics[i].readObject(is);
			}
		}
	}

	/**
	 * A null array is written as count 0, so an empty array reads back as null.
	 */
	public void writeObject(OutputStream os)
		throws Exception
	{
		PDataStream.writeInt(operatorType, os);
		if (dependencyEntries == null)
		{
			PDataStream.writeInt(0, os);
		}
		else
		{
			PDataStream.writeInt(dependencyEntries.length, os);
			for (int i = 0; i < dependencyEntries.length; i++)
			{
				dependencyEntries[i].writeObject(os);
			}
		}
		if (dependencyLogics == null)
		{
			PDataStream.writeInt(0, os);
		}
		else
		{
			PDataStream.writeInt(dependencyLogics.length, os);
			for (int i = 0; i < dependencyLogics.length; i++)
			{
				dependencyLogics[i].writeObject(os);
			}
		}
	}
}
