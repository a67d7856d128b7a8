/*
 * Pairs a logical name with a KNX group address string as a value object. Both fields are set once
 * in the constructor and never reassigned. equals and hashCode both use exactly name and address,
 * tolerating nulls through Objects, so two beans with the same pair count as one entry in a set or
 * map key. clone builds a new bean from the same two strings.
 */
package com.welvera.domovea.devices.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.Objects;

/**
 * KNX address structure
 */
@Deprecated
public class EtsKnxGroupAddressBean implements Cloneable {
	/* PROPERTIES */
	
	// KNX address property name
	private static final String PROPERTY_NAME = "name";
	
	// KNX address property
	private static final String PROPERTY_ADDRESS = "address";
	
	
	/* PRIVATE VARIABLES */
	
	// Generic KNX address name
	private String name;
	
	// KNX address
	private String address;

	/**
	 * Unique constructor
	 * 
	 * @param name Logical name
	 * @param address KNX address
	 */
	@Constructor({PROPERTY_NAME, PROPERTY_ADDRESS})
	public EtsKnxGroupAddressBean(String name, String address) {
		this.name = name;
		this.address = address;
	}
	
	/**
	 * @return Bean name
	 */
	@Getter(PROPERTY_NAME)
	@Description("Get KNX address name")
	public final String getName() {
		return this.name;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (null == obj) {
			return false;
		}
		
		// Uses an exact class match rather than instanceof, so a subclass instance never equals a
		// base instance even when name and address match.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		
		EtsKnxGroupAddressBean another = (EtsKnxGroupAddressBean) obj;
		return Objects.equals(this.name, another.name) 
			&& Objects.equals(this.address, another.address);
	}
	
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal beans always get equal hashes,
		// and null fields are allowed.
		return Objects.hash(this.name, this.address);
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
     * {@inheritDoc}
     */
	@Override
    public String toString() {
    	return "EtsKnxGroupAddressBean: [" + PROPERTY_NAME + ": " + this.getName() + ";"
						    		+ PROPERTY_ADDRESS + ": " + this.address + "]";
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public EtsKnxGroupAddressBean clone() {
    	return new EtsKnxGroupAddressBean(this.name, this.address);
    }
}
