package com.zalnoren.mbs.impl.services.netatmo.adapter;

import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoDevice;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * HomeDeviceSPI implementation.
 */
public class NetatmoDeviceSpiImpl implements HomeDeviceSpi {
	String uid;
	String name;
	/**
	 * The Netatmo device id.
	 */
	String netatmoId;
	/**
	 * The Netatmo service uid.
	 */
	String connectId;
	
	NetatmoDevice.DeviceType devType;
	
	/**
	 * The starting status; setStatus only notifies when the value actually changes.
	 */
	private int status = 2;
	
	Set<NetatmoDcoSpiImpl> dcos = new HashSet<NetatmoDcoSpiImpl>();
	Set<NetatmoDeviceSpiImpl> children = new HashSet<NetatmoDeviceSpiImpl>();
	NetatmoDeviceSpiImpl parentSpi;
	
	private HomeDeviceError error;
	
	private Map<String,String> props;
	private AdapterImpl adapterImpl; 
	private String version;
	
	/**
	 * Creates a new instance based on Netatmos weather device type.
	 * 
	 * @param uid The device id unique in the weather network.
	 * @param adapterImpl The Netatmo adapter
	 * @param type The Netatmo weather device type. 
	 * @param netatmoDeviceId The original device id.
	 * @param connectId The weather network id.
	 * @param props The device properties.
	 */
	@SuppressWarnings("unchecked") 
	public NetatmoDeviceSpiImpl(String uid, 
			AdapterImpl adapterImpl, NetatmoDevice.DeviceType type, String netatmoDeviceId,
			String connectId, Map<String, String> props) {
		// init replaces props with a fresh map, so the caller's map is never written by createDco.
		init(uid, adapterImpl, type, netatmoDeviceId, props);
	
		this.connectId = connectId;
		Class<? extends NetatmoDcoSpiImpl>[] dcoClasses = NetatmoDeviceType.items(type);
		if (dcoClasses != null) {
			// The connect root keeps its capability objects itself instead of creating child
			// devices.
			if (type == NetatmoDeviceType.NETATMO_CONNECT) {
				for (Class<? extends NetatmoDcoSpiImpl> dcoClass : dcoClasses)
					createDco(dcoClass);

			} else {// Other, non NETATMO_CONNECT type of device
				for (Class<? extends NetatmoDcoSpiImpl> dcoCls : dcoClasses) {	
					// Each child gets no device type, so its "da.equipment" is "netatmo" and its
					// getType() returns null.
					NetatmoDeviceSpiImpl sensorChild = new NetatmoDeviceSpiImpl(newChildUID(), adapterImpl, dcoCls,
							netatmoDeviceId, props);
					sensorChild.parentSpi = this;
					sensorChild.connectId = this.connectId;
					children.add(sensorChild);
				}
			}
		}
	}
		
	/**
	 * Creates a new instance for additional sensors of an existing device.
	 * 
	 * @param uid The unique device id in the weather network.
	 * @param adapterImpl The Netatmo adapter.
	 * @param dco The {@link NetatmoDcoSpiImpl sensor} class.
	 * @param netatmoDeviceId The Netatmo device id.
	 * @param props The device properties.
	 */
	public NetatmoDeviceSpiImpl(String uid, 
			AdapterImpl adapterImpl, Class<? extends NetatmoDcoSpiImpl> dco, String netatmoDeviceId,
			Map<String, String> props) {
		init(uid, adapterImpl, null, netatmoDeviceId, props);
		createDco(dco);
	}

	/**
	 * Creates a new {@link NetatmoDcoSpiImpl sensor} instance in the device.
	 * @param dco the device class to be added to the device
	 */
	private void createDco(Class<? extends NetatmoDcoSpiImpl> dco) {
		try {
			// Every capability class needs a public (AdapterImpl, NetatmoDeviceSpiImpl)
			// constructor.
			Constructor<? extends NetatmoDcoSpiImpl> constructor = dco.getConstructor(AdapterImpl.class, NetatmoDeviceSpiImpl.class);
			NetatmoDcoSpiImpl newInstance = constructor.newInstance(adapterImpl, this);
			dcos.add(newInstance);
			if (newInstance instanceof Sensor) {
					props.put("da.sensor.type", newInstance.getType());
					String name = newInstance.getClass().getName().toLowerCase();
					
					// The medium is derived from the lowercased class name: names with "rain" get
					// "rain", names with "time" get no medium, and all others get "air".
					if (name.contains("rain")) {
						props.put("da.sensor.medium", "rain");
					} else if (!name.contains("time")) {
						props.put("da.sensor.medium", "air");
					}
					
					try {
					// "da.quantity" is the class name of the range minimum; it is skipped if
					// getRange fails.
					props.put("da.quantity", ((Sensor)newInstance).getRange().getMin().getClass().getName());
					} catch (Exception e) {}
			}
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Initialize the device spi instance.
	 * @param uid
	 * @param adapterImpl
	 * @param devType
	 * @param netatmoDeviceId
	 * @param props
	 */
	private void init(String uid, 
			AdapterImpl adapterImpl, NetatmoDevice.DeviceType devType, String netatmoDeviceId,
			Map<String, String> props) {
		this.uid = uid;
		this.adapterImpl = adapterImpl;
		this.devType = devType;
		netatmoId = netatmoDeviceId;
		this.props = new HashMap<String, String>();
		this.props.put("da.equipment", devType != null ? devType.name().toLowerCase() : "netatmo");
		if (props != null)
			this.props.putAll(props);
	}
	
	private String newChildUID() {
		// Numbers children from 1 by the current child count, e.g. "uid[1]", "uid[2]"; the child
		// must be added after this call so the next number differs.
		return getUID() + "[" + (children.size()+1) + "]";
	}
	
	@Override public String getVendor() {
		return "Netatmo";
	}

	/**
	 * Keeps the last known firmware version once the device disappears.
	 */
	@Override public String getVersion() {
		NetatmoDeviceInfo devInfo = adapterImpl.getNetatmoDeviceInfo(netatmoId);
		if (devInfo != null) {
			version = String.valueOf(devInfo.dev.getFirmwareVersion());
		}
		return version;

	}

	@Override public String getUID() {
		return uid;
	}

	@Override public String getName() {
		// The name is cached from the first lookup that finds the device; until then null is
		// returned.
		if (name == null) {
			NetatmoDeviceInfo devInfo = adapterImpl.getNetatmoDeviceInfo(netatmoId);
			if (devInfo != null) {
				name = devInfo.dev.getName();
			}
		}
		return name;
	}

	@Override public String getType() {
		return devType != null ? devType.name() : null;
	}

	@Override public int getStatus() {
		return status;
	}
	
	/**
	 * Sets the device status.
	 * @param status
	 */
	public void setStatus(int status) {
		if (this.status != status) {
			this.status = status;
			// Status 1 carries error 2002; any other status clears the error.
			error = status == 1 ? new HomeDeviceError(2002) : null;
			adapterImpl.getHdaSpi().homeDeviceStatusChanged(this, status, error, false);
		}
	}

	@Override public DeviceClassObjectSpi[] getDeviceClassObjects() {
		DeviceClassObjectSpi[] dcoSpis = null;
		if (dcos != null) {
			dcoSpis = dcos.toArray(new DeviceClassObjectSpi[dcos.size()]);
		}
		return dcoSpis;
	}

	@Override public String getParentUID() {
		return parentSpi == null ? null : parentSpi.getUID();
	}

	/**
	 * Returns null instead of an empty array when there are no children.
	 */
	@Override public String[] getChildUIDs() {
		String[] result = null;
		Set<NetatmoDeviceSpiImpl> localChildren = children;
		if (localChildren != null) {
			int c = localChildren.size();
			if (c > 0) {
				result = new String[c];
				c = 0;
				for (NetatmoDeviceSpiImpl child : localChildren) {
					result[c++] = child.getUID();
				}
			}
		}
		return result;
	}
	
	@Override public HomeDeviceError getError() {
		return error;
	}
	
	@Override public Map<String, String> getProperties() {
		return props;
	}
	
	@Override public void updateProperties(Map<String, String> properties) {}
	
	@Override public long getDefaultPollingInterval(byte pollingProperty) {
		return 0;
	}

	/**
	 * Gets the weather device original id.
	 * @return The original device id.
	 */
	public String getNetatmoDeviceId() { 
		return netatmoId; 
	}
	
	/**
	 * Notifies for a property change in the device.
	 * 
	 * @param prop The property name.
	 * @param value The property value.
	 */
	void propertyChanged(String prop, Object value) {
		// Stops at the first capability that accepts the property.
		for (NetatmoDcoSpiImpl dco : dcos) {
			if (dco.propertyChanged(prop, value))
				break;
		}
	}

	/**
	 * Forces a refresh to the weather station properties.
	 * @throws IOException 
	 */
	protected void refresh() throws IOException {
		// Refreshes only the children's "value" property; the root's own capability objects are
		// not touched.
		for (NetatmoDeviceSpiImpl child : children)
			for (NetatmoDcoSpiImpl dc : child.dcos) {
				adapterImpl.getHdaSpi().homeDeviceRefresh(child, dc, "value");
			}
	}
}
