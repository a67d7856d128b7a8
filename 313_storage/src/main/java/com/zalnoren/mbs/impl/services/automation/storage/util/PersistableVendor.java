/*
 * Writes a list of strings as a count followed by each string, and reads it back into a new
 * ArrayList.
 */
package com.zalnoren.mbs.impl.services.automation.storage.util;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper for a list of strings provided by a vendor, used to support its persistence.
 * Implement Externalizable to support the persistence.
 *
 */
public class PersistableVendor implements Externalizable {
	private List<String> list;

	/**
	 * Used before readObject, which replaces the list.
	 */
	public PersistableVendor() {}

	public PersistableVendor(List<String> list) {
		this.list = list;
	}

	@Override
	public void writeObject(OutputStream oStream) throws Exception {
		// A null list and an empty list are both stored as count 0, so reading either one back
		// gives an empty list, never null.
		if (list == null || list.isEmpty()) {
			PDataStream.writeInt(0, oStream);
		} else {
			PDataStream.writeInt(list.size(), oStream);
			for (String str : list) {
				PDataStream.writeString(str, oStream);
			}
		}
	}

	@Override
	public void readObject(InputStream iStream) throws Exception {
		int count = PDataStream.readInt(iStream);
		list = new ArrayList<String>(count);
		if (count == 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			list.add(PDataStream.readString(iStream));
		}
	}

	public List<String> getProvidedObjects() {
		return list;
	}
}
