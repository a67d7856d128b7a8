/*
 * Serializes a zone as a boolean, an int bit mask, then each optional field whose bit is set, in
 * fixed order: name, type, properties, devices, waited devices, parents. readObject must consume
 * fields in exactly the order writeObject emits them, because nothing else marks field boundaries.
 * readObject reuses this instance's properties map and its devices and parents lists.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.zones;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.ExternalizableMap;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Represents a home zone serialization. Writes and restores the home zone state.
 */
public class ExternalizableHomeZone12 implements Externalizable
{
	
	/**
	 * Mask used to recognize absent fields.
	 */
	private static final int 
	MASK_EMPTY                = 0     ,
	MASK_NAME                 = 1     ,
	MASK_TYPE                 = 1 << 1,
	MASK_PROPERTIES           = 1 << 2,
	MASK_DEVICES              = 1 << 3,
	MASK_WAITED_DEVICES       = 1 << 4,
	MASK_PARENTS              = 1 << 5
	;
	
	boolean isInternal;
	String name;
	String[] type;
	ExternalizableMap properties;
	ArrayList devices;
	ArrayList waitedDevices;
	ArrayList parents;
	
	/**
	 * A clear bit nulls name, type and waitedDevices, but only clears properties, devices and
	 * parents in place. Those three may therefore be empty or null after a read, depending on
	 * earlier reads.
	 */
	@Override
	public void readObject(InputStream is) throws Exception 
	{
		
		isInternal = PDataStream.readBoolean(is);
		int mask = PDataStream.readInt(is);
		
		if((mask & MASK_NAME)  == MASK_NAME)
			name = PDataStream.readUTF(is).intern();
		else
			name = null;
		
		if((mask & MASK_TYPE)  == MASK_TYPE)
			type = readArray(is);
		else
			type = null;
		
		// Cleared before the bit check so that a map kept from an earlier read never carries stale
		// entries when this record has none.
		if(properties != null)
			properties.clear();
		
		if((mask & MASK_PROPERTIES)  == MASK_PROPERTIES) {
			if(properties == null)
				properties = new ExternalizableMap();
			properties.readObject(is);
		}
		
		if((mask & MASK_DEVICES)  == MASK_DEVICES)
			devices = readList(is, devices);
		else if(devices != null)
			devices.clear();
		
		// Always read into a new list, unlike devices and parents, so a previously returned list
		// is left untouched.
		if((mask & MASK_WAITED_DEVICES)  == MASK_WAITED_DEVICES)
			waitedDevices = readList(is, null);
		else
			waitedDevices = null;
		
		if((mask & MASK_PARENTS)  == MASK_PARENTS)
			parents = readList(is, parents);
		else if(parents != null)
			parents.clear();
	}
	
	@Override
	public void writeObject(OutputStream os) throws Exception 
	{
		PDataStream.writeBoolean(isInternal, os);
		int mask = getMask();
		PDataStream.writeInt(mask, os);
		
		if((mask & MASK_NAME) == MASK_NAME)
			PDataStream.writeUTF(name, os);
		
		if((mask & MASK_TYPE) == MASK_TYPE)
			writeArray(os, type);
		
		if((mask & MASK_PROPERTIES) == MASK_PROPERTIES)
			properties.writeObject(os);
		
		if((mask & MASK_DEVICES) == MASK_DEVICES)
			writeList(os, devices);
		
		if((mask & MASK_WAITED_DEVICES) == MASK_WAITED_DEVICES)
			writeList(os, waitedDevices);
		
		if((mask & MASK_PARENTS) == MASK_PARENTS)
			writeList(os, parents);
	}
	
	/**
	 * Example: a name is set, devices holds two entries and everything else is null, so the mask
	 * is 1 | 8 = 9. waitedDevices is flagged even when empty, so an empty waited list round-trips.
	 * Empty devices, parents or properties are omitted instead.
	 */
	private int getMask() {
		int mask = MASK_EMPTY;
		if(name != null)
			mask |= MASK_NAME;
		
		if(type != null)
			mask |= MASK_TYPE;
		
		if(properties != null && properties.size() > 0)
			mask |= MASK_PROPERTIES;
		
		if(devices != null && devices.size() > 0)
			mask |= MASK_DEVICES;
		
		if(waitedDevices != null)
			mask |= MASK_WAITED_DEVICES;
		
		if(parents != null && parents.size() > 0)
			mask |= MASK_PARENTS;
		
		return mask;
	}
	
	/**
	 * Clears and reuses a non-null list, presizing it from the size prefix. A negative size makes
	 * new ArrayList throw, while a reused list just stays empty.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ArrayList readList(InputStream is, ArrayList list) throws IOException {
		//read size
		int size = PDataStream.readInt(is);
		//prepare instance
		if(list == null)
			list = new ArrayList(size);
		else {
			list.clear();
			list.ensureCapacity(size);
		}
		//read elements
		for (int i = 0; i < size; i++)
			list.add(PDataStream.readUTF(is).intern());
		return list;
	}
	
	/**
	 * Each element is cast to String, so a non-String entry throws after the size is already
	 * written.
	 */
	@SuppressWarnings("rawtypes")
	private static void writeList(OutputStream os, ArrayList list) throws IOException {
		int size = list.size();
		PDataStream.writeInt(size, os);
		for (int i = 0; i < size; i++)
			PDataStream.writeUTF((String)list.get(i), os);
	}
	
	private static String[] readArray(InputStream is) throws IOException
	{
		int size = PDataStream.readInt(is);
		String[] array = new String[size];
		for (int i = 0; i < size; i++)
			array[i] = PDataStream.readUTF(is).intern();
		
		return array;
	}
	
	private static void writeArray(OutputStream os, String[] array) throws IOException
	{
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++)
			PDataStream.writeUTF(array[i], os);
	}

	public boolean isInternal() {
		return isInternal;
	}
	
	public String getName() {
		return name;
	}
	
	public String[] getType() {
		return type;
	}
	
	public ExternalizableMap getProperties() {
		return properties;
	}
	
	public ArrayList getDevices() {
		return devices;
	}
	
	public ArrayList getWaitedDevices() {
		return waitedDevices;
	}
	
	public ArrayList getParents() {
		return parents;
	}
}
