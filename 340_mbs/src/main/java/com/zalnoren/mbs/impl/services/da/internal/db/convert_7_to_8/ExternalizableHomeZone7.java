package com.zalnoren.mbs.impl.services.da.internal.db.convert_7_to_8;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.ExternalizableMap;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A class corresponding to a home zone. 
 * Actually used for reading/writing a home zone to db. Declare the following persistent variables:
 * <ul>
 * <li>properties - all zone associated properties including uid, name, internal and type</li>
 * <li>devices - set of UIDs of the contained devices</li>
 * <li>children - set of UIDs of the contained zones</li>
 * </ul>
 */
public class ExternalizableHomeZone7 implements Externalizable
{
	ExternalizableMap properties;
	List devices;
	List children;
	
	public ExternalizableHomeZone7()
	{
	}

	public void readObject(InputStream is) throws Exception
	{
		// The map is reused across reads and cleared first, so no keys from the previous zone can
		// survive.
		if( properties != null )
		{
			properties.clear();
		}
		if( PDataStream.readBoolean(is) )
		{
			if(properties == null)
			{
				properties = new ExternalizableMap();
			}
			properties.readObject(is);
		}
		// Stream order is a properties flag plus the map, then the device UIDs, then the child
		// UIDs.
		devices = readList(is, devices);
		children = readList(is, children);
	}
	
	/**
	 * Write is empty; this class is used only to read version 7 data.
	 */
	public void writeObject(OutputStream os) throws Exception
	{
	}
	
	/**
	 * Reuses the given list when possible. With size 0 the result is null if no list was passed
	 * in, or the cleared list otherwise.
	 */
	private static List readList(InputStream is, List list) throws IOException
	{
		if( list != null )
		{
			list.clear();
		}
		int size = PDataStream.readInt(is);
		if( size > 0 )
		{
			if( list == null )
			{
				list = new ArrayList(size);
			}
			for( int p = 0; p < size; p++ )
			{
				list.add(PDataStream.readUTF(is).intern());
			}
		}
		return list;
	}
}
