/*
 * Writes one home-device SPI record to a stream in the layout-17 database format and reads it
 * back. writeObject always writes the UID, the adapter name, the user-added flag and the
 * timestamp. It then writes an int bit mask of the optional fields that are present, followed by
 * only those fields in a fixed order. readObject reads the same sequence and sets each absent
 * field to null. Nested DCO records come from the shared ExternalizableDCOSpiPool17 when read and
 * are released to it when written. The property manager is passed to the readers that rebuild
 * property arrays.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ExternalizableHomeDeviceSpi17 implements Externalizable {

	// byte masks meaning in the database
	private static final int MASK_EMPTY = 0;
	/**
	 * Each optional field owns one bit, so the mask tells the reader exactly which values follow.
	 * For example, a record holding only a name and a type has mask 2 | 16 = 18. Changing any
	 * value would make readObject misread records written with the old bits.
	 */
	private static final int MASK_ADAPTER_VERSION = 1;
	private static final int MASK_SPI_NAME = 2;
	private static final int MASK_SPI_VENDOR = 4;
	private static final int MASK_SPI_VERSION = 8;
	private static final int MASK_SPI_TYPE = 16;
	private static final int MASK_SPI_PROPERTIES = 32;
	private static final int MASK_ERROR_CODE = 64;
	private static final int MASK_ERROR_MESSAGE = 128;
	private static final int MASK_ADDING_PROPERTIES = 256;
	private static final int MASK_PARENT_INITIAL_UID = 512;
	private static final int MASK_CHILD_INITIAL_UIDS = 1024;
	private static final int MASK_DCOS_SPI = 2048;
	private static final int MASK_SPI_TAGS = 4096;
	private static final int MASK_SPI_ATTRIBUTES = 8192;

	/**
	 * These are set once by the constructor. The DCO pool supplies entries in readObject and takes
	 * them back in writeObject. The property pool is passed through to each DCO's own read and
	 * write.
	 */
	private ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17;
	private ExternalizableDCOSpiPool17 dcoSpiPool17;
	private DAPropertyManager propertyManager;

	private String spiUID;
	private String adapterName;
	private String adapterVersion;
	private boolean isAddedByUser;
	private Long timestampAdded;
	private String spiName;
	private String spiVendor;
	private String spiVersion;
	private String spiType;
	private DAPropertyArray<String> spiProperties;
	private StatusErrorInternal17 error;
	private HashMap<String, Object> addingProperties;
	private String parentInitialUID;
	private ArrayList<String> childInitialUIDs;
	/**
	 * Once writeObject has run, every element has been released to dcoSpiPool17 and cleared, even
	 * though this array still refers to them.
	 */
	private ExternalizableDCOSpi17[] dcosSpi;

	/**
	 * Tags and attributes are filled only by readObject. set resets both to null.
	 */
	private Set<String> spiTags;
	private DAPropertyArray<Object> spiAttributes;

	/**
	 * Only the collaborators are stored here. All record fields stay unset until set or readObject
	 * runs.
	 */
	public ExternalizableHomeDeviceSpi17(final DAPropertyManager propertyManager,
			final ExternalizableDCOSpiPool17 dcoSpiPool17,
			final ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17) {
		super();
		this.propertyManager = propertyManager;
		this.dcoSpiPool17 = dcoSpiPool17;
		this.dcoPropertySpiPool17 = dcoPropertySpiPool17;
	}

	/**
	 * Replaces every field before a write. adapterVersion, spiTags and spiAttributes have no
	 * parameter and are reset to null, so a record built this way never writes those three.
	 */
	public void set(
			final String spiUID,
			final String adapterName,
			final Long timestampAdded,
			final boolean isAddedByUser,
			final String spiName,
			final String spiVendor,
			final String spiVersion,
			final String spiType,
			final DAPropertyArray<String> spiProperties,
			final StatusErrorInternal17 error,
			final HashMap<String, Object> addingProperties,
			final String parentInitialUID,
			final ArrayList<String> childInitialUIDs,
			final ExternalizableDCOSpi17[] dcosSpi) {
		this.spiUID = spiUID;
		this.adapterName = adapterName;
		this.adapterVersion = null;
		this.isAddedByUser = isAddedByUser;
		this.timestampAdded = timestampAdded;
		this.spiName = spiName;
		this.spiVendor = spiVendor;
		this.spiVersion = spiVersion;
		this.spiType = spiType;
		this.spiProperties = spiProperties;
		this.error = error;
		this.addingProperties = addingProperties;
		this.parentInitialUID = parentInitialUID;
		this.childInitialUIDs = childInitialUIDs;
		this.dcosSpi = dcosSpi;
		this.spiTags = null;
		this.spiAttributes = null;
	}

	/**
	 * Sets one bit for each non-null optional field. The message bit can be set only together with
	 * the error-code bit. Tags and attributes also need at least one element, so an empty set or
	 * array is stored as absent and reads back as null. For example, an error with a message plus
	 * a DCO array gives 64 | 128 | 2048 = 2240.
	 */
	private int getMask() {
		int mask = MASK_EMPTY;

		if (adapterVersion != null) {
			mask |= MASK_ADAPTER_VERSION;
		}

		if (spiName != null) {
			mask |= MASK_SPI_NAME;
		}

		if (spiVendor != null) {
			mask |= MASK_SPI_VENDOR;
		}

		if (spiVersion != null) {
			mask |= MASK_SPI_VERSION;
		}

		if (spiType != null) {
			mask |= MASK_SPI_TYPE;
		}

		if (spiProperties != null) {
			mask |= MASK_SPI_PROPERTIES;
		}

		if (error != null) {
			mask |= MASK_ERROR_CODE;

			if (error.getMessage() != null) {
				mask |= MASK_ERROR_MESSAGE;
			}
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

		if (dcosSpi != null) {
			mask |= MASK_DCOS_SPI;
		}

		if ((spiTags != null) && (spiTags.size() > 0)) {
			mask |= MASK_SPI_TAGS;
		}

		if ((spiAttributes != null) && (spiAttributes.size() > 0)) {
			mask |= MASK_SPI_ATTRIBUTES;
		}

		return mask;
	}

	public String getSpiUID() {
		return this.spiUID;
	}

	public String getAdapterName() {
		return this.adapterName;
	}

	public String getAdapterVersion() {
		return this.adapterVersion;
	}

	public boolean isAddedByUser() {
		return this.isAddedByUser;
	}

	public Long getTimestampAdded() {
		return this.timestampAdded;
	}

	public String getSpiName() {
		return this.spiName;
	}

	public String getSpiVendor() {
		return this.spiVendor;
	}

	public String getSpiVersion() {
		return this.spiVersion;
	}

	public String getSpiType() {
		return this.spiType;
	}

	public DAPropertyArray<String> getSpiProperties() {
		return this.spiProperties;
	}

	public StatusErrorInternal17 getError() {
		return this.error;
	}

	public HashMap<String, Object> getAddingProperties() {
		return this.addingProperties;
	}

	public String getParentInitialUID() {
		return this.parentInitialUID;
	}

	public ArrayList<String> getChildInitialUIDs() {
		return this.childInitialUIDs;
	}

	public ExternalizableDCOSpi17[] getDCO() {
		return this.dcosSpi;
	}

	public Set<String> getSpiTags() {
		return this.spiTags;
	}

	public DAPropertyArray<Object> getSpiAttributes() {
		return this.spiAttributes;
	}

	// ============================================= Externalizable =====================================================
	@Override
	public void writeObject(final OutputStream os) throws Exception {
		int mask;

		PDataStream.writeUTF(this.spiUID, os);
		PDataStream.writeUTF(this.adapterName, os);
		PDataStream.writeBoolean(this.isAddedByUser, os);
		PDataStream.writeLong(this.timestampAdded, os);

		// The mask is written before any optional field so the reader knows which ones follow.
		// With mask 0 nothing more is written.
		mask = getMask();
		PDataStream.writeInt(mask, os);
		if (mask == MASK_EMPTY) {
			// no more data to store
			return;
		}

		// only non-null data is written to the Stream

		if ((mask & MASK_ADAPTER_VERSION) == MASK_ADAPTER_VERSION) {
			// Optional fields follow in ascending bit order, the same order readObject uses.
			// Moving any block on only one side would shift every later field in the stream.
			PDataStream.writeUTF(this.adapterVersion, os);
		}

		if ((mask & MASK_SPI_NAME) == MASK_SPI_NAME) {
			PDataStream.writeUTF(this.spiName, os);
		}

		if ((mask & MASK_SPI_VENDOR) == MASK_SPI_VENDOR) {
			PDataStream.writeUTF(this.spiVendor, os);
		}

		if ((mask & MASK_SPI_VERSION) == MASK_SPI_VERSION) {
			PDataStream.writeUTF(this.spiVersion, os);
		}

		if ((mask & MASK_SPI_TYPE) == MASK_SPI_TYPE) {
			PDataStream.writeUTF(this.spiType, os);
		}

		if ((mask & MASK_SPI_PROPERTIES) == MASK_SPI_PROPERTIES) {
			StorageUtility17.write_PropertyArray_String(this.spiProperties, os);
		}

		if ((mask & MASK_ERROR_CODE) == MASK_ERROR_CODE) {
			// The code is stored as its one-byte database value, and getDBValue throws for any
			// code it does not map. The message, when present, follows immediately so the reader
			// can pair it with the code.
			PDataStream.writeByte(ExternalizableErrorCode17.getDBValue(this.error.getCode()),
					os);

			if ((mask & MASK_ERROR_MESSAGE) == MASK_ERROR_MESSAGE) {
				PDataStream.writeUTF(this.error.getMessage(), os);
			}
		}

		if ((mask & MASK_ADDING_PROPERTIES) == MASK_ADDING_PROPERTIES) {
			StorageUtility17.write_String_Object_NotNull(this.addingProperties,
					os,
					3,
					this.spiUID,
					null,
					null,
					this.adapterName);
		}

		if ((mask & MASK_PARENT_INITIAL_UID) == MASK_PARENT_INITIAL_UID) {
			PDataStream.writeUTF(this.parentInitialUID, os);
		}

		if ((mask & MASK_CHILD_INITIAL_UIDS) == MASK_CHILD_INITIAL_UIDS) {
			StorageUtility17.write_StringList(this.childInitialUIDs, os);
		}

		if ((mask & MASK_DCOS_SPI) == MASK_DCOS_SPI) {
			// The element count comes first so readObject can size its array. Each DCO is written
			// with this device's UID and adapter name. It is then released straight to the pool,
			// which clears it and may hand it out again from a later get.
			PDataStream.writeInt(this.dcosSpi.length, os);
			for (int i = 0; i < this.dcosSpi.length; ++i) {
				this.dcosSpi[i].writeObject(os,
						this.spiUID,
						this.adapterName,
						this.dcoPropertySpiPool17);
				this.dcoSpiPool17.release(this.dcosSpi[i]);
			}
		}

		if ((mask & MASK_SPI_TAGS) == MASK_SPI_TAGS) {
			// This is reached only for a non-empty set, which matches the NotEmpty helpers used on
			// both sides.
			StorageUtility17.write_String_Set_NotEmpty(this.spiTags, os);
		}

		if ((mask & MASK_SPI_ATTRIBUTES) == MASK_SPI_ATTRIBUTES) {
			StorageUtility17.write_PropertyArray_Object(this.spiAttributes, os);
		}
	}

	@Override
	public void readObject(final InputStream is) throws Exception {
		int mask;
		String msg;
		ErrorCodeInternal17 code;

		// Strings read from the stream are interned, so equal values from many records share one
		// instance.
		this.spiUID = (PDataStream.readUTF(is)).intern();
		this.adapterName = (PDataStream.readUTF(is)).intern();
		this.isAddedByUser = PDataStream.readBoolean(is);
		this.timestampAdded = new Long(PDataStream.readLong(is));
		mask = PDataStream.readInt(is);

		// With mask 0, every optional field is cleared so that no value from an earlier use of
		// this object survives.
		if (mask == MASK_EMPTY) {
			this.adapterVersion = null;
			this.spiName = null;
			this.spiVendor = null;
			this.spiVersion = null;
			this.spiType = null;
			this.spiProperties = null;
			this.error = null;
			this.addingProperties = null;
			this.parentInitialUID = null;
			this.childInitialUIDs = null;
			this.dcosSpi = null;
			this.spiTags = null;
			this.spiAttributes = null;
			return;
		}

		// A clear bit gives null without touching the stream. A set bit consumes its value, in the
		// same order writeObject wrote it.
		this.adapterVersion = (mask & MASK_ADAPTER_VERSION) == MASK_EMPTY ? null : (PDataStream.readUTF(is)).intern();
		this.spiName = (mask & MASK_SPI_NAME) == MASK_EMPTY ? null : (PDataStream.readUTF(is)).intern();
		this.spiVendor = (mask & MASK_SPI_VENDOR) == MASK_EMPTY ? null : (PDataStream.readUTF(is)).intern();
		this.spiVersion = (mask & MASK_SPI_VERSION) == MASK_EMPTY ? null : (PDataStream.readUTF(is)).intern();
		this.spiType = (mask & MASK_SPI_TYPE) == MASK_EMPTY ? null : (PDataStream.readUTF(is)).intern();

		this.spiProperties = (mask & MASK_SPI_PROPERTIES) == MASK_EMPTY ? null : StorageUtility17.read_PropertyArray_String(this.propertyManager,
				is);

		if ((mask & MASK_ERROR_CODE) == MASK_EMPTY) {
			this.error = null;
		} else {
			// getCode throws IllegalStateException for any byte outside 1 to 9, which aborts the
			// read. The message is read only when its own bit is set.
			code = ExternalizableErrorCode17.getCode(PDataStream.readByte(is));
			msg = (mask & MASK_ERROR_MESSAGE) == MASK_EMPTY ? null : (PDataStream.readUTF(is)).intern();
			this.error = StatusErrorInternal17.create(code,
					msg);
		}

		this.addingProperties = (mask & MASK_ADDING_PROPERTIES) == MASK_EMPTY ? null : StorageUtility17.read_String_Object(is);
		this.parentInitialUID = (mask & MASK_PARENT_INITIAL_UID) == MASK_EMPTY ? null : (PDataStream.readUTF(is)).intern();
		this.childInitialUIDs = (mask & MASK_CHILD_INITIAL_UIDS) == MASK_EMPTY ? null : StorageUtility17.read_StringList(is);

		if ((mask & MASK_DCOS_SPI) == MASK_EMPTY) {
			this.dcosSpi = null;
		} else {
			// The array length comes from the stream. Each element is taken from the pool instead
			// of being created, then filled in place by its own readObject. The elements go back
			// to the pool when this object is next written.
			this.dcosSpi = new ExternalizableDCOSpi17[PDataStream.readInt(is)];
			for (int i = 0; i < this.dcosSpi.length; ++i) {
				this.dcosSpi[i] = this.dcoSpiPool17.get();
				this.dcosSpi[i].readObject(is,
						this.propertyManager,
						this.dcoPropertySpiPool17);
			}
		}

		if ((mask & MASK_SPI_TAGS) == MASK_EMPTY) {
			this.spiTags = null;
		} else {
			// Tags arrive only when writeObject saw a non-empty set, so a present set is expected
			// to hold elements.
			this.spiTags = StorageUtility17.read_String_Set_NotEmpty(is);
		}

		if ((mask & MASK_SPI_ATTRIBUTES) == MASK_EMPTY) {
			this.spiAttributes = null;
		} else {
			// Attributes are read last, matching their position at the end of writeObject.
			this.spiAttributes = StorageUtility17.read_PropertyArray_Object(this.propertyManager,
					is);
		}
	}
}
