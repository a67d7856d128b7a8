/*
 * Exposes the ONVIF discovery service as a device class object with the "started" and "result"
 * properties and the operations listed in OPERATIONS. setDeviceSpi must supply a
 * HomeDeviceSpiImplController first; until then, checkHomeDevice makes the discovery and register
 * operations throw IllegalStateException. start and stop delegate to the controller's discovery
 * service. Results are pulled from that service and converted into OnvifDiscoveryDeviceImpl beans
 * held in discoveredItems, and discoveredOnvifDevice also appends to that list as devices arrive.
 * register and registerOverTLS log in through the controller's factory and return the new device's
 * ID.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifDiscoveredDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifFactory;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;
import com.zalnoren.mbs.services.onvif.da.items.OnvifDiscovery;
import com.zalnoren.mbs.services.onvif.da.items.OnvifDiscoveryDevice;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OnvifDiscoveryImpl extends DeviceClassObjectSpiImpl implements OnvifDiscovery {

	private static final String LOG_HEADER = "[OnvifDiscoveryImpl]: ";
	
	/**
	 * Property names registered with the superclass; they are the names passed to propertyChanged
	 * below.
	 */
	private static final String[] PROPERTIES = new String[] { //
			"started", // 
			"result" // 
	};

	/**
	 * Operation names registered with the superclass; each one matches a public method of this
	 * class.
	 */
	private static final String[] OPERATIONS = {//
				"start", //
				"startWithTimeout", //
				"stop", //
				"register", //
				"registerOverTLS",
				"clearResult" //
		};

	/**
	 * Null until setDeviceSpi succeeds, which is why most methods call checkHomeDevice before
	 * using it.
	 */
	private HomeDeviceSpiImplController controllerHD = null;

	/**
	 * Holds the last state pushed through discoveryStateChanged; isStarted does not read it and
	 * asks the service instead.
	 */
	private boolean discoveringState = false;

	/**
	 * Returned by reference from getAttributes and getTags, so callers share these instances; this
	 * class adds no entries to them.
	 */
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private final HashSet<String> tags = new HashSet<String>();

	/**
	 * Either replaced wholesale by updateDiscoveredDevices or appended to by
	 * discoveredOnvifDevice.
	 */
	private List<OnvifDiscoveryDevice> discoveredItems = new LinkedList<OnvifDiscoveryDevice>();

	public OnvifDiscoveryImpl() {
		super(OnvifDiscovery.class.getName(), PROPERTIES, OPERATIONS, null);
	}

	/**
	 * Called when ONVIF discovery service state is changed.
	 * 
	 * @param state state of ONVIF discovery
	 */
	void discoveryStateChanged(Boolean state) {
		// The controller check runs before the lock is taken, so without a controller nothing is
		// published.
		checkHomeDevice();
		synchronized (lock) {
			Logger.debug(LOG_HEADER + "state changed to " + state, null);
			state2Mode(state);
		}
	}

	/**
	 * Convert state to publish mode.
	 * 
	 * @param state state of ONVIF discovery
	 */
	private void state2Mode(Boolean state) {
		// A null state counts as not discovering, so "started" is published as false.
		discoveringState = (state != null) ? state.booleanValue() : false;
		propertyChanged("started", discoveringState);
		Logger.debug(LOG_HEADER + "discovering changed to " + discoveringState, null);
	}

	@Override
	public String getServiceId() {
		return "OnvifDiscovery";
	}

	@Override
	public Map<String, ?> getAttributes() {
		return attributes;
	}

	@Override
	public Set<String> getTags() {
		return tags;
	}

	@Override
	protected void checkHomeDevice() {
		if (this.controllerHD == null) {
			throw new IllegalStateException("controller home device is null");
		}
	}

	@Override
	public void setDeviceSpi(OnvifDeviceSpi customHomeDevice) {
		// The superclass receives the device before the type check. A rejected argument has
		// therefore already been handed on, while controllerHD keeps its previous value.
		super.setCustomHomeDeviceSpi(customHomeDevice);
		if (!(customHomeDevice instanceof HomeDeviceSpiImplController)) {
			throw new IllegalArgumentException("home device must be " + HomeDeviceSpiImplController.class.getSimpleName()
					+ " device");
		}
		this.controllerHD = (HomeDeviceSpiImplController)customHomeDevice;
	}

	public boolean isStarted() throws IOException {
		checkHomeDevice();
		com.zalnoren.mbs.services.onvif.OnvifDiscovery discovery = controllerHD.getDiscoveryService();
		boolean result = discovery.isDiscovering();
		Logger.debug(LOG_HEADER + "Onvif discovery isStarted=" + result, null);
		return result;
	}

	/**
	 * Returns milliseconds. The default 60 gives 60000, a property of "90" gives 90000, and an
	 * unparsable value is logged and the 60-second default is kept.
	 */
	private long getDefaultDiscoveryTimeout() {
		// duration in seconds, can be overridden by the system property 'onvif.discovery.duration'
		int seconds = 60;
		String secondsStr = System.getProperty("onvif.discovery.duration");
		if (secondsStr != null) {
			try {
				seconds = Integer.parseInt(secondsStr);
			} catch (NumberFormatException e) {
				Logger.error("Invalid discovery duration in system property 'onvif.discovery.duration'", e);
			}
		}
		return seconds * 1000;
	}

	public void start() throws IOException {
		long defaultTimeout = getDefaultDiscoveryTimeout();
		startWithTimeout(defaultTimeout);
	}

	/**
	 * The timeout is passed to startDiscovery unchanged and is treated as milliseconds, matching
	 * what start supplies. Starting while the service already reports discovering throws
	 * IOException.
	 */
	public void startWithTimeout(long timeout) throws IOException {
		if (isStarted()) {
			Logger.warning("ONVIF Discovery is already started!", null);
			throw new IOException("ONVIF Discovery is already started!", null);
		}
		checkHomeDevice();
		com.zalnoren.mbs.services.onvif.OnvifDiscovery discoveryService = controllerHD.getDiscoveryService();
		try {
			Logger.debug(LOG_HEADER + "start Onvif discovery with timeout " + timeout, null);
			discoveryService.startDiscovery(timeout);
		} catch (OnvifException be) {
			Logger.error(be.getMessage(), be);
			throw new IOException("Cannot start Onvif discovery", be);
		}
	}

	/**
	 * Does not check whether discovery is running and delegates straight to the service.
	 */
	public void stop() throws IOException {
		checkHomeDevice();
		com.zalnoren.mbs.services.onvif.OnvifDiscovery discoveryService = controllerHD.getDiscoveryService();
		Logger.debug(LOG_HEADER + "stop Onvif discovery", null);
		discoveryService.stopDiscovery();
	}

	/**
	 * Reloads the list from the service without publishing "result". The returned read-only view
	 * wraps the list held at this moment, so later appends to that list show through it.
	 */
	public List<OnvifDiscoveryDevice> getResult() {
		checkHomeDevice();
		com.zalnoren.mbs.services.onvif.OnvifDiscovery discoveryService = controllerHD.getDiscoveryService();
		updateDiscoveredDevices(discoveryService.getDiscoveredDevices(), false);
		return Collections.unmodifiableList(discoveredItems);
	}

	/**
	 * Unlike getResult, this reload publishes "result" so listeners see the cleared list.
	 */
	public void clearResult() {
		checkHomeDevice();
		com.zalnoren.mbs.services.onvif.OnvifDiscovery discoveryService = controllerHD.getDiscoveryService();
		Logger.debug(LOG_HEADER + "clean discovered ONVIF devices", null);
		discoveryService.cleanDiscoveredDevices();
		updateDiscoveredDevices(discoveryService.getDiscoveredDevices(), true);
	}

	public String register(String address, String user, String password) throws IOException {
		checkHomeDevice();
		OnvifFactory factory = controllerHD.getFactory();
		Logger.debug(LOG_HEADER + "register ONVIF device " + address, null);
		try {
			OnvifDevice newDriverObject = factory.login(address, user, password);
			Logger.debug("login successful for ONVIF device " + newDriverObject.getID() + ", on address " + address, null);
			return newDriverObject.getID();
		} catch (OnvifException e) {
			Logger.error("Cannot register ONVIF device " + address + ", because " + e.getMessage(), e);
			// The new IOException carries only the message, not the OnvifException as its cause.
			throw new IOException("Cannot register ONVIF device " + address + ", because " + e.getMessage());
		}
	}

	/**
	 * Update discovered item.
	 * 
	 * @param discoveredList list with latest discovered items
	 * @param updateFIProperty whether the property change must be published
	 */
	private void updateDiscoveredDevices(List<OnvifDiscoveredDevice> discoveredList, boolean updateFIProperty) {
		// Builds a fresh list and swaps it in, so views handed out earlier keep showing the old
		// list.
		List<OnvifDiscoveryDevice> discoveredItemBeans = convertToItemBeans(discoveredList);
		discoveredItems = discoveredItemBeans;
		Logger.debug(LOG_HEADER + "discovered devices changed to " + discoveredList, null);
		if (updateFIProperty) {
			propertyChanged("result", discoveredItems);
		}
	}

	/**
	 * Called on new discovered ONVIF device.
	 * 
	 * @param driverObject the newly discovered device
	 */
	protected void discoveredOnvifDevice(OnvifDiscoveredDevice driverObject) {
		Logger.debug(LOG_HEADER + "discovered new ONVIF device " + driverObject, null);
		OnvifDiscoveryDevice daObject = convertToItemBean(driverObject);
		discoveredItems.add(daObject);
		propertyChanged("result", discoveredItems);
	}

	/**
	 * Keeps the driver list's order; an empty input gives an empty, modifiable list.
	 */
	protected static List<OnvifDiscoveryDevice> convertToItemBeans(List<OnvifDiscoveredDevice> driverList) {
		List<OnvifDiscoveryDevice> itemList = new LinkedList<OnvifDiscoveryDevice>();
		for (OnvifDiscoveredDevice driverObject : driverList) {
			itemList.add(convertToItemBean(driverObject));
		}
		return itemList;
	}

	/**
	 * The scope name, hardware and profile values become the bean's name, hardware and profile
	 * fields.
	 */
	protected static OnvifDiscoveryDevice convertToItemBean(OnvifDiscoveredDevice driverObject) {
		String urn = driverObject.getUrn();
		String mac = driverObject.getMac();
		String address = driverObject.getAddress();
		String type = driverObject.getType();
		String name = driverObject.getScopeName();
		String hardware = driverObject.getScopeHardware();
		String profile = driverObject.getScopeProfile();
		return new OnvifDiscoveryDeviceImpl(urn, mac, address, type, name, hardware, profile);
	}

	/**
	 * Uses the two-argument login with an alias instead of a user name and password; failures are
	 * reported the same way as in register.
	 */
	public String registerOverTLS(String address, String alias) throws IOException {
		checkHomeDevice();
		OnvifFactory factory = controllerHD.getFactory();
		Logger.debug(LOG_HEADER + "register ONVIF device " + address, null);
		try {
			OnvifDevice newDriverObject = factory.login(address, alias);
			Logger.debug("login successful for ONVIF device " + newDriverObject.getID() + ", on address " + address, null);
			Logger.info("Successfull login, registering device with ID: " + newDriverObject.getID());
			return newDriverObject.getID();
		} catch (OnvifException e) {
			Logger.error("Cannot register ONVIF device " + address + ", because " + e.getMessage(), e);
			throw new IOException("Cannot register ONVIF device " + address + ", because " + e.getMessage());
		}
	}
}
