/*
 * Adapts a back-end recording to the home-device Record interface by forwarding each getter to the
 * wrapped control record on every call. Any getter that can raise CameraException rethrows it as
 * HomeDeviceException code 5, keeping the original message and cause. getError, getId, getState
 * and getStorage forward without any wrapping.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.Record;
import com.zalnoren.mbs.services.hdm.deviceclasses.av.camera.StorageInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The Record device class stores information about a single recording
 * 
 */
public final class RecordImpl
	implements Record {

	/**
	 * Nothing is cached; every getter reads this record at call time.
	 */
	private com.zalnoren.mbs.services.cameras.control.Record record;

	public RecordImpl(com.zalnoren.mbs.services.cameras.control.Record record) {
		this.record = record;
	}

	/**
	 * @see Record#getContainer()
	 */
	public String getContainer() throws HomeDeviceException {
		try {
			return record.getContainer();
		} catch(CameraException ce) {
			throw new HomeDeviceException(ce.getMessage(), 5, ce);
		}
	}

	/**
	 * @see Record#getDuration()
	 */
	public long getDuration() throws HomeDeviceException {
		try {
			return record.getDuration();
		} catch(CameraException ce) {
			throw new HomeDeviceException(ce.getMessage(), 5, ce);
		}
	}

	/**
	 * @see Record#getError()
	 */
	public String getError() {
		Throwable error = record.getError();
		// Converts the Throwable to its toString text (class name plus message if present), or
		// returns null when the record holds no error.
		return error != null ? error.toString() : null;
	}

	/**
	 * @see Record#getId()
	 */
	public String getId() {
		return record.getId();
	}

	/**
	 * @see Record#getLocation()
	 */
	public String getLocation() throws HomeDeviceException {
		try {
			return record.getLocation();
		} catch(CameraException ce) {
			throw new HomeDeviceException(ce.getMessage(), 5, ce);
		}
	}

	/**
	 * @see Record#getName()
	 */
	public String getName() throws HomeDeviceException {
		try {
			return record.getName();
		} catch(CameraException ce) {
			throw new HomeDeviceException(ce.getMessage(), 5, ce);
		}
	}

	/**
	 * @see Record#getProperties()
	 */
	public Map<String, String> getProperties() throws HomeDeviceException {
		try {
			// Builds a new map on each call, with each key and value converted through toString;
			// an Integer value 5 becomes "5".
			Map<String, String> propertyMap = new HashMap<String, String>();
			for (Object key : record.getProperties().keySet()) {
				propertyMap.put(key.toString(), record.getProperties().get(key).toString());
			}

			return propertyMap;
		} catch(CameraException ce) {
			throw new HomeDeviceException(ce.getMessage(), 5, ce);
		}
	}

	/**
	 * @see Record#getStartTime()
	 */
	public long getStartTime() throws HomeDeviceException {
		try {
			return record.getStartTime();
		} catch(CameraException ce) {
			throw new HomeDeviceException(ce.getMessage(), 5, ce);
		}
	}

	/**
	 * @see Record#getState()
	 */
	public int getState() {
		return record.getState();
	}

	/**
	 * @see Record#getStorage()
	 */
	public StorageInfo getStorage() {
		// The storage is converted through CameraUtil on each call, not stored here.
		return CameraUtil.convert(record.getStorage());
	}

	/**
	 * @see Record#getType()
	 */
	public int getType() throws HomeDeviceException {
		try {
			return record.getType();
		} catch(CameraException ce) {
			throw new HomeDeviceException(ce.getMessage(), 5, ce);
		}
	}

}
