/*
 * Connects one Z-Wave controller to the home-device admin layer and keeps a device-to-SPI map
 * (`devsToSpis`) in step with the controller's network. The constructor wires the collaborators
 * and the poll queue, then `init()` does the rest. `init()` registers four event handlers through
 * `zwProvider`, adds the controller's SPI before all other devices, and creates the polling task.
 * Control, hail, message and configuration events reach the `handle*` methods through the inner
 * handler classes, each serialized on its own lock. Those methods add, remove, replace, refresh or
 * re-status SPIs. `stop()` and `removeAllDevices()` cancel `pollTask`, so they need `init()` to
 * have run first.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapterConfig;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DeviceClassDB;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveControllerHomeDeviceSpi;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveHomeDeviceSpi;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveHomeDeviceSpiBase;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.Activator;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.DBServiceAccess;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.persistence.DecayingPersistentStorage;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.PollingPriorityQueueImpl;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.polling.ZWNetPollingTask;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning.ZWaveProvider;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils.ZWaveHDMAdapterCommonUtils;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.zwave.ControllerNoACKIOException;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCManufacturerSpecific;
import com.zalnoren.mbs.services.zwave.commandclasses.CCWakeUp;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurator;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Class ZWaveNetwork, connects a ZWaveController to the HomeDeviceAdminSpi.
 */
@LogSource
public class ZWaveNetwork {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveNetwork.class);
	/**
	 * Source of the device list, node ids and house id. Every node-id lookup in this class goes
	 * through it before the map is consulted.
	 */
	public final ZWaveController controller;

	
	/**
	 * First element of the storage key array. The second element is the controller's house id, so
	 * each home network gets its own persistent map.
	 */
	public static final String DP_STORAGE_KEY = "ZWaveDeviceSpi.PersistentMap";
	public final DecayingPersistentStorage dpStorage;
	public final DeviceClassDB dcDB;
	public final HomeDeviceAdminSpi hdaSpi;

	
	/**
	 * Combined with the home id in `init()` to build the single event filter attached to all four
	 * handler registrations.
	 */
	public Long serviceId; // ID for the ZWaveController
	public ZWaveProvider zwProvider;

	
	/**
	 * Created in the constructor, so it exists before `init()`. Devices are offered only when
	 * non-sleeping or FLiRS, and both `stop()` and `removeAllDevices()` clear it.
	 */
	public PollingPriorityQueueImpl pollQueue;
	/**
	 * Assigned at the end of `init()`. `stop()` and `removeAllDevices()` dereference it without a
	 * null check, while `updateStatusIfNeeded` checks it for null first.
	 */
	public ZWNetPollingTask pollTask; // the actual task

	
	/**
	 * Set by `addController` and cleared by `removeDevice` (controller case) and `stop()`.
	 * `handleControlEvent` flags it as busy for the length of each non-mode control event.
	 */
	public ZWaveControllerHomeDeviceSpi controllerHDSpi;

	
	/**
	 * Assigned outside this class. `stop()` sets it to null, and `handleCfgEvent` adds the
	 * configuration code property only while it is non-null.
	 */
	public ZWaveDeviceConfigurator deviceConfigurator;

	
	/**
	 * Only read in the remove branch of `handleControlEvent`, to decide whether a locally reset
	 * device is also removed.
	 */
	private ZWaveProtocolAdapterConfig adapterConfig;
	
	/**
	 * `init()` and `isInitialized()` hold both `controlEventLock` and `hailEventLock`, always in
	 * that order. The handlers are registered while these are held, so any control or hail event
	 * that arrives during `init()` waits until the device map is built.
	 */
	private final Object controlEventLock = new Object();
	private final Object hailEventLock = new Object();
	private final Object msgEventLock = new Object();
	private final Object cfgEventLock = new Object();

	/** Stores the Control Events handler service */
	private ServiceRegistration<EventHandler> controlEventHandlerReg;
	/**
	 * Wildcard topic for the control handler. Mode-change topics under it are received but ignored
	 * by `handleControlEvent`.
	 */
	public static final String[] ZWAVE_CONTROL_EVENT_HANDLER_TOPICS = { "mbs/zwave/control/*" };

	/**
	 * The `%d` is filled with a node id by the static block below.
	 */
	public static final String ZWAVE_HAIL_EVENT_HANDLER_TOPICS_TEMPLATE = "mbs/zwave/net-v2/%d/0/130/*";
	public static final String[] ZWAVE_HAIL_EVENT_HANDLER_TOPICS = new String[238];
	static {
		for (int i = 0; i < ZWAVE_HAIL_EVENT_HANDLER_TOPICS.length; i++) {
			ZWAVE_HAIL_EVENT_HANDLER_TOPICS[i] = String.format(ZWAVE_HAIL_EVENT_HANDLER_TOPICS_TEMPLATE,
					new Object[] { i + 1 });

		}
	}

	private ServiceRegistration<EventHandler> hailEventHandlerReg;

	/**
	 * One wildcard covering every net-v2 topic for the unsolicited-message handler, which matches
	 * the hail pattern above as well.
	 */
	public final String[] ZWAVE_MSG_EVENT_HANDLER_TOPICS = { "mbs/zwave/net-v2/*" };
	private ServiceRegistration<EventHandler> msgEventHandlerReg;

	/**
	 * Registration of the configuration-result handler. Unlike the other three, its properties are
	 * built by hand in `init()`.
	 */
	private ServiceRegistration<EventHandler> cfgSvcReg;

	/**
	 * Connects a ZWave device to a ZWave device spi. Each device is added to this
	 * collection when it is added to the Controller and removed when it is removed
	 * from the Controller.
	 */
	private final Hashtable<ZWaveDevice, ZWaveHomeDeviceSpiBase> devsToSpis = new Hashtable<ZWaveDevice, ZWaveHomeDeviceSpiBase>(
			10, 0.9f);

	/**
	 * Read through `zwProvider` by `toRefreshOnNIF`. When it is not set, every NIF leads to a
	 * refresh.
	 */
	public static final String PROPERTY_IGNORE_NIF_FOR = "mbs.services.zwave.nif.ignore.for";
	

	/**
	 * When false, the awake branch marks a wake-up in progress and the wakeup-passed branch sends
	 * "no more info" and clears that mark.
	 */
	public static final String PROPERTY_HDM_ASYNC_UTIL_GO_TO_SLEEP = "hdm.async.utility.go.to.sleep";
	/**
	 * Read as a system property with `Integer.getInteger`, defaulting to 0. The value is handed to
	 * `Util.waitFor` before "wake up no more info" is sent.
	 */
	public static final String PROPERTY_WAKEUP_NO_MORE_INFO_AFTER = "mbs.zwave.wakeupNoMoreInfoAfter";
	/**
	 * Read as a system property with `Long.getLong`, defaulting to 1000, once per
	 * `HailEventHandler` instance.
	 */
	public static final String PROPERTY_ZWAVE_PROCESS_HAIL_DELAY = "mbs.services.zwave.hail.process.delay";
	
	/**
	 * Indexed by the status codes used below: 0 not initialized, 1 offline, 2 online, 3 failure, 4
	 * locked. Checks such as `status != 2` therefore mean "not online", and any status outside
	 * 0..4 would overflow a lookup here.
	 */
	public static final String[] STATUS_STRING = { "STATUS_NOT_INITIALIZED", "STATUS_OFFLINE", "STATUS_ONLINE",
			"STATUS_FAILURE", "STATUS_LOCKED" };
	/**
	 * Set to true at the start of `init()` while both event locks are held.
	 */
	private boolean initialized = false;

	/**
	 * Creates a new network instance. Next step for the ZWaveProtocolAdapter is to
	 * call init() for the new ZWaveNetwork.
	 */
	
	public ZWaveNetwork(ZWaveController zwCtrl, HomeDeviceAdminSpi hdaSpi, ZWaveProvider zwProvider,
			DeviceClassDB dcDB, Long serviceId, ZWaveProtocolAdapterConfig adapterCfg, DBServiceAccess dbAccess) {
		// The constructor only stores collaborators and builds storage and the queue. No handler
		// is registered until `init()`.
		this.controller = zwCtrl;
		this.hdaSpi = hdaSpi;

		this.serviceId = serviceId;
		this.zwProvider = zwProvider;
		this.dcDB = dcDB;
		
		// The house id is joined to an empty string to form the second key part. For example,
		// house id 5 gives the key pair `{DP_STORAGE_KEY, "5"}`.
		this.dpStorage = new DecayingPersistentStorage(new String[] { DP_STORAGE_KEY, zwCtrl.getHouseId() + "" }, dbAccess);
		pollQueue = new PollingPriorityQueueImpl();
		this.adapterConfig = adapterCfg;
	}


	
	/**
	 * Delegates to the controller on every call and is not cached.
	 */
	public int getHomeID() {
		return controller.getHouseId();
	}

	
	public PollingPriorityQueueImpl getPollQueue() {
		return this.pollQueue;
	}
	
	/**
	 * Returns whether init() has already been called for this network.
	 */
	public boolean isInitialized() {
		// Uses the same two locks in the same order as `init()`, so a caller blocks until a
		// running `init()` finishes.
		synchronized (controlEventLock) {
			synchronized (hailEventLock) {
				return this.initialized;
			}
		}
	}

	/**
	 * Initialize the ZWave network. - register different kinds of listeners:
	 * <ul>
	 * <li>ControlEventHandler listens for add/remove/... device-related control
	 * events</li>
	 * <li>HailEventHandler listens for hail messages received from the
	 * controller</li>
	 * <li>MsgEventHandler listens for messages received from the controller</li>
	 * <li>DevConfigHandler listens for device configuration results</li>
	 * </ul>
	 * - create a ZWaveDeviceSpi for each current ZWaveDevice <br>
	 * - add it in the collection that holds ZWaveDevice - ZWaveDeviceSpi pairs
	 */
	public void init() throws Exception {

		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 187, 10, "Will Init", new Object[0]);
		
		// Control lock first, hail lock second, matching `isInitialized`.
		synchronized (controlEventLock) {
			synchronized (hailEventLock) {
				// Set before any registration, so `isInitialized()` reports true even if a later
				// step throws.
				this.initialized = true;
				// One filter serves all four registrations, scoping every handler to this service
				// id and home id.
				String filter = ZWaveHDMAdapterCommonUtils.getDefaultControllerListenerFilter(serviceId, getHomeID());
				Dictionary<String, Object> props = ZWaveHDMAdapterCommonUtils
						.getDefaultEventHandlerProperties(filter, ZWAVE_CONTROL_EVENT_HANDLER_TOPICS);
				
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 197, 10, "Registering control listener", new Object[0]);
				
				// Each registration is kept so `stop()` can unregister it; a null registration is
				// skipped there.
				controlEventHandlerReg = zwProvider.registerService(
						EventHandler.class, new ControlEventHandler(), props);

				
				// register hail handler
				props = ZWaveHDMAdapterCommonUtils.getDefaultEventHandlerProperties(filter,
						ZWAVE_HAIL_EVENT_HANDLER_TOPICS);
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 205, 10, "Registering hail listener", new Object[0]);
				hailEventHandlerReg = zwProvider.registerService(
						EventHandler.class, new HailEventHandler(), props);

				// register unsolicited message handler
				props = ZWaveHDMAdapterCommonUtils.getDefaultEventHandlerProperties(filter,
						ZWAVE_MSG_EVENT_HANDLER_TOPICS);
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 213, 10, "Registering unsolicited msg listener", new Object[0]);
				msgEventHandlerReg = zwProvider.registerService(
						EventHandler.class, new MsgEventHandler(), props);

				// register config event handler
				props = new Hashtable<String, Object>();
				props.put(EventConstants.EVENT_FILTER, filter);
				props.put(EventConstants.EVENT_TOPIC,
						new String[] { "mbs/zwave/device/configuration/result/*" });
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 223, 10, "Registering configuration event listener", new Object[0]);
				cfgSvcReg = zwProvider.registerService(
						EventHandler.class, new DevConfigHandler(), props);

				// create the devices map
				ZWaveDevice[] devices = null;
				// If `getDevices()` throws `IOException`, the error is logged and `devices` stays
				// null. `init()` then still finishes and creates the polling task with an empty
				// map.
				try {
					devices = controller.getDevices();
				} catch (IOException e) {
					logger.trace_error_new("ZWaveNetwork.java", 233, 10, e, "Error getting Z-Wave devices.", new Object[0]);
				}

				if (devices != null) {
					if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 237, 10, "Found %d devices." , new Object[]{devices.length});
					// First pass: the node whose id equals the controller's own id is added
					// through `addController`, so `controllerHDSpi` exists before any ordinary
					// device SPI is built. `ignore` keeps that index for the second pass; if no
					// node matches, it stays -1 and every device goes through `addDevice`.
					int cId = controller.getNodeId();
					int ignore = -1;
					controllerHDSpi = null;
					for (int i = 0; i < devices.length; i++) {
						if (devices[i].getNodeID() == cId) {
							if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 245, 10, "new ZWaveControllerDeviceSpi, cntrlNodeId: %d ", new Object[]{cId});
							addController(devices[i]);
							ignore = i;
						}
					}
					for (int i = 0; i < devices.length; i++) {
						if (i != ignore) {
							try {
								// `inInit` is true here. Each failure is caught per device, so one
								// bad node, for example id 7 throwing, is logged and nodes 8
								// onward are still added.
								addDevice(devices[i], true);
							} catch (Throwable t) {
								logger.trace_error_new("ZWaveNetwork.java", 257, 10, t, "problem in addDevice: %d" , new Object[]{devices[i].getNodeID()});
								if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 258, 10, t, "problem in addDevice: %d" , new Object[]{devices[i].getNodeID()});

							}
						}
					}
				}

				// start the polling task
				pollTask = new ZWNetPollingTask(this);
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 266, 10, "init successful", new Object[0]);
			}
		}
	}

	/**
	 * Stops the ZWaveNetwork.
	 */
	public void stop(boolean doNotifyHdaSpi) {
		// Handlers are unregistered first so no new events arrive while polling is cancelled and
		// the SPIs are disposed.
		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 274, 18, "stopping ZWNet", new Object[0]);

		if (hailEventHandlerReg != null) {
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 277, 18, "UNRegistering hail listener", new Object[0]);
			hailEventHandlerReg.unregister();
			hailEventHandlerReg = null;
		}

		if (controlEventHandlerReg != null) {
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 283, 18, "UNRegistering control listener", new Object[0]);
			controlEventHandlerReg.unregister();
			controlEventHandlerReg = null;
		}

		if (msgEventHandlerReg != null) {
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 289, 18, "UNRegistering control listener", new Object[0]);
			msgEventHandlerReg.unregister();
			msgEventHandlerReg = null;
		}

		if (cfgSvcReg != null) {
			cfgSvcReg.unregister();
			cfgSvcReg = null;
		}

		this.deviceConfigurator = null;

		// `pollTask` comes from `init()`. The queue is emptied after the task is cancelled, so no
		// further poll picks a device from it.
		pollTask.task.cancel();
		pollQueue.clear();

		
		// Iterates the Hashtable's live enumeration. Nothing adds or removes entries inside the
		// loop, and the map is cleared only afterwards.
		Enumeration<ZWaveHomeDeviceSpiBase> devEnum = devsToSpis.elements();
		while (devEnum.hasMoreElements()) {

			ZWaveHomeDeviceSpiBase dev = devEnum.nextElement();

			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 307, 18, "Should notify HDM for setting status to Offline == %b" , new Object[]{doNotifyHdaSpi});
			// With notification on, each device is first reported offline with error 2002 and then
			// invalidated, before it is disposed.
			if (doNotifyHdaSpi) {
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 309, 18, "Setting device status to OFFLINE with error DEVICE_NOT_ACCESSIBLE for device %s" , new Object[]{ dev.getUID() });

				// status 1 = offline, error 2002 = device not accessible
				hdaSpi.homeDeviceStatusChanged(dev, 1,
						new HomeDeviceError(2002), false);
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 314, 18, "Invalidating device %s" , new Object[]{ dev.getUID() });
				hdaSpi.invalidateHomeDevice(dev);
				
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 316, 18, "Successfully invalidated device %s" , new Object[]{ dev.getUID() });
			}
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 319, 18, "Disposing device %s", new Object[]{ dev.getUID() });
			
			
			// Both type checks are tested independently, and each matching SPI gets `dispose` with
			// the same notify flag.
			if (dev instanceof ZWaveHomeDeviceSpi) {
				ZWaveHomeDeviceSpi d = (ZWaveHomeDeviceSpi) dev;
				d.dispose(doNotifyHdaSpi);
			}
			if (dev instanceof ZWaveControllerHomeDeviceSpi) {
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 326, 18, "The device is ZWaveControllerDeviceSpi", new Object[0]);

				ZWaveControllerHomeDeviceSpi controllerSpi = (ZWaveControllerHomeDeviceSpi) dev;
				controllerSpi.dispose(doNotifyHdaSpi);
			}
		}

		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 331, 18, "Clearing all device Spis cache...", new Object[0]);
		// Cleared only after every SPI has been disposed, so the enumeration above sees the full
		// set.
		devsToSpis.clear();

		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 333, 18, "Clearing ZWaveControllerDeviceSpi...", new Object[0]);
		controllerHDSpi = null;

	}

	
	/**
	 * Creates the controller SPI, invalidates it and then reports it as added to the admin SPI, in
	 * that order. Only then is it stored in the map. The controller is never offered to the poll
	 * queue.
	 */
	private void addController(ZWaveDevice zwDev) throws Exception {
		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 340, 1, "Added controller device: %d", new Object[]{ zwDev.getNodeID()});
		controllerHDSpi = new ZWaveControllerHomeDeviceSpi(zwDev, hdaSpi, dcDB, this);
		hdaSpi.invalidateHomeDevice(controllerHDSpi);
		hdaSpi.homeDeviceAdded(controllerHDSpi);
		devsToSpis.put(zwDev, controllerHDSpi);
	}

	
	/**
	 * A device already in the map is only logged, so duplicate add events are harmless. The
	 * controller's node id is routed to `addController`; any other node gets a new SPI, is stored,
	 * and is offered for polling.
	 */
	private void addDevice(ZWaveDevice zwDev, boolean inInit) throws Exception {
		if (devsToSpis.get(zwDev) == null) {
			if (zwDev.getNodeID() == controller.getNodeId()) {
				addController(zwDev);
			} else {
				ZWaveHomeDeviceSpi zwDeviceSpi = new ZWaveHomeDeviceSpi(zwDev, hdaSpi, dcDB, this, inInit);
				devsToSpis.put(zwDev, zwDeviceSpi);
				
				
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 370, 2, "Added device: %d", new Object[]{ zwDev.getNodeID()});
				offerToPollQueue(zwDev);
			}
		} else {
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 375, 2, "Device ALREADY Added: %d", new Object[]{ zwDev.getNodeID()});
		}
	}

	
	/**
	 * Removing from the map first makes a second remove of the same device a no-op. The admin SPI
	 * is told of the removal before disposal.
	 */
	public void removeDevice(ZWaveDevice zwDev) {
		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 382, 16, "Remove device: %d", new Object[]{ zwDev.getNodeID()});
		
		ZWaveHomeDeviceSpiBase hdSpi = devsToSpis.remove(zwDev);
		if (hdSpi != null) {
			
			hdaSpi.homeDeviceRemoved(hdSpi);
			
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 386, 16, "Called HDA.homeDeviceRemoved() for HD Spi : %s", new Object[]{ hdSpi });
			// An ordinary SPI is disposed with `true` and leaves the poll queue under the same
			// condition `offerToPollQueue` used to admit it. The controller SPI is disposed with
			// `false`, and `controllerHDSpi` is cleared.
			if (!hdSpi.isControllerHomeDeviceSpi()) {
				
				hdSpi.dispose(true);
				if(!zwDev.isSleepingDevice() || zwDev.isFliRS()){
					pollQueue.remove(zwDev.getNodeID());
				}
			} else {
				hdSpi.dispose(false);
				controllerHDSpi = null;
			}
		}
	}

	
	/**
	 * Refuses the controller's node id. For other nodes, nothing happens unless the old device has
	 * an SPI in the map.
	 */
	private void replaceDevice(ZWaveDevice replaced) {
		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 403, 17, "Replace device : " + replaced.getNodeID(), new Object[0]);
		if (replaced.getNodeID() == this.controller.getNodeId()) {
			logger.trace_warning_new("ZWaveNetwork.java", 406, 17, "The controller cannot be replaced!", new Object[0]);
		} else {
			
			ZWaveHomeDeviceSpiBase hdSpi = devsToSpis.remove(replaced);
			if (hdSpi != null) {
				if (!hdSpi.isControllerHomeDeviceSpi()) {
					hdSpi.dispose(true);
					if(!replaced.isSleepingDevice() || replaced.isFliRS()){
						pollQueue.remove(replaced.getNodeID());
					}
				}
				
				// The old SPI is invalidated rather than reported removed, and a fresh SPI is then
				// built for the same node id.
				hdaSpi.invalidateHomeDevice(hdSpi);

				
				// The replacement device object is fetched from the controller by the old node id
				// and becomes the new map key. Its SPI is built with `inInit` set to false.
				ZWaveDevice replacement = controller.getDevice(replaced.getNodeID());
				ZWaveHomeDeviceSpi zwDeviceSpi = new ZWaveHomeDeviceSpi(replacement, hdaSpi, dcDB, this, false);
				
				devsToSpis.put(replacement, zwDeviceSpi);
				
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 432, 17, "Replaced device : " + replacement.getNodeID(), new Object[0]);
				offerToPollQueue(replacement);
			}
		}
	}

	/**
	 * Offers a device to the polling queue.
	 * 
	 * @param zwDev
	 */
	
	private void offerToPollQueue(ZWaveDevice zwDev) {

		// only non-sleeping devices and FLiRS are polled
		boolean successCond = !zwDev.isSleepingDevice() || zwDev.isFliRS();
		
		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 444, 12, "POLLING device successCond = %b", new Object[]{  successCond });

		// Example: a mains-powered node is offered; a sleeping node is skipped unless it is FLiRS,
		// in which case it is offered.
		if (successCond) {
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 446, 12, "Offering to poll queue device with node ID %d" , new Object[]{ zwDev.getNodeID()});
			pollQueue.offer(zwDev);
		}
	}

	/**
	 * Removes all devices from the network.
	 */
	public void removeAllDevices() {
		// Cancels polling before disposal, like `stop()`, and likewise needs `init()` to have run.
		// Each SPI is disposed with `false` before the admin SPI is told it was removed. The event
		// handlers stay registered.
		pollTask.task.cancel();
		pollQueue.clear();

		Enumeration<ZWaveHomeDeviceSpiBase> devices = devsToSpis.elements();
		while (devices.hasMoreElements()) {
			ZWaveHomeDeviceSpiBase hdSpi = devices.nextElement();

			hdSpi.dispose(false);
			hdaSpi.homeDeviceRemoved(hdSpi);
		}
		devsToSpis.clear();
	}

	/**
	 * Registers a ZWaveDevice with its device spi in the ZWaveNetwork and reports
	 * its status to the HomeDeviceAdminSpi asynchronously.
	 * 
	 * @param devSpi
	 * @param dev
	 * @param status
	 */
	public void registerDeviceInZWaveNetwork(final ZWaveHomeDeviceSpiBase devSpi, ZWaveDevice dev, final int status) {
		
		// The map entry is added at once, while the status report runs on a pool thread, so the
		// caller does not wait on the admin SPI. Any `Throwable` is logged only at debug level.
		try {
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 473, 14, "Start HDM registering of node: %d"
					+", devSpi: %s" , new Object[]{   dev.getNodeID(), devSpi});
			// add new device to the map
			devsToSpis.put(dev, devSpi);

			Runnable r = new Runnable() {

				@Override
				public void run() {
					// `getError()` is read when the thread runs, so it reflects the SPI at that
					// time, not at registration.
					hdaSpi.homeDeviceStatusChanged(devSpi, status, devSpi.getError(), true);
				}
			};

			Activator.threads.execute(r, "[ZWave HDM Adapter] - Status change thread");

			// `status` indexes `STATUS_STRING` only when logging is enabled. An out-of-range value
			// then throws after the map entry and the thread submission are already done, and that
			// exception lands in the catch below.
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 489, 14, "Finished HDM registering of node: %d, with status: %s, devSpi: %s" , new Object[]{   dev.getNodeID(), STATUS_STRING[status], devSpi});
		} catch (Throwable e) {
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 491, 14, e, "ERROR", new Object[0]);
		}

	}

	
	public ZWaveHomeDeviceSpiBase getZWaveDeviceSpi(int nodeId) {

		// Returns null when the controller does not know the node id or the map has no SPI for
		// that device.
		ZWaveDevice device = controller.getDevice(nodeId);

		ZWaveHomeDeviceSpiBase zwDevSpi = null;
		if (device != null && devsToSpis != null) {
			zwDevSpi = devsToSpis.get(device);
		}

		return zwDevSpi;
	}

	/**
	 * Checks whether a NIF should trigger a refresh for that device. Devices whose
	 * manufacturer_productType_product id (for example 0026_4944_5012) is listed in
	 * the PROPERTY_IGNORE_NIF_FOR property are not refreshed; if the property is not
	 * set, all devices are refreshed.
	 * 
	 * @param dev
	 * @return the boolean
	 */
	private final boolean toRefreshOnNIF(ZWaveDevice dev) {
		// Returns true, meaning refresh, whenever the Manufacturer Specific class is absent, it
		// has no cached report, or the property is unset.
		CCManufacturerSpecific ms = (CCManufacturerSpecific) dev.getZWaveCommandClass(CCManufacturerSpecific.COMMAND_CLASS_MANUFACTURER_SPECIFIC, 0);
		if (ms != null) {
			CCManufacturerSpecific.ManufacturerSpecificReport mi = ms.getCachedManufacturerSpecificInfo();
			if (mi != null) {
				String ignoreNifFor = zwProvider.getPropertyAsString(PROPERTY_IGNORE_NIF_FOR, null);
				if (ignoreNifFor != null) {
					String devId = ZWaveHDMAdapterCommonUtils.toFixedLen4HEXString(mi.manufacturerId) + "_"
							+ ZWaveHDMAdapterCommonUtils.toFixedLen4HEXString(mi.productTypeId) + "_"
							+ ZWaveHDMAdapterCommonUtils.toFixedLen4HEXString(mi.productId);
					// This is a plain substring search over the whole property value. For example,
					// "0026_4944_5012,0086_0002_0064" contains "0026_4944_5012", so that device is
					// not refreshed.
					return ignoreNifFor.indexOf(devId) == -1;
				}
			}
		}

		return true;
	}

	/**
	 * Refreshes the device spi after a NIF or a hail. After a NIF, waits briefly
	 * for a secure child device to report first.
	 * 
	 * @param spi
	 * @param isNIF
	 */
	private final void refreshOnNifOrHail(ZWaveHomeDeviceSpiBase spi, boolean isNIF) {
		if (spi != null) {
			
			// The 500 ms pause happens only for a NIF on an SPI with a secure child. It runs on
			// the calling thread, which for control events holds `controlEventLock`. If
			// interrupted, the pause is logged and the refresh still goes ahead.
			if(spi.secureChildDev != null && isNIF){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 542, 13, "Failed to wait for secure device child to report after NIF.", new Object[0]);
				}
			}
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 545, 13, "will invoke refresh for spi: %s" , new Object[]{ spi});
			spi.refresh();
		}
	}

	
	

	/**
	 * Method that handles an event from the ControlEventHandler.
	 * 
	 * @param evt
	 */
	public void handleControlEvent(Event evt) {
		// Runs under `controlEventLock`. Mode topics return without setting the controller's
		// in-progress flag. Every other topic is dispatched inside try/finally, and any
		// `Throwable` is logged so the handler always returns.
		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 553, 7, "handle: %s", new Object[]{   evt});

		String topic = evt.getTopic();

		if (topic.startsWith("mbs/zwave/control/mode/")) {
			// mode change events are not handled here

		} else {

			try {
				if (controllerHDSpi != null) {
					// A controller removal inside the try can null `controllerHDSpi`, which is why
					// the finally block checks for null again.
					controllerHDSpi.setControlEventInProgress(true);
				}
				ZWaveDevice dev = (ZWaveDevice) evt.getProperty("mbs.zwave.device");
				Boolean inInitProperty = (Boolean) evt.getProperty("mbs.zwave.in.init");
				// A missing in-init property counts as false.
				boolean inInit = inInitProperty != null && inInitProperty.booleanValue();

				if (topic.equals("mbs/zwave/control/add")) {
					if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 567, 7, "Add device: %d" , new Object[]{ dev.getNodeID()});
					addDevice(dev, inInit);
				} else if (topic.equals("mbs/zwave/control/replace")) {
					if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 571, 7, "Replace device: " + dev.getNodeID(), new Object[0]);
					replaceDevice(dev);

				} else if (topic.equals("mbs/zwave/control/remove")) {
					String cause = (String) evt.getProperty("mbs.zwave.remove.device.cause");
					// The cause is compared exactly. Only "Device Reset Locally" counts as a local
					// reset.
					boolean isDeviceReset = cause != null && cause.equals("Device Reset Locally");
					if (isDeviceReset) {
						if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 578, 7, "[TOPIC_REMOVE] Set to Offline+Error a Reset Locally Device, nodeId: %d", new Object[]{ dev.getNodeID()});
						ZWaveHomeDeviceSpiBase zwDevSpi = devsToSpis.get(dev);
						zwDevSpi.deviceResetLocally();
					}

					// With no cause, the device is removed. With a local reset, it is removed only
					// if `doRemoveAfterResetDeviceLocally` is set; otherwise it stays in the map
					// after `deviceResetLocally()`. Any other cause leaves the device untouched.
					if (cause == null || (isDeviceReset && adapterConfig.doRemoveAfterResetDeviceLocally)) {
						if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 583, 7, "[TOPIC_REMOVE] Remove device: " + dev.getNodeID(), new Object[0]);
						removeDevice(dev);
					}

				} else if (topic.startsWith("mbs/zwave/control/classinfo/")) {
					
					if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 587, 7, "Class-Info become known for device: %d", new Object[]{ dev.getNodeID()});
					// A failed initialization is retried first. If the UID recomputed from the
					// device and its secure flag differs from the stored one, the device is
					// removed and added again so the admin SPI sees the new identity.
					ZWaveHomeDeviceSpiBase zwDevSpi = devsToSpis.get(dev);
					if (zwDevSpi != null) {
						if (zwDevSpi.hasInitializationFailed) {
							zwDevSpi.reinitializeHomeDevice();
						}
						String uuid = zwDevSpi.getUID();
						if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 597, 7, "Class-Info for device uuid: %s" , new Object[]{ uuid});
						if (!uuid.equals(ZWaveHomeDeviceSpiBase.getUID(dev, this, zwDevSpi.isSecure))) {
							removeDevice(dev);
							addDevice(dev, inInit);
						}
					}

				} else if (topic.startsWith("mbs/zwave/control/awake/")) {
					if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 607, 7, "Awake sleeping device: %d" , new Object[]{ dev.getNodeID()});
					ZWaveHomeDeviceSpiBase zwDevSpi = devsToSpis.get(dev);
					if (zwDevSpi != null) {
						// Devices without an SPI are ignored. The in-progress mark set here is
						// cleared in the wakeup-passed branch.
						if (!zwProvider.getPropertyAsBoolean(PROPERTY_HDM_ASYNC_UTIL_GO_TO_SLEEP)) {
							zwDevSpi.setWakeUpStillInProgress(true);
						}
						zwDevSpi.handleWakeUp();
					}
				} else if (topic.startsWith("mbs/zwave/control/nif/")) {
					if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 616, 7, "Received NIF frame for device: %d" , new Object[]{ dev.getNodeID()});

					ZWaveHomeDeviceSpiBase zwDevSpi = devsToSpis.get(dev);
					if (zwDevSpi != null) {
						boolean refreshOnNIF = false;
						// A sleeping, non-FLiRS node only has its status re-read when it is not
						// online (status 2), and it is never refreshed on a NIF.
						if (dev.isSleepingDevice() && !dev.isFliRS()) {
							
							if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 636, 7, "devStatus BEFORE: " + zwDevSpi.status, new Object[0]);
							if (zwDevSpi != null && zwDevSpi.status != 2) {
								zwDevSpi.getStatus();
							}
							if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 640, 7, "devStatus AFTER: " + zwDevSpi.status, new Object[0]);
						} else {
							
							// For polled nodes, polling info is reset when the node is offline (1)
							// or online with an error. Setup is rerun whenever the node is not
							// online, and a refresh follows unless the NIF-ignore property lists
							// it.
							if (zwDevSpi.status == 1
									|| (zwDevSpi.status == 2 && zwDevSpi.getError() != null)) {
								pollQueue.resetDevicePollingInfo(dev.getNodeID());
							}
							if (zwDevSpi.status != 2) {
								zwDevSpi.setupHomeDevice(true);
							}

							refreshOnNIF = toRefreshOnNIF(dev);
							if (refreshOnNIF) {
								if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 629, 7, "after received NIF frame HomeDeviceAdmin WILL invoke refresh for: %s" , new Object[]{ zwDevSpi});
								refreshOnNifOrHail(zwDevSpi, true);
							} else if (logger.enabled) {
								logger.trace_debug_new("ZWaveNetwork.java", 633, 7, "after received NIF frame HomeDeviceAdmin WONT invoke refresh for: %s" , new Object[]{ zwDevSpi});
							}
						}
					}
				} else if (topic.startsWith("mbs/zwave/control/wakeup/device/passed")) {
					// If "hdm.async.utility.go.to.sleep" is not set, the wake_up_no_more_info is sent here (sync utility).
					if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 644, 7, "Received for device: %d, event: %s" , new Object[]{ dev.getNodeID()  , evt});
					if (dev != null) {
						ZWaveHomeDeviceSpiBase zwDevSpi = devsToSpis.get(dev);
						if (zwDevSpi != null) {
							if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 648, 7, "devStatus BEFORE: %d" , new Object[]{ zwDevSpi.status});
							// As in the NIF branch, status is re-read only when the device is not
							// online.
							if (zwDevSpi.status != 2) {
								zwDevSpi.getStatus();
							}
							if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 653, 7, "devStatus AFTER: %d" , new Object[]{ zwDevSpi.status});
							if (!zwProvider.getPropertyAsBoolean(PROPERTY_HDM_ASYNC_UTIL_GO_TO_SLEEP)) {
								// 132 = Wake Up command class
								CCWakeUp ccWakeUp = (CCWakeUp) dev.getZWaveCommandClass(132, 0);
								// Example: with the property unset, `time` is 0 and that value is
								// passed to `Util.waitFor` with a step of 100.
								int time = Integer.getInteger(PROPERTY_WAKEUP_NO_MORE_INFO_AFTER, 0);
								Util.waitFor(time, 100L);
								if (ccWakeUp != null) {
									try {
										if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 664, 7, "Awake passed, will send wake up no more info", new Object[0]);
										ccWakeUp.sendWakeUpNoMoreInfo();
									} catch (IOException e) {
										logger.trace_warning_new("ZWaveNetwork.java", 667, 7, "sending wake up no more info failed", new Object[]{ e });
									}
								}
								// The in-progress mark is cleared even when the Wake Up class is
								// absent or sending fails.
								zwDevSpi.setWakeUpStillInProgress(false);
							}
						} else {
							logger.trace_warning_new("ZWaveNetwork.java", 673, 7, "Received wake up event for device without SPI. Ignored!", new Object[0]);
						}
					}
				} else if (topic.startsWith("mbs/zwave/control/controller/info/changed")) {
					if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 677, 7, "Controller_Info_Changed received event. HomeDeviceAdmin will refresh controller, zwCtrlSpi: %s"
							, new Object[]{ controllerHDSpi });
					if (controllerHDSpi != null) {
						// Requests a controller refresh from the admin SPI with both extra
						// arguments null; this does nothing when no controller SPI exists.
						hdaSpi.homeDeviceRefresh(controllerHDSpi, null, null);
					}
				}

			} catch (Throwable t) {
				logger.trace_error_new("ZWaveNetwork.java", 685, 7, t, "An exception was thrown while event is being handled", new Object[0]);
			} finally {
				if (controllerHDSpi != null) {
					controllerHDSpi.setControlEventInProgress(false);
				}
			}

		}
	}

	/**
	 * Method that handles an event from the HailEventHandler.
	 * 
	 * @param evt
	 */
	public void handleHailEvent(Event evt) {
		// Runs on a pool thread under `hailEventLock` after the configured delay. The source node
		// is mapped to its SPI and refreshed without the NIF wait, and an unknown node yields
		// null, so nothing happens.
		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 697, 8, "Hail event received: %s" , new Object[]{ evt});
		ZWaveMessage msg = (ZWaveMessage) evt
				.getProperty("mbs.zwave.message");

		ZWaveHomeDeviceSpiBase spi = getZWaveDeviceSpi(msg.getSourceNodeId());

		refreshOnNifOrHail(spi, false);
	}

	/**
	 * Method that handles an event from the MsgEventHandler.
	 * 
	 * @param evt
	 */
	public void handleMsgEvent(Event evt) {
		// Any message from a node with an SPI is passed to `updateStatusIfNeeded` with no
		// exception, counting as proof that the node answered.
		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 708, 9, "Msg event received: %s" , new Object[]{ evt });
		ZWaveMessage msg = (ZWaveMessage) evt
				.getProperty("mbs.zwave.message");

		ZWaveHomeDeviceSpiBase spi = getZWaveDeviceSpi(msg.getSourceNodeId());

		if (spi != null) {
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 713, 9, "will update status for spi: %s" , new Object[]{ spi });
			updateStatusIfNeeded(null, spi.dev);
		}

	}

	/**
	 * Method that handles an event from the DevConfigHandler.
	 * 
	 * @param evt
	 */
	public void handleCfgEvent(Event evt) {
		// Events without a node id, for unknown nodes, or with no SPI are dropped. The SPI is cast
		// to `ZWaveHomeDeviceSpi`.
		if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 722, 6, "Msg configuration event received: %s" , new Object[]{evt});

		Integer nodeId = (Integer) evt.getProperty("mbs.zwave.device.configuration.nodeid");
		if (nodeId != null) {
			int nid = nodeId.intValue();
			ZWaveDevice dev = controller.getDevice(nid);
			if (dev != null) {
				ZWaveHomeDeviceSpi spi = (ZWaveHomeDeviceSpi) devsToSpis.get(dev);
				if (spi != null) {
					Map props = spi.getProperties();
					String topic = evt.getTopic();
					// The property value is the string "true" only for the success topic; every
					// other result topic under the wildcard gives "false".
					props.put("zwave.device.configured",
							String.valueOf("mbs/zwave/device/configuration/result/success".equals(topic)));

					if (this.deviceConfigurator != null) {
						props.put("zwave.device.configured.code",
								String.valueOf(deviceConfigurator.getDeviceConfigurationState(nid)));
					}
					// The map returned by `getProperties()` is changed in place and then passed
					// back to the admin SPI.
					hdaSpi.homeDevicePropertiesChanged(spi, props);
				}
			}
		}
	}

	/**
	 * Acts only while `pollTask` exists and its `pollStarted` flag is false, and only for nodes
	 * with an SPI.
	 */
	public void updateStatusIfNeeded(IOException ioe, ZWaveDevice dev) {
		if (pollTask != null && !pollTask.pollStarted) {
			ZWaveHomeDeviceSpiBase spi = getZWaveDeviceSpi(dev.getNodeID());
			if (spi  != null) {
				// With an exception, only non-sleeping nodes are considered. A `NoACKIOException`
				// on an online node with no error calls `setDeviceStatus(2, true)`.
				if (ioe != null) {
					if (!dev.isSleepingDevice()) {
						if (ioe instanceof NoACKIOException) {
							if (spi.getError() == null && spi.status == 2) {
								spi.setDeviceStatus(2, true);
							}
						} else if (ioe instanceof ControllerNoACKIOException) {
						}
						if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 766, 20, "dev: %s, status: %s, devCommError: %s, ioe: %s", new Object[]{ spi.getUID(), STATUS_STRING[spi.status], spi.getError(), ioe });
					}
				} else {
					
					// Without an exception, a node that is offline or online with an error has its
					// polling reset and its status re-read. Example: status 1 and `getStatus()`
					// returns 2, so `setDeviceStatus(2, false)`; if it returns 0, the status is
					// set to 0 and setup runs again.
					if (spi.status == 1
							|| (spi.status == 2 && spi.getError() != null)) {
						pollQueue.resetDevicePollingInfo(dev.getNodeID());
						int stat = spi.getStatus();
						if (stat != 0) {
							spi.setDeviceStatus(2, false);
						}else{
							spi.setDeviceStatus(0, false);
							spi.setupHomeDevice(true);
						}
					}
					if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 782, 20, "dev: %s, status: %s, devCommError: %s, ioe: null" , new Object[]{ spi.getUID(), STATUS_STRING[spi.status], spi.getError() });
				}
			}
		}
	}

	/**
	 * Delivers control events synchronously under `controlEventLock`, the lock `init()` holds
	 * while the map is built.
	 */
	class ControlEventHandler implements EventHandler {

		@Override
		public void handleEvent(final Event event) {
			if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 792, 24, " before lock: ", new Object[]{event});
			synchronized (controlEventLock) {
				if (logger.enabled) logger.trace_debug_new("ZWaveNetwork.java", 794, 24, "got lock for event: %s" , new Object[]{event});
				handleControlEvent(event);

			}
		}

	}

	/**
	 * Schedules each hail on `Activator.threads` with the configured delay and returns at once.
	 * Hails are then handled one at a time under `hailEventLock`.
	 */
	class HailEventHandler implements EventHandler {

		private final long delay = Long.getLong(ZWaveNetwork.PROPERTY_ZWAVE_PROCESS_HAIL_DELAY, 1000L);

		@Override
		public void handleEvent(final Event event) {
			Activator.threads.execute(new Runnable() {

				@Override
				public void run() {
					synchronized (hailEventLock) {
						handleHailEvent(event);
					}
				}
			}, "ZWave Hail Thread", this.delay);

		}

	}

	/**
	 * Handles messages synchronously on the delivering thread, serialized only against other
	 * message events.
	 */
	class MsgEventHandler implements EventHandler {

		@Override
		public void handleEvent(final Event event) {
			synchronized (msgEventLock) {
				handleMsgEvent(event);
			}
		}

	}

	/**
	 * Serializes configuration results on their own lock, independent of the other three handlers.
	 */
	class DevConfigHandler implements EventHandler {

		@Override
		public void handleEvent(final Event event) {
			synchronized (cfgEventLock) {
				handleCfgEvent(event);
			}
		}
	}

}
