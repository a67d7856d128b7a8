/*
 * Adapts a control-layer Record to the device API's Record by delegating each getter to the
 * wrapped object. A CameraException from the delegate becomes an IOException built from the
 * exception's toString, so the message keeps the exception's class name. getError returns a string
 * and getStorage returns a StorageInfo wrapper.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.da.items.Record;
import com.zalnoren.mbs.services.cameras.da.items.StorageInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RecordImpl implements Record {
	private com.zalnoren.mbs.services.cameras.control.Record record;

	public RecordImpl (com.zalnoren.mbs.services.cameras.control.Record record) {
		this.record = record;
	}

	public long getDuration () throws IOException {
		try {
			return record.getDuration ();
		} catch (CameraException ce) {
			throw new IOException (ce.toString ());
		}
	}

	/**
	 * Gives the error's toString, or null when the record has no error.
	 */
	public String getError () {
		Throwable error = record.getError ();
		return error != null ? error.toString () : null;
	}

	public String getId () {
		return record.getId ();
	}

	public String getName () throws IOException {
		try {
			return record.getName ();
		} catch (CameraException ce) {
			throw new IOException (ce.toString ());
		}
	}

	/**
	 * Builds a new String-to-String map by calling toString on every key and value, calling the
	 * wrapped getProperties again for each key. A null value raises NullPointerException, which is
	 * not converted to IOException.
	 */
	public Map<String, String> getProperties () throws IOException  {
		try {
			Map<String, String> propertyMap = new HashMap<String, String> ();
			for (Object key : record.getProperties ().keySet ()){
				propertyMap.put (key.toString (), record.getProperties ().get (key).toString ());
			}
			return propertyMap;
		} catch (CameraException ce) {
			throw new IOException (ce.toString ());
		}
	}

	public long getStartTime () throws IOException {
		try {
			return record.getStartTime ();
		} catch (CameraException ce) {
			throw new IOException (ce.toString ());
		}
	}

	public int getState () {
		return record.getState ();
	}

	public int getType () throws IOException {
		try {
			return record.getType ();
		} catch (CameraException ce) {
			throw new IOException (ce.toString ());
		}
	}

	public String getContainer () throws IOException {
		try {
			return record.getContainer ();
		} catch (CameraException ce) {
			throw new IOException (ce.toString ());
		}
	}

	/**
	 * Returns null every time; the wrapped record is not consulted.
	 */
	public String getLocation() throws IOException {
	    return null;
	}

	/**
	 * CameraUtil.convert does the wrapping.
	 */
	public StorageInfo getStorage () {
		return CameraUtil.convert (record.getStorage ());
	}
}
