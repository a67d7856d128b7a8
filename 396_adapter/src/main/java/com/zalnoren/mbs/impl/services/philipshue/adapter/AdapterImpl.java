/*
 * Exposes Philips Hue driver devices to the home device manager (HDM) as a protocol adapter. Once
 * a non-null admin SPI is set, it creates a controller device SPI and, for each driver bridge that
 * has a user, a bridge SPI with light and group SPIs; it reports these to the admin SPI and
 * registers an OSGi EventHandler for driver topics. Driver events then add, remove or update
 * entries in two maps keyed by bridge SPI, one holding light SPIs and one holding group SPIs, and
 * all map access happens under one shared lock object. removeHomeDevice asks the driver to delete
 * a bridge, light or group, then waits on that lock until a removal handler calls notify or 5000
 * ms pass.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter;

import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridgeManager;
import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueGroup;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterImpl implements HomeProtocolAdapter, EventHandler {

	public final static int TIMER_LISTENER_EVENT = 123;

	/**
	 * Built once in the constructor from the bundle context and returned unchanged by getInfo.
	 */
	private final ProtocolAdapterInfo pai;
	/**
	 * Stays null until setHomeDeviceAdminSpi runs; while it is null, handleEvent drops every
	 * driver event.
	 */
	private HomeDeviceAdminSpi homeDeviceAdminSpi;

	private BundleContext context;
	private PhilipsHueBridgeManager philipsHueManager;

	/**
	 * Created in setHomeDeviceAdminSpi and passed to every device SPI built here, so no SPI exists
	 * before the admin SPI is set.
	 */
	private AdapterInternalFacade adapterInternalFacade;
	/**
	 * Wraps the bridge manager itself; removeHomeDevice refuses to remove it, and
	 * findAdapterDeviceSpi returns it for BRIDGE_MANAGER events.
	 */
	private DeviceSpiImpl controllerDeviceSpi;

	// Keeps bridges and the related lights
	private Map<DeviceSpiImpl, Set<DeviceSpiImpl>> bridgeToLights;

	// Keeps bridges and the related groups
	private Map<DeviceSpiImpl, Set<GroupDeviceSpi>> bridgeToGroups;

	/**
	 * Set by addEventHandler and unregistered in dispose; it stays null if the admin SPI was never
	 * set.
	 */
	private ServiceRegistration<EventHandler> eventReg;
	
	// Global Lock
	private Object lock  = new Object();

	private static final String MODULE = "[PhilipsHueAdapter]";
	private static final Logger LOGGER = LoggerFactory.getLogger(AdapterImpl.class.getName());

	/**
	 * Only stores collaborators and creates empty maps; nothing is reported to HDM until
	 * setHomeDeviceAdminSpi receives a non-null value.
	 */
	public AdapterImpl(BundleContext context, PhilipsHueBridgeManager philipsHueManager) {
		this.context = context;
		this.philipsHueManager = philipsHueManager;
		this.pai = new ProtocolAdapterInfoImpl(context);
		this.bridgeToLights = new HashMap<DeviceSpiImpl, Set<DeviceSpiImpl>>();
		this.bridgeToGroups = new HashMap<>();
	}

	@Override
	public ProtocolAdapterInfo getInfo() {
		return this.pai;
	}

	@Override
	public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi homeDeviceAdminSpi) {
		this.homeDeviceAdminSpi = homeDeviceAdminSpi;

		// A null value only logs; existing SPIs, maps and the event registration are left as they
		// are.
		if (homeDeviceAdminSpi != null) {
			LOGGER.info(MODULE + "[setHomeDeviceAdminSpi] HDM Admin Spi added");

			// Create internal facade
			this.adapterInternalFacade = new AdapterInternalFacade(this);
			
			// The controller UID is the fixed string "Controller", its driver device is the bridge
			// manager, and it has no properties.
			this.controllerDeviceSpi = new DeviceSpiImpl("Controller", this.adapterInternalFacade,
					Constants.DeviceType.CONTROLLER, true, this.philipsHueManager, null);
			
			this.controllerDeviceSpi.notifyHDMAdminSpi();
			
			// The lock is held while the maps are filled, matching every other read and write of
			// them in this class.
			synchronized (lock) {
				Set<PhilipsHueBridge> driverBridges = this.philipsHueManager.getBridges();

				if (driverBridges != null) {
					for (PhilipsHueBridge driverBridge : driverBridges) {
						addBridge(driverBridge);

					}
				}
			}

			// Register for events from the driver
			addEventHandler();

		} else {
			LOGGER.info(MODULE + "[setHomeDeviceAdminSpi] HDM Admin removed");
		}

	}

	/**
	 * Every caller holds the lock. A bridge without a user is skipped silently. Child UIDs are
	 * built from the bridge UID: with bridge UID "abc", light "3" becomes "abc:3" and group "1"
	 * becomes "abc:Group:1". The same props map instance is shared by the bridge, its lights and
	 * its groups.
	 */
	private void addBridge(PhilipsHueBridge driverBridge) {
		// Only bridges with a user are added
		if (driverBridge.getUser() != null) {

			Map<String, String> props = new HashMap<String, String>();
			props.put("bridge.address.mac", driverBridge.getMacAddress());
			// The bridge UID is derived from the MAC address through Util.calcMD5, so the same
			// bridge gets the same UID each time it is added.
			DeviceSpiImpl bridgeDeviceSpi = new DeviceSpiImpl(Util.calcMD5(driverBridge.getMacAddress()),
					this.adapterInternalFacade, Constants.DeviceType.BRIDGE, true, driverBridge, props);

			// Reporting order is the bridge first, then each light followed by its child devices.
			bridgeDeviceSpi.notifyHDMAdminSpi();

			Set<DeviceSpiImpl> devicesSPIPerBridge = new HashSet<DeviceSpiImpl>();

			Set<PhilipsHueLight> driverLights = driverBridge.getLights();
			if (driverLights != null) {
				for (PhilipsHueLight driverLight : driverLights) {

					DeviceSpiImpl lightDeviceSpi = new DeviceSpiImpl(
							bridgeDeviceSpi.getUID() + ":" + driverLight.getId(), this.adapterInternalFacade,
							Constants.DeviceType.LIGHT, true, driverLight, props);

					lightDeviceSpi.notifyHDMAdminSpi();

					for (DeviceSpiImpl childDevice : lightDeviceSpi.getChildDevices()) {
						childDevice.notifyHDMAdminSpi();
					}

					devicesSPIPerBridge.add(lightDeviceSpi);
				}
			}

			// The entry is stored even when the bridge has no lights, because findBridgeSpi and
			// the BRIDGE lookup scan only this map's keys.
			this.bridgeToLights.put(bridgeDeviceSpi, devicesSPIPerBridge);
			
			// Add bridge groups
			Set<GroupDeviceSpi> groupDevicesSPIPerBridge = new HashSet<GroupDeviceSpi>();
			// If getGroups or building a group throws PhilipsHueException, the error is logged and
			// the groups already collected are still stored below.
			try {
				Set<PhilipsHueGroup> groups = driverBridge.getGroups();
				for (PhilipsHueGroup g : groups) {
					
					// A group is exposed as a LIGHT whose driver device is a
					// GroupPhilipsHueLightImpl for this bridge and group id; the driver group
					// object is also kept for light-membership checks.
					GroupDeviceSpi groupLightDeviceSpi = new GroupDeviceSpi(
							bridgeDeviceSpi.getUID() + ":Group:" + g.getId(),
							this.adapterInternalFacade, Constants.DeviceType.LIGHT, true,
							new GroupPhilipsHueLightImpl(driverBridge, g.getId()), props, g);
					
					groupLightDeviceSpi.notifyHDMAdminSpi();
					
					for (DeviceSpiImpl childDevice : groupLightDeviceSpi.getChildDevices()) {
						childDevice.notifyHDMAdminSpi();
					}

					groupDevicesSPIPerBridge.add(groupLightDeviceSpi);
				}

			} catch (PhilipsHueException e) {
				LOGGER.error("Error while adding bridge groups", e);
			}

			this.bridgeToGroups.put(bridgeDeviceSpi, groupDevicesSPIPerBridge);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public HomeDeviceSpi addHomeDevice(Map deviceProperties) {
		LOGGER.debug(MODULE + "[addHomeDevice]");
		throw new RuntimeException("Not supported operation");
	}

	@Override
	public void removeHomeDevice(HomeDeviceSpi device) {
		LOGGER.debug(MODULE + "[removeHomeDevice]" + device.getUID());

		boolean toBeRemoved = false;
		// The cast assumes every device handed in was created by this adapter; types are compared
		// as enum name strings.
		DeviceSpiImpl deviceSpiImpl = (DeviceSpiImpl) device;

		// For a bridge the driver manager removes it by MAC; toBeRemoved is set only when that
		// call does not throw.
		if (deviceSpiImpl.getType().equals(Constants.DeviceType.BRIDGE.name())) {
			synchronized (this.lock) {
				PhilipsHueBridge driverBridge = (PhilipsHueBridge) deviceSpiImpl.getDriverDevice();
				try {
					this.philipsHueManager.remove(driverBridge.getMacAddress());
					toBeRemoved = true;
				} catch (PhilipsHueException e) {
					LOGGER.error("Error while removal bridge device with uid: " + deviceSpiImpl.getUID(), e);
				}
			}

		} else if (deviceSpiImpl.getType().equals(Constants.DeviceType.CONTROLLER.name())) {
			// The controller cannot be removed; the exception goes back to the caller.
			throw new RuntimeException("Could not remove controller");
		} else {
			// Any other device is searched first among lights and then among groups, comparing by
			// identity, so it must be the same instance held in the maps.
			synchronized (this.lock) {
				for (Map.Entry<DeviceSpiImpl, Set<DeviceSpiImpl>> entry : bridgeToLights.entrySet()) {

					PhilipsHueBridge bridgeDriverDevice = (PhilipsHueBridge) entry.getKey().getDriverDevice();
					Iterator<DeviceSpiImpl> iterator = entry.getValue().iterator();
					while (iterator.hasNext()) {
						DeviceSpiImpl light = iterator.next();
						// The break leaves only the inner loop; the outer loop still visits the
						// remaining bridges.
						if (light == deviceSpiImpl) {
							try {
								// The light SPI stays in the map here; handleEventDevicesRemoved
								// removes it when the driver reports the removal.
								bridgeDriverDevice.removeLight(light.getDriverDevice().getId());
								toBeRemoved = true;
								break;
							} catch (PhilipsHueException e) {
								LOGGER.error("Error while removal device with uid: " + light.getUID(), e);
							}
						}
					}
				}
				
				for (Map.Entry<DeviceSpiImpl, Set<GroupDeviceSpi>> entry : bridgeToGroups.entrySet()) {

					PhilipsHueBridge bridgeDriverDevice = (PhilipsHueBridge) entry.getKey().getDriverDevice();
					Iterator<GroupDeviceSpi> iterator = entry.getValue().iterator();
					while (iterator.hasNext()) {
						DeviceSpiImpl light = iterator.next();
						if (light == deviceSpiImpl) {
							try {
								// The driver group id is derived from the HDM UID; if it comes
								// back null, nothing is sent and no wait follows.
								String driverId = Util.fromHDMUIDtoDriverId(device.getUID());
								if (driverId != null) {
									bridgeDriverDevice.removeGroup(driverId);
									toBeRemoved = true;
								}
								
							} catch (PhilipsHueException e) {
								LOGGER.error("Error while removal group with uid: " + light.getUID(), e);
							}
						}
					}
				}
			}
		}

		// wait releases the lock, which lets handleEvent run. The light-removed and group-removed
		// handlers call lock.notify; otherwise the wait ends after 5000 ms or on interrupt, and
		// the method returns without checking the result.
		if (toBeRemoved) {
			synchronized (this.lock) {
				try {
					// Wait for the removal event from the driver
					this.lock.wait(5000);
				} catch (InterruptedException exc) {
				}
			}
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void searchHomeDevices(Map searchProperties) {
		// Only logs; devices are discovered on the driver side and arrive through events.
		LOGGER.debug(MODULE + "[searchHomeDevices]");
	}

	/**
	 * Unregisters the handler first, so no event is processed while the SPIs are disposed. The
	 * controller, then each bridge with its lights, then all groups are disposed; the maps
	 * themselves are not cleared.
	 */
	void dispose() {

		if (this.eventReg != null) {
			this.eventReg.unregister();
		}

		synchronized (this.lock) {
			if (this.controllerDeviceSpi != null) {
				this.controllerDeviceSpi.dispose();
			}

			Set<Map.Entry<DeviceSpiImpl, Set<DeviceSpiImpl>>> entriesLights = this.bridgeToLights.entrySet();
			for (Map.Entry<DeviceSpiImpl, Set<DeviceSpiImpl>> entryLight : entriesLights) {
				entryLight.getKey().dispose();

				for (DeviceSpiImpl light : entryLight.getValue()) {
					light.dispose();
				}

			}

			Set<Map.Entry<DeviceSpiImpl, Set<GroupDeviceSpi>>> entriesGroups = this.bridgeToGroups.entrySet();
			for (Map.Entry<DeviceSpiImpl, Set<GroupDeviceSpi>> entryGroup : entriesGroups) {

				for (GroupDeviceSpi group : entryGroup.getValue()) {
					group.dispose();
				}
			}
		}
	}

	private void addEventHandler() {

		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The wildcard subscribes to every topic under the prefix; handleEvent then filters by
		// exact topic.
		String[] topics = new String[] { "com/zalnoren/mbs/services/philipshue/*" };
		props.put(EventConstants.EVENT_TOPIC, topics);
		this.eventReg = this.context.registerService(EventHandler.class, this, props);

		LOGGER.debug(MODULE + "[addEventReg] Register EventHandler");
	}

	/**
	 * Handle driver events. Protect the processing with lock.
	 */
	@Override
	public void handleEvent(Event event) {
		// Uses the same monitor that removeHomeDevice waits on, so a handler can run while a
		// remover is waiting and wake it.
		synchronized (this.lock) {

			if (homeDeviceAdminSpi != null) {
				try {
					String topic = event.getTopic();

					// Topics are compared exactly. The second if-chain below is checked for every
					// event, but its topics differ from the first chain's, so at most one handler
					// runs per event.
					if (topic.equals("com/zalnoren/mbs/services/philipshue/devices/added")) {
						handleEventDevicesAdded(event);

					} else if (topic.equals("com/zalnoren/mbs/services/philipshue/devices/removed")) {
						handleEventDevicesRemoved(event);

					} else if (topic.equals("com/zalnoren/mbs/services/philipshue/device/property/changed")) {
						handleEventDevicePropertyChange(event);
					} else if ("com/zalnoren/mbs/services/philipshue/group/added".equals(event.getTopic())) {
						handleEventGroupAdded(event);
					}

					if ("com/zalnoren/mbs/services/philipshue/group/removed".equals(event.getTopic())) {
						handleEventGroupRemoved(event);
					} else if ("com/zalnoren/mbs/services/philipshue/group/property/changed".equals(event.getTopic())) {
						handleEventGroupPropertyChanged(event);
					}

				} catch (Exception e) {
					// Exceptions from any handler, including PhilipsHueException, are logged here
					// and not passed back to the event admin.
					LOGGER.error(MODULE + " Error while processing driver event", e);
				}
			}
		}
	}

	/**
	 * Expects "deviceType", "devicesIds" (non-null, since toString is called on it) and
	 * "bridgeMacAddress". Bridges are looked up in the manager by id; lights are resolved through
	 * the bridge with the given MAC.
	 */
	private void handleEventDevicesAdded(Event event) {
		PhilipsHueDevice.Type type = (PhilipsHueDevice.Type) event.getProperty("deviceType");
		@SuppressWarnings("unchecked")
		Set<String> driverDevicesIds = (Set<String>) event.getProperty("devicesIds");

		String bridgeMacAddr = (String) event.getProperty("bridgeMacAddress");

		LOGGER.info(MODULE + " devices added type: {}, bridge: {}, driverDevicesIds: {}", type, bridgeMacAddr,
				driverDevicesIds.toString());

		if (type == PhilipsHueDevice.Type.BRIDGE) {
			for (String driverDeviceId : driverDevicesIds) {

				// Check for bridge in driver
				Set<PhilipsHueBridge> bridges = this.philipsHueManager.getBridges();
				for (PhilipsHueBridge driverBridge : bridges) {

					// The loop stops at the first id match whether or not the bridge was added; a
					// bridge is added only when it is paired and has a user.
					if (driverDeviceId.equals(driverBridge.getId())) {
						if (driverBridge != null && driverBridge.isPaired()) {
							if (driverBridge.getUser() != null) {
								addBridge(driverBridge);
							}
						}
						break;
					}
				}
			}
		} else if (type == PhilipsHueDevice.Type.LIGHT) {

			for (String driverLightId : driverDevicesIds) {
				PhilipsHueDevice newDriverDevice = findDriverLight(driverLightId, bridgeMacAddr);
				// findAdapterParentBridgeSpi returns null when the driver no longer has the light,
				// so a non-null bridgeSpi means the light existed at that check.
				DeviceSpiImpl bridgeSpi = findAdapterParentBridgeSpi(driverLightId, bridgeMacAddr);
				if (bridgeSpi != null) {

					// Unlike addBridge, lights added by event get null properties.
					DeviceSpiImpl lightDeviceSpi = new DeviceSpiImpl(bridgeSpi.getUID() + ":" + newDriverDevice.getId(),
							this.adapterInternalFacade, Constants.DeviceType.LIGHT, true, newDriverDevice, null);

					// The set's equality check on DeviceSpiImpl decides whether this light is
					// already known; only a new one is reported and stored. get never returns null
					// here because bridgeSpi comes from this map's keys.
					if (!this.bridgeToLights.get(bridgeSpi).contains(lightDeviceSpi)) {
						lightDeviceSpi.notifyHDMAdminSpi();

						for (DeviceSpiImpl childDevice : lightDeviceSpi.getChildDevices()) {
							childDevice.notifyHDMAdminSpi();
						}

						this.bridgeToLights.get(bridgeSpi).add(lightDeviceSpi);
					}
				}
			}

		}
	}

	private void handleEventDevicesRemoved(Event event) {
		PhilipsHueDevice.Type type = (PhilipsHueDevice.Type) event.getProperty("deviceType");
		@SuppressWarnings("unchecked")
		Set<String> driverDevicesIds = (Set<String>) event
				.getProperty("devicesIds");

		String bridgeMacAddr = (String) event.getProperty("bridgeMacAddress");

		LOGGER.info(MODULE + " devices removed]" + "type: {}, bridge: {}, driverDevicesIds: {}", type, bridgeMacAddr,
				driverDevicesIds.toString());

		// Removing a bridge also removes its groups and disposes the bridge SPI itself.
		for (String driverDeviceId : driverDevicesIds) {

			if (type == PhilipsHueDevice.Type.BRIDGE) {
				// The bridge is matched by MAC only; the BRIDGE lookup does not compare
				// driverDeviceId.
				DeviceSpiImpl deviceSpiImpl = findAdapterDeviceSpi(type, driverDeviceId, bridgeMacAddr);

				if (deviceSpiImpl != null) {

					// Lights and groups are removed from both maps before being reported, so later
					// lookups no longer return them; the bridge itself is reported and disposed
					// last.
					Set<DeviceSpiImpl> lightDeviceSpis = bridgeToLights.remove(deviceSpiImpl);
					if (lightDeviceSpis != null) {
						for (DeviceSpiImpl lightDeviceSpi : lightDeviceSpis) {
							removeDeviceSpi(lightDeviceSpi);
						}
					}

					Set<GroupDeviceSpi> groupDeviceSpis = bridgeToGroups.remove(deviceSpiImpl);
					if (groupDeviceSpis != null) {
						for (GroupDeviceSpi groupDeviceSpi : groupDeviceSpis) {
							removeDeviceSpi(groupDeviceSpi);
						}
					}
					homeDeviceAdminSpi.homeDeviceRemoved(deviceSpiImpl);
					deviceSpiImpl.dispose();
				}

			} else if (type == PhilipsHueDevice.Type.LIGHT) {
				// The light is matched by bridge MAC and driver light id, then found in the sets
				// by UID.
				DeviceSpiImpl deviceSpi = findAdapterDeviceSpi(type, driverDeviceId, bridgeMacAddr);

				if (deviceSpi != null) {

					for (java.util.Map.Entry<DeviceSpiImpl, Set<DeviceSpiImpl>> entry : bridgeToLights.entrySet()) {
						Set<DeviceSpiImpl> lightDeviceSpis = entry.getValue();
						Iterator<DeviceSpiImpl> iter = lightDeviceSpis.iterator();
						while (iter.hasNext()) {
							DeviceSpiImpl lightDeviceSpi = iter.next();

							if (lightDeviceSpi.getUID().equals(deviceSpi.getUID())) {
								// Removed through the iterator because the set is being iterated,
								// then reported.
								iter.remove();

								removeDeviceSpi(lightDeviceSpi);
								// Wakes a removeHomeDevice caller waiting on the lock for this
								// removal.
								lock.notify();
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reports the device SPI as removed, disposes it and then reports its child devices as removed.
	 */
	private void removeDeviceSpi(DeviceSpiImpl deviceSpi) {
		homeDeviceAdminSpi.homeDeviceRemoved(deviceSpi);
		deviceSpi.dispose();

		// Child SPIs are only reported as removed here; they are not disposed by this method.
		for (DeviceSpiImpl childDevice : deviceSpi.getChildDevices()) {
			homeDeviceAdminSpi.homeDeviceRemoved(childDevice);
		}
	}

	/**
	 * Expects "bridgeMacAddress" and "groupId". getGroup can throw PhilipsHueException, which
	 * handleEvent logs.
	 */
	private void handleEventGroupAdded(Event event) throws PhilipsHueException {
		String bridgeMacAddr = (String) event.getProperty("bridgeMacAddress");
		String groupId = (String) event.getProperty("groupId");

		LOGGER.info(MODULE + " Bridge: " + bridgeMacAddr + " Group is added id: " + groupId);

		PhilipsHueBridge b = this.philipsHueManager.getBridge(bridgeMacAddr);
		DeviceSpiImpl bridgeDeviceSpi = findBridgeSpi(bridgeMacAddr);
		if (bridgeDeviceSpi != null) {

			GroupDeviceSpi groupLightDeviceSpi = new GroupDeviceSpi(
					bridgeDeviceSpi.getUID() + ":Group:" + groupId, this.adapterInternalFacade,
					Constants.DeviceType.LIGHT, true, new GroupPhilipsHueLightImpl(b, groupId), null, b.getGroup(groupId));

			groupLightDeviceSpi.notifyHDMAdminSpi();

			for (DeviceSpiImpl childDevice : groupLightDeviceSpi.getChildDevices()) {
				childDevice.notifyHDMAdminSpi();
			}

			// The group set is created when the bridge has none yet.
			Set<GroupDeviceSpi> groupDevicesSPIPerBridge = this.bridgeToGroups.get(bridgeDeviceSpi);
			if (groupDevicesSPIPerBridge == null) {
				groupDevicesSPIPerBridge = new HashSet<GroupDeviceSpi>();
				this.bridgeToGroups.put(bridgeDeviceSpi, groupDevicesSPIPerBridge);
			}
			groupDevicesSPIPerBridge.add(groupLightDeviceSpi);

			// Notify bridge for added group
			bridgeDeviceSpi.propertyChanged("groups", null);

		} else {
			// Here the driver bridge object is logged, not the MAC.
			LOGGER.error("[PhilipsHueAdapter] Cannot find bridge spi for: " + b);
		}

	}

	private void handleEventGroupRemoved(Event event) {
		String bridgeMacAddr = (String) event.getProperty("bridgeMacAddress");
		String groupId = (String) event.getProperty("groupId");

		LOGGER.info(MODULE + " Bridge: " + bridgeMacAddr + " Group is removed id: " + groupId);

		DeviceSpiImpl bridgeDeviceSpi = findBridgeSpi(bridgeMacAddr);
		if (bridgeDeviceSpi != null) {
			DeviceSpiImpl targetSpiToRemove = null;
			Set<GroupDeviceSpi> groupDevicesSPIPerBridge = this.bridgeToGroups.get(bridgeDeviceSpi);
			if (groupDevicesSPIPerBridge != null) {
				for (DeviceSpiImpl dspi : groupDevicesSPIPerBridge) {

					// Groups are matched by the id of their GroupPhilipsHueLightImpl driver
					// device.
					if ((((GroupPhilipsHueLightImpl) dspi.getDriverDevice()).getId()).equals(groupId)) {
						targetSpiToRemove = dspi;
						removeDeviceSpi(targetSpiToRemove);
						break;
					}
				}
				
				if (targetSpiToRemove != null) {
					// Removal happens after the loop, because removing from a HashSet while
					// iterating it with for-each throws ConcurrentModificationException.
					groupDevicesSPIPerBridge.remove(targetSpiToRemove);
				}
			}

			// Notify bridge for removed group
			bridgeDeviceSpi.propertyChanged("groups", null);
			lock.notify();

		} else {
			LOGGER.error("[PhilipsHueAdapter] Cannot find bridge spi for: " + bridgeMacAddr);
		}

	}

	/**
	 * Expects "bridgeMacAddress", "groupId", "groupPropertyName" and "groupPropertyValue".
	 */
	private void handleEventGroupPropertyChanged(Event event) {

		String bridgeMacAddr = (String) event.getProperty("bridgeMacAddress");
		String groupId = (String) event.getProperty("groupId");
		String propName = (String) event.getProperty("groupPropertyName");

		Object propValue = event.getProperty("groupPropertyValue");

		LOGGER.info(MODULE + " Bridge: " + bridgeMacAddr + " Group " + groupId + " property changed" + " prop: "
				+ propName + " value: " + propValue);

		DeviceSpiImpl bridgeDeviceSpi = findBridgeSpi(bridgeMacAddr);
		if (bridgeDeviceSpi != null) {

			Set<GroupDeviceSpi> groupDevicesSPIPerBridge = this.bridgeToGroups.get(bridgeDeviceSpi);
			if (groupDevicesSPIPerBridge != null) {
				DeviceSpiImpl groupSpi = null;
				for (DeviceSpiImpl dspi : groupDevicesSPIPerBridge) {

					if ((((GroupPhilipsHueLightImpl) dspi.getDriverDevice()).getId()).equals(groupId)) {
						groupSpi = dspi;
						break;
					}
				}

				// Unknown group: nothing to notify
				if (groupSpi == null) {
					// An unknown group returns before the bridge's "groups" notification is sent.
					return;
				}

				// Only "name" and "lightIds" reach the group SPI; any other property name only
				// triggers the bridge notification below.
				if ("name".equals(propName)) {
					groupSpi.propertyChanged(propName, propValue);
				} else if ("lightIds".equals(propName)) {
					groupSpi.propertyChanged(propName, propValue);
				}

				// Notify bridge for changed group
				bridgeDeviceSpi.propertyChanged("groups", null);
			}
		} else {
			LOGGER.error("[PhilipsHueAdapter] Cannot find bridge spi for: " + bridgeMacAddr);
		}
	}

	/**
	 * Expects "deviceType", "deviceId", "bridgeMacAddress", "devicePropertyName" and
	 * "devicePropertyValue". Known devices get the change forwarded, and for lights the change
	 * goes on to their groups; for an unknown bridge, a "paired" change may create its SPIs.
	 */
	private void handleEventDevicePropertyChange(Event event) throws PhilipsHueException {
		PhilipsHueDevice.Type type = (PhilipsHueDevice.Type) event.getProperty("deviceType");
		String driverDeviceId = (String) event.getProperty("deviceId");

		String bridgeMacAddr = (String) event.getProperty("bridgeMacAddress");
		String propName = (String) event.getProperty("devicePropertyName");
		Object propValue = event.getProperty("devicePropertyValue");

		LOGGER.info(MODULE + " device property changed" + " driverDeviceId: {}, bridge: {}, propName: {}, propValue: {}",
				driverDeviceId, bridgeMacAddr, propName, propValue);
		DeviceSpiImpl deviceSpiImpl = findAdapterDeviceSpi(type, driverDeviceId, bridgeMacAddr);
		if (deviceSpiImpl != null) {
			boolean removed = false;

			// Matches only the value Boolean.FALSE together with a BRIDGE type.
			if ("paired".equals(propName) && Boolean.FALSE
					.equals(propValue) && type == PhilipsHueDevice.Type.BRIDGE) {

				// created bridge spi instances are based on 'paired' state of
				// the PhilipsHueBridge instances (see handleEventDevicesAdded)
				// therefore if the 'paired' state changes from true to false
				// the lights should be removed in order to be force to a new
				// creation in case the 'paired' state changes from false to
				// true.
				PhilipsHueBridge eventBridge = this.philipsHueManager.getBridge(bridgeMacAddr);

				// If the bridge still has a user, removal is skipped and paired=false is forwarded
				// below as an ordinary property change.
				if (eventBridge != null && eventBridge.getUser() == null) {
					// bridge is not paired

					Set<DeviceSpiImpl> lightDeviceSpis = bridgeToLights.remove(deviceSpiImpl);
					if (lightDeviceSpis != null) {
						for (DeviceSpiImpl lightDeviceSpi : lightDeviceSpis) {
							removeDeviceSpi(lightDeviceSpi);
						}
					}
					
					homeDeviceAdminSpi.homeDeviceRemoved(deviceSpiImpl);

					// Remove bridge's groups
					Set<GroupDeviceSpi> groupDeviceSpis = bridgeToGroups.remove(deviceSpiImpl);
					if (groupDeviceSpis != null) {
						for (GroupDeviceSpi groupDeviceSpi : groupDeviceSpis) {
							removeDeviceSpi(groupDeviceSpi);
						}
					}

					removed = true;
				}
			}

			if (!removed) {
				try {
					// A failure in the SPI is logged, so the groups still receive the update.
					deviceSpiImpl.propertyChanged(propName, propValue);
				} catch (Exception e) {
					LOGGER.error("Error while propagating state event to deviceSpi uid {}", deviceSpiImpl.getUID(), e);
				}
				
				// Also called for bridge and controller events, but findAdapterGroupDeviceSpi
				// returns an empty set for any type other than LIGHT.
				handleEventGroupPropChange(type, driverDeviceId, bridgeMacAddr, propName, propValue);
			}

		} else {
			// when bridge instance is changing state to paired create the bridge spi
			if ("paired".equals(propName)
					&& type == PhilipsHueDevice.Type.BRIDGE) {
				PhilipsHueBridge eventBridge = this.philipsHueManager.getBridge(bridgeMacAddr);

				if (eventBridge != null && eventBridge.isPaired() && eventBridge.getUser() != null) {
					addBridge(eventBridge);
				}
			}
		}
	}

	/**
	 * Each matching group gets its value from its own driver object through the getter, not the
	 * light's propValue. For example, a "brightness" change on light "3" of bridge M updates every
	 * group on M whose light ids contain "3" with that group's getBrightness(). Unlisted names and
	 * null getter results are dropped.
	 */
	private void handleEventGroupPropChange(PhilipsHueDevice.Type type, String driverDeviceId, String bridgeMacAddr,
			String propName, Object propValue) {

		Set<GroupDeviceSpi> groupDevices = findAdapterGroupDeviceSpi(type, driverDeviceId, bridgeMacAddr);
		for (GroupDeviceSpi groupDeviceSpi : groupDevices) {
			try {

				PhilipsHueLight philipsHueLight = (PhilipsHueLight) groupDeviceSpi.getDriverDevice();
				if (philipsHueLight != null) {

					Object newPropValue = null;
					// A null propName makes the String switch throw; the catch logs it once per
					// group.
					switch (propName) {
					
					case "brightness":
						newPropValue = philipsHueLight.getBrightness();
						break;
					case "colorTemperature":
						newPropValue = philipsHueLight.getColorTemperature();
						break;
					case "hsb":
						newPropValue = philipsHueLight.getHsb();
						break;
					case "lightAlert":
						newPropValue = philipsHueLight.getLightAlert();
						break;
					case "lightEffect":
						newPropValue = philipsHueLight.getLightEffect();
						break;
					case "state":
						newPropValue = philipsHueLight.getState();
						break;
					case "status":
						newPropValue = philipsHueLight.getStatus();
						break;
					}

					if (newPropValue != null) {
						groupDeviceSpi.propertyChanged(propName, newPropValue);
					}
				}
			} catch (Exception e) {
				LOGGER.error("Error while propagating state event to group deviceSpi uid {}", groupDeviceSpi.getUID(), e);
			}
		}

	}

	/**
	 * Returns null when the bridge is unknown, the light is missing, or the driver throws (the
	 * error is logged).
	 */
	private PhilipsHueDevice findDriverLight(String driverLightId, String bridgeMacAddr) {
		try {

			PhilipsHueBridge philipsHueBridge = this.philipsHueManager.getBridge(bridgeMacAddr);
			if (philipsHueBridge == null) {
				return null;
			}

			PhilipsHueLight light = philipsHueBridge.getLight(driverLightId);
			if (light != null) {
				return light;
			}

		} catch (Exception e) {
			LOGGER.error(MODULE + " Error while looking for Hue device in driver.", e);
		}

		return null;
	}

	/**
	 * Matching rules: BRIDGE_MANAGER compares the controller's driver id, BRIDGE compares MAC
	 * only, and LIGHT compares MAC and driver light id; other types return null. The lock is
	 * reentrant, so calls from handleEvent do not block.
	 */
	protected DeviceSpiImpl findAdapterDeviceSpi(PhilipsHueDevice.Type type, String driverDeviceId,
			String bridgeMacAddr) {
		synchronized (lock) {
			PhilipsHueBridge hueBridge;
			switch (type) {
			case BRIDGE_MANAGER:
				if (this.controllerDeviceSpi.getDriverDevice().getId().equals(driverDeviceId)) {
					return this.controllerDeviceSpi;
				}
				break;
			case BRIDGE:
				for (java.util.Map.Entry<DeviceSpiImpl, Set<DeviceSpiImpl>> entry : this.bridgeToLights.entrySet()) {
					DeviceSpiImpl bridgeDeviceSpi = entry.getKey();
					hueBridge = (PhilipsHueBridge) bridgeDeviceSpi.getDriverDevice();
					if (hueBridge.getMacAddress().equals(bridgeMacAddr)) {
						return bridgeDeviceSpi;
					}
				}
				break;
			case LIGHT:
				for (java.util.Map.Entry<DeviceSpiImpl, Set<DeviceSpiImpl>> entry : this.bridgeToLights.entrySet()) {
					for (DeviceSpiImpl light : entry.getValue()) {
						hueBridge = (PhilipsHueBridge) entry.getKey().getDriverDevice();
						// Evaluated inside the inner loop, so bridges without lights are never
						// compared.
						boolean isMacAddrEqual = bridgeMacAddr.equals(hueBridge.getMacAddress());
						boolean isLightIdEqual = light.getDriverDevice().getId().equals(driverDeviceId);

						if (isLightIdEqual && isMacAddrEqual) {
							return light;
						}
					}
				}
				break;
			default:
			}

			return null;
		}
	}

	/**
	 * Not synchronized itself; it is called from handleEvent, which already holds the lock.
	 */
	protected Set<GroupDeviceSpi> findAdapterGroupDeviceSpi(PhilipsHueDevice.Type type, String driverDeviceId,
			String bridgeMacAddr) {
		Set<GroupDeviceSpi> result = new HashSet<>();

		PhilipsHueBridge hueBridge;
		switch (type) {
		case LIGHT:
			for (java.util.Map.Entry<DeviceSpiImpl, Set<GroupDeviceSpi>> entry : this.bridgeToGroups.entrySet()) {
				hueBridge = (PhilipsHueBridge) entry.getKey().getDriverDevice();
				boolean isMacAddrEqual = bridgeMacAddr.equals(hueBridge.getMacAddress());
				if (isMacAddrEqual) {
					for (GroupDeviceSpi group : entry.getValue()) {
						// Membership comes from the light id list of the driver group object
						// stored with the SPI.
						if (group.getPhilipsHueGroup().getLightIds().contains(driverDeviceId)) {
							result.add(group);
						}
					}
				}
			}
			break;
		default:
		}

		return result;
	}

	/**
	 * Returns the bridge SPI only if the driver still reports the light on that bridge; driver
	 * errors are logged and yield null.
	 */
	private DeviceSpiImpl findAdapterParentBridgeSpi(String driverDeviceId, String bridgeMacAddr) {

		try {

			PhilipsHueBridge driverBridge = this.philipsHueManager.getBridge(bridgeMacAddr);
			if (driverBridge == null) {
				return null;
			}

			PhilipsHueLight driverLight = driverBridge.getLight(driverDeviceId);
			if (driverLight == null) {
				return null;
			}

			return findBridgeSpi(bridgeMacAddr);

		} catch (PhilipsHueException e) {
			LOGGER.error("Error while getting lights for bridge with MAC address " + bridgeMacAddr, e);
			return null;
		}
	}

	/**
	 * Scans bridgeToLights keys, which include every bridge stored by addBridge even without
	 * lights.
	 */
	private DeviceSpiImpl findBridgeSpi(String bridgeMacAddr) {
		PhilipsHueBridge hueBridge;
		for (DeviceSpiImpl bridgeDeviceSpi : this.bridgeToLights.keySet()) {

			hueBridge = (PhilipsHueBridge) bridgeDeviceSpi.getDriverDevice();
			if (bridgeMacAddr.equals(hueBridge.getMacAddress())) {
				return bridgeDeviceSpi;
			}
		}
		return null;
	}

	/**
	 * The flags pick which kinds to search. Order is the controller, then each bridge followed by
	 * its lights, then all groups; the first UID match wins.
	 */
	protected DeviceSpiImpl findAdapterSpi(String adapterDeviceUID, boolean controller, boolean bridges,
			boolean lights, boolean groups) {
		synchronized (lock) {

			if (controller && this.controllerDeviceSpi.getUID().equals(adapterDeviceUID)) {
				return this.controllerDeviceSpi;
			}

			for (java.util.Map.Entry<DeviceSpiImpl, Set<DeviceSpiImpl>> entry : this.bridgeToLights.entrySet()) {

				if (bridges) {
					DeviceSpiImpl bridgeAdapterDevice = entry.getKey();
					if (bridgeAdapterDevice.getUID().equals(adapterDeviceUID)) {
						return bridgeAdapterDevice;
					}
				}

				if (lights) {
					for (DeviceSpiImpl lightDeviceSpi : entry.getValue()) {
						if (lightDeviceSpi.getUID().equals(adapterDeviceUID)) {
							return lightDeviceSpi;
						}
					}
				}
				
			}

			if (groups) {
				for (java.util.Map.Entry<DeviceSpiImpl, Set<GroupDeviceSpi>> entry : this.bridgeToGroups.entrySet()) {

					for (DeviceSpiImpl group : entry.getValue()) {

						if (group.getUID().equals(adapterDeviceUID)) {
							return group;
						}

					}
				}
			}

			return null;
		}
	}

	/**
	 * Compares names across all bridges and may return several groups; returns an empty set when
	 * none match.
	 */
	protected Set<GroupDeviceSpi> findAdapterGroupSpisByName(String name) {
		Set<GroupDeviceSpi> result = new HashSet<GroupDeviceSpi>();
		synchronized (lock) {

			for (java.util.Map.Entry<DeviceSpiImpl, Set<GroupDeviceSpi>> entry : this.bridgeToGroups.entrySet()) {

				for (GroupDeviceSpi group : entry.getValue()) {
					if (name.equals(group.getName())) {
						result.add(group);
					}
				}
			}
		}
		return result;
	}

	protected HomeDeviceAdminSpi getHomeDeviceAdminSpi() {
		// Read under the lock so callers see the value stored by setHomeDeviceAdminSpi.
		synchronized (lock) {
			return homeDeviceAdminSpi;
		}
	}
}
