package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.Storage;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices.ExternalizableDeviceInternal21;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The storage of <code>HomeDeviceSpi</code>.
 * 
 */
public class HDMSpiStorage implements Storage
{
	// The prefix of all data of the component in the storage.
	private static final String ROOT = "HDM_SPI";
	
	// the paths for different type of values in the storage.
	private String[] pathDevice = new String[] {"HDM", ROOT, "Devices", ""};
	/**
	 * The slots left empty are filled before each use: slot 3 takes the initial UID, slot 4 the
	 * device class and slot 5 the property name.
	 */
	private String[] pathDeviceDCO = new String[] {"HDM", ROOT, "Devices", "", ""};
	private String[] pathDeviceDCOProps = new String[] {"HDM", ROOT, "Devices", 
			"", "", ""};
	
	// The externalizable objects for loading of objects from the storage.
	private ExternalizableHomeDeviceSpi extDeviceSpi;
	/**
	 * One value holder is reused for every property read and write, so the object returned by
	 * loadDevicePersistentDCOProp is changed by the next load or store.
	 */
	private ExternalizableDCOPropertyValueSpi extValue;
	
	// The storage to be used.
	private DB db;
	
	/**
	 * Creates <code>HDMSpiStorage</code> instance.
	 * 
	 * @param	propertyManager	the <code>DAPropertyManager</code> to be used
	 * @param	dcLoader		the device class loader
	 * @param	poolManager		the pool manager
	 */
	public HDMSpiStorage(DAPropertyManager propertyManager, DeviceClassLoader dcLoader, 
			CorePoolManager poolManager) 
	{
		extDeviceSpi = new ExternalizableHomeDeviceSpi(propertyManager, poolManager);
		extValue = new ExternalizableDCOPropertyValueSpi(dcLoader);
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.da.internal.db.Storage#setDB(com.zalnoren.mbs.services.db.DB)
	 */
	public void setDB(DB db)
	{
		this.db = db;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.da.internal.db.Storage#getRoot()
	 */
	public String getRoot()
	{
		return ROOT;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.da.internal.db.Storage#synchronizeDB(java.util.HashMap, java.util.HashMap)
	 */
	public void synchronizeDB(HashMap<String, ExternalizableDeviceInternal21> deviceInternals, 
			HashMap<String, ExternalizableHomeDeviceSpi19> deviceSpiInternals) throws Throwable 
	{
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.da.internal.db.Storage#load(com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager)
	 */
	public boolean load(DeviceManager deviceManager)
	{
		return false;
	}
	
	/**
	 * Loads a <code>HomeDeviceSpiImpl</code> by specified <b>initialUID</b> parameter.
	 * 
	 * @param	spiDeviceManager	the <code>HomeDeviceSpiImpl</code> objects Device Manager
	 * @param	initialUID			the initial UID of the <code>HomeDeviceSpi</code> for loading
	 * 
	 * @return	the loaded or empty <code>HomeDeviceSpi</code> or <code>null</code> 
	 * 			if any error occurs
	 */
	public HomeDeviceSpiImpl loadDevice(HDMSpiDeviceManager spiDeviceManager, String initialUID) 
	{
		if(db == null) 
		{
			HDMSpiLog.warningStorage("The Device storage is not available and devices loading is stopped");
			return null;
		}
		
		String spiUID;
		String adapterName;
		String adapterVersion;
		boolean isPresent;
		ExternalizableDCOSpi[] dcosSpi;
		
		try 
		{
			// The path arrays are shared fields that are changed in place, so concurrent loads or
			// stores on one instance can overwrite each other's path segments.
			pathDevice[3] = initialUID;
			
			if(db.isPresent(pathDevice)) 
			{
				isPresent = true;
				// load data from DB
				db.getValue(pathDevice, extDeviceSpi);
				spiUID = extDeviceSpi.getSpiUID();
				adapterName = extDeviceSpi.getAdapterName();
				adapterVersion = extDeviceSpi.getAdapterVersion();
				
				dcosSpi = extDeviceSpi.getDCO();
				if(dcosSpi != null)
				{
					loadDCOPersistentPropertiesValues(initialUID, dcosSpi, spiUID, adapterName);
				}
			} 
			else 
			{
				isPresent = false;
				HDMSpiLog.errorStorage(
						"The HomeDeviceSpi with initialUID '" + initialUID 
						+ "' doesn't exist in the storage. Empty object will be created.", null);
				
				// For a device that is not stored, the adapter name and SPI UID are taken from the
				// initial UID. The adapter name is the text from UID_PREFIX_LENGTH up to the next
				// ':', and the SPI UID is everything after that colon. If there is no colon, index
				// is -1 and substring throws, which the catch turns into a null result.
				int index = initialUID.indexOf(':', HDMSpiUtility.UID_PREFIX_LENGTH);
				spiUID = initialUID.substring(index + 1);
				adapterName = initialUID.substring(HDMSpiUtility.UID_PREFIX_LENGTH, index).intern();
				adapterVersion = null;
				dcosSpi = null;
			}
		} 
		catch (Throwable t) 
		{
			HDMSpiLog.errorStorage("Cannot load HomeDeviceSpi from the storage with initialUID '" 
					+ initialUID + "'. The devices loading will be stopped", t);
			return null;
		}

		HomeDeviceSpiImpl deviceSpiImpl;
		
		if(isPresent)
		{
			HomeDeviceCache cache = new HomeDeviceCache(spiDeviceManager,
					extDeviceSpi.getSpiName(), extDeviceSpi.getSpiVendor(), extDeviceSpi.getSpiVersion(),
					extDeviceSpi.getSpiType(), extDeviceSpi.getSpiProperties(), extDeviceSpi.getSpiTags(), 
					extDeviceSpi.getSpiAttributes(), extDeviceSpi.getError());
					
			deviceSpiImpl = new HomeDeviceSpiImpl(spiDeviceManager, initialUID, spiUID, 
					adapterName, adapterVersion, extDeviceSpi.isAddedByUser(), 
					cache, extDeviceSpi.getTimestampAdded(), extDeviceSpi.getAddingProperties(), 
					extDeviceSpi.getParentInitialUID(), extDeviceSpi.getChildInitialUIDs());
			
			// The externalizable holder is reused across loads, so it is cleared only after every
			// value has been read into the cache and the device.
			extDeviceSpi.clear();
			if(HDMSpiLog.getDebugStorage()) 
			{
				HDMSpiLog.debugStorage("The HomeDeviceSpi '" + spiUID 
						+ "' of adapter '" + adapterName + "' is loaded"); 
			}
		} 
		else 
		{
			// A device that is not stored gets an empty cache, is marked as not added by the user,
			// and has the current time as its added timestamp.
			HomeDeviceCache cache = new HomeDeviceCache(spiDeviceManager,
					(String) null, null, null, null, null, null, null, null);
			
			Long timestamp = new Long(System.currentTimeMillis());
			
			deviceSpiImpl = new HomeDeviceSpiImpl(spiDeviceManager, initialUID, spiUID, 
					adapterName, adapterVersion, false, cache, timestamp, null, null, null);
			if(HDMSpiLog.getDebugStorage()) 
			{
				HDMSpiLog.debugStorage("Empty HomeDeviceSpi '" + spiUID 
						+ "' of adapter '" + adapterName + "' is created"); 
			}
		}
		
		// dcosSpi is null for a device that was not stored, and the device manager receives it as
		// it is.
		spiDeviceManager.deviceLoaded(initialUID, deviceSpiImpl, dcosSpi);
		
		return deviceSpiImpl;
	}
	
	/**
	 * Loads the values of all persistent properties for DCO of specified <code>HomeDeviceSpi</code> 
	 * from the storage and set them to the corresponding externalizable properties of DCO.
	 * 
	 * @param	initialUID	the initial UID of <code>HomeDeviceSpi</code>
	 * @param	dco			the DCO of specified device in an externalizable form
	 * @param	spiUID		the SPI UID of the <code>HomeDeviceSpi</code>
	 * @param	adapterName	the name of Device adapter which add the device
	 * 
	 * @throws	Throwable			if any error occurs
	 */
	private void loadDCOPersistentPropertiesValues(String initialUID, ExternalizableDCOSpi[] dco,
			String spiUID, String adapterName) throws Throwable 
	{
		pathDeviceDCO[3] = initialUID;
		// The lock is held over the whole DCO walk, and unlock in finally releases it even when a
		// read throws.
		db.lock();
		final int len = dco.length;
		try 
		{
			for (int i = 0; i < len; i++) 
			{
				pathDeviceDCO[4] = dco[i].getDeviceClass();
				// A device class with no stored node is skipped, so its cached properties keep
				// their current values.
				if(db.isPresent(pathDeviceDCO)) 
				{
					DBNode dcoNode = db.getNode(pathDeviceDCO);
					DBNode child = dcoNode.firstChild();
					while(child != null) 
					{
						String propertyName = child.getName();
						ExternalizableDCOPropertySpi cachedProperty = 
							dco[i].getCacheProperty(propertyName);
						// Stored values whose name has no matching cached property are ignored.
						if(cachedProperty != null) 
						{
							child.getValue(extValue);
							cachedProperty.setValue(extValue.getValue(), extValue.isDefault());
						}
						child = child.next();				
					}
				}
			}
		} 
		catch (Throwable t) 
		{
			HDMSpiLog.errorStorage("Cannot load a property value of DCO '" + pathDeviceDCO[4] 
			                                                                                + "' for the HomeDeviceSpi '" + spiUID + "' of adapter '" 
			                                                                                + adapterName + '\'', null);
			// The error is logged without the cause and then rethrown, so loadDevice logs it again
			// with the cause and returns null.
			throw t;
		} 
		finally 
		{
			db.unlock();
		}
	}
	
	/**
	 * Checks whether a value of the specified persistent DCO property of <code>HomeDeviceSpiImpl</code>
	 * is present in the storage.
	 * 
	 * @param	initialUID			the initialUID of <code>HomeDeviceSpiImpl</code>
	 * @param	dc					the device class of DCO
	 * @param	persistPropertyName	the name of DCO persistence property
	 * @param	devSpiUID			the SPI UID of <code>HomeDeviceSpiImpl</code>
	 * @param	adapterName			the adapter name of <code>HomeDeviceSpiImpl</code>
	 */ 
	public boolean isPresentDevicePersistentDCOProp(String initialUID, String dc, String persistPropertyName,
			String devSpiUID, String adapterName) 
	{
		if(db == null) 
		{
			HDMSpiLog.warningStorage("The Device storage is not available. " +
					"The value of device property '" + persistPropertyName + "' will not be loaded");
			return false;
		}
		try 
		{
			pathDeviceDCOProps[3] = initialUID;
			pathDeviceDCOProps[4] = dc;
			pathDeviceDCOProps[5] = persistPropertyName;
			// Any storage error is logged and reported as absent.
			return db.isPresent(pathDeviceDCOProps);

		} 
		catch (Throwable t) 
		{
			HDMSpiLog.errorStorage("Cannot load the value of DCO '" + dc + "' property '" 
					+ persistPropertyName + "' for the HomeDeviceSpi '" + devSpiUID + "' of adapter '" 
					+ adapterName + '\'', t);
			return false;
		}
	}
	
	/**
	 * Loads the <code>DCOPropertyValue</code> of specified persistent DCO property
	 * by specified <b>initialUID</b>, <b>dc</b> and <b>persistPropertyName</b>.
	 * 
	 * <p><b>Note:</b> The method must not be invoked before check the existence of the persistent 
	 * property in the storage.</p>
	 *  
	 * @param	initialUID			the initialUID of <code>HomeDeviceSpiImpl</code>
	 * @param	dc					the device class of DCO
	 * @param	persistPropertyName	the name of DCO persistence property
	 * @param	spiUID				the SPI UID of <code>HomeDeviceSpiImpl</code>
	 * @param	adapterName			the adapter name of <code>HomeDeviceSpiImpl</code>
	 * 
	 * @return	the loaded <code>ExternalizableDCOPropertyValueSpi</code> 
	 */
	public ExternalizableDCOPropertyValueSpi loadDevicePersistentDCOProp(String initialUID, String dc,
			String persistPropertyName, String spiUID, String adapterName) 
	{
		try 
		{
			pathDeviceDCOProps[3] = initialUID;
			pathDeviceDCOProps[4] = dc;
			pathDeviceDCOProps[5] = persistPropertyName;
			// When getValue throws, the error is logged and the holder is still returned, keeping
			// whatever value it last held.
			db.getValue(pathDeviceDCOProps, extValue);
			
			if(HDMSpiLog.getDebugStorage()) 
			{
				HDMSpiLog.debugStorage("The value of DCO '" + dc + "' property '" + persistPropertyName 
						+ "' for the HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + "' is loaded");
			}
		} 
		catch (Throwable t) 
		{
			HDMSpiLog.errorStorage("Cannot load the value of DCO '" + dc + "' property '" + persistPropertyName + 
					"' for the HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'', t);
		}
		
		return extValue;
	}
	
	/**
	 * Stores the specified <code>HomeDeviceSpiImpl</code> in the storage by specified <b>initialUID</b>.
	 * 
	 * @param	initialUID		the current initial UID for the storage
	 * @param	deviceSpiImpl	the implementation of <code>HomeDeviceSpi</code> for storing
	 * @param	storeAllProperties	indicates whether the persistent DCO properties of 
	 * 								<code>HomeDeviceSpiImpl</code> are stored as well
	 */
	private void storeDeviceInternal(String initialUID, HomeDeviceSpiImpl deviceSpiImpl, 
			boolean storeAllProperties) 
	{
		extDeviceSpi.setDevice(deviceSpiImpl);
		
		db.lock();
		try 
		{
			pathDevice[3] = initialUID;
			// The device record is written before its DCO properties, and both writes happen under
			// the same lock.
			db.setValue(pathDevice, extDeviceSpi, (byte) 20);
			if(storeAllProperties)
			{
				storeDevicePersistentDCOPropsInternal(initialUID, deviceSpiImpl);
			}
			
			if(HDMSpiLog.getDebugStorage()) 
			{
				HDMSpiLog.debugStorage("The HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' of adapter '" 
						+ deviceSpiImpl.getAdapterName() + "' is stored"); 
			}
		} 
		catch (Throwable t) 
		{
			// Failures are logged and not rethrown, so callers of storeDevice cannot tell whether
			// the write succeeded.
			HDMSpiLog.errorStorage("Cannot store the HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() 
					+ "' of adapter '" + deviceSpiImpl.getAdapterName() + '\'', t);
		} 
		finally 
		{
			db.unlock();
		}
	}
	
	/**
	 * Stores the values of all persistent properties of <code>DeviceClassObjectSpiImpl</code>s
	 * of the specified <code>HomeDeviceSpiImpl</code>. 
	 * 
	 * @param	initialUID		the initial UID of <code>HomeDeviceSpiImpl</code>.
	 * @param	deviceSpiImpl	the implementation of <code>HomeDeviceSpi</code> for storing
	 */
	private void storeDevicePersistentDCOPropsInternal(String initialUID, HomeDeviceSpiImpl deviceSpiImpl) 
			throws Throwable 
	{
		// A device with no attached HomeDeviceSpi keeps its stored property values unchanged.
		if(deviceSpiImpl.getHomeDeviceSpi() == null)
		{
			return;
		}
		
		ArrayList<DeviceClassObjectSpiImpl> dcoSpiImpls = deviceSpiImpl.getDCOSpiInternals();
		if(dcoSpiImpls == null)
		{
			return;
		}
		
		pathDeviceDCOProps[3] = initialUID;
		final String spiUID = deviceSpiImpl.getSpiUID();
		final String adapterName = deviceSpiImpl.getAdapterName();
		
		int len = dcoSpiImpls.size();
		for(int i = 0; i < len; i++)
		{
			DeviceClassObjectSpiImpl dcoSpiImpl = dcoSpiImpls.get(i);
			DeviceClassObjectSpiCache cache = dcoSpiImpl.getCache();
			if(cache == null)
			{
				// A DCO without a cache has nothing to store and is skipped.
				continue;
			}
			
			ArrayList<CacheProperty> props = cache.getCacheProperties();
			pathDeviceDCOProps[4] = dcoSpiImpl.getDeviceClass();
			
			int size = props.size();
			for (int j = 0; j < size; j++) 
			{
				CacheProperty cacheProp = props.get(j);
				// Only persistent properties are written. The first failure stops the whole loop,
				// and properties not yet reached are not stored.
				if (cacheProp.isPersistent()) 
				{
					try 
					{
						storeProperty(cacheProp, spiUID, adapterName);
					} 
					catch (Throwable t) 
					{
						// Slot 5 still holds the name set by storeProperty, so the log names the
						// property that failed.
						HDMSpiLog.errorStorage("Cannot store the value of DCO property '" + pathDeviceDCOProps[5] 
						+ "' of device class '" + pathDeviceDCOProps[4] + "' for the HomeDeviceSpi '" 
						+ spiUID + "' of adapter '" + adapterName + '\'', null);
						
						throw t;
					}
				}
			}
		}
	}

	/**
	 * Stores the specified <code>HomeDeviceSpiImpl</code> by its current initial UID in the storage.
	 * 
	 * @param	deviceSpiImpl	the implementation of <code>HomeDeviceSpi</code> for storing
	 * @param	isInitial		indicates whether the persistent DCO properties are stored as well
	 */
	public void storeDevice(HomeDeviceSpiImpl deviceSpiImpl, boolean isInitial)
	{
		storeDevice(deviceSpiImpl.getInitialUID(), deviceSpiImpl, isInitial);
	}
	
	/**
	 * Stores the specified <code>HomeDeviceSpiImpl</code> in the storage by specified <b>initialUID</b>.
	 * 
	 * @param	initialUID		the current initial UID for the storage
	 * @param	deviceSpiImpl	the implementation of <code>HomeDeviceSpi</code> for storing
	 * @param	storeAllProperties	indicates whether the persistent DCO properties of 
	 * 								<code>HomeDeviceSpiImpl</code> are stored as well
	 */
	public void storeDevice(String initialUID, HomeDeviceSpiImpl deviceSpiImpl, boolean storeAllProperties) 
	{
		if(db == null) 
		{
			HDMSpiLog.warningStorage("The Device storage is not available and the HomeDeviceSpi '" 
					+ deviceSpiImpl.getSpiUID() + "' of adapter '" + deviceSpiImpl.getAdapterName() + "' is not stored");
			return;
		}
		storeDeviceInternal(initialUID, deviceSpiImpl, storeAllProperties);
	}
	
	/**
	 * Stores the specified DCO persistence property of <code>HomeDeviceSpiImpl</code>
	 * from <b>persistentProperty</b> parameter.
	 * 
	 * @param	deviceSpiImpl		the implementation of <code>HomeDeviceSpi</code> which contain 
	 * 						the property
	 * @param	dcoSpiImpl			the implementation of DCO which contain the persistence property
	 * @param	persistentProperty	the <code>CacheProperty</code> to be stored
	 */
	public void storeDeviceProperty(HomeDeviceSpiImpl deviceSpiImpl, DeviceClassObjectSpiImpl dcoSpiImpl, 
			CacheProperty persistentProperty) 
	{
		// This check runs before the db check, so a device without a HomeDeviceSpi is skipped
		// silently, with no warning logged.
		if(deviceSpiImpl.getHomeDeviceSpi() == null)
		{
			return;
		}
		
		final String spiUID = deviceSpiImpl.getSpiUID();
		final String adapterName = deviceSpiImpl.getAdapterName();
		
		if(db == null) 
		{
			HDMSpiLog.warningStorage("The Device storage is not available and a persistent property '" 
					+ persistentProperty.getName() + "' of device class '" + dcoSpiImpl.getDeviceClass() + 
					"' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + "' is not stored");
			return;
		} 
		
		db.lock();
		try
		{
			pathDeviceDCOProps[3] = deviceSpiImpl.getInitialUID();
			pathDeviceDCOProps[4] = dcoSpiImpl.getDeviceClass();
			storeProperty(persistentProperty, spiUID, adapterName);
		}
		catch(Throwable t)
		{
			HDMSpiLog.errorStorage("Cannot store the value of DCO property '" + pathDeviceDCOProps[5] 
					+ "' of device class '" + pathDeviceDCOProps[4] + "' for HomeDeviceSpi '"
					+ spiUID + "' of adapter '" + adapterName + '\'', t);
		}
		finally
		{
			db.unlock();
		}
	}
	
	
	/**
	 * Stores the value of specified <code>CacheProperty</code>, or removes it from the storage
	 * if the value is <code>null</code>.
	 * <p><b>Note:</b> The paths of device and DCO must be specified before the method is invoked.</p>
	 * 
	 * @param	persistentProperty	the property to be stored
	 * @param	spiUID				the SPI UID of <code>HomeDeviceSpi</code> which contain
	 * 								the implementation of specified DCO
	 * @param	adapterName			the adapter name of <code>HomeDeviceSpi</code> which contain 
	 * 								the implementation of specified DCO
	 * 
	 * @throws	Throwable	if any error occurs in the storage
	 */
	private void storeProperty(CacheProperty persistentProperty, String spiUID, String adapterName) throws Throwable
	{
		// Slots 3 and 4 must already have been set by the caller. Only the property name slot is
		// set here.
		pathDeviceDCOProps[5] = persistentProperty.getName();
		
		if(persistentProperty.getValue() == null)
		{
			// A null value means the property should not exist, so its node is deleted instead of
			// being written.
			db.delete(pathDeviceDCOProps);
			if(HDMSpiLog.getDebugStorage()) 
			{
				HDMSpiLog.debugStorage("The DCO property '" + pathDeviceDCOProps[5] + "' of device class '" 
						+ pathDeviceDCOProps[4] + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" 
						+ adapterName + "' is removed. Value is 'null'.");
			}			
		}
		else
		{
			extValue.setDCOPropertyValue(persistentProperty);
			db.setValue(pathDeviceDCOProps, extValue, (byte) 20);
			if(HDMSpiLog.getDebugStorage()) 
			{
				HDMSpiLog.debugStorage("The value of DCO property '" + pathDeviceDCOProps[5] + "' of device class '" 
						+ pathDeviceDCOProps[4] + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" 
						+ adapterName + "' is stored");
			}
		}
	}

	/**
	 * Removes the specified <code>HomeDeviceSpiImpl</code>.
	 * 
	 * @param	initialUID	the initial UID of the <code>HomeDeviceSpiImpl</code>
	 * @param	spiUID		the SPI UID of the <code>HomeDeviceSpiImpl</code>
	 * @param	adapterName	the adapter name of <code>HomeDeviceSpiImpl</code>
	 */
	public void deviceRemoved(String initialUID, String spiUID, String adapterName) 
	{
		if(db == null) 
		{
			HDMSpiLog.warningStorage("The Device storage is not available and the HomeDeviceSpi '" + spiUID 
					+ "' of adapter '" + adapterName + "' is not removed from the storage");
			return;
		}
		pathDevice[3] = initialUID;
		try 
		{
			// Deleting a device that is not stored does nothing. Its DCO property nodes live under
			// the device path, at slot 3.
			if(db.isPresent(pathDevice)) 
			{
				db.delete(pathDevice);
				if(HDMSpiLog.getDebugStorage()) 
				{
					HDMSpiLog.debugStorage("The HomeDeviceSpi '" + spiUID + "' of adapter '" 
							+ adapterName + "' is removed from the Device storage");
				}
			}
			
		} 
		catch (Throwable t) 
		{
			HDMSpiLog.errorStorage("Cannot delete HomeDeviceSpi from the Device storage "
					+ "with UID '" + spiUID + "' of adapter '" + adapterName + '\'', t);
		}
	}
}
