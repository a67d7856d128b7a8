package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.mbs.services.cameras.control.RecordStorageInfo;
import com.zalnoren.mbs.services.cameras.spi.RecordStorage;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * The record storage manager responsible to collect the record storages and to operate with them
 */
public final class StorageManager implements ServiceListener {
	
	/** The bundle context. */
	private BundleContext bc = null;
	/** The mapping between storage service PID to reference. */
	private Map pidToServiceRef = null;
	/** The mapping between storage service PID to service instance. */
	private Map pidToService = null;
	/** The lock object. */
	private final Object lock = new Object();
	
	/**
	 * Instantiates a new storage manager.
	 * 
	 * @param bc the bundle context
	 */
	public StorageManager(BundleContext bc) {
		this.bc = bc;
		pidToServiceRef = new Hashtable();
		pidToService = new Hashtable();
	}
	
	/**
	 * Opens the storage manager.
	 */
	public void open() {
		try {
			// The listener is registered before the existing services are collected, so a storage
			// registered in between is still seen; a duplicate add is then skipped by the PID
			// check.
			bc.addServiceListener(this, getRecordStorageFilter());
			collectAvailableStorages();
		} catch (InvalidSyntaxException ise) {
			Logger.error("The filter is internally constructed and must be valid!", ise);
		}	
	}
	
	/**
	 * Closes the storage manager.
	 */
	public void close() {
		bc.removeServiceListener(this);
	}
	
	/**
	 * Receive notification that a service has had a lifecycle change.
	 * 
	 * @param event ServiceEvent object from the framework.
	 */
	public void serviceChanged(ServiceEvent event) {
		if (Logger.isDebugOn()) {
			Logger.debug("Service changed for storage manager! event type: " + event.getType(), null);
		}
		// All map changes happen under the lock so lookups never see a half-applied modification.
		synchronized (lock) {
			switch (event.getType()) {
				case ServiceEvent.REGISTERED:
					addRecordStorage(event.getServiceReference());
					break;
				case ServiceEvent.MODIFIED:
					// A modified service may have changed its PIDs, so every old mapping of this
					// reference is dropped and the new PIDs are added fresh.
					ServiceReference serviceRef = event.getServiceReference();
					modifiedRecordStorage(serviceRef);
					addRecordStorage(serviceRef);
					break;
				case ServiceEvent.UNREGISTERING:
					removeRecordStorage(event.getServiceReference());
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Gets service by service PID.
	 * 
	 * @param storagePID the storage service PID
	 * @return the service or null if not found for the given storagePID
	 */
	public RecordStorage getStorage(String storagePID) {
		// A null PID selects the storage registered under "local.storage".
		if (null == storagePID) {
			storagePID = "local.storage";
		}
		RecordStorage storage;
		ServiceReference storageSRef;
		synchronized (lock) {
			storage = (RecordStorage)pidToService.get(storagePID);
			if (null != storage) {
				return storage;
			}
			storageSRef = (ServiceReference)pidToServiceRef.get(storagePID);
			if (null == storageSRef) {
				return null;
			}
		}
		
		// The service is fetched outside the lock because the framework call can activate the
		// service and call back into this listener.
		storage = (RecordStorage)bc.getService(storageSRef);
		if (null == storage) {
			return null;
		}

		synchronized (lock) {
			// The reference is checked again after the fetch; if the storage was unregistered or
			// replaced meanwhile, the fetched instance is not cached and null is returned.
			ServiceReference newStorageSRef = (ServiceReference)pidToServiceRef.get(storagePID);
			if ((null != newStorageSRef) && newStorageSRef.equals(storageSRef)) {
				pidToService.put(storagePID, storage);
			} else {
				// problems scenario: during getting the service the service was unregistered
				return null;
			}
		}
		return storage;
	}
	
	/**
	 * Gets storage information by service PID.
	 * 
	 * @param storagePID the storage service PID
	 * @return the RecordStorageInfo or null if not found for the given storagePID
	 */
	public RecordStorageInfo getStorageInfo(String storagePID) {
		// A null PID is treated as "local.storage", as in getStorage.
		if (null == storagePID) {
			storagePID = "local.storage";
		}
		ServiceReference storageSRef;
		synchronized (lock) {
			storageSRef = (ServiceReference)pidToServiceRef.get(storagePID);
		}
			
		// Only the reference properties are read here, so the storage service is never fetched for
		// an info lookup.
		return (null == storageSRef) ? null : new RecordStorageInfoImpl(storagePID, 
									(String)storageSRef.getProperty("type"),
									(String)storageSRef.getProperty("description"));
	}

	/**
	 * Gets the storages infos by type.
	 * 
	 * @param localCamera the local camera instance
	 * @param storageType the storage type for search or null for all types
	 * @return the storage infos
	 * @throws InvalidSyntaxException if the storage type is invalid filter string
	 */
	public RecordStorageInfo[] getStorageInfosByType(Camera localCamera, String storageType)
				throws InvalidSyntaxException {
		// The type is inserted into the filter unescaped; a type with filter syntax characters
		// makes getAllServiceReferences throw InvalidSyntaxException.
		String filter = storageType != null ? "(" + "type"
				+ "=" + storageType + ")" : null;
		// This queries the framework directly rather than the PID map, so storages without a valid
		// PID are also listed.
		ServiceReference[] refs = bc.getAllServiceReferences(RecordStorage.class.getName(), filter);

		if ((refs == null) || (refs.length == 0)) {
			return new RecordStorageInfo[0];
		}
		// at least one record storage with requested type exists
		List storageInfos = new ArrayList();
		for (int i = 0; i < refs.length; i++) {
			ServiceReference storageSRef = refs[i];
			String currentPid = (String)storageSRef.getProperty(Constants.SERVICE_PID);
			String currentType = (String)storageSRef.getProperty("type");
			
			if (Logger.isDebugOn()) {
				Logger.debug("Matching record storage. pid: " + currentPid + " type: " + currentType, null);
			}
			
			if (isRecordStorageMatchedCamera(localCamera, storageSRef)) {
				if (Logger.isDebugOn()) {
					Logger.debug("Record storage matched. pid: " + currentPid + " type: " + currentType, null);
				}
				storageInfos.add(new RecordStorageInfoImpl(currentPid, currentType, 
						(String)storageSRef.getProperty("description")));
			}
		}	
		return (RecordStorageInfo[])storageInfos.toArray(new RecordStorageInfo[storageInfos.size()]);
	}
	
	/**
	 * Gets the storages infos for specified local camera.
	 * 
	 * @param localCamera the local camera
	 * @param filter the filter with record storage properties for search or null
	 * @return the storage infos
	 * @throws InvalidSyntaxException if the storage type is invalid filter string
	 */
	public RecordStorageInfo[] getStorageInfos(Camera localCamera, String filter)
					throws InvalidSyntaxException {
		RecordStorageInfo[] infos;
		synchronized (lock) {
			Filter filterObj = null;
			List storageInfos = null;
			if (null == filter) {
				storageInfos = new ArrayList(pidToServiceRef.size());
			} else {
				filterObj = FrameworkUtil.createFilter(filter);
				storageInfos = new ArrayList();
			}
			// Reused for every storage; each put overwrites the same four keys, so the filter sees
			// only the current storage's values.
			Dictionary currentStorageProps = new Hashtable(2, 1.0f); // it is just for pid and type
			Iterator pidIter = pidToServiceRef.keySet().iterator();
			while (pidIter.hasNext()) {
				String currentPid = (String)pidIter.next();
				ServiceReference storageSRef = (ServiceReference)pidToServiceRef.get(currentPid);
				String currentType = (String)storageSRef.getProperty("type");
				
				if (Logger.isDebugOn()) {
					Logger.debug("Matching record storage. pid: " + currentPid + " type: " + currentType, null);
				}
				
				if (!isRecordStorageMatchedCamera(localCamera, storageSRef)) {
					continue;
				}
				if (null == filterObj) {
					// the record storage is matched for the specified camera
					if (Logger.isDebugOn()) {
						Logger.debug("Record storage matched. pid: " + currentPid + " type: " + currentType, null);
					}
					storageInfos.add(new RecordStorageInfoImpl(currentPid, currentType, 
							(String)storageSRef.getProperty("description")));
				} else {
					currentStorageProps.put(Constants.SERVICE_PID, currentPid);
					// The PID and type are also offered under the "record.storage." names, so
					// filters may use either naming.
					currentStorageProps.put("record.storage.pid", currentPid);
					if (null != currentType) {
						currentStorageProps.put("type", currentType);
						currentStorageProps.put("record.storage.type", currentType);
					} else {
						currentStorageProps.remove("type");
						currentStorageProps.remove("record.storage.type");
					}
					if (filterObj.match(currentStorageProps)) {
						if (Logger.isDebugOn()) {
							Logger.debug("Record storage matched. pid: " + currentPid + " type: " + currentType, null);
						}
						storageInfos.add(new RecordStorageInfoImpl(currentPid, currentType, 
								(String)storageSRef.getProperty("description")));
					}
				}				
			}
			infos = (RecordStorageInfo[])
					storageInfos.toArray(new RecordStorageInfo[storageInfos.size()]);
		}
		return infos;	
	}
	
	private boolean isRecordStorageMatchedCamera(Camera localCamera, ServiceReference storageSRef) {
		// A storage without "driver.info" or "camera.id" fits any camera; a camera without driver
		// info skips the driver check.
		String driverInfo = (String)storageSRef.getProperty("driver.info");
		if (driverInfo != null) {
			DriverInfo cameraDriverInfoObj = localCamera.getDriverInfo();
			if (cameraDriverInfoObj != null) {
				// The expected form is vendor(version), for example "Acme(1.2)".
				String cameraDriverInfo = cameraDriverInfoObj.getVendor() + "(" + 
											cameraDriverInfoObj.getVersion() + ")";
				if (!driverInfo.equals(cameraDriverInfo)) {
					return false;
				}
			}
		}

		Object cameraId = storageSRef.getProperty("camera.id");
		if (cameraId != null) {
			// A numeric "camera.id" is compared as a long; any other object is compared by its
			// string form, so "42" and 42 both match camera 42.
			if (cameraId instanceof Number) {
				long id = ((Number)cameraId).longValue();
				if (id != localCamera.getCameraID()) {
					return false;
				}
			} else {
				String id = cameraId.toString();
				if (!id.equals(String.valueOf(localCamera.getCameraID()))) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Collects the available storages.
	 * @throws InvalidSyntaxException if storage filter is bad
	 */
	private void collectAvailableStorages() throws InvalidSyntaxException {
		ServiceReference[] availableStoragesSRefs = 
				bc.getAllServiceReferences(RecordStorage.class.getName(), null);
		// Null from the framework means no storages are registered yet.
		if (null == availableStoragesSRefs) return;
		
		synchronized (lock) {
			for (int i = 0; i < availableStoragesSRefs.length; i++) {
				addRecordStorage(availableStoragesSRefs[i]);
			}
		}
	}
	
	/**
	 * Adds to the storages set the specified record storage.
	 * 
	 * @param storageSRef the record storage reference
	 */
	private void addRecordStorage(ServiceReference storageSRef) {
		Object servicePID = storageSRef.getProperty(Constants.SERVICE_PID);
		if (Logger.isDebugOn()) {
			Logger.debug("Add record storage to the storage manager. storage PID: " + servicePID, null);
		}
		
		if (null == servicePID) {
			Logger.error("The service PID is mandatory for the record storage! Service reference id:"
					+ storageSRef.getProperty(Constants.SERVICE_ID), null);
			return;
		}
		
		// The PID property may be a String, a Collection or an array; each element is mapped to
		// the same reference.
		if (servicePID instanceof String) {
			addRecordStorage(servicePID, storageSRef);
		} else if (servicePID instanceof Collection) {
			Iterator servicePidIter = ((Collection)servicePID).iterator();
			while (servicePidIter.hasNext()) {
				addRecordStorage(servicePidIter.next(), storageSRef);
			}
		} else if (servicePID.getClass().isArray()) {
			int size = Array.getLength(servicePID);
			for (int i = 0; i < size; i++) {
				addRecordStorage(Array.get(servicePID, i), storageSRef);
			}
		} else {
			Logger.error("The service PID must be String, String[] or Collection of String! Service reference id:"
					+ storageSRef.getProperty(Constants.SERVICE_ID), null);
		}
	}
	
	/**
	 * Adds the record storage, <code>storagePID</code> is for the specified record storage Service reference id.
	 * 
	 * @param storagePID the record storage PID
	 * @param storageSRef the record storage service reference 
	 */
	private void addRecordStorage(Object storagePID, ServiceReference storageSRef) {
		if (!(storagePID instanceof String)) {
			Logger.error("The service PID is skipped, must be string instance! PID: " +
					storagePID, null);
			return;
		}
		
		// The first reference registered under a PID keeps it; later ones with the same PID are
		// ignored until it is removed.
		if (pidToServiceRef.containsKey(storagePID)) {
			Logger.error("The service PID is skipped, already registered! PID: " +
					storagePID, null);
			return;
		}
		
		pidToServiceRef.put(storagePID, storageSRef);
	}
	
	private void modifiedRecordStorage(ServiceReference storageSRef) {
		Iterator pidIterator = pidToServiceRef.keySet().iterator();
		while (pidIterator.hasNext()) {
			Object currentKey = pidIterator.next();
			// Only this reference's entries are removed, together with any cached instance, so the
			// next getStorage fetches again.
			if (storageSRef.equals(pidToServiceRef.get(currentKey))) {
				// remove through the iterator to keep the iteration valid
				pidIterator.remove();
				pidToService.remove(currentKey);
			}
		}
	}
	
	private void removeRecordStorage(ServiceReference storageSRef) {
		Object servicePID = storageSRef.getProperty(Constants.SERVICE_PID);
		if (Logger.isDebugOn()) {
			Logger.debug("Remove record storage from the storage manager. storage PID: " + servicePID, null);
		}
		if (null == servicePID) {
			return;
		}
		if (servicePID instanceof String) {
			removeRecordStorage(servicePID, storageSRef);
		} else if (servicePID instanceof Collection) {
			Iterator servicePidIter = ((Collection)servicePID).iterator();
			while (servicePidIter.hasNext()) {
				removeRecordStorage(servicePidIter.next(), storageSRef);
			}
		} else if (servicePID.getClass().isArray()) {
			int size = Array.getLength(servicePID);
			for (int i = 0; i < size; i++) {
				removeRecordStorage(Array.get(servicePID, i), storageSRef);
			}
		}
	}
	/**
	 * Removes from the storages set the specified record storage.
	 * 
	 * @param storagePID the record storage PID
	 */
	private void removeRecordStorage(Object storagePID) {
		if (!(storagePID instanceof String)) {
			return;
		}
		// The cached instance is dropped along with the reference so a stale service is never
		// returned.
		pidToServiceRef.remove(storagePID);
		pidToService.remove(storagePID);
	}
	
	private void removeRecordStorage(Object storagePID, ServiceReference storageSRef) {
		if ((storagePID instanceof String) && storageSRef.equals(pidToServiceRef.get(storagePID))) {
			removeRecordStorage(storagePID);
		}
	}
	
	/**
	 * Gets filter for the record storages.
	 * 
	 * @return filter for the record storages
	 */
	private static String getRecordStorageFilter() {
		String recordStorageClassName = RecordStorage.class.getName();
		// Capacity is the two names plus the parentheses and equals sign, for example
		// "(objectClass=...)".
		StringBuilder cameraCustomizerFilter =
				new StringBuilder(Constants.OBJECTCLASS.length() + recordStorageClassName.length() + 3);
		cameraCustomizerFilter.append('(');
		cameraCustomizerFilter.append(Constants.OBJECTCLASS);
		cameraCustomizerFilter.append('=');
		cameraCustomizerFilter.append(recordStorageClassName);
		cameraCustomizerFilter.append(')');
		return cameraCustomizerFilter.toString();
	}
}
