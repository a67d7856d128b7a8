/*
 * Describes a raw byte parameter, reported as parameter type 5, with a size and a default value
 * kept as a hex string. Its stream record is the base parameter record followed by size and
 * default string.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterBytesDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ParameterBytesDescriptionImpl
	extends ParameterDescriptionImpl
	implements ParameterBytesDescription
{
	/**
	 * Both constructors set this to -1, and it stays -1 until setSize or readObject sets it.
	 */
	private int size;
	private String defaultVal;

	ParameterBytesDescriptionImpl(CommandDescriptionImpl command)
	{
		super(command);
		size = -1;
	}

	ParameterBytesDescriptionImpl(CommandDescriptionImpl command, String name)
	{
		super(command, name);
		size = -1;
	}

	public int getSize()
	{
		return size;
	}
	
	void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Decodes the stored hex string on every call, and returns null when no default is set.
	 */
	public byte[] getDefaultValue()
	{
		return defaultVal == null ? null : DataTypes.hexStringToBytes(defaultVal);
	}
	
	void setDefaultValue(String defaultVal)
	{
		this.defaultVal = defaultVal;
	}

	public int getParameterType()
	{
		return 5;
	}

	public void readObject(InputStream is)
		throws Exception
	{
		// The base fields must come first to match the order used by writeObject.
		super.readObject(is);
		size = PDataStream.readInt(is);
		defaultVal = PDataStream.readString(is);
	}

	public void writeObject(OutputStream os)
		throws Exception
	{
		super.writeObject(os);
		PDataStream.writeInt(size, os);
		PDataStream.writeString(defaultVal, os);
	}
}
