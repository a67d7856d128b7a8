package com.zalnoren.mbs.impl.services.da.internal.db.convert_8_to_9;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.ExternalizableMap;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ExternalizableHomeZone9 implements Externalizable {

	// bit masks used in the serialization algorithm
	private static final int MASK_EMPTY			= 0;
	private static final int MASK_NAME			= 1;
	private static final int MASK_TYPE			= 2;
	private static final int MASK_PROPERTIES	= 4;
	private static final int MASK_DEVICES		= 8;
	private static final int MASK_WAITED_DEVICES= 16;
	private static final int MASK_PARENTS		= 32;


	// home zone properties
	boolean isInternal;
	String name;
	String [] type;
	ExternalizableMap properties;

	// home zone devices
	ArrayList devices;

	// home zone waited devices
	ArrayList waitedDevices;

	// home zone parents
	ArrayList parents;

	/**
	 * Reads nothing, because version 9 objects are only written during conversion.
	 */
	public void readObject(InputStream is) throws Exception{
	}

	/**
	 * Layout is the boolean, then the mask, then each field whose bit is set, in ascending bit
	 * order. A reader has to test the bits in this same order.
	 */
	public void writeObject(OutputStream os) throws Exception{
		PDataStream.writeBoolean(isInternal, os);
		int mask = getMask();
		PDataStream.writeInt(mask, os);	

		// getMask only sets a bit when the matching field is usable, so the writes below never
		// meet a null.
		if((mask & MASK_NAME) == MASK_NAME) {
			PDataStream.writeUTF(name, os);
		}
		if((mask & MASK_TYPE) == MASK_TYPE) {
			writeArray(os, type);
		}
		if((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
			properties.writeObject(os);
		}
		if((mask & MASK_DEVICES) == MASK_DEVICES) {
			writeList(os, devices);
		}
		if((mask & MASK_WAITED_DEVICES) == MASK_WAITED_DEVICES) {
			writeList(os, waitedDevices);
		}
		if((mask & MASK_PARENTS) == MASK_PARENTS) {
			writeList(os, parents);
		}
	}

	/**
	 * Gets bits mask of the object according its state.
	 * 
	 * @return bits mask of the object
	 */
	private int getMask() {
		int mask = MASK_EMPTY;

		if(name != null) {
			mask |= MASK_NAME;
		}
		if(type != null) {
			mask |= MASK_TYPE;
		}
		// Empty properties, devices and parents are left out, so on reading they come back as
		// absent, not as empty.
		if(properties != null && properties.size() > 0) {
			mask |= MASK_PROPERTIES;
		}
		if(devices != null && devices.size() > 0) {
			mask |= MASK_DEVICES;
		}
		// Unlike the other lists, an empty waitedDevices list is still written, as a size of 0. A
		// null list is the only thing that clears this bit.
		if(waitedDevices != null) {
			mask |= MASK_WAITED_DEVICES;
		}
		if(parents != null && parents.size() > 0) {
			mask |= MASK_PARENTS;
		}
		return mask;
	}

	/**
	 * Writes collection of strings to stream.
	 *
	 * @param os output stream to write
	 * @param list list to write
	 * @throws IOException
	 */
	private static void writeList(OutputStream os, ArrayList list) throws IOException {
		int size = list.size();
		PDataStream.writeInt(size, os);
		for(int i = 0; i < size; i++){
			PDataStream.writeUTF((String) list.get(i), os);
		}
	}

	/**
	 * Writes array to stream.
	 * @param os output stream to write
	 * @param array array of objects to be serialized
	 * @throws IOException
	 */
	private static void writeArray(OutputStream os, String [] array) throws IOException{
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeUTF(array[i], os);
		}
	}
}
