/*
 * Runs ONVIF camera discovery. Starting a search first purges cameras left unaccepted by earlier
 * searches, then starts the ONVIF observer bundle through the peripheral admin and schedules its
 * stop after 30 seconds. While isSearching is true, REGISTERED events from the Cameras adapter
 * that carry a controller id and a uid go to the thread pool. There, the matching DA device is
 * looked up and, for an ONVIF driver with no linked functional item yet, a Camera in DISCOVERED
 * state is created through the device manager. isSearching changes only through
 * togglePeripheralAdminObserver, so it follows the observer start and stop commands.
 */
package com.welvera.domovea.devices.services.impl;

import com.welvera.domovea.devices.enums.CameraDriverEnum;
import com.welvera.domovea.devices.enums.DeviceDiscoveryStatusEnum;
import com.welvera.domovea.devices.enums.DeviceObserverEnum;
import com.welvera.domovea.devices.functional.Camera;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.services.CameraDiscoveryManager;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.services.impl.AbstractIndependentFunctionalItem;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceAdmin;
import com.zalnoren.mbs.services.peripheral.remote.PeripheralObserverHandler;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component(service = {})
public class CameraDiscoveryManagerImpl extends AbstractIndependentFunctionalItem
		implements CameraDiscoveryManager, EventHandler {

	// This property is not persisted, and setIsSearching raises the change notification for it.
	@PropertyOption(name = "isSearching", isPersistable = false)
	protected boolean isSearching;

	// Holds the driver attribute strings of every CameraDriverEnum value, filled in
	// activateCallback.
	@PropertyOption(name = "driversEnum", isPersistable = false)
	protected List<String> driversEnum;

	@Reference
	protected PeripheralObserverHandler peripheralAdmin;
	@Reference
    protected DeviceManager deviceManager;
	@Reference
	protected DeviceAdmin deviceAdmin;
	@Reference
	private ThreadPoolManager threadPoolMngr;

	// This field is null while unsubscribed, and subscribeToDeviceEvents uses that to choose
	// between registering and only updating properties.
	private ServiceRegistration<EventHandler> confSR;
	// The timer is static, so one timer thread serves all instances; stopTask holds the pending
	// stop of the current search.
	private static final Timer timer = new Timer();
	private TimerTask stopTask;

	// Milliseconds a search stays active before the scheduled stop fires.
	private static final long SERVICE_TRACKER_LIFETIME = 30000;

	public CameraDiscoveryManagerImpl() {
		super("fim:camera:discovery:manager");
	}

	@Override
	protected void activateCallback() {
		// Events that arrive before the first search are still dropped, because handleEvent checks
		// isSearching.
		subscribeToDeviceEvents();
		driversEnum = getCameraEnumsDrivers();
	}

	@Override
	public boolean getIsSearching() {
		logDebug("getIsSearching : {}", isSearching);
		return this.isSearching;
	}

	private void setIsSearching(boolean newValue) {
		logInfo("setIsSearching({})", newValue);
		// Only a real change updates the field and fires propertyChanged, so repeated start or
		// stop commands emit no duplicate notifications.
		if (newValue != isSearching) {
			boolean oldValue = this.isSearching;
			this.isSearching = newValue;
			propertyChanged("isSearching", this.isSearching, oldValue, true);
		}
	}

	@Override
	public List<String> getDriversEnum() {
		logDebug("getDriversEnum : {}", driversEnum);
		return driversEnum;
	}

	// Finds the functional item whose daDeviceUid equals the DA device uid. The result stays null
	// if the filter is rejected, and callers read null as no item linked to that device yet.
	CommonDeviceFunctional getMatchingCommonDeviceFunctionalItem(String matchingDeviceUID) {
		CommonDeviceFunctional result = null;
		logDebug("getMatchingCommonDeviceFunctionalItem({})", matchingDeviceUID);
		try {
			String filter = LdapFilterUtils.stringEqual("daDeviceUid", matchingDeviceUID);
			result = FIUtils.runServiceByFilter(filter, CommonDeviceFunctional.class, bundleContext,
					(item) -> item);
		} catch (InvalidSyntaxException e) {
			logWarn("[{}] Unable to retrieve functional item !", "fim:camera:discovery:manager", e);
		}
		logDebug("getMatchingCommonDeviceFunctionalItem return: {}", result);
		return result;
	}

	boolean getPeripheralAdminObserverActivated(DeviceObserverEnum observer) {

		boolean result = false;

		Map<String, Object> peripheralAdminObserver = getPeripheralAdminObserver(observer);
		if (peripheralAdminObserver != null) {
			// The cast expects an Integer, and only Bundle.ACTIVE (32) counts as activated.
			int bundleState = (int) peripheralAdminObserver.get("BundleState");

			result = bundleState == Bundle.ACTIVE;
		}

		return result;
	}

	@Override
	public void startPeripheralAdminObserver() {
		
		// The purge runs before the observer starts, so leftovers from a prior search are gone
		// before new events create items.
		removeAllUnacceptedCameras();		
		
		DeviceObserverEnum observer = DeviceObserverEnum.ONVIF;

		boolean state = getPeripheralAdminObserverActivated(observer);
		// An observer bundle that is already active is stopped first, so the start command below
		// restarts it.
		if (state) {
			stopPeripheralAdminObserver();
		}

		togglePeripheralAdminObserver(true, observer);

		// An earlier scheduled stop is cancelled, so each search runs its full 30 seconds.
		if (stopTask != null) {
			stopTask.cancel();
		}
		stopTask = new TimerTask() {
			@Override
			public void run() {
				stopPeripheralAdminObserver();
			}
		};
		// The stop runs on the shared timer thread 30000 ms later and goes through
		// togglePeripheralAdminObserver, which clears isSearching.
		timer.schedule(stopTask, SERVICE_TRACKER_LIFETIME);
	}

	@Override
	public void stopPeripheralAdminObserver() {
		togglePeripheralAdminObserver(false, DeviceObserverEnum.ONVIF);
	}

	// Returns the first observer map whose SymbolicName equals the observer's symbolic name. It
	// returns null when the observer or the admin is null or when nothing matches.
	private Map<String, Object> getPeripheralAdminObserver(DeviceObserverEnum observer) {
		if (observer != null && peripheralAdmin != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object>[] peripherals = peripheralAdmin.getObservers();
			for (int i = 0; i < peripherals.length; i++) {
				Map<String, Object> peripheral = peripherals[i];
				if (isRightPeripheral(peripheral, observer)) {
					return peripheral;
				}
			}
		}

		return null;
	}

	private boolean isRightPeripheral(Map<String, Object> peripheral, DeviceObserverEnum observer) {
		boolean result = false;
		if (peripheral.containsKey("SymbolicName")) {
			String symbolicName = (String) peripheral.get("SymbolicName");
			if (symbolicName.equals(observer.getSymbolicName())) {
				result = true;
			}
		}
		return result;
	}

	void togglePeripheralAdminObserver(boolean activationValue, DeviceObserverEnum observer) {
		Map<String, Object> peripheralAdminObserver = getPeripheralAdminObserver(observer);
		if (peripheralAdminObserver != null) {
			// BundleID must be a Long. An id of 0, the OSGi system bundle id, sends no command and
			// leaves isSearching unchanged.
			long bundleId = (long) peripheralAdminObserver.get("BundleID");
			if (bundleId != 0) {
				String action = activationValue ? "start" : "stop";
				// isSearching is set before the command is sent, so events raised while the
				// observer starts are already accepted.
				setIsSearching(activationValue);
				peripheralAdmin.actionObserver(String.valueOf(bundleId), action);
			}
		}
	}

	@Override
	protected void unregister(boolean clean) {
		logInfo("unregister({})", clean);

		// The handler is removed first, so handleEvent is no longer called once this item is
		// unregistered.
		unsubscribeFromDeviceEvents();
		super.unregister(clean);
	}

	protected final void subscribeToDeviceEvents() {
		Dictionary<String, Object> eventProperties = getEventProperties();
		// The first call registers this object as an EventHandler; later calls only replace the
		// topic and filter on the existing registration.
		if (confSR == null) {
			confSR = bundleContext.registerService(EventHandler.class, this, eventProperties);
		} else {
			confSR.setProperties(eventProperties);
		}
	}

	private final Dictionary<String, Object> getEventProperties() {
		Dictionary<String, Object> eventProperties = new Hashtable<>();
		eventProperties.put(EventConstants.EVENT_TOPIC,
				"com/zalnoren/mbs/services/fim/FunctionalItemEvent/REGISTERED");
		String filter = getEventFilter();
		// A null or empty filter from an overriding getEventFilter leaves only the topic, so every
		// REGISTERED event is delivered.
		if (filter != null && !filter.isEmpty()) {
			eventProperties.put(EventConstants.EVENT_FILTER, filter);
		}
		return eventProperties;
	}

	protected String getEventFilter() {
		Set<String> conditions = new HashSet<>();
		conditions.add(LdapFilterUtils.stringEqual("adapter.name", "Cameras"));
		// The result is an AND over a single condition, adapter.name equal to Cameras.
		return LdapFilterUtils.stringWithOperatorAnd(conditions);
	}

	protected final void unsubscribeFromDeviceEvents() {
		if (confSR != null) {
			confSR.unregister();
			confSR = null;
		}
	}

	@Override
	public final void handleEvent(final Event event) {
		if (this.isSearching) {
			String deviceUID = (String) event.getProperty("uid");
			String eventControllerId = (String) event.getProperty("controller.id");
			// A non-empty controller.id marks the device as created by ZalnoRen, and the uid must
			// also be non-empty.
			boolean isDeviceCreatedByZalnoRen = ((eventControllerId != null && !"".equals(eventControllerId)));
			if (isDeviceCreatedByZalnoRen && deviceUID != null && !"".equals(deviceUID)) {
				// Lookups and device creation run on the thread pool rather than on the event
				// delivery thread.
				threadPoolMngr.execute(() -> handleCameraRegistered(deviceUID),
						"CameraDiscoveryManagerImpl Event Process");
			}
		}
	}

	private void handleCameraRegistered(String deviceUID) {
		Device cameraDevice = getMatchingZalnorenDeviceItem(deviceUID);
		if (cameraDevice != null) {
			Map<String, ?> attributes = cameraDevice.getAttributes();
			String driver = (String) attributes.get("driver");
			if (CameraDriverEnum.ONVIF.getDriverAttribute().equals(driver)) {
				CommonDeviceFunctional matchingChapeau = getMatchingCommonDeviceFunctionalItem(deviceUID);
				// A device that a functional item already references is skipped, so repeated
				// registration events do not create duplicate cameras.
				if (matchingChapeau == null) {
					String address = (String) attributes.get("address");
					String name = generateCameraName(attributes);
					createCameraFunctionalItemAndAssociate(name, address, driver, cameraDevice);
				}
			}
		}
	}

	// Looks up the DA Device registered with this uid. A rejected filter is logged and yields
	// null.
	Device getMatchingZalnorenDeviceItem(String deviceUID) {
		Device result = null;
		logDebug("getMatchingZalnorenDeviceItem({})", deviceUID);
		try {
			String filter = LdapFilterUtils.stringEqual("uid", deviceUID);
			result = FIUtils.runServiceByFilter(filter, Device.class, bundleContext, (item) -> item);
		} catch (InvalidSyntaxException e) {
			String msg = String.format("UID [%s] - Unable to get DA device for UID [%s].", "fim:camera:discovery:manager", deviceUID);
			logError(msg, e);
		}
		logDebug("getMatchingZalnorenDeviceItem return: {}", result);
		return result;
	}
	
    void createCameraFunctionalItemAndAssociate(String name, String address, String driver, Device cameraDevice) {
        Map<String, String> properties = new HashMap<>();
        properties.put("itemName", name);
        properties.put("name", name);

        properties.put("address", address);
        properties.put("driver", driver);
        properties.put("discoveryState", DeviceDiscoveryStatusEnum.DISCOVERED.toString());
        // daDeviceUid links the new Camera back to its DA device, and
        // getMatchingCommonDeviceFunctionalItem later matches on it.
        properties.put("daDeviceUid", cameraDevice.getUID());

        // The cast assumes that createDevice returns a Camera for the CAMERA type on the Cameras
        // adapter.
        Camera camera = (Camera) deviceManager.createDevice("Cameras", "CAMERA", properties);
        camera.refreshAdressFromDiscovery();
    }
	
	List<String> getCameraEnumsDrivers() {
		return Stream.of(CameraDriverEnum.values()).map(driver -> driver.getDriverAttribute())
				.collect(Collectors.toList());
	}

	// Example: hardware.version V2 and address A give "V2 - A"; without hardware.version the name
	// is just the address.
	private String generateCameraName(Map<String, ?> attributes) {
		String name = "";
		if (attributes.containsKey("hardware.version")) {
			name = name.concat((String) attributes.get("hardware.version")).concat(" - ");
		}
		name = name.concat((String) attributes.get("address"));
		return name;
	}

	@Override
	public void removeAllUnacceptedCameras() {
		{ // Delete all domovea chapeau cameras that are still only discovered (not accepted)
			List<Camera> chapeaux = new ArrayList<>();

			// Items are collected first and removed afterwards, so no removal happens while the
			// services are being iterated.
			FIUtils.forEachServiceByClass(Camera.class, bundleContext, item -> chapeaux.add(item));

			for (Camera chapeau : chapeaux) {
				if (chapeau.getDiscoveryState() == DeviceDiscoveryStatusEnum.DISCOVERED) {
					deviceManager.removeDevice(chapeau.getUID());
				}
			}
		}

		{ // Delete all remaining discovered da devices filtered on "Cameras" adapter
			String daAdapterCondition = LdapFilterUtils.stringEqual("adapter.name", "Cameras");
			String daFactoryCondition = LdapFilterUtils.stringEqual("factory.uid", "da:device:admin");
			String daControllerIdCondition = LdapFilterUtils.stringEqual("controller.id", "*");
			String daFilterTemp = LdapFilterUtils.stringWithOperatorAnd(daAdapterCondition, daFactoryCondition);
			String daFilterFinal = LdapFilterUtils.stringWithOperatorAnd(daFilterTemp, daControllerIdCondition);

			List<String> daDeviceUIDs = new ArrayList<>();
			try {
				FIUtils.forEachServiceByFilter(daFilterFinal, Device.class, bundleContext,
						item -> daDeviceUIDs.add(item.getUID()));
			} catch (InvalidSyntaxException e) {
				String msg = String.format("UID [%s] - Error when getting the remaining DA camera devices after purge of domovea devices.", "fim:camera:discovery:manager");
				logError(msg, e);
			}

			for (String daDeviceUID : daDeviceUIDs) {
				// Verify not chapeau with the same device associated
				CommonDeviceFunctional matchingChapeau = getMatchingCommonDeviceFunctionalItem(daDeviceUID);
				// Devices of accepted cameras keep their functional item, so they survive this
				// pass.
				if (matchingChapeau == null) {
					// delete device
					deviceAdmin.remove(daDeviceUID);
				}
			}
		}
	}
}
