/*
 * Serializes a home zone's state to and from a stream as an internal flag, then a bit mask, then
 * only the fields whose bits are set, in a fixed order: name, type, properties, devices, waited
 * devices, parents. getMask decides which fields writeObject emits, and readObject reads the mask
 * back to learn which fields follow, so both methods must keep the same field order and bit
 * values. Reading reuses the existing properties, devices and parents containers, clearing them
 * when their bit is absent, and interns every string it reads.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.ExternalizableMap;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This class is used to externalize the zones.
 */
public class ExternalizableHomeZone implements Externalizable {

    /**
     * Bit flags for the mask written after the internal flag; each set bit means that optional
     * field follows in the stream.
     */
    private static final int MASK_EMPTY = 0;

	private static final int MASK_NAME = 0x1;

	private static final int MASK_TYPE = 0x2;

	private static final int MASK_PROPERTIES = 0x4;

	private static final int MASK_DEVICES = 0x8;

	private static final int MASK_WAITED_DEVICES = 0x10;

	private static final int MASK_PARENTS = 0x20;

	boolean isInternal;

	String name;

	String[] type;

	ExternalizableMap properties;

	ArrayList<String> devices;

	ArrayList<String> waitedDevices;

	ArrayList<String> parents;

	public void readObject(InputStream is) throws Exception {
	    isInternal = PDataStream.readBoolean(is);
		int mask = PDataStream.readInt(is);
		
		if ((mask & MASK_NAME) == MASK_NAME) {
		    name = PDataStream.readUTF(is).intern();
		}
		else {
		    name = null;
		}

		if ((mask & MASK_TYPE) == MASK_TYPE) {
		    type = readArray(is);
		}
		else {
		    type = null;
		}

		// Cleared before the bit is checked, so a stream without properties leaves an empty map
		// rather than the previous contents.
		if (properties != null) {
            properties.clear();
        }
		if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
			if (properties == null) {
			    properties = new ExternalizableMap();
			}
            properties.readObject(is);
		}

		if ((mask & MASK_DEVICES) == MASK_DEVICES) {
			devices = readList(is, devices);
		}
		else if (devices != null) {
			devices.clear();
		}

		if ((mask & MASK_WAITED_DEVICES) == MASK_WAITED_DEVICES) {
			// Unlike devices and parents, a fresh list is made here and an absent bit gives null,
			// matching getMask, which sets this bit even for an empty list.
			waitedDevices = readList(is, null);
		}
		else {
		    waitedDevices = null;
		}

		if ((mask & MASK_PARENTS) == MASK_PARENTS) {
			parents = readList(is, parents);
		}
		else if (parents != null) {
			parents.clear();
		}
	}

	public void writeObject(OutputStream os) throws Exception {
	    PDataStream.writeBoolean(isInternal, os);
		int mask = getMask();
		PDataStream.writeInt(mask, os);

		if ((mask & MASK_NAME) == MASK_NAME) {
		    PDataStream.writeUTF(name, os);
		}

		if ((mask & MASK_TYPE) == MASK_TYPE) {
		    writeArray(os, type);
		}

		if ((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
			properties.writeObject(os);
		}

		if ((mask & MASK_DEVICES) == MASK_DEVICES) {
			writeList(os, devices);
		}

		if ((mask & MASK_WAITED_DEVICES) == MASK_WAITED_DEVICES) {
			writeList(os, waitedDevices);
		}

		if ((mask & MASK_PARENTS) == MASK_PARENTS) {
			writeList(os, parents);
		}

	}

	/**
	 * Example: name set, type null, two devices and everything else null gives 0x1 | 0x8 = 9.
	 */
	private int getMask() {
		int mask = MASK_EMPTY;
		if (name != null) {
            mask |= MASK_NAME;
        }
		if (type != null) {
            mask |= MASK_TYPE;
        }
		// Empty properties, devices and parents are left out, so on reading they come back
		// cleared, or null if the target had none.
		if (properties != null && properties.size() > 0) {
			mask |= MASK_PROPERTIES;
		}
		if (devices != null && devices.size() > 0) {
			mask |= MASK_DEVICES;
		}
		if (waitedDevices != null) {
			mask |= MASK_WAITED_DEVICES;
		}
		if (parents != null && parents.size() > 0) {
			mask |= MASK_PARENTS;
		}
		return mask;
	}

	/**
	 * Reuses the given list when non-null so the caller keeps the same instance; the size is read
	 * first and drives the loop, so a size of 0 yields an empty list.
	 */
	private static ArrayList<String> readList(InputStream is, ArrayList<String> list) throws IOException {
		int size = PDataStream.readInt(is);
		if (list == null) {
			list = new ArrayList<String>(size);
		}
		else {
			list.clear();
			list.ensureCapacity(size);
		}

		for (int i = 0; i < size; i++) {
			list.add(PDataStream.readUTF(is).intern());
		}

		return list;
	}

	private static void writeList(OutputStream os, ArrayList<String> list) throws IOException {
		int size = list.size();
		PDataStream.writeInt(size, os);
		for (int i = 0; i < size; i++) {
			PDataStream.writeUTF(list.get(i), os);
		}
	}

	private static String[] readArray(InputStream is) throws IOException {
        int size = PDataStream.readInt(is);
        String[] array = new String[size];
        for (int i = 0; i < size; i++) {
            array[i] = PDataStream.readUTF(is).intern();
        }
        return array;
    }

	private static void writeArray(OutputStream os, String[] array) throws IOException {
        PDataStream.writeInt(array.length, os);
        for (int i = 0; i < array.length; i++) {
            PDataStream.writeUTF(array[i], os);
        }
    }

}
