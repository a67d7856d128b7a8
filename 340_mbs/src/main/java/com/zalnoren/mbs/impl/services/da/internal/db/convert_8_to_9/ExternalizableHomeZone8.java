package com.zalnoren.mbs.impl.services.da.internal.db.convert_8_to_9;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.ExternalizableMap;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * ExternalizableHomeZone class.
 *
 */
public class ExternalizableHomeZone8 implements Externalizable {

	// home zone properties
	String name;
	String [] type;
	boolean isInternal;

	// home zone additional properties
	ExternalizableMap properties;

	// home zone devices
	ArrayList devices;

	// home zone children
	ArrayList children;

	/**
	 * Reads a version 8 home zone in stream order: basic properties, the optional map, the device
	 * list, then the child list. The order must match how the data was written.
	 */
	public void readObject(InputStream is) throws Exception{
		readHomeZoneProperties(is);
		readAdditionalProperties(is);
		devices = readList(is, devices);
		children = readList(is, children);
	}

	private void readHomeZoneProperties(InputStream is) throws IOException{
		name = PDataStream.readString(is);
		name = name == null ? null : name.intern();
		type = readArray(is, type);
		isInternal = PDataStream.readBoolean(is);
	}

	private void readAdditionalProperties(InputStream is) throws Exception{
		if(properties != null){
			properties.clear();
		}

		// A false flag leaves the properties cleared, or null, so no data from a previous read
		// carries over.
		if(PDataStream.readBoolean(is)){
			if(properties == null){
				properties = new ExternalizableMap();
			}
			properties.readObject(is);
		}
	}

	/**
	 * Writes nothing, because version 8 objects are only ever read during conversion.
	 */
	public void writeObject(OutputStream os) throws Exception{
	}

	/**
	 * Reads collection of strings from stream.
	 *
	 * @param is input stream to read
	 * @param list list to be filled
	 * @return filled array list
	 * @throws IOException
	 */
	private static ArrayList readList(InputStream is, ArrayList list) throws IOException {
		if(list != null){
			list.clear();
		}

		int size = PDataStream.readInt(is);
		if(size > 0){
			if(list == null){
				list = new ArrayList(size);
			}

			for(int i = 0; i < size; i++){
				// Each read replaces what was in the list; with a size of zero or less, a list
				// that was passed in comes back empty, and a null one stays null.
				list.add(PDataStream.readUTF(is).intern()); // intern the strings
			}
		}
		return list;
	}

	/**
	 * Reads array from stream.
	 * @param is input stream to read
	 * @return array of read objects
	 * @throws IOException
	 */
	private static String[] readArray(InputStream is, String[] array) throws IOException {
		int size = PDataStream.readInt(is);			 
		if(size > 0) {
			// A size of zero or less gives null rather than an empty array.
			// ExternalizableHomeZone9 relies on this when it decides whether to write the type.
			array = new String[size];
			for(int i = 0; i < size; ++i) {
				array[i] = PDataStream.readUTF(is).intern(); // intern the strings
			}
		} else {
			array = null;
		}
		return array;
	}
}
