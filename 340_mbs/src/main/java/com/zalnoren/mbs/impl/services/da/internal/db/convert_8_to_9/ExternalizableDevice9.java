/*
 * Holds the fields of a version 9 device record and only writes them; readObject does nothing.
 * setDevice stores every field at once, and writeObject writes a fixed header of initialUID,
 * adapter name, added-by-user flag and timestamp. It then writes the presence mask from getMask,
 * followed only by the fields whose bits are set, in ascending bit order. Convert8To9 reuses one
 * instance for all devices. Each setDevice call therefore replaces all earlier values, and it
 * passes "" for the four SPI strings and null for the SPI and adding properties.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.convert_8_to_9;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility9;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A container for writing values, needed for DA.
 * 
 * Please do not use to read values.
 */
public class ExternalizableDevice9 implements Externalizable
{	
	private static final int MASK_EMPTY                   = 0;
	
	/**
	 * Bits 0 to 7 pair each user value with its SPI counterpart, and bits 8 to 10 mark the three
	 * property maps.
	 */
	private static final int MASK_USER_NAME               = 1<<0;
	private static final int MASK_SPI_NAME                = 1<<1;
	private static final int MASK_USER_VENDOR             = 1<<2;
	private static final int MASK_SPI_VENDOR              = 1<<3;
	private static final int MASK_USER_VERSION            = 1<<4;
	private static final int MASK_SPI_VERSION             = 1<<5; 
	private static final int MASK_USER_TYPE               = 1<<6;
	private static final int MASK_SPI_TYPE                = 1<<7;
	private static final int MASK_USER_PROPERTIES         = 1<<8;
	private static final int MASK_SPI_PROPERTIES          = 1<<9;
	private static final int MASK_ADDING_PROPERTIES       = 1<<10;
	
	private static final int MASK_PARENT_INITIAL_UID      = 1<<11;
	private static final int MASK_CHILD_INITIAL_UIDS      = 1<<12;
	private static final int MASK_CONFIGURATION_GROUP     = 1<<13;
	private static final int MASK_DCO                     = 1<<14;
	
	private String initialUID;
	
	private String adapterName;
	
	private boolean isAddedByUser;
	
	private Long timestampAdded;
	
	private String userName;
	
	private String spiName;
	
	private String userVendor;

	private String spiVendor;

	private String userVersion;

	private String spiVersion;
	
	private String userType;
	
	private String spiType; 	

	private HashMap userProperties;
	
	private Map spiProperties;
	
	private HashMap addingProperties;
	
	private String parentInitialUID;
	
	private ArrayList childInitialUIDs;
	
	private String configurationGroup;
	
	public ExternalizableDevice9()
	{
	}
	
	/**
	 * The arguments are stored as references without copying, so the maps and lists must not
	 * change before writeObject runs.
	 */
	public void setDevice(String initialUID, 
				   String adapterName,
				   boolean isAddedByUser,
				   Long timestampAdded,
				   String userName,
				   String spiName,
				   String userVendor,
				   String spiVendor,
				   String userVersion,
				   String spiVersion,
				   String userType,
				   String spiType,
				   HashMap userProperties,
				   Map spiProperties,
				   HashMap addingProperties,
				   String parentInitialUID,
				   ArrayList childInitialUIDs,
				   String configurationGroup )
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
	}
	
	/**
	 * User strings, relations and the SPI and adding maps set their bit when they are non-null.
	 * The four SPI strings set their bit when they are non-empty, so they must never be null. For
	 * example, a name and a vendor, "" for every SPI string, no properties and no parent give 1|4
	 * = 5.
	 */
	private int getMask()
	{
		int mask = MASK_EMPTY;
		if( userName != null )
		{
			mask |= MASK_USER_NAME;
		}
		if( spiName.length() > 0 )
		{
			mask |= MASK_SPI_NAME;
		}
		if( userVendor != null )
		{
			mask |= MASK_USER_VENDOR;
		}
		if( spiVendor.length() > 0 )
		{
			mask |= MASK_SPI_VENDOR;
		}
		if( userVersion != null )
		{
			mask |= MASK_USER_VERSION;
		}
		if( spiVersion.length() > 0 )
		{
			mask |= MASK_SPI_VERSION;
		}
		if( userType != null )
		{
			mask |= MASK_USER_TYPE;
		}
		if( spiType.length() > 0 )
		{
			mask |= MASK_SPI_TYPE;
		}
		// User properties count only when the map is non-empty, while the SPI and adding maps
		// count whenever they are non-null.
		if( userProperties != null && userProperties.size() > 0 )
		{
			mask |= MASK_USER_PROPERTIES;
		}
		if( spiProperties != null )
		{
			mask |= MASK_SPI_PROPERTIES;
		}
		if( addingProperties != null )
		{
			mask |= MASK_ADDING_PROPERTIES;
		}
		if( parentInitialUID != null )
		{
			mask |= MASK_PARENT_INITIAL_UID;
		}
		if( childInitialUIDs != null )
		{
			mask |= MASK_CHILD_INITIAL_UIDS;
		}
		if( configurationGroup != null )
		{
			mask |= MASK_CONFIGURATION_GROUP;
		}
		return mask;
	} 
	
	/**
	 * @see com.zalnoren.util.io.Externalizable#writeObject(java.io.OutputStream)
	 */
	public void writeObject(OutputStream os) throws Exception
	{
		PDataStream.writeUTF(initialUID, os);
		PDataStream.writeUTF(adapterName, os);
		PDataStream.writeBoolean(isAddedByUser, os);
		// The header is written whatever the mask holds. The timestamp is unboxed here and must be
		// non-null, and ExternalizableDevice8 always supplies one, falling back to the current
		// time.
		PDataStream.writeLong(timestampAdded, os);
		
		int mask = getMask();
		PDataStream.writeInt(mask, os);

		// Mask 0 ends the record right after the header and mask.
		if (mask == MASK_EMPTY)
		{
			return;
		}
		// Each check writes one field, and the checks follow the bit order, which a reader must
		// follow too.
		if ((mask & MASK_USER_NAME) == MASK_USER_NAME)
		{
			PDataStream.writeUTF(userName, os);
		}
		if ((mask & MASK_SPI_NAME) == MASK_SPI_NAME)
		{
			PDataStream.writeUTF(spiName, os);
		}
		if ((mask & MASK_USER_VENDOR) == MASK_USER_VENDOR)
		{
			PDataStream.writeUTF(userVendor, os);
		}
		if ((mask & MASK_SPI_VENDOR) == MASK_SPI_VENDOR)
		{
			PDataStream.writeUTF(spiVendor, os);
		}
		if ((mask & MASK_USER_VERSION) == MASK_USER_VERSION)
		{
			PDataStream.writeUTF(userVersion, os);
		}
		if ((mask & MASK_SPI_VERSION) == MASK_SPI_VERSION)
		{
			PDataStream.writeUTF(spiVersion, os);
		}
		if ((mask & MASK_USER_TYPE) == MASK_USER_TYPE)
		{
			PDataStream.writeUTF(userType, os);
		}
		if ((mask & MASK_SPI_TYPE) == MASK_SPI_TYPE)
		{
			PDataStream.writeUTF(spiType, os);
		}
		if ((mask & MASK_USER_PROPERTIES) == MASK_USER_PROPERTIES)
		{
			// The map encoding is left to StorageUtility9, and the device's initialUID is passed
			// along with it.
			StorageUtility9.write_String_String_NotNull(
			        userProperties, os, 1, initialUID, null, null, null);			
		}
		if ((mask & MASK_SPI_PROPERTIES) == MASK_SPI_PROPERTIES)
		{
			StorageUtility9.write_String_String_NotNull(
			        spiProperties, os, 2, initialUID, null, null, null);
		}
		if ((mask & MASK_ADDING_PROPERTIES) == MASK_ADDING_PROPERTIES)
		{
			StorageUtility9.write_String_Object_NotNull(
			        addingProperties, os, 3, initialUID, null, null);
		}
		if ((mask & MASK_PARENT_INITIAL_UID) == MASK_PARENT_INITIAL_UID)
		{
			PDataStream.writeUTF(parentInitialUID, os);
		}
		if ((mask & MASK_CHILD_INITIAL_UIDS) == MASK_CHILD_INITIAL_UIDS)
		{
			// The child UID list uses the StorageUtility9 list encoding instead of a bare count
			// and strings.
			StorageUtility9.write_StringList(childInitialUIDs, os);
		}
		if ((mask & MASK_CONFIGURATION_GROUP) == MASK_CONFIGURATION_GROUP)
		{
			// The configuration group is the last field written, matching bit 13.
			PDataStream.writeUTF(configurationGroup, os);
		}
	}

	/**
	 * @see com.zalnoren.util.io.Externalizable#readObject(java.io.InputStream)
	 */
	public void readObject(InputStream is) throws Exception
	{		
		// Reading is not supported; values are set via setDevice()
	}
}
