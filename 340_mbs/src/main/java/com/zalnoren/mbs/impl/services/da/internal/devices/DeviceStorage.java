/*
 * Persists home device records in the DB under the path HDM/Internal/Devices/<initial UID> and
 * rebuilds devices from those records. loadDevices lists the stored UIDs, then for each one reads
 * the record into the shared ExternalizableDeviceInternal, builds a HomeDeviceInternal from the
 * copied values and hands it to the DeviceManager. storeDevice writes one record and deviceRemoved
 * deletes one. All three methods change the shared pathDevice array and a single
 * ExternalizableDeviceInternal, so they touch them only inside synchronized(lock). Without a DB
 * set through setDB, each method logs a warning and does nothing else.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.time.Time;

public class DeviceStorage {
	
	public static final String DEVICES = "Devices";
	
	private DACore da;
	private String[] pathDevice;
	/**
	 * One reusable buffer for both reading and writing device records, so its contents are only
	 * valid while the lock is held.
	 */
	private ExternalizableDeviceInternal extDeviceInternal;
	private DB db;
	/**
	 * Monitor passed in by the caller; every access to pathDevice and extDeviceInternal happens
	 * while holding it.
	 */
	private Object lock;
	
	public DeviceStorage(DACore da, DAPropertyManager propertyManager, Object lock) {
		this.da = da;
		this.lock = lock;
		
		// The last element is a slot overwritten with the initial UID before each DB access, always
		// under the shared lock.
		pathDevice = new String[] {"HDM", "Internal", DEVICES, ""};
		
		extDeviceInternal = new ExternalizableDeviceInternal(propertyManager);
	}
	
	public void setDB(DB db) {
		this.db = db;
	}
	
	/**
	 * Returns true when loading stopped early: Device Access closed, no DB, a read error, or
	 * deviceLoaded reporting an error. Returns false only after every listed UID was loaded.
	 */
	public boolean loadDevices() {
		long[] time = null;
		if (LogInternal.hasMeasurements) {
			// time[1] is the running start tick, and time[2] keeps a copy of the overall start,
			// which is copied back into time[1] before the final measurement.
			time = new long[] {0, Time.getTick(), 0};
			time[2] =  time[1];
		}
		
		String[] initialUIDs;
		if (LogInternal.getDebugStorage()) {
			LogInternal.debugStorage("Loading devices...");
		}

		synchronized (lock) {
			if (da.isClosed()) {
				if (LogInternal.getDebugStorage()) {
					LogInternal.debugStorage("The Device Access is stopped and devices loading is stopped");
				}
				return true;
			}
				
			if (db == null) {
				LogInternal.warningStorage("The Device Access storage is not available. The devices will not be loaded");
				return true;
			}

			// Only the first three path elements are passed, so the listed names are the children
			// of Devices, which are then used as the initial UIDs in pathDevice[3].
			String[] rootPath = {pathDevice[0],  pathDevice[1],  pathDevice[2]};
			try {
				initialUIDs = db.list(rootPath, (byte) 2);
			} catch (Throwable t) {
				LogInternal.errorStorage("The list with devices cannot be read. The devices will not be loaded", t);
				return true;
			}
			
			if (LogInternal.hasMeasurements) {
				LogInternal.measureInit(time, "[Devices DB] Load list with devices took: ");
			}
		}

		if (LogInternal.getDebugStorage()) {
			if (initialUIDs.length == 0) {
				LogInternal.debugStorage("The Device Access storage is empty");
			} else if (initialUIDs.length == 1) {
				LogInternal.debugStorage("The Device Access storage has 1 device");
			} else {
				LogInternal.debugStorage("The Device Access storage has " + initialUIDs.length + " devices");
			}
		}
		
		DeviceManager deviceManager = da.getDeviceManager();
		// The lock is taken and released for each device, so the closed state and the DB reference
		// are checked again on every iteration.
		for (int i = 0; i < initialUIDs.length; i++) {
			String apiName;
			String apiVendor;
			String apiVersion;
			String apiType;
			DAPropertyArray<String> apiProperties;
			byte configStatus;
			
			try {
				synchronized (lock) {
					if (da.isClosed()) {
						if (LogInternal.getDebugStorage()) {
							LogInternal.debugStorage("The Device Access is stopped and devices loading is stopped");
						}
						return true;
					}
						
					if (db == null) {
						LogInternal.warningStorage("The Device storage is not available and devices loading is stopped");
						return true;
					}
						
					pathDevice[3] = initialUIDs[i];
					db.getValue(pathDevice, extDeviceInternal);
						
					// Values are copied into locals while the lock is held because storeDevice may
					// reuse extDeviceInternal as soon as the lock is released.
					apiName = extDeviceInternal.getApiName();
					apiVendor = extDeviceInternal.getApiVendor();
					apiVersion = extDeviceInternal.getApiVersion();
					apiType = extDeviceInternal.getApiType();
					apiProperties = extDeviceInternal.getApiProperties();
					configStatus = extDeviceInternal.getConfigStatus();
						
					if (LogInternal.hasMeasurements) {
						LogInternal.measureInit(time, "[Devices DB] Load device '" + initialUIDs[i] + "' took: ");
					}
				}
			} catch (Throwable t) {
				// A single unreadable record ends the whole load, and the remaining UIDs are not
				// attempted.
				LogInternal.errorStorage("Cannot load device from the storage '" + initialUIDs[i] + "'. The devices loading will be stopped", t);
				return true;
			}
				
			if (LogInternal.getDebugStorage()) {
				LogInternal.debugStorage("The device '" + initialUIDs[i] + "' is loaded");
			}
			
			// The device is created outside synchronized block.
			HomeDeviceInternal deviceInternal = new HomeDeviceInternal(deviceManager, apiName, apiVendor, apiVersion, apiType, apiProperties, configStatus);
							
			synchronized (lock) {
				// This check uses the DeviceManager's own closed state, because the lock was
				// released while the device was built.
				if (deviceManager.isClosed()) {
					if (LogInternal.getDebugStorage()) {
						LogInternal.debugStorage("The Device Access is stopped and devices loading is stopped");
					}
					return true;
				}

				// A true result from deviceLoaded ends the load and is returned as a stop.
				boolean hasError = deviceManager.deviceLoaded(initialUIDs[i], deviceInternal);
				if (hasError) {
					return true;
				}
			}
			
			if (LogInternal.hasMeasurements) {
				LogInternal.measureInit(time, "[Devices DB] Add loaded device '" + initialUIDs[i] + "' in Device Access took: ");
			}
		}
		// Drops the references from the last record read so the shared buffer does not keep them;
		// an early return skips this.
		extDeviceInternal.clear();
		
		if (LogInternal.getDebugStorage()) {
			LogInternal.debugStorage("Devices are loaded");
		}
		
		if (LogInternal.hasMeasurements) {
			time[1] = time[2];
			LogInternal.measureInit(time, "[Devices DB] Load of " + initialUIDs.length + " device(s) took: ");
		}
		
		return false;
	}
	
	/**
	 * Like loadDevices this takes the shared lock; db.lock() is also held around setting the
	 * path slot and writing.
	 */
	public void storeDevice(HomeDeviceInternal deviceInternal) {
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
		
		// The DB reference is checked outside the lock, before the buffer is filled.
		if (db == null) {
			LogInternal.warningStorage("The Device Access storage is not available and the device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + "' is not stored");
			return;
		}
				
		String initialUID = deviceSpiInternal.getInitialUID();
				
		synchronized (lock) {
			extDeviceInternal.setDevice(deviceInternal);
					
			// Failures in setValue are only logged, so the caller gets no exception when a record
			// is not stored; the finally block releases db.lock() in every case.
			db.lock();
			try {
				pathDevice[3] = initialUID;
				db.setValue(pathDevice, extDeviceInternal, (byte) 20);
				if (LogInternal.getDebugStorage()) {
					LogInternal.debugStorage("The device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + "' is stored");
				}
			} catch (Throwable t) {
				LogInternal.errorStorage("Cannot store the device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'', t);
			} finally {
				db.unlock();
			}
		}
	}
	
	public void deviceRemoved(String initialUID) {
		if (db == null) {
			LogInternal.warningStorage("The Device Access storage is not available and the device '" + initialUID + "' is not removed from the storage");
			return;
		}
				
		// The shared path slot is written here while the shared lock is held.
		synchronized (lock) {
			pathDevice[3] = initialUID;
			try {
				// A failed delete is only logged, and the caller is not told that the record may
				// still be in the DB.
				db.delete(pathDevice);
				if (LogInternal.getDebugStorage()) {
					LogInternal.debugStorage("The device '" + initialUID + "' is removed from the Device Access storage");
				}
			} catch (Throwable t) {
				LogInternal.errorStorage("Cannot delete device '" + initialUID + "' from the Device Access storage", t);
			}
		}
	}

}
