/*
 * Decodes a v9 device record from a stream and exposes its fields through getters for the 9-to-10
 * conversion; writeObject writes nothing. readObject always reads initialUID, adapterName, the
 * added-by-user flag, the added timestamp and an int bit mask. Each optional field follows only
 * when its mask bit is set, in ascending bit order. The DCO block comes last: a count, then
 * entries taken from dcoPool and each filled with help from dcoPropertyPool. A field whose bit is
 * clear is set to null, so one instance can be refilled for many records.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.convert_9_to_10;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCO9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPool9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPropertyPool9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility9;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Device node description.
 */
public class ExternalizableDevice9 implements Externalizable {
	// bit masks used in the serialization algorithm.
	private static final int MASK_EMPTY				= 0;
	/**
	 * Each bit marks one optional field present in the stream. The reads in readObject follow the
	 * bit order, so reordering the constants or the reads breaks decoding. For example, mask 3
	 * (1|2) means a user name and then an SPI name follow, and every other optional field is null.
	 */
	private static final int MASK_USER_NAME			= 1;
	private static final int MASK_SPI_NAME			= 2;
	private static final int MASK_USER_VENDOR		= 4;
	private static final int MASK_SPI_VENDOR		= 8;
	private static final int MASK_USER_VERSION		= 16;
	private static final int MASK_SPI_VERSION		= 32;
	private static final int MASK_USER_TYPE			= 64;
	private static final int MASK_SPI_TYPE			= 128;
	private static final int MASK_USER_PROPERTIES	= 256;
	private static final int MASK_SPI_PROPERTIES	= 512;	
	private static final int MASK_ADDING_PROPERTIES = 1024;
	private static final int MASK_PARENT_INITIAL_UID= 2048;
	private static final int MASK_CHILD_INITIAL_UIDS= 4096;
	private static final int MASK_CONFIGURATION_GROUP= 8192;
	/**
	 * Highest bit: when set, the DCO count and entries are the last data of the record.
	 */
	private static final int MASK_DCO				= 16384;

	// device primary key
	private String initialUID;
	/**
	 * Together with initialUID, this is read unconditionally before the mask.
	 */
	private String adapterName;

	// device node header

	private boolean isAddedByUser;	// true when device node is added by user
	/**
	 * Read as a long right after the added-by-user flag.
	 */
	private long timestampAdded;

	private String userName;
	private String spiName;
	private String userVendor;
	private String spiVendor;
	private String userVersion;
	private String spiVersion;
	private String userType;
	private String spiType;

	/**
	 * userProperties and spiProperties are both filled by StorageUtility9.read_String_String.
	 * spiProperties is only declared as Map.
	 */
	private HashMap userProperties;
	private Map spiProperties; // ExternalizableMap
	private HashMap addingProperties;

	private String parentInitialUID; // parent node if exists
	private ArrayList childInitialUIDs; // list containing children UIDs

	private String configurationGroup; // associated configuration group
	/**
	 * Null when MASK_DCO is clear. Otherwise its length comes from the stream and may be zero.
	 */
	private ExternalizableDCO9 [] dco; // array with device configurations
	
	/**
	 * Used only when reading the DCO block: dcoPool supplies each entry and dcoPropertyPool is
	 * passed to that entry's readObject.
	 */
	private ExternalizableDCOPool9 dcoPool;
	private ExternalizableDCOPropertyPool9 dcoPropertyPool;

	/**
	 * Creates new instance of <code>ExternalizableDevice9</code> with specified DCO and property pool.
	 */
	public ExternalizableDevice9(ExternalizableDCOPool9 dcoPool, ExternalizableDCOPropertyPool9 dcoPropertyPool) {
		this.dcoPool = dcoPool;
		this.dcoPropertyPool = dcoPropertyPool;
	}	

	// getters

	public String getInitialUID() {
		return this.initialUID;
	}

	public String getAdapterName() {
		return this.adapterName;
	}

	public boolean isAddedByUser() {
		return this.isAddedByUser;
	}

	public long getTimestampAdded() {
		return this.timestampAdded;
	}

	public String getUserName() {
		return this.userName;
	}

	public String getSpiName() {
		return this.spiName;
	}

	public String getUserVendor() {
		return this.userVendor;
	}

	public String getSpiVendor() {
		return this.spiVendor;
	}

	public String getUserVersion() {
		return this.userVersion;
	}

	public String getSpiVersion() {
		return this.spiVersion;
	}

	public String getUserType() {
		return this.userType;
	}

	public String getSpiType() {
		return this.spiType;
	}

	/**
	 * Getters return the stored objects themselves, so a caller that changes a returned map or
	 * list changes this device's state.
	 */
	public HashMap getUserProperties() {
		return this.userProperties;
	}
	
	public Map getSpiProperties() {
		return this.spiProperties;
	}

	public HashMap getAddingProperties() {
		return this.addingProperties;
	}

	public String getParentInitialUID() {
		return this.parentInitialUID;
	}

	public ArrayList getChildInitialUIDs() {
		return this.childInitialUIDs;
	}

	public String getConfigurationGroup() {
		return this.configurationGroup;
	}

	/**
	 * Get associated device configurations
	 * @return array of device configurations which contains properties. If
	 * device does not have any configuration <code>null</code> is returned.
	 */
	public ExternalizableDCO9 [] getDCO() {
		return this.dco;
	}

	/**
	 * Writes nothing; objects of this version are only read.
	 *
	 * @param os Stream to write to.
	 * @throws Exception
	 */
	public void writeObject(OutputStream os) throws Exception {
	}

	/**
	 * Fills all device node header information from byte stream.
	 *
	 * @param is Stream from which to read.
	 * @throws Exception
	 */
	public void readObject(InputStream is) throws Exception {
		// read primary key UIDs
		initialUID = PDataStream.readUTF(is).intern(); // interned string
		// Interning lets equal UID and adapter strings across devices share one instance.
		adapterName = PDataStream.readUTF(is).intern();	// interned string

		// read boolean header flags
		isAddedByUser = PDataStream.readBoolean(is);

		// read timestamp added
		timestampAdded = PDataStream.readLong(is);

		// read bit masks
		int mask = PDataStream.readInt(is);

		// A zero mask means no optional data follows. Every optional field is cleared so values
		// read for an earlier device do not remain.
		if(mask == MASK_EMPTY) {
			userName = null;
			spiName = null;
			userVendor = null;
			spiVendor = null;
			userVersion = null;
			spiVersion = null;
			userType = null;
			spiType = null;
			userProperties = null;
			spiProperties = null;
			addingProperties = null;
			parentInitialUID = null;
			childInitialUIDs = null;
			configurationGroup = null;
			dco = null;
			return;
		}

		// Each ternary consumes stream bytes only when its bit is set, which keeps the stream
		// position aligned with the mask.
		userName = (mask & MASK_USER_NAME) == 0 ? null : PDataStream.readUTF(is).intern();
		spiName = (mask & MASK_SPI_NAME) == 0 ? null : PDataStream.readUTF(is).intern();
		userVendor = (mask & MASK_USER_VENDOR) == 0 ? null : PDataStream.readUTF(is).intern();
		spiVendor = (mask & MASK_SPI_VENDOR) == 0 ? null : PDataStream.readUTF(is).intern();
		userVersion = (mask & MASK_USER_VERSION) == 0 ? null : PDataStream.readUTF(is).intern();
		spiVersion = (mask & MASK_SPI_VERSION) == 0 ? null : PDataStream.readUTF(is).intern();
		userType = (mask & MASK_USER_TYPE) == 0 ? null : PDataStream.readUTF(is).intern();
		spiType = (mask & MASK_SPI_TYPE) == 0 ? null : PDataStream.readUTF(is).intern();

		userProperties = (mask & MASK_USER_PROPERTIES) == 0 ? null : StorageUtility9.read_String_String(is);
		spiProperties = (mask & MASK_SPI_PROPERTIES) == 0 ? null : StorageUtility9.read_String_String(is);		
		addingProperties = (mask & MASK_ADDING_PROPERTIES) == 0 ? null : StorageUtility9.read_String_Object(is);
		// The parent UID sits between adding properties and the child UID list, matching bits
		// 2048, 1024 and 4096 in ascending order.
		parentInitialUID = (mask & MASK_PARENT_INITIAL_UID) == 0 ? null : PDataStream.readUTF(is).intern();
		childInitialUIDs = (mask & MASK_CHILD_INITIAL_UIDS) == 0 ? null : StorageUtility9.read_StringList(is);		
		configurationGroup = (mask & MASK_CONFIGURATION_GROUP) == 0 ? null : PDataStream.readUTF(is).intern();

		// Without the DCO bit the record ends here and dco is null.
		if((mask & MASK_DCO) == 0) {
			dco = null;
			return;
		}

		// A count of 0 yields an empty array rather than null. A negative count makes the array
		// allocation throw NegativeArraySizeException.
		int size = PDataStream.readInt(is);
		dco = new ExternalizableDCO9[size];
		for (int i = 0; i < dco.length; i++) {
			// Each slot gets an object from dcoPool that reads its own data from the stream.
			dco[i] = dcoPool.get();
			dco[i].readObject(is, dcoPropertyPool);
		}
	}	
}
