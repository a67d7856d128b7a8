/*
 * Abstract base for ONVIF home devices: it holds identity fields, a property map and the list of
 * device-class objects, and reports each change to a HomeDeviceAdminSpi when one is set. Mutating
 * methods run under `lock` and call the admin while still holding it. setDcos initialises each
 * device-class object and announces it. Announcing goes through convertDCO, which, when
 * Activator.hdmSupport is on, wraps the object in a wrapper class loaded by name and merges its
 * attributes into the device properties. clean deinitialises the objects and then invalidates the
 * device through the admin.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BasicHomeDeviceSpi represents a generic HomeDevice providing common
 * implementation for all Onvif functional interfaces.
 */
public abstract class BasicHomeDeviceSpi implements OnvifDeviceSpi {

	static final String DC_PACKAGE = "com.zalnoren.mbs.services.onvif.da.deviceclasses";
	/**
	 * Names are built by keeping only the text from the last dot on, e.g. "a.b.Camera" gives
	 * WRAPPERS_PACKAGE + ".Camera" + "Wrapper".
	 */
	static final String WRAPPERS_PACKAGE = 
			"com.zalnoren.mbs.impl.services.onvif.da.deviceclasses.wrappers";

	protected String logHeader;
	
	protected HomeDeviceAdminSpi hdaSpi = null;

	protected String uid;
	
	protected String vendor;
	protected String version;
	
	protected String name;
	protected String type;

	protected List<OnvifDcSpi> deviceClasses;
	
	protected Map<String, String> properties;
	
	/**
	 * Guards properties, deviceClasses, name and the admin callbacks; Java monitors are reentrant,
	 * so nested calls from setDcos into convertDCO and setProperties do not block.
	 */
	protected final Object lock = new Object();
	
	/**
	 * Maps each wrapped OnvifDcSpi to the wrapper convertDCO created for it; a later conversion of
	 * the same object overwrites the entry.
	 */
	protected ConcurrentHashMap<DeviceClassObjectSpi, DeviceClassObjectSpi> toDco = 
			new ConcurrentHashMap<DeviceClassObjectSpi, DeviceClassObjectSpi>();

	@Override
	public void deviceClassObjectPropertyChanged(OnvifDcSpi dco, String property, 
			Object value) {
		// The public entry always reports the change with fromDevice set to true.
		deviceClassObjectPropertyChanged(dco, property, value, true);
	}

	/**
	 * System method.
	 * 
	 * <p>
	 * Used internally by the device class object implementations to report
	 * property changes.
	 * </p>
	 * 
	 * @param dco the device class object that reported the property change.
	 * 
	 * @param property the id of the property changed.
	 * 
	 * @param value the new property value.
	 * 
	 * @param fromDevice whether the change event has to be forced.
	 * 
	 */
	private void deviceClassObjectPropertyChanged(DeviceClassObjectSpi dco,
			String property, Object value, boolean fromDevice) {
		synchronized (lock) {
			if (hdaSpi != null) {
				hdaSpi.deviceClassObjectPropertyChanged(this,
						dco, property, value, fromDevice);
			}
		}
	}

	public void homeDevicePropertiesChanged(Map<String, String> props) {
		synchronized (lock) {
			// Merges rather than replaces: keys absent from props keep their old values, and the
			// whole merged map is sent to the admin.
			if (properties == null) {
				properties = new HashMap<String, String>();
			}
			properties.putAll(props);
			
			if (hdaSpi != null) {
				hdaSpi.homeDevicePropertiesChanged(this, properties);
			}
		}
	}

	protected void setProperty(String key, String value) {
		synchronized (lock) {
			if (properties == null) {
				properties = new HashMap<String, String>();
			}
			properties.put(key, value);
			
			if (hdaSpi != null) {
				hdaSpi.homeDevicePropertiesChanged(this, properties);
			}
		}
	}

	protected void setProperties(Map<String, String> props) {
		synchronized (lock) {
			// Unlike the merging methods, this replaces the map with the caller's own instance,
			// and later edits to that map show through.
			properties = props;
			if (hdaSpi != null) {
				hdaSpi.homeDevicePropertiesChanged(this, props);
			}
		}
		
		Logger.debug(logHeader + uid + " device properties changed", null);
	}

	/**
	 * @return the vendor
	 */
	public String getVendor() {
		return vendor;
	}

	/**
	 * @return the version
	 */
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

	public DeviceClassObjectSpi[] getDeviceClassObjects() {
		synchronized (lock) {
			if (deviceClasses == null) {
				return null;
			}
			DeviceClassObjectSpi[] dcos = new DeviceClassObjectSpi[deviceClasses.size()];
			for (int i = 0; i < dcos.length; i++) {
				// convertDCO runs on each call, so with HDM support every call builds new wrappers
				// and repeats the type and property notifications.
				dcos[i] = convertDCO(deviceClasses.get(i));
			}
			return dcos;
		}
	}

	public Map<String, String> getProperties() {
		// Returns a copy; convertDCO depends on this to edit properties before handing them back
		// through setProperties.
		return properties == null ? null : new HashMap<String, String>(
				properties);
	}

	public void updateProperties(Map props) {
		properties = props;
		// This path takes no lock, so hdaSpi is read once into a local to keep the null check and
		// the call on the same object.
		HomeDeviceAdminSpi hdaSpi = this.hdaSpi;
		if (hdaSpi != null) {
			hdaSpi.homeDevicePropertiesChanged(this, props);
		}
	}

	public long getDefaultPollingInterval(byte pollingProperty) {
		return 0;
	}

	@Override
	public HomeDeviceAdminSpi getHomeDeviceAdminSpi() {
		return hdaSpi;
	}

	public abstract void setStatus(int status, HomeDeviceError error, boolean hasChild);

	/**
	 * @param uid the uid to set
	 */
	public void setUid(String uid) {
		this.uid = uid;		
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		synchronized (lock) {
			this.name = name;
			
			if (hdaSpi != null) {
				hdaSpi.homeDeviceNameChanged(this, name);
				Logger.debug(logHeader + uid + " hdaSpi.homeDeviceNameChanged called", null);
			}

			Logger.debug(logHeader + uid + " name set " + name, null);			
		}
	}

	/**
	 * @param dcs the deviceClasses to set
	 */
	void setDcos(List<OnvifDcSpi> dcs) {
		synchronized (lock) {
			// A null list is accepted and simply leaves deviceClasses null.
			if (dcs != null) {
				Iterator<OnvifDcSpi> it = dcs.iterator();
				while (it.hasNext()) {
					OnvifDcSpi dco = it.next();
					try {
						try {
							// A failed initialize is only logged and the object is still
							// announced. Any other exception, from conversion or from
							// deviceClassObjectAdded, drops it through Iterator.remove, so the
							// caller's list must support removal.
							dco.initialize();
						} catch (HomeDeviceException e) {
							Logger.error(e.getMessage(), e);
						}
						if (hdaSpi != null) {
							hdaSpi.deviceClassObjectAdded(this, 
									convertDCO(dco));
						}
						
						Logger.debug(logHeader + uid + " hdaSpi.deviceClassObjectAdded called", null);
					} catch (Exception e) {
						Logger.error(logHeader + uid + " hdaSpi.deviceClassObjectAdded failed", e);
						it.remove();
					}
				}
			}
			
			// The caller's list, minus the dropped entries, is kept by reference.
			deviceClasses = dcs;
		}
		
		Logger.debug(logHeader + uid + " deviceClasses set " + dcs, null);
	}

	/**
	 * Converts Functional Item DCO to HDM DCO object
	 * @param fi the {@link OnvifDcSpi FI DCO}
	 * to be converted
	 * @return instance of equivalent {@link DeviceClassObjectSpi HDM DCO}.
	 * If not converted object is the input one. 
	 */
	protected DeviceClassObjectSpi convertDCO(OnvifDcSpi fi) {
		// Without HDM support, or when wrapping fails early, the input object itself is returned,
		// since OnvifDcSpi is a DeviceClassObjectSpi.
		DeviceClassObjectSpi dco = fi;

		if (Activator.hdmSupport) {
			// create HDM DCO for the FI DCO only if HDM is enabled
			ClassLoader loader = getClass().getClassLoader();

			try {
				// The wrapper must be visible to this class's loader and have a public constructor
				// taking exactly the object's declared device class.
				Class wrapperClass = loader.loadClass(getDCWrapperName(fi.getDeviceClass()));
				Class fiClass = loader.loadClass(fi.getDeviceClass());

				dco = (DeviceClassObjectSpi) wrapperClass.
					getConstructor(new Class[]{fiClass}).newInstance(new Object[]{fi});

				toDco.put(fi, dco);

				// The device type is overwritten by each converted object, so the last one
				// converted wins.
				type = dco.getType();
				if (type != null && hdaSpi != null) {
					hdaSpi.homeDeviceTypeChanged(this, type);
				}

				// set the attributes values if any
				Map<String, ?> attributes = fi.getAttributes();
				if (attributes != null) {
					Map<String, String> props = getProperties();
					for (Map.Entry<String, ?> entry : attributes.entrySet()) {
						if (props == null) {
							props = new HashMap<String, String>();
						}
						// A null attribute value throws here; the catch logs it, and the wrapper
						// already created is still returned.
						props.put(entry.getKey(), entry.getValue().toString());
					}
					if (props != null) {
						ProtocolAdapterInfoImpl.setDCProperties(dco.getDeviceClass(), props);
						// Called while the caller may hold lock; reentrancy makes this safe for
						// setDcos and getDeviceClassObjects.
						setProperties(props);
					}
				}

			} catch (Exception e) {
				Logger.error("Error creating HDM DCO for " + fi.getUID(), e);
			}
		}

		return dco;
	}

	static String getDCName(String name) {
		// Example: "x.y.Camera" becomes DC_PACKAGE + ".Camera".
		return DC_PACKAGE + name.substring(name.lastIndexOf('.'));
	}

	static String getDCWrapperName(String name) {
		return WRAPPERS_PACKAGE + name.substring(name.lastIndexOf('.')) + "Wrapper";
	}

	/**
	 * Cleans the HDM Device
	 */
	void clean() {
		Logger.debug(logHeader + uid + " Cleaning HDM Device", null);

		synchronized (lock) {
			if (deviceClasses != null) {
				// Every object is deinitialised before the list is emptied; invalidation then
				// happens inside the same lock.
				deviceClasses.forEach(item -> item.deinitialize());

				deviceClasses.clear();
				deviceClasses = null;
			}

			Logger.debug(logHeader + uid + " Invalidating device: " + getUID(), null);
			invalidateDevice();
		}
	}

	public void invalidateDevice() {
		synchronized (lock) {
			Logger.debug(logHeader + "device " + uid + " is invalidating...", null);
	
			if (hdaSpi != null) {
				hdaSpi.invalidateHomeDevice(this);
			}
			
			Logger.debug(logHeader + uid + " device invalidated", null); 
		}
	}

	/**
	 * @param hdaSpi the hdaSpi to set
	 */
	public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi hdaSpi) {
		// The admin is stored wrapped in HomeDeviceAdminSpiWrapper together with this device;
		// passing null clears it.
		this.hdaSpi = hdaSpi == null ? null : new HomeDeviceAdminSpiWrapper(hdaSpi, this);
	}

}
