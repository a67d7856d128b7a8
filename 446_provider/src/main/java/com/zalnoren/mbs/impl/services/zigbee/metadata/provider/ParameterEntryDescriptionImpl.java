/*
 * Describes a typed parameter, reported as parameter type 3, with a data type code and optional
 * default, min and max values. For container data types it also holds child entries. Default, min
 * and max are kept as strings and converted to the data type on each getter call. The stream
 * record is the base parameter record, then data type, default, min, max, child count, and each
 * child's full record, read back recursively.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterEntryDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ParameterEntryDescriptionImpl
	extends ParameterDescriptionImpl
	implements ParameterEntryDescription
{
	private int dataType;
	private String defaultVal;
	private String minVal;
	private String maxVal;
	private ParameterEntryDescriptionImpl[] childEntries;

	ParameterEntryDescriptionImpl(CommandDescriptionImpl command)
	{
		super(command);
	}

	ParameterEntryDescriptionImpl(CommandDescriptionImpl command, String name, int dataType)
	{
		super(command, name);
		this.dataType = dataType;
	}

	public int getDataType()
	{
		return dataType;
	}

	public Object getDefaultValue()
	{
		return defaultVal == null ? null : DataTypes.stringToType(defaultVal, dataType);
	}
	
	void setDefaultValue(String defaultVal)
	{
		this.defaultVal = defaultVal;
	}

	public Object getMinValue()
	{
		return minVal == null ? null : DataTypes.stringToType(minVal, dataType);
	}
	
	void setMinValue(String minVal)
	{
		this.minVal = minVal;
	}

	public Object getMaxValue()
	{
		return maxVal == null ? null : DataTypes.stringToType(maxVal, dataType);
	}
	
	void setMaxValue(String maxVal)
	{
		this.maxVal = maxVal;
	}

	public ParameterEntryDescription[] getChildEntries()
	{
		return childEntries;
	}
	
	/**
	 * Children are accepted only for a container data type per DataTypes.isContainerType, so the
	 * data type must already be set. On rejection childEntries stays unchanged.
	 */
	void setChildEntries(ParameterEntryDescriptionImpl[] childEntries)
	{
		if (!DataTypes.isContainerType(dataType))
		{
			throw new IllegalArgumentException("Parameter-entry contains children if its type " +
				"is array/set/bag/structure.");
		}
		this.childEntries = childEntries;
	}

	public int getParameterType()
	{
		return 3;
	}

	public void readObject(InputStream is)
		throws Exception
	{
		super.readObject(is);
		dataType = PDataStream.readInt(is);
		defaultVal = PDataStream.readString(is);
		minVal = PDataStream.readString(is);
		maxVal = PDataStream.readString(is);
		// Children read here skip the container check that setChildEntries applies, and a count of
		// zero yields null.
		int depSize = PDataStream.readInt(is);
		if (depSize != 0)
		{
			childEntries = new ParameterEntryDescriptionImpl[depSize];
			for (int i = 0; i < depSize; i++)
			{
				// Each child gets this parameter's command and reads its whole subtree, its own
				// children included, before the next sibling.
				childEntries[i] = new ParameterEntryDescriptionImpl(command);
				childEntries[i].readObject(is);
			}
		}
		else
		{
			childEntries = null;
		}
	}

	public void writeObject(OutputStream os)
		throws Exception
	{
		super.writeObject(os);
		PDataStream.writeInt(dataType, os);
		PDataStream.writeString(defaultVal, os);
		PDataStream.writeString(minVal, os);
		PDataStream.writeString(maxVal, os);
		// A null array and an empty one both write a count of 0, and both read back as null.
		if (childEntries != null)
		{
			PDataStream.writeInt(childEntries.length, os);
			for (int i = 0; i < childEntries.length; i++)
			{
				childEntries[i].writeObject(os);
			}
		}
		else
		{
			PDataStream.writeInt(0, os);
		}
	}
}
