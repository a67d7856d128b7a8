/*
 * Synchronized list of names whose backing vector is null while empty, so lookups report size 0,
 * false, null or an empty enumeration instead of failing. Each add or remove clears saved, and the
 * list is stored as an int count followed by UTF strings.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

final class Groups implements Externalizable {
	private Vector vector;
	/**
	 * Cleared on every change; nothing here sets it back to true.
	 */
	protected boolean saved = false;

	public synchronized void addElement(Object obj) {
		saved = false;
		if (vector == null) {
			vector = new Vector(1);
		}
		
		vector.addElement(obj);
	}

	/**
	 * Drops the vector once its last element is removed, restoring the empty state.
	 */
	public synchronized boolean removeElement(Object obj) {
		saved = false;
		boolean removed = false;
		if (vector != null) {
			removed = vector.removeElement(obj);
			if (vector.size() == 0) {
				vector = null;
			}
		}
		
		return removed;
	}

	public synchronized boolean contains(Object obj) {
		if (vector == null) {
			return false;
		}
		
		return vector.contains(obj);
	}

	public synchronized Object elementAt(int i) {
		if (vector == null) {
			return null;
		}
		
		return vector.elementAt(i);
	}

	public synchronized Enumeration elements() {
		if (vector == null) {
			return new Vector(1).elements();
		}
		
		return vector.elements();
	}
	
	public synchronized int size() {
		if (vector == null) {
			return 0;
		}
		
		return vector.size();
	}

	public void writeObject(OutputStream os) throws Exception {
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeInt(vector.size());
		for (int i = 0; i < vector.size(); i++) {
			dos.writeUTF((String) vector.elementAt(i));
		}
	}

	public void readObject(InputStream is) throws Exception {
		DataInputStream dis = new DataInputStream(is);
		int size = dis.readInt();
		// A stored count of zero leaves the current vector unchanged.
		if (size > 0) {
			vector = new Vector(size);
			for (int i = 0; i < size; i++) {
				vector.addElement(dis.readUTF());
			}
		}
	}
}
