package com.welvera.domovea.devices.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Setter;

import java.util.Objects;

/**
 * KNX address structure
 */
public class ImportKnxGroupAddressBean implements Cloneable {
	/* PROPERTIES */
	
	// KNX address property name
	private static final String PROPERTY_NAME = "name";
	
	// KNX address property
	private static final String PROPERTY_ADDRESS = "address";
	
	// KNX device property
	private static final String PROPERTY_DEVICE_UID = "deviceUid";
	
	
	/* PRIVATE VARIABLES */
	
	// Generic KNX address name
	private String name;
	
	// KNX address
	private String address;
	
	// KNX DeviceUID
	private String deviceUid;

	/**
	 * Unique constructor
	 * 
	 * @param name Logical name
	 * @param address KNX address
	 * @param deviceUid KNX Device Uid
	 */
	@Constructor({PROPERTY_NAME, PROPERTY_ADDRESS, PROPERTY_DEVICE_UID})
	public ImportKnxGroupAddressBean(String name, String address, String deviceUid) {
		this.name = name;
		this.address = address;
		this.deviceUid = deviceUid;
	}
	
	/**
	 * @return Bean name
	 */
	@Getter(PROPERTY_NAME)
	@Description("Get KNX address name")
	public final String getName() {
		return this.name;
	}
	
	/**
	 * Modify bean name 
	 * 
	 * @param name User defined new bean name
	 */
	@Setter(PROPERTY_NAME)
	@Description("Set KNX address name")
	public final void setName(String name) {
		// Changing the name changes equals and hashCode, so a bean must not be renamed while
		// stored in a hash-based set or used as a map key.
		this.name = name;
	}
	
	/**
	 * All three fields take part in equality, so two beans with the same address but different
	 * device UIDs are not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (null == obj) {
			return false;
		}
		
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		
		ImportKnxGroupAddressBean another = (ImportKnxGroupAddressBean) obj;
		return Objects.equals(this.name, another.name) 
			&& Objects.equals(this.address, another.address)
			&& Objects.equals(this.deviceUid, another.deviceUid);
	}
	
	@Override
	public int hashCode() {
		// Uses the same three fields as equals so that equal beans hash alike.
		return Objects.hash(this.name, this.address, this.deviceUid);
	}
	
	/**
	 * @return KNX address
	 */
	@Getter(PROPERTY_ADDRESS)
	@Description("Get KNX address")
	public final String getAddress() {
		return this.address;
	}

	/**
	 * @return KNX DeviceUID
	 */
	@Getter(PROPERTY_DEVICE_UID)
	@Description("Get device UID")
	public final String getDeviceUid() {
		return this.deviceUid;
	}

    /**
     * {@inheritDoc}
     */
	@Override
    public String toString() {
    	return "ImportKnxGroupAddressBean: [" + PROPERTY_NAME + ": " + this.getName() + ";"
						    		+ PROPERTY_ADDRESS + ": " + this.address + ";"
						    		+ PROPERTY_DEVICE_UID + ": " + this.deviceUid + "]";
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public ImportKnxGroupAddressBean clone() {
    	// The copy carries all three fields, so it equals the original.
    	return new ImportKnxGroupAddressBean(this.name, this.address, this.deviceUid);
    }
}
