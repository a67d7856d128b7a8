/*
 * Holds the state of one protocol adapter: its internal interface, its admin SPI and a map of
 * device SPI implementations keyed by UID. setHomeDeviceAdminSpi marks the calling thread as the
 * updater under elementLock while it passes the admin SPI to the adapter.
 * getAdapterSpiInternalBlocking waits until no update runs, except for the updating thread itself,
 * which returns at once. close clears the updater and wakes waiters, and removeDeviceSpiImpls
 * detaches the map, after which lookups return null and adds are ignored.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import java.util.HashMap;

public class ProtocolAdapterStorageElement {

	/**
	 * HomeProtocolAdapter name with this <code>AdminSpiImpl</code>
	 */
	private String adapterName;

	/**
	 * The internal interface of the adapter
	 */
	private AdapterSpiInternal adapterSpiInternal;	
	
	/**
	 * AdminSpiImpl of this HomeProtocolAdapter
	 */
	private AdminSpiImpl adminSpi;

	/**
	 * Map with device spi UID (String) as keys and the associate device SPI 
	 * impl (<code>HomeDeviceSpiImpl</code>) as values.
	 */
	private HashMap<String, HomeDeviceSpiImpl> deviceSpiImpls;

	/**
	 * Monitor guarding adminSpiUpdatingThread; blocked readers and setters wait on it until the
	 * current update ends.
	 */
	private Object elementLock;

	/**
	 * The thread currently inside setHomeDeviceAdminSpi, or null when no update is running.
	 */
	private Thread adminSpiUpdatingThread;
	
	/**
	 * The constructor of the class.
	 * 
	 * @param adapterName The name of the HomeProtocolAdapter
	 * @param adapterSpiInternal Data about the HomeProtocolAdapter
	 */
	public ProtocolAdapterStorageElement(String adapterName, AdapterSpiInternal adapterSpiInternal) {
		this.adapterName = adapterName;
		this.adapterSpiInternal = adapterSpiInternal;
		// Initial capacity 160 with load factor 1, so the map does not resize until it holds more
		// than 160 entries.
		deviceSpiImpls = new HashMap<String, HomeDeviceSpiImpl>(160, 1f);
		elementLock = new Object();
		adminSpiUpdatingThread = null;
	}
	
	/**
	 * Closes the storage element
	 * 
	 */
	public void close() {
		synchronized (elementLock) {
			adminSpiUpdatingThread = null;
			elementLock.notifyAll();
		}
	}
	
    public String getName() {
		return adapterName;
	}
    
    public AdapterSpiInternal getAdapterSpiInternalBlocking() {
    	synchronized (elementLock) {
    		// Lets the updating thread re-enter, for example from a callback during
    		// adapterSpiInternal.setHomeDeviceAdminSpi, without waiting on itself forever.
    		if (Thread.currentThread() == adminSpiUpdatingThread) {
    			return adapterSpiInternal;
    		}
    		
    		while (adminSpiUpdatingThread != null) {
    			try {
					// Interrupts are swallowed and the loop re-checks, so the caller keeps waiting
					// until the update ends.
					elementLock.wait();
				} catch (InterruptedException ignore) {
				}
    		}
    		return adapterSpiInternal;
    	}
    }
    
    public AdapterSpiInternal getAdapterSpiInternal() {
    	return adapterSpiInternal;
    }
    
    public AdminSpiImpl getHomeDeviceAdminSpi() {
		return adminSpi;
	}
    
    public HashMap<String, HomeDeviceSpiImpl> removeDeviceSpiImpls() {
    	// Hands the whole map to the caller and leaves null, which the other device methods treat
    	// as having no devices.
    	HashMap<String, HomeDeviceSpiImpl> deviceSpiImpls = this.deviceSpiImpls;
        this.deviceSpiImpls = null;

        return deviceSpiImpls;
	}

    public void setHomeDeviceAdminSpi(AdminSpiImpl adminSpi) {
    	synchronized (elementLock) {
    		while (adminSpiUpdatingThread != null) {
    			try {
					elementLock.wait();
				} catch (InterruptedException ignore) {
				}
    		}
    		// Claims the update slot so that the adapter call below runs without holding
    		// elementLock.
    		adminSpiUpdatingThread = Thread.currentThread();
		}
    	
    	this.adminSpi = adminSpi;
        // The finally block frees the slot even if the adapter throws; otherwise every blocking
        // reader and later setter would wait forever.
        try {
        	adapterSpiInternal.setHomeDeviceAdminSpi(adminSpi);
        } finally {
        	synchronized (elementLock) {
        		adminSpiUpdatingThread = null;
        		elementLock.notifyAll();
        	}
        }
	}

    public HomeDeviceSpiImpl getDeviceSpiImpl(String spiUID) {
    	return deviceSpiImpls != null ? deviceSpiImpls.get(spiUID) : null;
    }
    
    public void addDeviceSpiImpl(String spiUID, HomeDeviceSpiImpl deviceSpiImpl) {
    	if (deviceSpiImpls == null) {
    		return;
    	}
    	
		deviceSpiImpls.put(spiUID, deviceSpiImpl);
		
		synchronized (elementLock) {
			// Wakes any threads waiting on elementLock after a device is added.
			elementLock.notifyAll();
		}
	}
    
    public HomeDeviceSpiImpl removeDeviceSpiImpl(String spiUID) {
    	return deviceSpiImpls != null ? deviceSpiImpls.remove(spiUID) : null;
    }
}
