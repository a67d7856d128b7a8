package com.zalnoren.mbs.impl.services.da.internal.db.convert_8_to_9;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.ExternalizableMap;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A container for reading values, needed for DA.
 * 
 * Please do not use to write values.
 */ 
public class ExternalizableDevice8 implements Externalizable
{		
	/**
	 * Mask 0 means no fields follow the int in the stream.
	 */
	private static final int MASK_EMPTY = 0;
	
	/**
	 * Used for storing device uid as key.
	 */
	private static final int MASK_INITIAL_UID = 1;
	
	/**
	 * The device name.
	 */
	private static final int MASK_NAME = 1<<1;
	
	/**
	 * The device vendor.
	 */
	private static final int MASK_VENDOR = 1<<2;
	
	/**
	 * The device version.
	 */
	private static final int MASK_VERSION = 1<<3;
	
	/**
	 * The device type.
	 */
	private static final int MASK_TYPE = 1<<4;
	
	/**
	 * The device properties.
	 */
	private static final int MASK_PROPERTIES = 1<<5;
	
	/**
	 * DCO polling data.
	 */
	private static final int MASK_POLLING = 1<<6;
	
	/**
	 * The initialUID of parent device.
	 */
	private static final int MASK_PARENT_INITIAL_UID = 1<<7;
	
	/**
	 * List with the initialUIDs of the child devices.
	 */
	private static final int MASK_CHILD_INITIAL_UIDS = 1<<8;
	
	/**
	 * The name of the Adapter to which the device belongs.
	 */
	private static final int MASK_ADAPTER_NAME = 1<<9;	

	/**
	 * The configuration group of the device.
	 */
	private static final int MASK_CONFIGURATION_GROUP = 1<<10;
	
	/**
	 * The timestamp of the time when the device is added to DA.
	 */
	private static final int MASK_TIMESTAMP_ADDED = 1<<11;
	
	private int mask;	
	
	private String initialUID; 
	
	private String name;
	
	private String vendor;
	
	private String version;
	
	private String type;	
	
	private Long timestampAdded;
	
	private ExternalizableMap properties;
	
	private HashMap dcoPolling;	
	
	private String parentInitialUID;
	
	private ArrayList childInitialUIDs;
	
	private String adapterName; 
	
	private String configurationGroup;

	/**
	 * @return the device initialUID
	 */
	public String getInitialUID()
	{
		return initialUID;
	}

	/**
	 * @return the device name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the device vendor
	 */
	public String getVendor()
	{
		return vendor;
	}

	/**
	 * @return the device version
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * @return the device type
	 */
	public String getType()
	{
		return type;
	}
	
	/**
	 * @return the device adding timestamp
	 */
	public Long getTimestampAdded()
	{
		return timestampAdded;
	}
	
	/**
	 * @return the device properties
	 */
	public ExternalizableMap getProperties()
	{
		return properties;
	}
	
	/**
	 * @return the device dco polling settings
	 */
	public HashMap getDCOPolling()
	{
		return dcoPolling;
	}
	
	/**
	 * @return the initialUID of the parent device
	 */
	public String getParentInitialUID()
	{
		return parentInitialUID;
	}
	
	/**
	 * @return the initialUIDs of the child devices
	 */
	public ArrayList getChildInitialUIDs()
	{
		return childInitialUIDs;
	}
	
	/**
	 * @return the device adapter name
	 */
	public String getAdapterName()
	{
		return adapterName;
	}
	
	/**
	 * @return the device configuration group
	 */
	public String getConfigurationGroup()
	{
		return configurationGroup;
	}
	
	/**
	 * Constructor
	 */
	public ExternalizableDevice8()
	{		
	}
	
	/**
	 * Write is empty; this class is used only to read version 8 data.
	 */
	public void writeObject(OutputStream os) throws Exception
	{	 
	}

	
	/**
	 * Analyzes the presence of the different device data in the mask
	 * and read only the present values in the persistent storage.
	 */
	public void readObject(InputStream is) throws Exception
	{
		// Each set bit means its value follows, in increasing bit order, so the checks below must
		// keep this order.
		mask = PDataStream.readInt(is);				
		if( mask == MASK_EMPTY )
		{			
			initialUID = null;
			name = null;
			vendor = null;
			version = null;
			// A record without a timestamp gets the current time, so the result is never null.
			timestampAdded = new Long(System.currentTimeMillis());
			type = null;			
			properties = null;
			dcoPolling = null;
			parentInitialUID = null;
			childInitialUIDs = null;
			adapterName = null;
			configurationGroup = null;
			return;
		}
		if( (mask & MASK_INITIAL_UID) == 0 )
		{
			initialUID = null;			
		}
		else
		{			
			initialUID = PDataStream.readUTF(is).intern();
		}
		if( (mask & MASK_NAME) == 0 )
		{
			name = null;			
		}
		else
		{			
			name = PDataStream.readUTF(is).intern();
		}
		if( (mask & MASK_VENDOR) == 0 )
		{
			vendor = null;			
		}
		else
		{			
			vendor = PDataStream.readUTF(is).intern();
		}
		if( (mask & MASK_VERSION) == 0 )
		{
			version = null;			
		}
		else
		{			
			version = PDataStream.readUTF(is).intern();
		}
		if( (mask & MASK_TYPE) == 0 )
		{
			type = null;
		}
		else
		{
			type = PDataStream.readUTF(is).intern();
		}				
		if( (mask & MASK_PROPERTIES) == 0 )
		{
			properties = null;
		}
		else
		{
			// Capacity 4 with load factor 1.0 keeps small property maps compact.
			properties = new ExternalizableMap(4, 1.0f);
			properties.readObject(is);
		}
		if( (mask & MASK_POLLING) == 0 )
		{
			dcoPolling = null;
		}
		else
		{
			// Polling is stored as a count, then for each entry a key, a count, and key/long
			// pairs. It must be read to keep the stream aligned even though the converter ignores
			// it.
			int size = PDataStream.readInt(is);
			dcoPolling = new HashMap(size, 1.0f);
			for( int i = 0; i < size; i++ )
			{
				String dc = PDataStream.readUTF(is).intern();
				int dcSize = PDataStream.readInt(is);
				HashMap pollingMap = new HashMap(dcSize, 1.0f);
				for( int p = 0; p < dcSize; p++ )
				{
					pollingMap.put(PDataStream.readUTF(is).intern(), new Long(PDataStream.readLong(is)));
				}
				dcoPolling.put(dc, pollingMap);
			}
		}
		if( (mask & MASK_PARENT_INITIAL_UID) == 0 )
		{
			parentInitialUID = null;
		}
		else
		{
			parentInitialUID = PDataStream.readUTF(is).intern();
		}
		if( (mask & MASK_CHILD_INITIAL_UIDS) == 0 )
		{
			childInitialUIDs = null;
		}
		else
		{
			int size = PDataStream.readInt(is);
			childInitialUIDs = new ArrayList(size);
			for( int i = 0; i < size; i++ )
			{
				childInitialUIDs.add(PDataStream.readUTF(is).intern()); 
			}
		}
		if( (mask & MASK_ADAPTER_NAME) == 0 )
		{
			adapterName = null;
		}
		else
		{
			adapterName = PDataStream.readUTF(is).intern();
		}
		if( (mask & MASK_CONFIGURATION_GROUP) == 0 )
		{
			configurationGroup = null;
		}
		else
		{
			configurationGroup = PDataStream.readUTF(is).intern();
		}
		// The timestamp is the highest bit but is read last, matching the order of the bits.
		if( (mask & MASK_TIMESTAMP_ADDED) == 0 )
		{
			timestampAdded = new Long(System.currentTimeMillis());
		}
		else
		{
			timestampAdded = new Long(PDataStream.readLong(is));
		}		

	}	

}
