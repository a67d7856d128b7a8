/*
 * Abstract base for a BLE home device as seen by the home device admin: it keeps the device's
 * identity, its property map and its list of device class objects, and reports each change to the
 * HomeDeviceAdminSpi when one is set. setHomeDeviceAdminSpi must run before setName, setProperties
 * or setDcos for their notifications to reach the admin; while it is null those methods only store
 * and log. clean undoes setDcos by deinitializing the DCOs, reporting them removed and then
 * reporting the device removed. Subclasses supply status, error, parent and child links and the
 * BluetoothLEDevice.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceSpi;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasicHomeDeviceSpi implements BleDeviceSpi {
	// Logger instance.
	private static final Logger LOG = LoggerFactory.getLogger(BasicHomeDeviceSpi.class);

	/**
	 * The HomeDeviceAdminSpi object, set via
	 * {@link #setHomeDeviceAdminSpi(HomeDeviceAdminSpi)}.
	 */
	protected HomeDeviceAdminSpi hdaSpi = null;
	/**
	 * The HomeDevice unique identifier.
	 */
	protected String uid;
	/**
	 * The vendor of the HomeDevice.
	 */
	protected String vendor;
	/**
	 * The version of the HomeDevice.
	 */
	protected String version;
	/**
	 * The name of the device.
	 */
	protected String name;
	
	/**
	 * Nothing in this class assigns it, so getType returns null unless a subclass sets it.
	 */
	protected String type;

	/**
	 * The managed DeviceClassObject list.
	 */
	protected List<BleDcSpi> deviceClasses;
	/**
	 * The HomeDevice properties.
	 */
	protected Map<String, String> properties;
	

	@Override
	public void deviceClassObjectPropertyChanged(final BleDcSpi dco, final String dcProperty, final Object value) {
		// The public form always passes true, forcing the admin to raise the event.
		deviceClassObjectPropertyChanged(dco, dcProperty, value, true);
	}

	private void deviceClassObjectPropertyChanged(final DeviceClassObjectSpi dco, final String dcProperty,
			final Object value, final boolean hasToForceEvent) {
		// The field is read once into a local so the null check and the call use the same
		// reference even if setHomeDeviceAdminSpi runs in between.
		HomeDeviceAdminSpi hdaSpi = this.hdaSpi;
		if (hdaSpi != null) {
			hdaSpi.deviceClassObjectPropertyChanged(BasicHomeDeviceSpi.this, dco, dcProperty, value, hasToForceEvent);
		}
	}

	public void homeDevicePropertiesChanged(Map<String, String> properties) {
		HomeDeviceAdminSpi hdaSpi = this.hdaSpi;
		if (hdaSpi != null) {
			hdaSpi.homeDevicePropertiesChanged(this, properties);
		}
		LOG.debug("{} device properties changed", uid);
	}

	/**
	 * Set the new <code>properties</code> and call
	 * {@link HomeDeviceAdminSpi#homeDevicePropertiesChanged(HomeDeviceSpi, Map)}.
	 * 
	 * @param properties
	 *            the new properties.
	 */
	public void setProperties(Map<String, String> properties) {
		// Keeps the caller's map itself; getProperties later hands out copies of it.
		this.properties = properties;
		homeDevicePropertiesChanged(properties);
	}
	
	
	// ======================
	// HomeDeviceSpi methods
	// ======================

	public String getVendor() {
		return vendor;
	}
	
	public String getVersion() {
		return version;
	}

	
	@Override
	public String getUID() {
		return uid;
	}
	
	
	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
	
	@Override
	public abstract int getStatus();
	

	public abstract String getParentUID();

	public abstract String[] getChildUIDs();
	
	public abstract HomeDeviceError getError();

	// ======================
	// HomeDevice methods
	// ======================
	
	public DeviceClassObjectSpi[] getDeviceClassObjects() {
		List<BleDcSpi> deviceClasses = this.deviceClasses;
		// A new array on each call, or null before setDcos has run and after clean.
		return deviceClasses == null ? null : deviceClasses
				.toArray(new DeviceClassObjectSpi[deviceClasses.size()]);
	}
	
	public Map<String, String> getProperties() {
		Map<String, String> properties = this.properties;
		// A HashMap copy, so callers cannot change the stored map through the result; null when no
		// properties were set.
		return properties == null ? null : new HashMap<String, String>(properties);
	}
	
	/**
	 * Must be overwritten by some subclass to support this operation
	 * if needed
	 */
	public void updateProperties(Map<String, String> properties) {
		throw new UnsupportedOperationException("operation is not supported");
	}
	
	public long getDefaultPollingInterval(byte pollingProperty) {
		return 0;
	}
	
	@Override
	public HomeDeviceAdminSpi getHomeDeviceAdminSpi() {
		return hdaSpi;
	}
	
	@Override
	public abstract BluetoothLEDevice getBluetoothLeDevice();
	
	public abstract void setStatus(int status, HomeDeviceError error, boolean refresh);

	// ==================================
	// Internal stuff
	// ==================================
	
	public void setUid(String uid) {
		this.uid = uid;
		
	}
	
	public void setName(String name) {
		this. name = name;
		HomeDeviceAdminSpi hdaSpi = this.hdaSpi;
		// The name is stored either way; only the notification needs an admin.
		if (hdaSpi != null)
		{
			hdaSpi.homeDeviceNameChanged(this, name);
			LOG.debug("{} hdaSpi.homeDeviceNameChanged called", uid);
		}
		LOG.debug("{} name set name {}", uid,  name);
	}

	
	private void removeDCOs() {
		List<BleDcSpi> deviceClasses = this.deviceClasses;
		HomeDeviceAdminSpi hdaSpi = this.hdaSpi;
		// Reports each stored DCO as removed but neither clears the list nor deinitializes the
		// DCOs, and does nothing when the list or the admin is null.
		if (deviceClasses != null && hdaSpi != null) {
			LOG.debug("{} device classes reset", uid);
			for (Iterator<BleDcSpi> it = deviceClasses.iterator(); it.hasNext(); ) {
				BleDcSpi dco = it.next();
				hdaSpi.deviceClassObjectRemoved(BasicHomeDeviceSpi.this, dco);
			}
		}
	}

	void setDcos(List<BleDcSpi> deviceClasses) {
		final HomeDeviceAdminSpi hdaSpi = this.hdaSpi;	
		// Runs while this.deviceClasses still holds the previous list, so the admin hears the old
		// DCOs removed before the new ones are added.
		removeDCOs();

		if (deviceClasses != null) {
			for (final Iterator<BleDcSpi> it = deviceClasses.iterator(); it.hasNext(); ) {			
				BleDcSpi dco = it.next();
				// Any other exception, such as one from deviceClassObjectAdded, drops the DCO from
				// the caller's list through the iterator; with three DCOs where the admin rejects
				// the second, the stored list ends as the first and third.
				try {
					try {					
						// A failed initialize is only logged; the DCO is still reported as added.
						dco.initialize();
					} catch (HomeDeviceException e) {
						LOG.error("Error initializing device class {}", dco, e);
					}
					
					if (hdaSpi != null) {
						hdaSpi.deviceClassObjectAdded(BasicHomeDeviceSpi.this, dco);
					}
					LOG.debug("{} hdaSpi.deviceClassObjectAdded called", uid);
				} catch (Exception e) {
					// We have to catch the exception and log it - otherwise
					// the rest of the code will not be executed!
					LOG.error("{} hdaSpi.deviceClassObjectAdded failed", uid, e);

					//in case of exception - remove the object
					it.remove();
				}
			}
		}
		// The caller's list is kept by reference, minus any entries removed above.
		this.deviceClasses = deviceClasses;
		LOG.debug("{} deviceClasses set {}", uid, deviceClasses);
	}

	void clean() {
		LOG.debug("{} cleaning HDM Device", uid);
		List<BleDcSpi> deviceClasses = this.deviceClasses;
		if (deviceClasses != null) {
	
			// Deinitialize all DCs, then remove them from the home device
			for (int i = 0; i < deviceClasses.size(); i++) {
				BleDcSpi dco = deviceClasses.get(i);
				dco.deinitialize();
			}
			
			removeDCOs();				
		}
		// Cleared after the removal reports, so a later setDcos has no old DCOs to report and the
		// device is reported removed only after its DCOs.
		this.deviceClasses = null;
		// De-register HomeDevice from the DA
		HomeDeviceAdminSpi hdaSpi = this.hdaSpi;
		if (hdaSpi != null) {
			LOG.debug("DA device removed {}", uid);
			hdaSpi.homeDeviceRemoved(this);
		}
	}
	
	
	/**
	 * Invalidates the device at the HomeDeviceAdminSpi.
	 */
	public void invalidateDevice() {
		LOG.debug("Device {} is invalidating...", uid);
		HomeDeviceAdminSpi hdaSpi = this.hdaSpi;
		if (hdaSpi != null) {
			hdaSpi.invalidateHomeDevice(this);
		}
		LOG.debug("{} device invalidated", uid);
	}

	public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi hdaSpi) {
		// Only stores the reference; DCOs already attached are not reported to the new admin.
		this.hdaSpi = hdaSpi;		
	}
	
}
