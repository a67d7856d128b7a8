package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.mbs.impl.services.da.hdmapi.zones.HomeZoneImpl;

import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Represents the Dictionary object that contains the home zones properties.
 *  
 */
public class HomeZoneProperties extends Dictionary<String, Object> {

	/**
	 * The wrapped home zone instance that is returned as service property.
	 */
	HomeZoneImpl zone;
	
	/**
	 * The UID of the home zone. 
	 */
	String uid;
	
	/**
	 * The cache for the <code>devices</code> property - array of devices UIDs.
	 */
	String[] devices;
	
	/**
	 * The cache for the <code>parents</code> property - array of parents UIDs.
	 */
	String[] parents;
	
	/**
	 * The cache for the <code>type</code> property - type of the zone.
	 */
	String[] types;

	/**
	 * Default constructor. To be used from the pool.
	 */
	public HomeZoneProperties() {
	}

	/**
	 * Constructor for usage without pooling.
	 * 
	 * @param zone the wrapped home zone object
	 */
	public HomeZoneProperties(HomeZoneImpl zone) {
		this.zone = zone;
		uid = zone.getUID();
	}

	/**
	 * Retrieves the value to which the specified key is mapped in this dictionary.
	 * 
	 * @param key the desired key
	 * @return the value to which the key is mapped in this dictionary
	 */
	public Object get(Object key) {
		// The key is trimmed and lower-cased, so " Name " and "NAME" both resolve to "name"; a
		// non-String key throws ClassCastException here.
		String keyLower = getCorrectParam((String) key);
		Object value = null;
		if(keyLower != null) {
			// Service properties win over additional properties of the same name; additional ones
			// are consulted only when the service lookup yields null.
			value = getHomeZoneProperty(keyLower);
			if(value == null) {
				value = getAdditionalProperty(keyLower);
			}
		}
		
		return value;
	}

	/**
	 * Retrieves the value of an additional (not service) property from the 
	 * home zone properties set.
	 * 
	 * @param key the desired property SPI ID
	 * @return the value of the property or <code>null</code> if it does not exist
	 * or if there are no additional properties
	 */
	private Object getAdditionalProperty(String key) {
		return zone.getPropertySecure(key);
	}

	/**
	 * Retrieves the value of a home zone service property.
	 * 
	 * @param key the desired property SPI ID
	 * @return the value of the property or <code>null</code> if it does not exist
	 */
	private Object getHomeZoneProperty(String key) {
		Object value = null;
		// Safe because getCorrectParam never returns an empty string; the first character only
		// narrows which name is compared.
		char ch = key.charAt(0);
		switch (ch) {
		case 'd':
			if(key.equals("devices")) {
				// The devices array is fetched once and reused until release clears it, so later
				// changes in the zone are not seen by this instance.
				if(devices == null) {
					devices = zone.getDevices();
				}
				value = devices;
			}
			break;
		case 'i':
			if(key.equals("internal")) {
				// Built fresh on every call, unlike the cached array properties.
				value = zone.isInternal() ? Boolean.TRUE : Boolean.FALSE;
			}
			break;
		case 'n':
			if(key.equals("name")) {
				value = zone.getName();
			}
			break;
		case 'p':
			if(key.equals("parents")) {
				if(parents == null) {
					parents = zone.getParentsUIDs();
				}
				value = parents;
			}
			break;
		case 't':
			if(key.equals("type")) {
				if(types == null) {
					// Fetched once per instance like devices and parents.
					types = zone.getTypes(false);
				}
				value = types;
			}
			break;
		case 'u':
			if(key.equals("uid")) {
				value = uid;
			}
			break;
		}
		
		return value;
	}

	/**
	 * Trims the specified parameter and returns it in lower case.
	 * 
	 * @param param the parameter to be checked
	 * @return the correct key if the specified one is valid or null instead
	 */
	private static String getCorrectParam(String param) {
		if(param == null) {
			return null;
		}
		
		param = param.trim();
		// Blank or whitespace-only keys give null, which get() turns into a null value.
		return param.length() == 0 ? null : param.toLowerCase().intern();
	}

	/**
	 * Returns the number of entries (distinct keys) in this dictionary.
	 * 
	 * @return the number of entries (distinct keys) in this dictionary
	 * @throws UnsupportedOperationException it should not be called
	 */
	public int size() {
		// Only lookup by key is supported; enumeration, size and mutation all throw.
		throw new UnsupportedOperationException();
	}

	/**
	 * Tests if this dictionary maps no keys to value.
	 * 
	 * @return <code>true</code> if there is no values mapped with the keys
	 * @throws UnsupportedOperationException it should not be called
	 */
	public boolean isEmpty() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns an enumeration of the keys contained in this dictionary.
	 * 
	 * @return an enumeration of the keys contained in this dictionary
	 * @throws UnsupportedOperationException it should not be called
	 */
	public Enumeration<String> keys() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns an enumeration of the values contained in this dictionary.
	 * 
	 * @return an enumeration of the values contained in this dictionary
	 * @throws UnsupportedOperationException it should not be called
	 */
	public Enumeration<Object> elements() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Associates the specified value with the specified key in this dictionary.
	 * 
	 * @param key the key
	 * @param value the value
	 * @return the previous value of the specified key in this dictionary, 
	 * or null 
	 * @throws UnsupportedOperationException it should not be called
	 */
	public Object put(String key, Object value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes the key (and its corresponding value) from this dictionary.
	 * 
	 * @param key the key
	 * @return the value to which the key had been mapped in this dictionary, 
	 * or null 
	 * @throws UnsupportedOperationException it should not be called
	 */
	public Object remove(Object key) {
		throw new UnsupportedOperationException();
	}
}
