package com.zalnoren.mbs.impl.services.sonos.adapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.sonos.da.items.GroupManagerControl;
import com.zalnoren.mbs.services.sonos.da.items.PlayControl;
import com.zalnoren.mbs.services.sonos.da.items.PlaylistControl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base for Sonos home devices; it holds the UID, the properties and the set of class
 * objects, and forwards status, name and add or remove notices to the admin.
 */
public abstract class DeviceSpi implements HomeDeviceSpi {

	private static final String VENDOR = "Sonos";

	private static final String VERSION = "1.0.0";

	protected final Logger logger = LoggerFactory.getLogger(DeviceSpi.class.getName());

	protected final String uid;

	protected final SonosType type;

	/**
	 * Not final, because updateProperties replaces the whole map.
	 */
	protected Map<String, String> props;

	protected final Set<DCOSpi> dcos;

	protected final HomeDeviceAdminSpi homeDeviceAdminSpi;
	/**
	 * Starts at 2, and the admin is notified only when a later status differs from the current
	 * one.
	 */
	private int status = 2;

	/**
	 * The name of the vendor of the device.
	 * 
	 * @return the name of the vendor of the device
	 */
	public String getVendor() {
	 return VENDOR;
	}

	/**
	 * The version of the device.
	 * 
	 * @return the version of the device
	 */
	public String getVersion() {
	 return VERSION;
	}

	/**
	 * Retrieves the UID of this Device.
	 * 
	 * @return the UID of this Device
	 */
	public String getUID() {
	 return uid;
	}

	/**
	 * Retrieves the Sonos Type.
	 * 
	 * @return the Sonos Type
	 */
	public SonosType getSonosType() {
	 return type;
	}

	/**
	 * Retrieves the type (class) of the device. The type of a device is a
	 * string name that uniquely identifies a device or a class of devices in
	 * one vendor domain. The vendor prefix is returned by the
	 * <code>getVendor()</code> method and must be prepended to the type.
	 * <code>null</code> is returned if no type is provided by the vendor.
	 * 
	 * @return the type (class) of the device
	 */
	public String getType() {
	 return null;
	}

	public DeviceSpi(String uid, HomeDeviceAdminSpi homeDeviceAdminSpi, SonosType type) {
	 super();
	 this.uid = uid;
	 this.homeDeviceAdminSpi = homeDeviceAdminSpi;
	 this.type = type;
	 props = new HashMap<String, String>();
	 dcos = new HashSet<DCOSpi>();
	}

	/**
	 * Retrieves the status of the Device service. The result can be one of the following:
	 * <ul>
	 * <li><code>STATUS_FAILED</code> - An operation has failed or
	 * <code>getError()</code> should be called for detailed information.</li>
	 * <li><code>STATUS_NORMAL</code> - Device is in normal status and can be
	 * used.</li>
	 * <li><code>STATUS_OFFLINE</code> - Device is offline.</li>
	 * <li><code>STATUS_PROCESSING</code> - Device is being processed, for
	 * example, resuming, and therefore properties cannot be read.</li>
	 * <li><code>STATUS_UNKNOWN</code> - Device status is unknown.</li>
	 * <li><code>STATUS_ERROR</code> - There is an error with the device, for
	 * example, operating on resource errors or a target error.</li>
	 * </ul>
	 * 
	 * @return the status of the Device
	 */
	public synchronized int getStatus() {
	 return status;
	}

	/**
	 * The write is not synchronized, while getStatus reads under the monitor.
	 */
	protected void setStatus(int status) {
	 if (this.status != status) {
		this.status = status;
		homeDeviceAdminSpi.homeDeviceStatusChanged(this, status, null, false);
	 }
	}

	/**
	 * Retrieves the Device Class Objects of this Home Device.
	 * 
	 * @return the Device Class Objects of this Home Device
	 */
	public DeviceClassObjectSpi[] getDeviceClassObjects() {
	 // Returns a new array each call, so callers cannot change dcos through it.
	 return dcos.toArray(new DeviceClassObjectSpi[dcos.size()]);
	}

	/**
	 * The method returns an Error object that contains details of the last
	 * error that occurred.
	 *
	 * @see #getStatus()
	 * @return Error data.
	 */
	public HomeDeviceError getError() {
	 return null;
	}

	/**
	 * Retrieves all the properties of this Device Service.
	 * 
	 * @return all the properties of this Device Service
	 */
	public Map<String, String> getProperties() {
	 // Returns the live map, not a copy.
	 return props;
	}

	public void notifyHDMAdminSpiDeviceAdded() {
	 homeDeviceAdminSpi.homeDeviceAdded(this);

	}

	public void notifyHDMAdminSpiDeviceRemoved() {
	 homeDeviceAdminSpi.homeDeviceRemoved(this);
	}
	
	/**
	 * Delivers to every item implementing the interface matching sonosControl; holds this device's
	 * monitor for the whole loop.
	 */
	public synchronized void propertyChanged(SonosControl sonosControl,String name, Object value){
	 // Iterates the HashSet unsynchronized against other writers, so dcos is expected to be filled
	 // only in constructors.
	 for (DCOSpi hueDcoSpi : dcos) {
		switch (sonosControl) {
		case PLAY_CONTROL:
		 if(hueDcoSpi instanceof PlayControl){
			hueDcoSpi.propertyChanged(name, value);
		 }
		 break;
		case PLAYLIST_CONTROL:
		 if(hueDcoSpi instanceof PlaylistControl){
			hueDcoSpi.propertyChanged(name, value);
		 }
		 break;
		case GROUP_MANAGER_CONTROL:
		 if(hueDcoSpi instanceof GroupManagerControl){
			hueDcoSpi.propertyChanged(name, value);
		 }
		 break;
		default:
		 break;
		}
		
	 }
	}

	/**
	 * Notifies the framework that the client has changed the name of the device.
	 *
	 * If the name of the device has changed, the notification can be used to
	 * inform the framework about this. If the name has not changed, there is no
	 * need to call this method.
	 *
	 * @param newName the new name of the device (not <code>null</code>)
	 */
	public synchronized void deviceNameChanged(String newName){
	 homeDeviceAdminSpi.homeDeviceNameChanged(this, newName);
	}

	/**
	 * Retrieves the parent UID of this Device.
	 *
	 * @return the parent UID of this Device or null.
	 */
	public String getParentUID(){
	 return null;
	}

	/**
	 * Retrieves the child UID of this Device.
	 *
	 * @return the child UID of this Device or null.
	 */
	public String[] getChildUIDs(){
	 return null;
	}
	
	/**
	 * Retrieves a default polling interval for a property in seconds. If a
	 * property is pollable, the Home Device Admin Manager should use this value
	 * as a default interval for polling of a property. If the implementing
	 * entity is not interested in the polling interval, it should return the
	 * <code>HomeDeviceData.UNKNOWN_POLLING_INTERVAL</code> value.
	 *
	 * @return a default polling interval for a property in the specified seconds
	 */
	public long getDefaultPollingInterval(byte pollingProperty){
	 return 0;
	}

	/**
	 * Copies the given map, so later changes by the caller are not seen; null keeps the current
	 * properties.
	 */
	public void updateProperties(Map<String, String> props) {
	 if (props != null) {
		logger.debug("updateProperties: " + props);
		this.props = new HashMap<String, String>(props);
	 }
	}

}
