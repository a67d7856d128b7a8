/*
 * Holds one version 8 home zone record and moves it to and from a stream through PDataStream. The
 * layout is the name, the type array as a count followed by strings, the internal flag, a presence
 * flag with the property map, and then the device and child lists, each as a count followed by
 * strings. writeObject and readObject walk this layout through paired helpers in the same order.
 * In Convert7To8 the fields are filled directly and then written out with db.setValue.
 */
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
 * A class corresponding to a home zone from 8th version.
 * 
 * Used for reading/writing a home zone to db. 
 * Declare the following persistent variables:
 * <ul>
 * <li>name - zone name</li>
 * <li>type - zone types</li>
 * <li>isInternal - is the zone user/internal</li>
 * <li>properties - properties of the zone</li>
 * <li>devices - set of UIDs of the contained devices</li>
 * <li>children - set of UIDs of the contained zones</li>
 * </ul>
 */
public class ExternalizableHomeZone8 implements Externalizable
{
	String name;
	/**
	 * Null is written as count 0 and read back as null, so an empty array does not survive a round
	 * trip.
	 */
	String[] type;
	boolean isInternal;
	ExternalizableMap properties;
	List devices;
	List children;
	
	public ExternalizableHomeZone8()
	{		
	}	
	
	/**
	 * The read order must match the write order in writeObject exactly, because the stream carries
	 * no field tags.
	 */
	public void readObject(InputStream is) throws Exception
	{
		readHomeZoneProperties(is);
		readAdditionalProperties(is);
		// The existing lists are reused, so a zone read after another one gets an empty list
		// instead of null when its count is 0.
		devices = readList(is, devices);
		children = readList(is, children);
	}
	
	private void readHomeZoneProperties(final InputStream is) throws IOException
	{
		name = PDataStream.readString(is);
		name = (name == null) ? null : name.intern();
		// readArray ignores the array passed in and always returns either a new array or null.
		type = readArray(is, type);		
		isInternal = PDataStream.readBoolean(is);
	}
	
	private void readAdditionalProperties(final InputStream is) throws IOException, Exception
	{
		// Clearing first means that when the presence flag is false, a map kept from an earlier
		// read stays as an empty map rather than becoming null.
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
	}	
	
	public void writeObject(final OutputStream os) throws Exception
	{
		writeHomeZoneProperties(os);
		writeAdditionalProperties(os);
		writeList(os, devices);
		writeList(os, children);
	}	
	
	private void writeHomeZoneProperties(final OutputStream os) throws IOException
	{
		PDataStream.writeString(name, os);
		writeArray(os, type);		
		PDataStream.writeBoolean(isInternal, os);
	}
	
	private void writeAdditionalProperties(final OutputStream os) throws IOException, Exception
	{
		// Only a null map writes false. An empty map still writes true, followed by its contents.
		if(properties == null)
		{
			PDataStream.writeBoolean(false, os);
		}
		else
		{
			PDataStream.writeBoolean(true, os);
			properties.writeObject(os);
		}
	}
	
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
	
	private static void writeList(final OutputStream os, final List list) throws IOException 
	{
	    // A null list and an empty list both write count 0.
	    if(list == null)
	    {
	        PDataStream.writeInt(0, os);
	    }
	    else
	    {
	        int size = list.size();
	        PDataStream.writeInt(size, os);
	        for(int i = 0; i < size; i++)
	        {
	            // Elements are written through toString, so non-String elements are read back as
	            // their string form.
	            PDataStream.writeUTF(list.get(i).toString(), os);
	        }
	    }
	}
	
	private static String[] readArray(InputStream is, String[] array) throws IOException
	{
	    int size = PDataStream.readInt(is);
	    // A count of 0 or less gives null. For example, count 2 followed by "a" and "b" gives
	    // {"a","b"}.
	    if(size > 0)
	    {
	        array = new String[size];
	        for(int i = 0; i < size; i++)
	        {
	            array[i] = PDataStream.readUTF(is).intern();
	        }	
	    }
	    else
	    {
	        array = null;
	    }
	    return array;
	}
	
	private static void writeArray(final OutputStream os, final String[] array) throws IOException 
	{
	    if(array == null)
	    {
	        PDataStream.writeInt(0, os);
	    }
	    else
	    {
	        PDataStream.writeInt(array.length, os);
	        for(int i = 0; i < array.length; i++)
	        {
	            PDataStream.writeUTF(array[i], os);
	        }
	    }
	}	
}
