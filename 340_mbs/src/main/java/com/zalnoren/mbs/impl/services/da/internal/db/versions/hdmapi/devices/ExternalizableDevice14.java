/*
 * Serializes one device record to and from a byte stream through PDataStream and StorageUtility14.
 * A fixed header comes first: initial UID, adapter name, added-by-user flag and added timestamp.
 * Next is an int bit mask that records which of fifteen optional fields are non-null, followed by
 * only those fields in ascending bit order. readObject relies on the mask to know which fields
 * follow, so the write order and the read order must stay identical. DCO entries are taken from
 * dcoPool while reading and passed to dcoPool.release while writing, and dcoPropertyPool is handed
 * through to each DCO.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyArray9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyManager9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility14;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ExternalizableDevice14 implements Externalizable {

	/**
	 * Each bit from 1 to 16384 is a distinct power of two owned by one optional field; the bits
	 * are combined with | in getMask and tested with & in both stream methods. Changing a value or
	 * reordering fields changes the stream layout, so data already written with this layout would
	 * be misread.
	 */
	private static final int MASK_EMPTY = 0;
	private static final int MASK_USER_NAME = 1;
	private static final int MASK_SPI_NAME = 2;
	private static final int MASK_USER_VENDOR = 4;
	private static final int MASK_SPI_VENDOR = 8;
	private static final int MASK_USER_VERSION = 16;
	private static final int MASK_SPI_VERSION = 32;
	private static final int MASK_USER_TYPE = 64;
	private static final int MASK_SPI_TYPE = 128;
	private static final int MASK_USER_PROPERTIES = 256;
	private static final int MASK_SPI_PROPERTIES = 512;
	private static final int MASK_ADDING_PROPERTIES = 1024;
	private static final int MASK_PARENT_INITIAL_UID = 2048;
	private static final int MASK_CHILD_INITIAL_UIDS = 4096;
	private static final int MASK_CONFIGURATION_GROUP = 8192;
	private static final int MASK_DCO = 16384;
	
	//permanent
	private HDMPropertyManager9 propertyManager;
	
	//data
	private String initialUID;
	private String adapterName;
	private boolean isAddedByUser;
	private long timestampAdded;
	private String userName;
	private String spiName;
	private String userVendor;
	private String spiVendor;
	private String userVersion;
	private String spiVersion;
	private String userType;
	private String spiType;
	private HDMPropertyArray9 userProperties;
	private HDMPropertyArray9 spiProperties;
	/**
	 * Raw map; it is written by StorageUtility14.write_String_Object_NotNull and rebuilt by
	 * StorageUtility14.read_String_Object.
	 */
	private HashMap addingProperties;
	private String parentInitialUID;
	private ArrayList childInitialUIDs;
	private String configurationGroup;
	/**
	 * Entries are obtained from dcoPool.get in readObject and passed to dcoPool.release in
	 * writeObject after each is written.
	 */
	private ExternalizableDCO14[] dco;
	
	//serialization
	private ExternalizableDCOPool14 dcoPool;
	/**
	 * Passed unchanged to every DCO's writeObject and readObject; this class does not use it
	 * otherwise.
	 */
	private ExternalizableDCOPropertyPool14 dcoPropertyPool;
	
	
	/**
	 * Only stores collaborators; the record fields stay at their defaults (null, false, 0) until
	 * set or readObject fills them.
	 */
	public ExternalizableDevice14(HDMPropertyManager9 propertyManager, ExternalizableDCOPool14 dcoPool, ExternalizableDCOPropertyPool14 dcoPropertyPool) {
		this.propertyManager = propertyManager;
		this.dcoPool = dcoPool;
		this.dcoPropertyPool = dcoPropertyPool;
	}
	
	/**
	 * Stores each argument reference as given. Any optional argument passed as null is left out of
	 * the stream by writeObject and comes back as null from readObject, while initialUID,
	 * adapterName, isAddedByUser and timestampAdded are written on every call.
	 */
	public void set(String initialUID, String adapterName, boolean isAddedByUser, long timestampAdded, String userName, String spiName, 
			String userVendor, String spiVendor, String userVersion, String spiVersion, String userType, String spiType, HDMPropertyArray9 userProperties, 
			HDMPropertyArray9 spiProperties, HashMap addingProperties, String parentInitialUID, ArrayList childInitialUIDs, String configurationGroup, ExternalizableDCO14[] dco)
	{
		this.initialUID = initialUID;
		this.adapterName = adapterName;
		this.isAddedByUser = isAddedByUser;
		this.timestampAdded = timestampAdded;
		this.userName = userName;
		this.spiName = spiName;
		this.userVendor = userVendor;
		this.spiVendor = spiVendor;
		this.userVersion = userVersion;
		this.spiVersion = spiVersion;
		this.userType = userType;
		this.spiType = spiType;
		this.userProperties = userProperties;
		this.spiProperties = spiProperties;
		this.addingProperties = addingProperties;
		this.parentInitialUID = parentInitialUID;
		this.childInitialUIDs = childInitialUIDs;
		this.configurationGroup = configurationGroup;
		this.dco = dco;
	}
	
	// one bit per non-null optional field
	private int getMask() {
		// Example: with only userName, spiProperties and dco non-null, the result is 1 | 512 |
		// 16384 = 16897. A non-null but empty string, list, map or array still sets its bit.
		int mask = MASK_EMPTY;
		
		if (userName != null) {
			mask |= MASK_USER_NAME;
		}
		if (spiName != null) {
			mask |= MASK_SPI_NAME;
		}
		if (userVendor != null) {
			mask |= MASK_USER_VENDOR;
		}
		if (spiVendor != null) {
			mask |= MASK_SPI_VENDOR;
		}
		if (userVersion != null) {
			mask |= MASK_USER_VERSION;
		}
		if (spiVersion != null) {
			mask |= MASK_SPI_VERSION;
		}
		if (userType != null) {
			mask |= MASK_USER_TYPE;
		}
		if (spiType != null) {
			mask |= MASK_SPI_TYPE;
		}
		if (userProperties != null) {
			mask |= MASK_USER_PROPERTIES;
		}
		if (spiProperties != null) {
			mask |= MASK_SPI_PROPERTIES;
		}
		if (addingProperties != null) {
			mask |= MASK_ADDING_PROPERTIES;
		}
		if (parentInitialUID != null) {			
			mask |= MASK_PARENT_INITIAL_UID;
		}
		if (childInitialUIDs != null) {			
			mask |= MASK_CHILD_INITIAL_UIDS;
		}
		if (configurationGroup != null) {			
			mask |= MASK_CONFIGURATION_GROUP;
		}
		if (dco != null) {
			mask |= MASK_DCO;
		}
		
		return mask;
	}

	/**
	 * Getters hand back the stored references themselves, so changing a returned list, map or
	 * array also changes what the next writeObject emits.
	 */
	public String getInitialUID() {
		return initialUID;
	}
	
	public String getAdapterName() {
		return adapterName;
	}
	
	public boolean isAddedByUser() {
		return isAddedByUser;
	}
	
	public long getTimestampAdded() {
		return timestampAdded;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getSpiName() {
		return spiName;
	}
	
	public String getUserVendor() {
		return userVendor;
	}
	
	public String getSpiVendor() {
		return spiVendor;
	}
	
	public String getUserVersion() {
		return userVersion;
	}
	
	public String getSpiVersion() {
		return spiVersion;
	}
	
	public String getUserType() {
		return userType;
	}

	public String getSpiType() {
		return spiType;
	}
	
	public HDMPropertyArray9 getUserProperties() {
		return userProperties;
	}
	
	public HDMPropertyArray9 getSpiProperties() {
		return spiProperties;
	}
	
	public HashMap getAddingProperties() {
		return addingProperties;
	}
	
	public String getParentInitialUID() {
		return parentInitialUID;
	}
	
	public ArrayList getChildInitialUIDs() {
		return childInitialUIDs;
	}
	
	public String getConfigurationGroup() {
		return configurationGroup;
	}
	
	public ExternalizableDCO14[] getDCO() {
		return dco;
	}

	/**
	 * Writes the object to the stream.
	 * 
	 * @param os				the stream to which the object will be written
	 * @throws Exception		if error occurs reading or writing data from/to stream
	 */
	public void writeObject(OutputStream os) throws Exception {
		PDataStream.writeUTF(initialUID, os);
		PDataStream.writeUTF(adapterName, os);
		PDataStream.writeBoolean(isAddedByUser, os);
		PDataStream.writeLong(timestampAdded, os);
		// The mask is computed once and reused for every test below, so the bits written and the
		// fields written agree for this call.
		int mask = getMask();
		PDataStream.writeInt(mask, os);
		// With no optional field present the record ends right after the mask, which readObject
		// mirrors by clearing all optional fields.
		if (mask == MASK_EMPTY) {
			return;
		}
		if ((mask&MASK_USER_NAME) == MASK_USER_NAME) {
			PDataStream.writeUTF(userName, os);
		}
		if ((mask&MASK_SPI_NAME) == MASK_SPI_NAME) {
			PDataStream.writeUTF(spiName, os);
		}
		if ((mask&MASK_USER_VENDOR) == MASK_USER_VENDOR) {
			PDataStream.writeUTF(userVendor, os);
		}
		if ((mask&MASK_SPI_VENDOR) == MASK_SPI_VENDOR) {
			PDataStream.writeUTF(spiVendor, os);
		}
		if ((mask&MASK_USER_VERSION) == MASK_USER_VERSION) {
			PDataStream.writeUTF(userVersion, os);
		}
		if ((mask&MASK_SPI_VERSION) == MASK_SPI_VERSION) {
			PDataStream.writeUTF(spiVersion, os);
		}
		if ((mask&MASK_USER_TYPE) == MASK_USER_TYPE) {
			PDataStream.writeUTF(userType, os);
		}
		if ((mask&MASK_SPI_TYPE) == MASK_SPI_TYPE) {
			PDataStream.writeUTF(spiType, os);
		}
		if ((mask&MASK_USER_PROPERTIES) == MASK_USER_PROPERTIES) {
			StorageUtility14.write_HomeDevicePropertyArray(userProperties, os);
		}
		if ((mask&MASK_SPI_PROPERTIES) == MASK_SPI_PROPERTIES) {
			StorageUtility14.write_HomeDevicePropertyArray(spiProperties, os);
		}
		if ((mask&MASK_ADDING_PROPERTIES) == MASK_ADDING_PROPERTIES) {
			// The 3, initialUID and the two nulls are passed through to StorageUtility14
			// unchanged; the reader side takes only the stream.
			StorageUtility14.write_String_Object_NotNull(addingProperties, os, 3, initialUID, null, null);
		}
		if ((mask&MASK_PARENT_INITIAL_UID) == MASK_PARENT_INITIAL_UID) {
			PDataStream.writeUTF(parentInitialUID, os);
		}
		if ((mask&MASK_CHILD_INITIAL_UIDS) == MASK_CHILD_INITIAL_UIDS) {
			StorageUtility14.write_StringList(childInitialUIDs, os);
		}
		if ((mask&MASK_CONFIGURATION_GROUP) == MASK_CONFIGURATION_GROUP) {
			PDataStream.writeUTF(configurationGroup, os);
		}
		if ((mask&MASK_DCO) == MASK_DCO) {
			// The count precedes the elements; an empty but non-null array writes 0 and is read
			// back as an empty array, not as null.
			PDataStream.writeInt(dco.length, os);
			for (int i = 0; i < dco.length; i++) {
				dco[i].writeObject(os, initialUID, dcoPropertyPool);
				// Each element goes to dcoPool.release as soon as it is written, matching the
				// dcoPool.get in readObject; the array still references the released elements
				// after this method returns.
				dcoPool.release(dco[i]);
			}
		}
	}

	/**
	 * Reads the object from the stream.
	 * 
	 * @param is				the stream from which the object will be read
	 * @throws Exception		if error occurs reading data from the stream
	 */
	public void readObject(InputStream is) throws Exception {
		// Strings read from the stream are interned, so equal values across many device records
		// share one String instance.
		initialUID = PDataStream.readUTF(is).intern();
		adapterName = PDataStream.readUTF(is).intern();
		isAddedByUser = PDataStream.readBoolean(is);
		timestampAdded = PDataStream.readLong(is);
		int mask = PDataStream.readInt(is);
		// Every optional field is reset explicitly because this instance may already hold values
		// from set or an earlier readObject; without this they would survive into the new record.
		if (mask == MASK_EMPTY) {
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
		// Each ternary consumes stream bytes only when its bit is set. The statements must stay in
		// the same bit order as writeObject, since there are no field tags to resynchronize on.
		userName = (mask&MASK_USER_NAME) == 0 ? null : PDataStream.readUTF(is).intern();
		spiName = (mask&MASK_SPI_NAME) == 0 ? null : PDataStream.readUTF(is).intern();
		userVendor = (mask&MASK_USER_VENDOR) == 0 ? null : PDataStream.readUTF(is).intern();
		spiVendor = (mask&MASK_SPI_VENDOR) == 0 ? null : PDataStream.readUTF(is).intern();
		userVersion = (mask&MASK_USER_VERSION) == 0 ? null : PDataStream.readUTF(is).intern();
		spiVersion = (mask&MASK_SPI_VERSION) == 0 ? null : PDataStream.readUTF(is).intern();
		userType = (mask&MASK_USER_TYPE) == 0 ? null : PDataStream.readUTF(is).intern();
		spiType = (mask&MASK_SPI_TYPE) == 0 ? null : PDataStream.readUTF(is).intern();
		userProperties = (mask&MASK_USER_PROPERTIES) == 0 ? null : StorageUtility14.read_HomeDevicePropertyArray(propertyManager, is);
		spiProperties = (mask&MASK_SPI_PROPERTIES) == 0 ? null : StorageUtility14.read_HomeDevicePropertyArray(propertyManager, is);
		addingProperties = (mask&MASK_ADDING_PROPERTIES) == 0 ? null : StorageUtility14.read_String_Object(is);
		parentInitialUID = (mask&MASK_PARENT_INITIAL_UID) == 0 ? null : PDataStream.readUTF(is).intern();
		childInitialUIDs = (mask&MASK_CHILD_INITIAL_UIDS) == 0 ? null : StorageUtility14.read_StringList(is);
		configurationGroup = (mask&MASK_CONFIGURATION_GROUP) == 0 ? null : PDataStream.readUTF(is).intern();
		if ((mask&MASK_DCO) == 0) {
			dco = null;
		}
		else {
			// Array length is the count written by writeObject; each slot is filled with a pooled
			// DCO before it reads its own data, using dcoPropertyPool.
			dco = new ExternalizableDCO14[PDataStream.readInt(is)];
			for (int i = 0; i < dco.length; i++) {
				dco[i] = dcoPool.get();
				dco[i].readObject(is, dcoPropertyPool);
			}
		}
	}

}
