package com.zalnoren.mbs.impl.services.da.hdmspi.mapping;

import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * {@code com.zalnoren.util.io.Externalizable} implementation for the
 * {@code ExternalizableMappingDCOSpi} data type.
 *
 */
public class ExternalizableMappingDCOSpi implements Externalizable {
	
	// Masks are written to the stream, so their values must not be changed
	
	private static final int MASK_EMPTY = 0x00000000;
	private static final int MASK_MAPPING_UID = 0x00000001;
	private static final int MASK_MAPPING_CONFIG = 0x00000002;
	private static final int MASK_MAPPING_SOURCE = 0x00000004;
	
	private String mappingUID;
	private Map<String, String> mappingConfig;
	private String mappingSourceDeviceClass;
	
	/**
	 * Constructs a new {@code ExternalizableMappingDCOSpi} object
	 */
	public ExternalizableMappingDCOSpi() {
		
	}
	
	/**
	 * Constructs a new {@code ExternalizableMappingDCOSpi} instance with the given parameters
	 * @param mappingUID  - the value for {@code mappingUID}
	 * @param mappingConfig  - the value for {@code mappingConfig}
	 * @param mappingSourceDeviceClass  - the value for {@code mappingSourceDeviceClass}
	 */
	public ExternalizableMappingDCOSpi(String mappingUID, Map<String, String> mappingConfig,
			String mappingSourceDeviceClass) {
		super();
		this.mappingUID = mappingUID;
		this.mappingConfig = mappingConfig;
		this.mappingSourceDeviceClass = mappingSourceDeviceClass;
	}

	/**
	 * @see Externalizable#writeObject(OutputStream)
	 */
	public void writeObject(OutputStream os) throws Exception {
		// The mask is written first so null fields are skipped on write and left null on read; the
		// field order below must match readObject.
		int mask = getMask();
		PDataStream.writeInt(mask, os);
		
		if((mask & MASK_MAPPING_UID) == MASK_MAPPING_UID)
			PDataStream.writeUTF(mappingUID, os);
		
		if((mask & MASK_MAPPING_CONFIG) == MASK_MAPPING_CONFIG)
			StorageUtility.write_String_String_NotNull(mappingConfig, os, 7, null, null, null, null);
		
		if((mask & MASK_MAPPING_SOURCE) == MASK_MAPPING_SOURCE)
			PDataStream.writeUTF(mappingSourceDeviceClass, os);
	}

	/**
	 * @see Externalizable#readObject(InputStream)
	 */
    public void readObject(InputStream is) throws Exception {
		int mask = PDataStream.readInt(is);
		
		if((mask & MASK_MAPPING_UID) == MASK_MAPPING_UID)
			mappingUID = PDataStream.readUTF(is).intern();
		
		if((mask & MASK_MAPPING_CONFIG) == MASK_MAPPING_CONFIG)
			mappingConfig = StorageUtility.read_String_String(is);
		
		if((mask & MASK_MAPPING_SOURCE) == MASK_MAPPING_SOURCE)
			mappingSourceDeviceClass = PDataStream.readUTF(is).intern();
	}
	
    private int getMask() {
        int mask = MASK_EMPTY;
  		
  		if(mappingUID != null)
  			mask = mask | MASK_MAPPING_UID;
  		
  		if(mappingConfig != null)
  			mask = mask | MASK_MAPPING_CONFIG;
  		
  		if(mappingSourceDeviceClass != null)
  			mask = mask | MASK_MAPPING_SOURCE;
  		
  		return mask;
  	}

	/**
     * Get the mapping UID
     *
     * @return the currently used mapping UID
     */
	public String getMappingUID() {
		return mappingUID;
	}

	/**
     * Get the mapping configuration
     *
     * @return the currently used mapping configuration
     */
	public Map<String, String> getMappingConfig() {
		return mappingConfig;
	}

	/**
     * Get the device class of the source of the mapping
     *
     * @return the currently used source of mapping
     */
	public String getMappingSourceDeviceClass() {
		return mappingSourceDeviceClass;
	}	
}
