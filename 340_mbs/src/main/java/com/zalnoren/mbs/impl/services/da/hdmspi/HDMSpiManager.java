/*
 * Builds and holds the HDM SPI parts: log, storage, device manager, and optional mapping and
 * multicast managers. The constructor creates the log, storage and device manager straight away,
 * all sharing the DACore and lock. The mapping and multicast managers are attached later through
 * initHDMSpiMappingManager and setMulticastManager, and stay null when their inputs are missing.
 * init starts the device manager, open starts multicast only if a multicast manager was set, and
 * close stops it.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HDMSpiDeviceManager;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HDMSpiStorage;
import com.zalnoren.mbs.impl.services.da.hdmspi.mapping.HDMSpiMappingManager;
import com.zalnoren.mbs.impl.services.da.hdmspi.multicast.HDMSpiMulticastManager;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.SpiManager;
import com.zalnoren.mbs.impl.services.da.internal.config.SpiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.multicast.MulticastManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;

import org.osgi.framework.BundleContext;

/**
 * Initialization, provision of access to the SPI Log and to SPI subsystems for
 * work with zones, devices, event forwarding.
 */
public class HDMSpiManager implements SpiManager {

	/** Facade of the implementation's core */
	private DACore da;
	
	/** Log*/
	private HDMSpiLog spiLog;

	/** Device storage*/
    private HDMSpiStorage spiStorage;
	
	/** Device management */
	private HDMSpiDeviceManager spiDeviceManager;
	
	/** API multicast forwarding */
	private HDMSpiMulticastManager spiMulticastManager;
	
	/** Mapping between api homedevices and drivers. */
	private HDMSpiMappingManager spiMappingManagerInternal;
	
	/**
	 * The same lock object is given to the device manager and to the mapping manager.
	 */
	private Object lock;
	
	public HDMSpiManager(Activator activator, BundleContext bc, ThreadPoolManager threadPoolManager, 
	        Timer timer, DACore da, Object lock) {
	    this.da = da;
	    this.lock = lock;
	    spiLog = new HDMSpiLog(LogInternal.log);
	    spiStorage = new HDMSpiStorage(da.getDAPropertyManager(), da.getDeviceClassLoader(), da.getPoolManager());
	    // Storage and log must already exist here because the device manager receives both.
	    spiDeviceManager = new HDMSpiDeviceManager(activator, bc, threadPoolManager, timer, da, spiLog, spiStorage, lock);
	}

	public void initHDMSpiMappingManager(MappingManager mappingManager, ArrayList<SpiManager> spiManagers) {
	    // Returning early leaves spiMappingManagerInternal as it was, which is null if it was
	    // never set.
	    if (mappingManager == null) {
            return;
        }
	    SpiMappingManager spiMappingManager = null;
	    int size = spiManagers.size();
	    // Uses the first non-null mapping manager in list order: for [null, m1, m2] it picks m1.
	    // This class's own getSpiMappingManager returns null, so it is never the one chosen.
	    for (int i = 0; i < size; i++) {
	        SpiManager spiManager = spiManagers.get(i);
	        spiMappingManager = spiManager.getSpiMappingManager();
	        if (spiMappingManager != null) {
	            break;
	        }
	    }
	    if (spiMappingManager == null) {
	        return;
	    }
        spiMappingManagerInternal = new HDMSpiMappingManager(da, lock, spiDeviceManager, spiMappingManager);
        // The device manager gets a reference to the new mapping manager.
        spiDeviceManager.setHDMSpiMappingManager(spiMappingManagerInternal);
	}
	
	public void setMulticastManager(DACore da, Activator activator, MulticastManager multicastManager) {
	    if (multicastManager == null) {
	        // Clearing the field makes open and close skip multicast entirely.
	        spiMulticastManager =null;
	        return;
	    }
	    spiMulticastManager = new HDMSpiMulticastManager(da, da.getDeviceClassLoader(), activator);
	    // The API and SPI multicast managers are linked to each other in both directions.
	    spiMulticastManager.setApiMulticastManager(multicastManager.getApiMulticastManager());
	    multicastManager.setSpiMulticastManager(spiMulticastManager);
	}

	/**
	 * Initializes manager's SPI subsystems.
	 */
	public void init() {
		spiDeviceManager.init();
	}
	
	/**
	 * Open multicast
	 * @param bc
	 *            the bundle context.
	 * @param startTime
	 *            start time referent.
	 */
	public void open(BundleContext bc, long[] startTime) {
		if (spiMulticastManager != null) {
			spiMulticastManager.openMulticast(bc);
			// When measurements are enabled, each step is timed through measureInit, which passes
			// the shared startTime array to LogInternal.measure.
			if (LogInternal.hasMeasurements) {
				HDMSpiLog.measureInit(startTime, "Open tracker on MulticastHandler took: ");
			}
			spiMulticastManager.startMulticastThread();
			if (LogInternal.hasMeasurements) {
				HDMSpiLog.measureInit(startTime, "Start Device Access Multicast Thread  took: ");
			}
		}
	}

	public void close() {
		if (spiMulticastManager != null) {
			spiMulticastManager.close();
		}
	}

	/**
	 * Gets Log for manager's SPI subsystems.
	 * 
	 * @return log
	 */
	public HDMSpiLog getLog() {
		return spiLog;
	}

	public SpiConfigurationManager getSpiConfigurationManager() {
		// Always null; this manager supplies no configuration manager.
		return null;
	}

	public HDMSpiStorage getStorage() {
		return spiStorage;
	}
	
	public HDMSpiDeviceManager getSpiDeviceManager() {
		return spiDeviceManager;
	}

	public SpiMappingManager getSpiMappingManager() {
		// Always null, so other managers searching the list never receive a mapping manager from
		// this one.
		return null;
	}
	
	public HDMSpiMappingManager getSpiMappingManagerInternal() {
		return spiMappingManagerInternal;
	}

}
