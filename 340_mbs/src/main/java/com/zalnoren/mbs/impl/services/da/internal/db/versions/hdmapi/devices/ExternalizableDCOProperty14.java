package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility14;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Helper class which encapsulates all the info for client Storage of a DeviceClassOject property.
 */
public class ExternalizableDCOProperty14 {
	/**
	 * type is a bit set. Only when the cache bit is set are polling intervals stored, and the user
	 * interval is stored only when both bits are set.
	 */
	private static final int TYPE_CACHE = 0x01; // a cache flag
	private static final int TYPE_USER_POLLING_INTERVAL = 0x02; // an user defined polling interval flag
	
	private int type;
	private Map metaData;
	private long spiPollingInterval;
	private long userPollingInterval;
	
	/**
	 * Sets info to the object.
	 * 
	 * @param type the type of the object
	 * @param metaData meta data for the property
	 * @param spiPollingInterval polling interval of DAS
	 * @param userPollingInterval user defined polling value
	 */
	public void set(int type, Map metaData, long spiPollingInterval, long userPollingInterval) {
		this.type = type;
		this.metaData = metaData;
		this.spiPollingInterval = spiPollingInterval;
		this.userPollingInterval = userPollingInterval;
	}
	
	/**
	 * Clears the info.
	 */
	public void clear() {
		// Only metaData is reset. type and the intervals are overwritten by the next readObject,
		// but an interval whose flag is absent keeps its old value from before.
		metaData = null;
	}
	
	/**
	 * Writes the <code>this</code> object.
	 * 
	 * @param os the <code>OutputStream</code> to be used to write data.
	 * @param initialUID the initialUID ot Initial Client
	 * @param dc DeviceClass of the Device
	 * @param dcProperty name of Property
	 * @throws Exception if an error occurs.
	 */
	public void writeObject(OutputStream os, String initialUID, String dc, String dcProperty) throws Exception {
		PDataStream.writeInt(type, os);
		StorageUtility14.write_String_Object(metaData, os, 4, initialUID, dc, dcProperty);
		
		// The user interval is nested under the cache flag. A type of 0x02 without 0x01 writes no
		// interval at all, and the reader must mirror this nesting exactly.
		if((type & TYPE_CACHE) == TYPE_CACHE) {
			PDataStream.writeLong(spiPollingInterval, os);
			if((type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL) {
				PDataStream.writeLong(userPollingInterval, os);
			}
		}
	}
	
	/**
	* Reads the <code>this</code> object. The object <code>ExternalizableDCOProperty</code> instance should be cleared. 
	* (see {@link #clear() clear}).
	*
	* @param is the <code>InputStream</code> containing the object to be read 
	* @throws Exception if an error occurs
	*/
	public void readObject(InputStream is) throws Exception {
		this.type = PDataStream.readInt(is);
		this.metaData = StorageUtility14.read_String_Object(is);
		
		// The read order must match writeObject: the type int, the metadata map, then the optional
		// spi interval and user interval.
		if((type & TYPE_CACHE) == TYPE_CACHE) {
			this.spiPollingInterval = PDataStream.readLong(is);
			if((type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL) {
				this.userPollingInterval = PDataStream.readLong(is);
			}
		}
	}
	
	/**
	 * Returns a type of the object.
	 * 
	 * @return a type of the object
	 */
	public int getType() {
		return this.type;
	}
	
	/**
	 * Returns metaData of this object.
	 * 
	 * @return metaData of this object
	 */
	public Map getMetaData() {
		return this.metaData;
	}
	
	/**
	 * Returns spiPollingInterval of this object.
	 * 
	 * @return spiPollingInterval of this object
	 */
	public long getSpiPollingInterval() {
		return this.spiPollingInterval;
	}
	
	/**
	 * Returns userPollingInterval of this object.
	 * 
	 * @return userPollingInterval of this object
	 */
	public long getUserPollingInterval() {
		return this.userPollingInterval;
	}
}
