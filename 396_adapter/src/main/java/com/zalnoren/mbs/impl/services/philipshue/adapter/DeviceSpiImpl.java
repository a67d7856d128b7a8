/*
 * Represents one Hue device to the home device manager. Construction fills the properties, creates
 * by reflection the DCOs mapped to the device type, and, for a parent, creates one child per
 * capability the driver light supports; the children share the same driver device. Driver updates
 * arrive through propertyChanged, which fans out to the DCOs and children and recomputes status.
 * Name and status changes are reported to the admin SPI. The lock field guards the dcos and
 * children sets, and identity is by uid alone.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSpiImpl implements HomeDeviceSpi {

	protected String uid;
	protected Constants.DeviceType type;
	private String parentUID = null;
	protected Set<DeviceSpiImpl> children = new HashSet<DeviceSpiImpl>();
	protected PhilipsHueDevice driverDevice;
	// device specific properties
	protected Map<String, String> props;
	protected Set<HueDCOSpi> dcos = new HashSet<HueDCOSpi>();
	protected AdapterInternalFacade adapterInternalFacade;
	private HomeDeviceError error;
	protected boolean disposed = false;
	protected Object lock = new Object();
	private static final HomeDeviceError NOT_ACCESSIBLE_ERROR = new HomeDeviceError(2002, "Device is not accessible");

	static final Logger LOGGER = LoggerFactory.getLogger(DeviceSpiImpl.class.getName());
	private int status;
	private String name;

	public DeviceSpiImpl(String uid, AdapterInternalFacade adapterInternalFacade, Constants.DeviceType type, boolean isParent,
			PhilipsHueDevice driverDevice, Map<String, String> props) {
		this.uid = uid;
		this.adapterInternalFacade = adapterInternalFacade;
		this.type = type;
		this.driverDevice = driverDevice;
		this.props = new HashMap<String, String>();
		// The default equipment value is the type name in lower case, for example LIGHT_CT becomes
		// "light_ct".
		this.props.put("da.equipment",type.name().toLowerCase());
		if (type==Constants.DeviceType.LIGHT ||
			type==Constants.DeviceType.LIGHT_CT ||
			type==Constants.DeviceType.LIGHT_BRIGHTNESS ||
			type==Constants.DeviceType.LIGHT_COLOR){
				this.props.put("da.operates", "lights.single");
		}
		// Caller properties are applied after the defaults, so they override da.equipment and
		// da.operates.
		if (null != props) {
			this.props.putAll(props);
		}
		// init runs inside the constructor, so a subclass override executes before that subclass's
		// own fields are assigned; GroupDeviceSpi leaves init empty and builds afterwards for this
		// reason.
		init(uid,adapterInternalFacade,type,isParent,driverDevice,props);
		// calcStatus also sets the error field, so error and status start out consistent.
		this.status=calcStatus();
		this.name=driverDevice.getName();
		
	}

	/**
	 * Initializes DCOs and additional devices.
	 */
	protected void init(String uid, AdapterInternalFacade adapterInternalFacade, Constants.DeviceType type, boolean isParent,
			PhilipsHueDevice driverDevice, Map<String, String> props) {
		Class<? extends HueDCOSpi>[] dcoClasses = Constants.DeviceItemsMapping.getItemClasses(type);
		if (dcoClasses != null) {
			for (Class<? extends HueDCOSpi> dcoClass : dcoClasses) {
				try {
					@SuppressWarnings("unchecked")
					Constructor<? extends HueDCOSpi> constructor = dcoClass.getConstructor(AdapterInternalFacade.class,
							DeviceSpiImpl.class);
					// Each DCO receives this device; a class that fails to construct is logged and
					// skipped, leaving the device with fewer DCOs.
					dcos.add(constructor.newInstance(adapterInternalFacade, this));
				} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
						| IllegalArgumentException | InvocationTargetException e) {
					LOGGER.error("Could not create dco class {} for device {}", dcoClass, uid, e);
				}
			}
		}
		// create the child devices of a parent device
		if (isParent) {
			// Children are built with isParent false, so nesting stops after one level.
			initChildren(uid, adapterInternalFacade, type, isParent, driverDevice, props);
		}
	}

	/**
	 * Instantiate all additional devices. Only HUE device with color,
	 * temperature or brightness support will have additional device instance.
	 */
	protected void initChildren(String uid, AdapterInternalFacade adapterInternalFacade, Constants.DeviceType type, boolean isParent,
			PhilipsHueDevice driverDevice, Map<String, String> props) {
		for (Constants.DeviceType childType : Constants.DeviceType.getSubTypes(type)) {
			if (childType == Constants.DeviceType.LIGHT_CT) {
				// The cast expects the driver device to be a PhilipsHueLight; of all the types,
				// only LIGHT has sub-types.
				PhilipsHueLight philipsHueLight = (PhilipsHueLight) driverDevice;
				if (!philipsHueLight.isColorTemperatureSupported()) {
					// no color temperature support by HUE device
					continue;
				}
			}
			if (childType == Constants.DeviceType.LIGHT_BRIGHTNESS) {
				PhilipsHueLight philipsHueLight = (PhilipsHueLight) driverDevice;
				if (!philipsHueLight.isBrightnessSupported()) {
					// no brightness support by HUE device
					continue;
				}
			}
			if (childType == Constants.DeviceType.LIGHT_COLOR) {
				PhilipsHueLight philipsHueLight = (PhilipsHueLight) driverDevice;
				if (!philipsHueLight.isColorSupported()) {
					// no color support by HUE device
					continue;
				}
			}
			// The child gets a derived UID such as "<uid>:ct", shares this driver device and
			// receives the same caller props.
			DeviceSpiImpl colorChild = new DeviceSpiImpl(generateChildUID(childType), adapterInternalFacade, childType, false, driverDevice, props);
			colorChild.setParentUID(uid);
			addChild(colorChild);
		}
	}
	
	protected DeviceSpiImpl getChild(Constants.DeviceType type) {
		for (DeviceSpiImpl child : this.children) {
			// getType returns the enum name, so the comparison is done on strings.
			if (child.getType().equals(type.name())) {
				return child;
			}
		}
		return null;
	}

	public String getVendor() {
		return null;
	}

	public String getVersion() {
		return null;
	}

	@Override
	public String getUID() {
		return uid;
	}

	public String getName() {
		return this.name;
	}

	public String getType() {
		return type.name();
	}

	public synchronized int getStatus() {
		return status;
	}

	protected void setName(String name) {
		// The admin SPI is notified only when the name actually differs according to
		// Util.isEqualStr.
		if (!Util.isEqualStr(this.name, name)) {
			this.name = name;
			adapterInternalFacade.getHomeDeviceAdminSpi().homeDeviceNameChanged(this, name);
		}
	}
	/**
	 * Notifies user for status change.
	 * @param status the new status
	 */
	protected void setStatus(int status) {
		if (this.status != status) {
			this.status = status;
			// The error passed along is the one that calcStatus set together with this status.
			adapterInternalFacade.getHomeDeviceAdminSpi().homeDeviceStatusChanged(this, status, error,false);
		}
	}
	
	/**
	 * Returns 1 with the not-accessible error when the driver device is offline or, for a bridge,
	 * not paired; otherwise it clears the error and returns 2.
	 */
	private int calcStatus(){
		if (this.driverDevice.getStatus() == PhilipsHueDevice.Status.OFFLINE) {
			error=NOT_ACCESSIBLE_ERROR;
			return 1;
		}
		if (type == Constants.DeviceType.BRIDGE) {
			PhilipsHueBridge bridge = (PhilipsHueBridge) driverDevice;
			if (!bridge.isPaired()) {
				error=NOT_ACCESSIBLE_ERROR;
				return 1;
			}
		}
		error=null;
		return 2;
	}

	public DeviceClassObjectSpi[] getDeviceClassObjects() {
		synchronized (lock) {
			return this.dcos.toArray(new DeviceClassObjectSpi[0]);
		}
	}

	protected void setParentUID(String parentUID) {
		this.parentUID = parentUID;
	}

	public String getParentUID() {
		return this.parentUID;
	}

	/**
	 * Adds new child device to the current device.
	 *
	 * @param childDevice
	 *            the new child
	 */
	protected void addChild(DeviceSpiImpl childDevice) {
		synchronized (this.lock) {
			this.children.add(childDevice);
		}
	}

	public String[] getChildUIDs() {
		synchronized (this.lock) {
			// With no children this returns null rather than an empty array.
			if (children.size() > 0) {
				String[] result = new String[children.size()];
				int index = 0;
				for (DeviceSpiImpl childDevice : children) {
					result[index++] = childDevice.getUID();
				}
				return result;
			} else {
				return null;
			}
		}
	}

	/**
	 * Gets the child devices.
	 *
	 * @return the child devices
	 */
	public Set<DeviceSpiImpl> getChildDevices() {
		synchronized (lock) {
			return this.children;
		}
	}

	public long getDefaultPollingInterval(byte pollingProperty) {
		return 0;
	}

	public HomeDeviceError getError() {
		return this.error;
	}

	public Map<String, String> getProperties() {
		return this.props;
	}

	public void updateProperties(Map<String, String> properties) {
	}

	/**
	 * Notify hdm admin spi for the device.
	 *
	 */
	public void notifyHDMAdminSpi() {
		this.adapterInternalFacade.getHomeDeviceAdminSpi().homeDeviceAdded(this);
	}

	public PhilipsHueDevice getDriverDevice() {
		return driverDevice;
	}

	public void propertyChanged(String name, Object value) {
		synchronized (this.lock) {
			// for name we need 1 more case - update name here
			if ("name".equals(name)) {
				setName((String)value);
			}
			for (HueDCOSpi hueDcoSpi : dcos) {
				hueDcoSpi.propertyChanged(name, value);
			}
			for (DeviceSpiImpl childDeviceSpi : children) {
				childDeviceSpi.propertyChanged(name, value);
			}
			// Status is recomputed only after the DCOs and children have seen the change, and only
			// for "status" or "paired".
			if ("status".equals(name)|| "paired".equals(name)) {
				setStatus(calcStatus());
			}
		}
	}

	/**
	 * Generates children UID.
	 *
	 * @param type the children device type
	 * @return the uid
	 */
	protected String generateChildUID(Constants.DeviceType type) {
		// Keeps the text after the last underscore: LIGHT_COLOR gives "color" and so
		// "<uid>:color". A name with no underscore gives index -1, which keeps the whole name.
		int index=type.name().lastIndexOf('_');
		String title=type.name().substring(index+1);
		return getUID() + ":" + title.toLowerCase();
	}
	
	/**
	 * Disposes the DCOs and children recursively but sends no notification to the admin SPI.
	 */
	public void dispose() {
		synchronized (this.lock) {
			this.disposed=true;
			for (HueDCOSpi hueDcoSpi : this.dcos) {
				hueDcoSpi.dispose();
			}
			for (DeviceSpiImpl childDeviceSpi : children) {
				childDeviceSpi.dispose();
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash is built from uid only, matching equals, so sets of devices treat devices with
		// the same uid as one.
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceSpiImpl other = (DeviceSpiImpl) obj;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		return true;
	}	
}
