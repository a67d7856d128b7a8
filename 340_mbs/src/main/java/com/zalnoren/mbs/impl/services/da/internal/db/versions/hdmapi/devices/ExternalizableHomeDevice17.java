package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ConfigID15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ConfigIDImpl15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a home device serialization. Writes and restores the home device internal state.
 */
public class ExternalizableHomeDevice17 implements Externalizable
{
	// Mask used to recognize absent fields 
	private static final byte
		MASK_EMPTY = 0,
		MASK_API_PROPERTIES = 1,
		MASK_CONFIGURATION_ID = 1 << 1;
	
	// The property manager used to read the API properties
	private DAPropertyManager propertyManager;
	
	// Entire device essential properties
	private String uid;
	
	// optional API properties
	private DAPropertyArray<String> apiProperties;
	
	// optional internal properties
	private ConfigID15 configurationID; //Configuration id
	
	/**
	 * Creates instance of {@code ExternalizableHomeDevice17}.
	 * @param propertyManager {@code DAPropertyManager} to be used.
	 */
	public ExternalizableHomeDevice17(DAPropertyManager propertyManager)
	{
		this.propertyManager = propertyManager;
	}
	
	public void set(String uid, DAPropertyArray<String> apiProperties, ConfigID15 configurationID) {
		this.uid = uid;
		this.apiProperties = apiProperties;
		this.configurationID = configurationID;
	}
	
	// The used getters
	public String getUID() { return this.uid; }
	public DAPropertyArray<String> getApiProperties() { return this.apiProperties; }
	public ConfigID15 getConfigurationID() { return this.configurationID; }
	
	/**
	 * Returns the {@code byte} representing nonnull optional fields.
	 * @return {@code byte} representing nonnull optional fields.
	 */
	private byte getMask() {
		// Bit 0 marks API properties and bit 1 the configuration id; for example, with both
		// present the mask is 3.
		byte mask = MASK_EMPTY;
		if(this.apiProperties != null) mask |= MASK_API_PROPERTIES;
		if(this.configurationID != null) mask |= MASK_CONFIGURATION_ID;
		return mask;
	}
	
	/**
	 * Externalizes all entire device data in a given {@code OutputStream}.
	 * @param os {@link OutputStream} which will hold internal state of entire device.
	 * @throws Exception
	 */
	@Override
	public void writeObject(OutputStream os) throws Exception 
	{
		PDataStream.writeUTF(this.uid, os);
		
		// Optimize writing of null fields
		byte mask = getMask();
		// The mask is a single byte here, unlike the int mask of the older device format, so the
		// two layouts are not interchangeable.
		PDataStream.writeByte(mask, os);
		// With no optional fields, the record ends right after the uid and the mask byte.
		if(mask == MASK_EMPTY) return;
		
		if((mask & MASK_API_PROPERTIES) == MASK_API_PROPERTIES) 
			StorageUtility17.write_PropertyArray_String(this.apiProperties, os);
		
		// The layout must match readObject: properties first, then the configuration name and
		// version.
		if((mask & MASK_CONFIGURATION_ID) == MASK_CONFIGURATION_ID) {
			PDataStream.writeUTF(this.configurationID.getName(), os);
			PDataStream.writeInt(this.configurationID.getVersion(), os);
		}
	}
	
	/**
	 * Restores internal state of entire device with the bytes stored in the given {@code InputStream}.
	 * @param is {@link InputStream} which holds internal state bytes.
	 * @throws Exception
	 */
	@Override
	public void readObject(InputStream is) throws Exception
	{
		// The uid has no mask bit; it is always present, and it is interned like every string read
		// here.
		this.uid = PDataStream.readUTF(is).intern();
		
		// Check the optional values
		byte mask = PDataStream.readByte(is);
		
		// Check for absent fields
		if(mask == MASK_EMPTY) {
			this.apiProperties = null;
			this.configurationID = null;
			return;
		}
		
		// Check the optional values
		this.apiProperties = ((mask & MASK_API_PROPERTIES) == MASK_EMPTY) ? null :
			StorageUtility17.read_PropertyArray_String(this.propertyManager, is);
		this.configurationID = ((mask & MASK_CONFIGURATION_ID) == MASK_EMPTY) ? null : 
			new ConfigIDImpl15(PDataStream.readUTF(is).intern(), PDataStream.readInt(is));
	}
}
