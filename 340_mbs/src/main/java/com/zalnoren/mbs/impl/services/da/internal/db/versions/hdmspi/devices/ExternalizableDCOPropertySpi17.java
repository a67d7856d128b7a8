/*
 * Holds one property record, made of a type bit mask, a string-keyed metadata map and two polling
 * intervals, and reads or writes it as a stream. The type is written first and decides which of
 * the later fields are present, so readObject must consume bytes in the same order that
 * writeObject wrote them. The pool calls clear before an instance is reused.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class ExternalizableDCOPropertySpi17 {

	/**
	 * These are bit flags combined in type: bit 1 controls the SPI interval and bit 2 the user
	 * interval.
	 */
	private static final int TYPE_EMPTY 				= 0;
	private static final int TYPE_CACHE 				= 1;
	private static final int TYPE_USER_POLLING_INTERVAL	= 2;
	
	private int type;
	private Map<String, Object> metaData;
	private long spiPollingInterval;
	private long userPollingInterval;
	
	public void set(int type, Map<String, Object> metaData, long spiPollingInterval, long userPollingInterval) {
		this.type = type;
		this.metaData = metaData;
		this.spiPollingInterval = spiPollingInterval;
		this.userPollingInterval = userPollingInterval;
	}
	
	public void clear() {
		type = TYPE_EMPTY;
		metaData = null;
		spiPollingInterval = 0;
		userPollingInterval = 0; 
	}
	
	public void writeObject(OutputStream os, String spiUID, String dc, String dcProperty, String adapterName) throws Exception {
		PDataStream.writeInt(type, os);
		StorageUtility17.write_String_Object(metaData, os, 
								4, spiUID, dc, dcProperty, adapterName);
		// The user interval is written only when both bits are set. Type 3 writes two longs and
		// type 1 writes one, while type 2 or 0 writes none.
		if ((type & TYPE_CACHE) == TYPE_CACHE) {
			PDataStream.writeLong(spiPollingInterval, os);
			if ((type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL) {
				PDataStream.writeLong(userPollingInterval, os);
			}
		}
	}
	
	public void readObject(InputStream is) throws Exception {
		type = PDataStream.readInt(is);
		metaData = StorageUtility17.read_String_Object(is);
		if ((type & TYPE_CACHE) == TYPE_CACHE) {
			spiPollingInterval = PDataStream.readLong(is);
			if ((type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL) {
				userPollingInterval = PDataStream.readLong(is);
			}
		}
	}

	public int getType() {
		return type;
	}

	public Map<String, Object> getMetaData() {
		return metaData;
	}

	public long getSpiPollingInterval() {
		return spiPollingInterval;
	}

	public long getUserPollingInterval() {
		return userPollingInterval;
	}

}
