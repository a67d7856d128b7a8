/*
 * Describes the KNX protocol adapter: its name, its bundle version, its device classes, and the
 * property names, metadata and types of each class. Two device classes are built in, the network
 * controller and the datapoint config; others come from a shared list of KnxDeviceClassProvider.
 * Every iteration of that list synchronizes on the list itself, so concurrent changes are only
 * excluded if they lock the same object. Provider properties are named as the class's simple name,
 * a dot, then a datapoint or property name; datapoints add the suffixes .address, .type and
 * .flags. getPropertyMetaData takes that naming apart again to find the provider that owns a name.
 */
package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.knx.da.items.DatapointConfig;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDeviceClassProvider;
import com.zalnoren.mbs.services.knx.hdmadapter.dcs.KnxNetworkController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * Implementation of the <tt>ProtocolAdapterInfo</tt> interface of
 * the KNX protocol adapter.
 *  
 */
public final class KnxProtocolAdapterInfo implements ProtocolAdapterInfo {

	/** KNX protocol name */
	private static final String KNX_PROTOCOL_NAME = "KNX";
	
	// Common properties of KNX home devices
	public static final String PROP_KNX_UID = "knx.uid";
	/**
	 * Common device properties, reported for a null device class and always read-only in
	 * getPropertyMetaData.
	 */
	public static final String PROP_APP_PROGRAM = "applicationProgram";
	public static final String PROP_APP_PROGRAM_NAME = "applicationProgramName";
	public static final String PROP_ADDRESS = "address";
	public static final String PROP_DESCRIPTION = "description";
	public static final String PROP_VENDOR_ID = "vendorId";
    
	/**
	 * Appended to "<SimpleName>.<datapoint>", e.g. class "a.b.Dimmer" with datapoint "switch"
	 * gives "Dimmer.switch.address"; SUFFIX_PROVIDER instead forms "Dimmer.provider".
	 */
	public static final String SUFFIX_ADDRESS = ".address";
	public static final String SUFFIX_TYPE = ".type";
	public static final String SUFFIX_FLAGS = ".flags";
	public static final String SUFFIX_PROVIDER = ".provider";
	
	/**
	 * Immutable singleton maps; getPropertyMetaData copies the read-only one before adding
	 * entries.
	 */
	static final Map META_DATA_READ_ONLY = Collections.singletonMap("access", "R");
	static final Map META_DATA_READ_WRITE = Collections.singletonMap("access", "RW");  
	
	// Device classes provided by this KNX Protocol adapter
	static final String DC_KNX_NETWORK_CONTROLLER = KnxNetworkController.class.getName();
	static final String DC_KNX_DATAPOINT_CONFIG = DatapointConfig.class.getName();
	
	private final String version;
  
    /**
     * Kept by reference, not copied, and also used as the monitor for every loop over it in this
     * class.
     */
    private List<KnxDeviceClassProvider> deviceClassProviders;

    /**
     * Constructs new <tt>KnxProtocolAdapterInfo</tt> for the given bundle.
     * 
     * @param bundle bundle whose version is reported as the adapter version
     */
    public KnxProtocolAdapterInfo(final Bundle bundle, List<KnxDeviceClassProvider> deviceClassProviders) {
        // The version string is captured once, at construction.
        this.version = bundle.getVersion().toString();
        this.deviceClassProviders = deviceClassProviders;
    }

    public String getName() {
        return KNX_PROTOCOL_NAME;
    }

    public String getVersion() {
        return version;
    }

    /** Returns the built-in device classes and those of the registered
     * device class providers.
     * 
     */
    public String[] getDeviceClasses() {
    	
    	List<String> deviceClasses = new ArrayList<String>(deviceClassProviders.size());
    	deviceClasses.add(DC_KNX_NETWORK_CONTROLLER);
    	deviceClasses.add(DC_KNX_DATAPOINT_CONFIG);
    
    	synchronized (deviceClassProviders) {
    		for (KnxDeviceClassProvider deviceClassProvider : deviceClassProviders) {
				String deviceClass = deviceClassProvider.getDeviceClass();
				// Null classes and repeats are skipped, so a provider that reports a built-in
				// class, or one already seen, does not add it twice.
				if (deviceClass != null && !deviceClasses.contains(deviceClass)) {
					deviceClasses.add(deviceClass);
				}
			}
    	}
    	
    	return deviceClasses.toArray(new String[deviceClasses.size()]);
    }

    public int getOperations() {
        return 5;
    }

    public long getMinimalPollingInterval() {
        return 0;
    }

    public Map<String, Object> getProperties(final String deviceClass) {

    	final Map<String, Object> result = new HashMap<String, Object>();

    	// A null class gets the common properties with null values; the two built-in classes fall
    	// past both branches and get an empty map.
    	if (deviceClass == null) {
    		
    		result.put(PROP_APP_PROGRAM, null);
    		result.put(PROP_APP_PROGRAM_NAME, null);
    		result.put(PROP_ADDRESS, null);
    		result.put(PROP_DESCRIPTION, null);
    		result.put(PROP_VENDOR_ID, null);
    		result.put(PROP_KNX_UID, null);
    		
    	} else if (!deviceClass.equals(DC_KNX_DATAPOINT_CONFIG) && !deviceClass.equals(DC_KNX_NETWORK_CONTROLLER)) {
    		
    		synchronized (deviceClassProviders) {
    			
    			List<String> datapoints = new ArrayList<String>();
    			List<String> properties = new ArrayList<String>();

    			// prefix0 is the text after the last dot, or the whole name if there is no dot;
    			// e.g. "a.b.Dimmer" gives "Dimmer" and prefix1 "Dimmer.".
    			final String prefix0 = deviceClass.substring(deviceClass.lastIndexOf('.') + 1);
    			final String prefix1 = prefix0 + ".";

    			for (KnxDeviceClassProvider provider : deviceClassProviders) {

    				// Several providers may declare the same class, and their entries merge; the
    				// first one wins for the provider name and for each datapoint's default type
    				// and flags, because later repeats are skipped.
    				if (deviceClass.equals(provider.getDeviceClass())) {

    					String propProvider = prefix0 + SUFFIX_PROVIDER;
    					if (!result.containsKey(propProvider)) {
    						result.put(propProvider, provider.getName());
    					}

    					String[] datapointNames = provider.getDatapointNames();
    					if (datapointNames != null) {
    						for (int ii = 0; ii < datapointNames.length; ii++) {
    							String prefix = prefix1 + datapointNames[ii];
    							if (!datapoints.contains(prefix)) {
    								datapoints.add(prefix);
    								// The address has no default and stays null; type and flags
    								// take the provider's defaults.
    								result.put(prefix + SUFFIX_ADDRESS, null);
    								result.put(prefix + SUFFIX_TYPE, provider.getDatapointDefaultType(datapointNames[ii]));
    								result.put(prefix + SUFFIX_FLAGS, provider.getDatapointDefaultFlags(datapointNames[ii]));
                                    
    							}
    						}
    					}

    					String[] propertyNames = provider.getPropertyNames();
    					if (propertyNames != null) {
    						for (int ii = 0; ii < propertyNames.length; ii++) {
    							String prop = prefix1 + propertyNames[ii];
    							if (!properties.contains(prop)) {
    								properties.add(prop);
    								result.put(prop, null);
    							}
    						}
    					}
    				}
    			}
    		}
    		
    	}

    	return result;
    }

    public Map<String, Object> getPropertyMetaData(final String propertyName) {

    	// The common properties are read-only whatever class they are asked for.
    	if (PROP_APP_PROGRAM.equals(propertyName) || PROP_APP_PROGRAM_NAME.equals(propertyName) ||
    			PROP_ADDRESS.equals(propertyName) || PROP_DESCRIPTION.equals(propertyName) ||
    			PROP_VENDOR_ID.equals(propertyName) || PROP_KNX_UID.equals(propertyName)) {
    		return META_DATA_READ_ONLY;
    	}

    	synchronized (deviceClassProviders) {

    		for (KnxDeviceClassProvider provider : deviceClassProviders) {
    			
    			final String deviceClass = provider.getDeviceClass();
    			final String prefix0 = deviceClass.substring(deviceClass.lastIndexOf('.') + 1);
    			final String prefix1 = prefix0 + ".";

    			// Providers whose prefix does not match are skipped, and the first matching
    			// provider that recognizes the name decides; when two classes share a simple name,
    			// the one earlier in the list is checked first.
    			if (!propertyName.startsWith(prefix1)) {
    				continue;
    			}
    		
    			if (propertyName.equals(prefix0 + SUFFIX_PROVIDER)) {
    				return META_DATA_READ_ONLY;
    			}
			
    			String[] propertyNames = provider.getPropertyNames();
    			if (propertyNames != null) {
    				for (int ii = 0; ii < propertyNames.length; ii++) {
    					if (propertyName.equals(prefix1 + propertyNames[ii])) {
    						// A declared property gets the provider's own metadata, falling back
    						// to read-only when the provider returns null.
    						Map<String, Object> result = provider.getPropertyMetaData(propertyName);
    						return result != null ? result : META_DATA_READ_ONLY;
    					}
    				}
    			}

    			String[] datapointNames = provider.getDatapointNames();
    			if (datapointNames != null) {
    				for (int ii = 0; ii < datapointNames.length; ii++) {
    					String prefix = prefix1 + datapointNames[ii];

    					String description = null;
    					// E.g. "Dimmer.switch.type" equals prefix "Dimmer.switch" plus ".type" and
    					// gets "Type of the data point."; the provider's datapoint description, if
    					// any, is appended after a newline.
    					if (propertyName.equals(prefix + SUFFIX_ADDRESS)) {
    						description = "Group address(es) assigned to the data point.";
    					} else if (propertyName.equals(prefix + SUFFIX_TYPE)) {
    						description = "Type of the data point.";
    					} else if (propertyName.equals(prefix + SUFFIX_FLAGS)) {
    						description = "Flags of the data point.";
    					}

    					if (description != null) {
    						// The shared map is immutable, so it is copied; the result holds
    						// access R, resolution optional and the description.
    						Map<String, Object> result = new HashMap<String, Object>(META_DATA_READ_ONLY);
    						result.put("resolution", "optional");
                            String descr = provider.getDatapointDescription(datapointNames[ii]);
                            result.put("description", descr != null ? description + "\n" + descr : description);
                            return result;
                        }
    				}
    			}
    		
    		}	
    	}

    	// Names not recognized by any provider, including ones that only match a prefix, give
    	// null.
    	return null;
    }
	
    /**
     * Returns the types of the given device class, or <code>null</code> if it has none.
     */
    public String[] getDeviceClassTypes(final String deviceClass) {

    	if (DC_KNX_NETWORK_CONTROLLER.equals(deviceClass)) {
    		// A fixed list of the display names mapDataLinkType can produce, plus "general".
    		return new String[] { "IP", "USB", "PEI16/Comm", "PEI16/Linux", "Simulation", "Net'n'Node", "Weinzierl IP Router", "general" };
    	} else if (DC_KNX_DATAPOINT_CONFIG.equals(deviceClass)) {
    		return null;
    	}
    	
    	// Created lazily and merged across all providers of the class without nulls or repeats;
    	// when no provider contributes a type, null is returned rather than an empty array.
    	List<String> result = null;
    	
    	synchronized (deviceClassProviders) {
    		
    		for (KnxDeviceClassProvider provider : deviceClassProviders) {
				if (deviceClass.equals(provider.getDeviceClass())) {
					
					final String[] types = provider.getDeviceClassTypes();
					if (types != null && types.length > 0) {
						 
						if (result == null) {
							result = new ArrayList<String>(5);
						}
						
						for (String type : types) {
							if (type != null && !result.contains(type)) {
								result.add(type);
							}
						}
					}
				}
			}
    	}
    	
    	return (result != null && result.size() > 0) ? result.toArray(new String[result.size()]) : null;
    }

}
