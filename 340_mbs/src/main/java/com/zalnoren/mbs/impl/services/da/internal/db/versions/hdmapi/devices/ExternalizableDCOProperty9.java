package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility9;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * This class gives details about a device property.
 *
 */
public class ExternalizableDCOProperty9 {
	/**
	 * Flags in type decide which intervals are stored: 0x01 stores the spi interval, and 0x03 also
	 * stores the user interval.
	 */
	private static final int TYPE_CACHE = 0x01;
	private static final int TYPE_USER_POLLING_INTERVAL = 0x02;
	private int type;
	private Map metaData;
	private long spiPollingInterval;
	private long userPollingInterval;
	
	/**
	 * Clears the object for new reading from <code>InputStream</code>.
	 */
	public void clear() {
		// Only metaData is reset. The interval fields keep their old values when the next stream's
		// flags skip them.
		metaData = null;
	}
	
	/**
	 * Outputs this object to the <code>OutputStream</code> in a format that can be read back by readObject(InputStream is)
	 * 
	 * @param os - <code>OutputStream</code> to serialize data
	 * @param initialUID the initialUID of Initial Client
	 * @param dc the device class model
	 * @param dcProperty the property name
	 */
	public void writeObject(OutputStream os, String initialUID, String dc, String dcProperty) throws Exception {
		PDataStream.writeInt(type, os);
		StorageUtility9.write_String_Object(metaData, os, 4, initialUID, dc, dcProperty);
		
		// The user interval is written only inside the cache branch, so 0x02 alone writes nothing,
		// and readObject mirrors this.
		if((type & TYPE_CACHE) == TYPE_CACHE) {
			PDataStream.writeLong(spiPollingInterval, os);
			if((type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL) {
				PDataStream.writeLong(userPollingInterval, os);
			}
		}
	}
	
	/**
	* Reads the data into this object from the <code>InputStream</code>. Before calling the method on already constructed 
	* <code>ExternalizableDCOProperty9</code> instance it should be cleared (see {@link #clear() clear}).
	*
	* @param is <code>InputStream</code> from which to read
	*/
	public void readObject(InputStream is) throws Exception {
		this.type = PDataStream.readInt(is);
		this.metaData = StorageUtility9.read_String_Object(is);
		
		// The fields are read in exactly the order writeObject emits them, and any mismatch
		// misaligns the rest of the stream.
		if((type & TYPE_CACHE) == TYPE_CACHE) {
			this.spiPollingInterval = PDataStream.readLong(is);
			if((type & TYPE_USER_POLLING_INTERVAL) == TYPE_USER_POLLING_INTERVAL) {
				this.userPollingInterval = PDataStream.readLong(is);
			}
		}
	}
	
	/**
	 * Returns the property type, a bit-wise combination of type flags.
	 * 
	 * @return property type
	 */
	public int getType() {
		return this.type;
	}
	
	/**
	 * Returns meta data for this object.
	 * 
	 * @return meta data for this object
	 */
	public Map getMetaData() {
		return this.metaData;
	}
	
	/**
	 * Returns the polling interval relevant to the spi layer.
	 * 
	 * @return the spiPollingInterval
	 */
	public long getSpiPollingInterval() {
		return this.spiPollingInterval;
	}
	
	/**
	 * Returns the user defined polling interval of this property.
	 * 
	 * @return the userPollingInterval
	 */
	public long getUserPollingInterval() {
		return this.userPollingInterval;
	}
}
