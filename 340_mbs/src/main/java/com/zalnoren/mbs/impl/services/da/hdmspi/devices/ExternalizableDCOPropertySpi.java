/*
 * Holds the saved state of one device class object property: a bit-flag word, metadata, two
 * polling intervals and a value. setDCOProperty fills it from a live cache property, or from
 * storage when the live value carries an error. The polling methods then switch between the SPI
 * interval and a user override. writeObject and readObject stream the flags, metadata and
 * intervals in one fixed order, and each includes the intervals only when the flags call for them.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class ExternalizableDCOPropertySpi {

	/**
	 * The flags are separate bits OR-ed into type, so a cached property with a user interval and a
	 * persistent value has type 1|2|4 = 7.
	 */
	private static final int TYPE_EMPTY = 0;
	private static final int TYPE_CACHE = 1;
	private static final int TYPE_USER_POLLING_INTERVAL = 2;
	private static final int TYPE_HAS_PERSISTENT_VALUE = 4;
	private static final int TYPE_DEFAULT = 8;

	private int type;

	private Map<String, Object> metaData;

	private long spiPollingInterval;

	private long userPollingInterval;

	private Object propertyValue;

	public void clear() {
		this.type = TYPE_EMPTY;
		this.metaData = null;
		this.spiPollingInterval = 0;
		this.userPollingInterval = 0;
		this.propertyValue = null;
	}

	public boolean isCacheProperty() {
		return (this.type & TYPE_CACHE) == TYPE_CACHE;
	}

	public boolean hasPersistentValue() {
		return (this.type & TYPE_HAS_PERSISTENT_VALUE) == TYPE_HAS_PERSISTENT_VALUE;
	}

	public boolean isDefaultValue() {
		return (this.type & TYPE_DEFAULT) == TYPE_DEFAULT;
	}

	public long getPollingInterval() {
		// The user interval counts only while its bit is set, so clearing the bit falls back to
		// the SPI interval without erasing the stored user value.
		return (this.type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL ? this.userPollingInterval
				: this.spiPollingInterval;
	}

	public long getUserPollingInterval() {
		return this.userPollingInterval;
	}

	public Map<String, Object> getMetaData() {
		return this.metaData;
	}

	public void setValue(Object value, boolean isDefault) {
		this.propertyValue = value;

		if (isDefault) {
			this.type |= TYPE_DEFAULT;
		} else {
			this.type &= ~TYPE_DEFAULT;
		}

		// Any explicit value, default or not, marks the property as having a persistent value.
		this.type |= TYPE_HAS_PERSISTENT_VALUE;
	}

	public Object getValue() {
		return this.propertyValue;
	}

	public boolean setUserPollingInterval(long pollingInterval) {
		// Returns false when the same override is already active. With an SPI interval of 1000,
		// setting 1000 removes any override instead of storing it, and returns whether one was
		// there.
		if ((this.type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL
				&& this.userPollingInterval == pollingInterval) {
			return false;
		}
		if (this.spiPollingInterval == pollingInterval) {
			return removeUserPollingInterval();
		}

		this.userPollingInterval = pollingInterval;
		this.type |= TYPE_USER_POLLING_INTERVAL;
		return true;
	}

	public boolean removeUserPollingInterval() {
		if ((this.type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL) {
			// XOR clears the bit here because the check above proved it set.
			this.type ^= TYPE_USER_POLLING_INTERVAL;
			return true;
		}
		return false;
	}

	public boolean hasUserPollingInterval() {
		return (this.type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL;
	}

	public void setDCOProperty(String initialUID, DeviceClassObjectSpiImpl dcoSpi, String propertyName,
			CacheProperty property, HDMSpiStorage storage, String spiUID, String adapterName) {
		this.metaData = dcoSpi.getPropertyMetaDataInternal(propertyName, false);
		if (property == null) {
			this.type = TYPE_EMPTY;
		} else {
			this.type = TYPE_CACHE;
			this.spiPollingInterval = dcoSpi.getSpiPollingInterval(propertyName);
			this.userPollingInterval = property.getPollingInterval();
			// An override is recorded only when the cache interval differs from the SPI one.
			if (this.spiPollingInterval != this.userPollingInterval) {
				this.type |= TYPE_USER_POLLING_INTERVAL;
			}
			if (property.isPersistent()) {
				// A live value with no error is used directly; with an error, the stored copy is
				// tried instead.
				if (property.getThrowable() == null) {
					this.propertyValue = property.getValue();
					this.type |= TYPE_HAS_PERSISTENT_VALUE;
				} else {
					String dc = dcoSpi.getDeviceClass();
					if (storage.isPresentDevicePersistentDCOProp(initialUID, dc, propertyName, spiUID, adapterName)) {
						ExternalizableDCOPropertyValueSpi extValue = storage.loadDevicePersistentDCOProp(initialUID, dc,
								propertyName, spiUID, adapterName);
						if (extValue != null) {
							this.propertyValue = extValue.getValue();
							this.type |= TYPE_HAS_PERSISTENT_VALUE;
							if (extValue.isDefault()) {
								this.type |= TYPE_DEFAULT;
							}
						}
						// Returning here skips the property's own default flag, since the stored
						// record's isDefault decides it. If nothing is stored, control falls
						// through to that check.
						return;
					}
				}
			}
			if (property.isDefault()) {
				this.type |= TYPE_DEFAULT;
			}
		}
	}

	public void writeObject(OutputStream os, String spiUID, String dc, String dcProperty, String adapterName)
			throws Exception {
		PDataStream.writeInt(this.type, os);
		StorageUtility.write_String_Object(this.metaData, os, 4, spiUID, dc,
				dcProperty, adapterName);
		// readObject must mirror this order: flags, metadata, SPI interval, then the user interval
		// only if its bit is set.
		if ((this.type & TYPE_CACHE) == TYPE_CACHE) {
			PDataStream.writeLong(this.spiPollingInterval, os);
			if ((this.type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL) {
				PDataStream.writeLong(this.userPollingInterval, os);
			}
		}
	}

	public void readObject(InputStream is) throws Exception {
		this.type = PDataStream.readInt(is);
		this.metaData = StorageUtility.read_String_Object(is);
		if ((this.type & TYPE_CACHE) == TYPE_CACHE) {
			this.spiPollingInterval = PDataStream.readLong(is);
			if ((this.type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL) {
				this.userPollingInterval = PDataStream.readLong(is);
			}
		}
	}

}
