/*
 * Acts as the KNX adapter's configuration service and as an OSGi event handler. It builds flag,
 * type and address entries for each datapoint, which it reads by reflection from a device's class
 * objects. It also triggers readStatus() on device class objects when KNX events arrive.
 * activate() must run first, because it stores the bundle context and registers this object for
 * the KNX layer-data topics and for KNX syncing events. A connect event schedules a delayed read
 * on a single-thread executor, and the currentFutureResult and generation fields let a disconnect
 * or a newer connect cancel that read. A syncing event runs an untracked read at once on a
 * separate pool.
 */
package com.welvera.domovea.devices.knx.manager.services.impl;

import com.welvera.domovea.devices.dco.CommonDeviceClassObject;
import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.objects.DeviceClassWithPrefix;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.services.AbstractAdapterConfigurationService;
import com.welvera.domovea.devices.services.AdapterConfigurationService;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.ReflectionUtils;
import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component(
  service = AdapterConfigurationService.class,
  property = {
    "name:String=KNX Manager Service",
    "deviceAdapter:String=KNX",
  }
)
public class KnxManagerServiceImpl extends AbstractAdapterConfigurationService implements EventHandler {

	private static final String KNX_CONNECT_INTERVAL_PROPERTY = "welvera.domovea.device.knx.resynch.interval";
	private static final String KNX_INITIAL_CONNECT_DELAY_PROPERTY = "welvera.domovea.device.knx.synch.delay";
	// Both properties are read once, at class load; changing them later has no effect, and a
	// non-numeric value makes Long.parseLong throw during class initialisation.
	private static final String KNX_CONNECT_INTERVAL_PROPERTY_VALUE = System.getProperty(KNX_CONNECT_INTERVAL_PROPERTY);
	private static final String KNX_INITIAL_CONNECT_DELAY_PROPERTY_VALUE = System.getProperty(KNX_INITIAL_CONNECT_DELAY_PROPERTY);
	
	// configure KNX read status in a properties and not in code
	private static final long KNX_CONNECT_READ_INTERVAL = KNX_CONNECT_INTERVAL_PROPERTY_VALUE!=null?Long.parseLong(KNX_CONNECT_INTERVAL_PROPERTY_VALUE):120_000L; // read every 2 minutes
	// Delay in ms after a connect event before the read starts; defaults to 10 000 when the
	// property is unset.
	private static final long KNX_INITIAL_CONNECT_READ_DELAY = KNX_INITIAL_CONNECT_DELAY_PROPERTY_VALUE!=null?Long.parseLong(KNX_INITIAL_CONNECT_DELAY_PROPERTY_VALUE):10_000L; // read 10 seconds after initial connection
	
	// Static and shared, so connect reads run one at a time in submission order, and a newly
	// submitted read waits until the previous one ends.
	private static final ExecutorService SINGLE_THREAD_EXECUTOR_FOR_DATALINK_CONNECT = Executors.newSingleThreadExecutor();
	// Core size 0 with an unbounded queue: new tasks queue instead of adding threads, so sync
	// reads in practice run one at a time on a single worker, which ends after 60 s idle.
	private static final ExecutorService THREAD_EXECUTOR_FOR_DEVICE_SYNC_METHOD = new ThreadPoolExecutor(0, 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

	@Reference
	private DeviceManager deviceManager;

	// Non-null while registered; activate() skips registrations that exist and deactivate() clears
	// them.
	private ServiceRegistration<?> registerDevicesSync;
	private ServiceRegistration<?> registerInterfaceKnxConnected;

	// Time in ms at which the last connect read finished; 0 until then, so the first connect uses
	// only the initial delay.
	private long latestKnxSynchro;
	// Future of the pending or running connect read, or null; read and written only in
	// synchronized methods.
	private Future<String> currentFutureResult;
	// Incremented for each submitted connect read, under the object lock; each read task captures
	// its own value.
	private long connectReadGeneration;
	// Set by a connect task when it starts running, so unlockCurrentFutureResult() can tell
	// whether a newer connect has been submitted since.
	private long runningConnectReadGeneration;

	// some stats

	private int resetCount;
	// Counters are only written to the log, through logUpdate().
	private int connectCount;
	private int disconnectCount;

	public KnxManagerServiceImpl() {
		// Passes the adapter name to the superclass.
		super("KNX");
	}

	@Activate
	@Override
	public void activate(BundleContext bundleContext) {
		// Stored first, because both registrations below go through it.
		this.bundleContext = bundleContext;

		// Register to layer Data Events as EventServices
		if (registerInterfaceKnxConnected == null) {
			Dictionary<String, Object> dict = new Hashtable<>();
			dict.put(EventConstants.EVENT_TOPIC,
					new String[] { "com/zalnoren/mbs/services/knx/layerData/ConnectEvent", "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent",
							"com/zalnoren/mbs/services/knx/layerData/ResetRequest" });
			// Registers this object as a handler for the three layer-data topics.
			registerInterfaceKnxConnected = this.bundleContext.registerService(EventHandler.class.getName(), this, dict);
		}

		// Register to SyncingEvent to catch sync on knx
        if (registerDevicesSync == null) {
			Dictionary<String,String> dict = new Hashtable<>();
			dict.put(EventConstants.EVENT_TOPIC, "com/welvera/domovea/devices/SyncingEvent");
			// Only SyncingEvents whose deviceAdapter property equals KNX are delivered.
			dict.put(EventConstants.EVENT_FILTER, "(deviceAdapter=KNX)");
			registerDevicesSync = this.bundleContext.registerService(EventHandler.class.getName(), this, dict);
        }
	}
	
	@Deactivate
	public void deactivate() {
		bundleContext = null;
		if (registerDevicesSync != null) {
			registerDevicesSync.unregister();
			registerDevicesSync = null;
		}
		if (registerInterfaceKnxConnected != null) {
			registerInterfaceKnxConnected.unregister();
			registerInterfaceKnxConnected = null;
		}
	}

	@Override
	public <T> T getDeviceClassObject(String uid, Class<T> deviceClass, String prefix) {
		logger.info("getDeviceClassObject({}, {}, {})", uid, deviceClass, prefix);
		// For uid "abc" and prefix "p1" this builds (&(device.uid=abc)(prefix=p1)); values are
		// inserted as given, so a null prefix becomes the text null.
		String ldapFilter = "(&(" + "device.uid" + "=" + uid + ")(" + "prefix" + "=" + prefix + "))";
		return super.getService(deviceClass, ldapFilter);
	}

	@Override
	public final List<DeviceConfigurationBean> getConfiguration(String functionalItemUid, String deviceUid, List<DeviceClassWithPrefix> deviceClassesWithPrefix) {
		List<DeviceConfigurationBean> configuration =  new ArrayList<>();
		try {
			// Entries are added per device class, in list order, to one shared list.
			for (DeviceClassWithPrefix deviceClassWithPrefix : deviceClassesWithPrefix) {
				Class<?> dcoClass = deviceClassWithPrefix.getDeviceClass();
				String prefix = deviceClassWithPrefix.getPrefix();
				Object deviceClassObject = getDeviceClassObject(deviceUid, dcoClass, prefix);
				List<Datapoint> datapoints = getDatapoints(deviceClassObject);
				populateConfigurationMap(configuration, datapoints, prefix);
			}
		} catch (IllegalArgumentException | SecurityException e) {
			// Stops the loop but returns the entries added so far; an IllegalStateException from
			// the reflection helpers is not caught and propagates to the caller.
			logger.warn("Impossible to getConfiguration, Interrupted exception thrown while performing operation", e);
		}
		return configuration;
	}

	/**
	 * Populates the configuration map from the {@link Datapoint} {@link List}.
	 * 
	 * @param configuration
	 *            the map we need to populate
	 * @param datapoints
	 *            the DCO datapoints list
	 * @param sPrefix
	 *            the DCO prefix
	 */
	private void populateConfigurationMap(List<DeviceConfigurationBean> configuration, final List<Datapoint> datapoints, String sPrefix) {
		if (datapoints != null) {
			// With prefix "p1", keys start with "p1."; with a null prefix they start directly with
			// the datapoint name.
			String prefix = sPrefix == null ? "" : sPrefix + ".";
			for (Datapoint datapoint : datapoints) {
				DatapointInfo datapointInfo = datapoint.getDatapointInfo();
				
				String flagsAsString = datapointInfo.getFlagsAsString();
				String typeAsString = datapointInfo.getType().getId();
				String addressesAsString = datapointInfo.getAddressesAsString();
				if ("N/A".equals(addressesAsString)) { // "N/A" means no address is available; store an empty value instead
					addressesAsString = "";
				}
				String datapointName = getDatapointName(datapoint);
				
				// For prefix "p1." and name "switch", this yields p1.switch.flags, p1.switch.type
				// and p1.switch.address, which createConfiguration() later splits on the dots.
				String baseKey = prefix + datapointName + ".";
				DeviceConfigurationUtils.addEntry(configuration, baseKey + "flags", flagsAsString);
				DeviceConfigurationUtils.addEntry(configuration, baseKey + "type", typeAsString);
				DeviceConfigurationUtils.addEntry(configuration, baseKey + "address", addressesAsString);
			}
		}
	}
	
	/**
	 * Returns the List of Datapoints associated to this KNX Device Class Object.
	 * @param deviceClassObject
	 * @return the Datapoints {@link List}
	 */
	@SuppressWarnings("unchecked")
	private List<Datapoint> getDatapoints(Object deviceClassObject) {
		List<Datapoint> datapointList = new ArrayList<>();
		if (deviceClassObject != null) {
			// A null result throws IllegalStateException, whereas a null device class object just
			// gives an empty list.
			Datapoint[] kernelDatapoints = (Datapoint[]) ReflectionUtils.getFieldValue(deviceClassObject, "kernel/dcoInternal/dcoSpiInternal/dcoSpi/datapoints");
			if (kernelDatapoints == null) {
				logger.error("Implementation error : Impossible to get datapoints using reflection. Maybe ZalnoRen version has been upgraded ? Please verify that deviceClassObject [" 
			                              + deviceClassObject.getClass() + "] (kernel/dcoInternal/dcoSpiInternal/dcoSpi/datapoints) contains datapoints.");
				throw new IllegalStateException("Implementation error : Impossible to get datapoints using reflection.");
			}
			// Null slots in the array are skipped, so the list holds only non-null datapoints.
			for (Datapoint datapoint : kernelDatapoints) {
				if (datapoint != null) {
					datapointList.add(datapoint);
				}
			}
		}
		return datapointList;
	}
	
	
	private String getDatapointName(Datapoint datapoint) {
		if (datapoint != null) {
			// The name is the datapoint's "key" field; if the field is absent, an
			// IllegalStateException is thrown. Only non-null datapoints reach here from
			// populateConfigurationMap.
			if (ReflectionUtils.hasField(datapoint, "key")) {
				return (String) ReflectionUtils.getFieldValue(datapoint, "key");
			} else {
				logger.error("Implementation error : Impossible to get datapoint name using reflection. Maybe ZalnoRen version has been upgraded ? Please verify that Datapoint class [" 
		                         + datapoint.getClass() + "] contains a \"key\" attribute.");
				throw new IllegalStateException("Implementation error : Impossible to get datapoint name using reflection.");
			}
		}
		return null;
	}

	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case "com/welvera/domovea/devices/SyncingEvent":
			// device write configuration
			startKnxReadDcoStatusSyncEvent((String) event.getProperty("device.uid"), 0);
			break;
		/*
		 * Events from knx (layerData)
		 */
		case "com/zalnoren/mbs/services/knx/layerData/ConnectEvent":
			connectCount++;
			logUpdate();
			// The empty filter prefix is used so that the read is not limited to one device's uid;
			// the start time comes from calculateStartTime().
			startKnxReadDcoStatusConnectEvent("", calculateStartTime());
			break;
		case "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent":
			disconnectCount++;
			logUpdate();
			// Cancels the pending or running connect read, if any.
			stopKnxReadDcoStatus();
			break;
		case "com/zalnoren/mbs/services/knx/layerData/ResetRequest":
			resetCount++;
			logUpdate();
			break;
		default:
			// don't do anything
		}
	}

	private void logUpdate() {
		logger.warn("[KNX Read Status Thread] KNX Manager Status Update : connectCount={}, resetCount={}, disconnectCount={}", connectCount, resetCount, disconnectCount);
	}

	private long calculateStartTime() {
		// With now=1 000 000, delay 10 000, interval 120 000 and latestKnxSynchro=950 000, this
		// gives max(1 010 000, 1 070 000)=1 070 000, so reads stay at least one interval apart.
		return Math.max(System.currentTimeMillis() + getInitialConnectReadDelay(), latestKnxSynchro + getConnectReadInterval());
	}

	// Subclasses can override both timings.
	protected long getInitialConnectReadDelay() {
		return KNX_INITIAL_CONNECT_READ_DELAY;
	}

	protected long getConnectReadInterval() {
		return KNX_CONNECT_READ_INTERVAL;
	}

	/**
	 * KNX Sync : Start readStatus on Devices
	 * @param filterUID
	 * @param startAfterTime
	 */
	private void startKnxReadDcoStatusSyncEvent(String filterUID, long startAfterTime) {
		// Sync reads are neither stored nor cancelled by stopKnxReadDcoStatus().
		startKnxReadDcoStatus(filterUID, startAfterTime, false);
	}

	/**
	 * KNX Connect Event : Start a new thread to readStatus on Devices
	 * @param filterUID
	 * @param startAfterTime
	 */
	private synchronized void startKnxReadDcoStatusConnectEvent(String filterUID, long startAfterTime) {
		if (currentFutureResult != null) {
			// Cancelling first keeps at most one connect read referenced by currentFutureResult;
			// the lock is reentrant, so the nested synchronized calls are allowed.
			stopKnxReadDcoStatus();
		}
		logger.info("[KNX Read Status Thread] Starting a new KNX Read Status Thread...");
		startKnxReadDcoStatus(filterUID, startAfterTime, true);
	}
	
	/**
	 * KNX Sync and Connect event
	 * @param filterUID
	 */
	private synchronized void startKnxReadDcoStatus(String filterUID, long startAfterTime, boolean isConnectEvent) {
		String filter = LdapFilterUtils.stringEqual("uid", filterUID + "*");
		ExecutorService executorService = isConnectEvent ? SINGLE_THREAD_EXECUTOR_FOR_DATALINK_CONNECT : THREAD_EXECUTOR_FOR_DEVICE_SYNC_METHOD;
		if (isConnectEvent) {
			// Incremented before the runnable is created, so the task captures the new generation.
			connectReadGeneration++;
		}
		Future<String> futureResult = executorService.submit(createReadKnxRunnableForFilter(filter, startAfterTime, isConnectEvent),
				"[KNX Read Status Thread] " + filterUID);
		if (isConnectEvent) {
			currentFutureResult = futureResult;
		}
	}

	/**
	 * Creates a Runnable for KNX which waits before calling readStatus() on the matching DCOs
	 * 
	 * @param filter
	 * @return the runnable
	 */
	private Runnable createReadKnxRunnableForFilter(String filter, long startAfterTime, boolean isConnectEvent) {
		// Captured while the caller holds the lock, so it matches the generation of this
		// submission.
		long generation = connectReadGeneration;
		return () -> {
			if (isConnectEvent) {
				runningConnectReadGeneration = generation;
			}
			readKnxForFilter(filter, startAfterTime, isConnectEvent);
		};
	}
	
	/**
	 * KNX : Entry point for both Sync and Connect event
	 * @param filter
	 * @param startAfterTime
	 * @param isConnectEvent is used to know the calling origin
	 */
	private void readKnxForFilter(String filter, long startAfterTime, boolean isConnectEvent) {
		// Negative or zero for past times, such as 0 from a sync event, so there is no sleep.
		long waitFor = startAfterTime - System.currentTimeMillis();
		try {
			if (waitFor > 0) {
				logger.info("[KNX Read Status Thread] KNX Read Status Thread is waiting {} ms before starting...", waitFor);
				// cancel(true) from stopKnxReadDcoStatus() interrupts this sleep and lands in the
				// InterruptedException branch.
				Thread.sleep(waitFor);
			}
			logger.info("[KNX Read Status Thread] NOW KNX Read Status Thread is sending read commands on the bus !...");
			readStatusOnDcos(filter);
			if (isConnectEvent) {
				// An interrupt noticed inside readStatusOnDcos returns normally, so
				// latestKnxSynchro is updated then too.
				latestKnxSynchro = System.currentTimeMillis();
			}
		} catch (SecurityException | IllegalArgumentException e) {
			logger.error("[KNX Read Status Thread] Impossible to call readStatus() method of class {}", CommonDeviceClassObject.class.getSimpleName(), e);
		} catch (NoSuchMethodError e) {
			logger.warn("[KNX Read Status Thread] No method readStatus() on DCO {}", CommonDeviceClassObject.class.getSimpleName(), e);
		} catch (InterruptedException e) {
			logger.warn("[KNX Read Status Thread] KNX Read Status Thread has been cancelled.", e);
			// Restores the interrupt flag that the caught exception cleared.
			Thread.currentThread().interrupt();
		} finally {
			// This clears the future only if no newer connect has stored a future since this
			// read was submitted.
			if (isConnectEvent) {
				// Runs on every exit path of a connect read, including cancellation.
				unlockCurrentFutureResult();
				logger.info("[KNX Read Status Thread] Now we can accept a new thread.");
			}
			logger.info("[KNX Read Status Thread] Thread end.");
		}
	}

	/**
	 * Used to unlock the potential waiting connect thread.
	 * Synchronized to avoid concurrency with currentFutureResult assignation 
	 */
	private synchronized void unlockCurrentFutureResult() {
		// If connect A (generation 1) runs while connect B (generation 2) is queued, A's finally
		// sees 1≠2 and keeps B's future; when B runs, the values match and it is cleared.
		if (runningConnectReadGeneration == connectReadGeneration) {
			currentFutureResult = null;
		}
	}
	
	/**
	 * Calls readStatus() on every DCO matching the filter, stopping early if the thread is interrupted.
	 * @param filter
	 */
	private void readStatusOnDcos(String filter) {
		List<CommonDeviceClassObject> dcos = getServicesList(CommonDeviceClassObject.class, filter);
		if (dcos != null && !dcos.isEmpty()) {
			logger.info("[KNX Read Status Thread] ... invoking [{}] readStatus() on dco {}.", dcos.size(), CommonDeviceClassObject.class.getSimpleName());
			for (CommonDeviceClassObject dco : dcos) {
				// Thread.interrupted() also clears the flag, so a cancel is seen once, between two
				// devices, and a readStatus() call already under way still completes.
				if (Thread.interrupted()) {
					logger.info("[KNX Read Status Thread] Thread has been cancelled.");
					return;
				}
				logger.info("[KNX Read Status Thread] Calling DCO readStatus() method...");
				dco.readStatus();
			}
		}
	}
	
	/**
	 * Stop the current readKnxThread
	 */
	private synchronized void stopKnxReadDcoStatus() {
		if (currentFutureResult != null) {
			logger.info("[KNX Read Status Thread] Trying to stop currently running KNX Read Status Thread...");
			// Interrupts the task if it is running; a task that has not yet started never runs.
			currentFutureResult.cancel(true);
			currentFutureResult = null;
		} else {
			logger.info("[KNX Read Status Thread] No need to stop KNX Read Status Thread : thread is not running anymore.");
		}
	}

	@Override
	public DeviceConfigurationBean createConfiguration(DeviceConfigurationBean configurationEntry, Set<String> availablePrefixes) {
		String key = configurationEntry.getName();
		String value = configurationEntry.getValue();
		// with KNX, we split the key on simples dots to retrieve some of the splitted information
		String[] splittedKey = key.split("\\.");
		String keyPrefix = splittedKey.length > 2 ? splittedKey[0] : null;
		String keySuffix = splittedKey[splittedKey.length - 1];
		// An entry is available only when its prefix is one of the given prefixes and it is not a
		// flags entry.
		boolean isAvailable = availablePrefixes.contains(keyPrefix) && !"flags".equals(keySuffix);
		return new DeviceConfigurationBean(key, value, isAvailable, configurationEntry.getMetadata());
	}

	@Override
	public boolean shouldRecalculateConfigurationWhenDeviceStatusChangedTo(DeviceStatusEnum deviceStatus) {
		// Only a change to ONLINE triggers a recalculation.
		return DeviceStatusEnum.ONLINE.equals(deviceStatus);
	}

}
