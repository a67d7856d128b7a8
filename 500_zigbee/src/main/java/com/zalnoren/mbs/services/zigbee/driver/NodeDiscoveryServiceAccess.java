/*
 * Tracks the devices reachable through one ZigBee coordinator connection and keeps that list in
 * step with the network and with ZigBeeDeviceStorage. open() reads the coordinator's IEEE address,
 * announces the coordinator, sends a permit-joining broadcast and loads the stored devices.
 * discoverDevices() then walks the network on a pool thread, either through IEEE address responses
 * that list associated devices or through Mgmt_Lqi neighbor tables, and initializes each node it
 * reaches. Announces, leave notices and messages from unknown sources go through the same steps on
 * pool threads: find or create the device, initialize it, then file it with
 * processInitializedDevice. Devices that fail go into failed and removed lists, which RefreshTimer
 * retries while the connection stays open; the device lists and discovery flags share lock, while
 * the LQI cache nwkToLQI uses its own monitor.
 */
package com.zalnoren.mbs.services.zigbee.driver;

import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.NWKStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.driver.util.ZigBeeDriverUtils;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zdo.AddressResponse;
import com.zalnoren.mbs.services.zigbee.zdo.DeviceAndServiceDiscoveryServices;
import com.zalnoren.mbs.services.zigbee.zdo.MgmtLqiResponse;
import com.zalnoren.mbs.services.zigbee.zdo.NeighborTableEntry;
import com.zalnoren.mbs.services.zigbee.zdo.NetworkManagementServices;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.zdo.obj.DeviceAndServiceDiscoveryServicesImpl;
import com.zalnoren.mbs.services.zigbee.zdo.obj.NetworkManagementServicesImpl;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * The flags nodeDiscoveryInProgress, initialNodeDiscovery and afterRestore together decide whether
 * a discovery runs, whether newly found devices are sent a leave request instead of being added,
 * and whether messages from unknown sources are ignored.
 */
public class NodeDiscoveryServiceAccess implements NodeDiscoveryService {
	
	/**
	 * Value of nodeDiscoveryType that selects the walk driven by IEEE_req associated-device lists;
	 * configure() sets it for the property value "ieee".
	 */
	protected static final int DISCOVERY_TYPE_IEEE = 0x01;
	
	/**
	 * Value of nodeDiscoveryType that selects the walk over Mgmt_Lqi neighbor tables, which also
	 * fills the LQI cache; configure() sets it for "lqi".
	 */
	protected static final int DISCOVERY_TYPE_LQI = 0x02;	
	
	/**
	 * Eight-byte address used both inside the Mgmt_Leave_Req payload and as the message IEEE
	 * address when a leave is sent by network address.
	 */
	protected static final byte[] NULL_IEEE_ADDR = {(byte) 0x00, (byte) 0x00, 
		      (byte) 0x00, (byte) 0x00, 
		      (byte) 0x00, (byte) 0x00, 
		      (byte) 0x00, (byte) 0x00};
	
	/**
	 * When true, processUnknownMessageSource creates and initializes a device for a message whose
	 * sender matches no known device; when false, such messages are dropped.
	 */
	protected static final boolean DEFAULT_INITIALIZATION_ON_ANY_MESSAGE = false;
	
	/**
	 * Milliseconds getNeighborDevices sleeps after the first Mgmt_Lqi_Req to the coordinator
	 * during the initial discovery; a value of 0 or less skips the wait.
	 */
	protected static final int DEFAULT_DISCOVERY_TIMEOUT = 4000;
	
	/**
	 * Zero means an announce passes no extra refresh mask to initialize unless
	 * deviceAnnounceRefreshMask is configured.
	 */
	protected static final int DEFAULT_ANNOUNCE_REFRESH_MASK = 0;
	
	/**
	 * Null turns the announce refresh mask off, because processAnnounceDevice needs a non-null
	 * list that contains the device's manufacturer code.
	 */
	protected static final List DEFAULT_ANNOUNCE_REFRESH_APPLY_LIST = null;
	
	/**
	 * Passed as the retry count to every device.initialize call in this class.
	 */
	protected static final int DEFAULT_INITIALIZATION_RETRIES = 3;

	/**
	 * RefreshTimer gives up on a device once the device's initializationFailures counter reaches
	 * this value.
	 */
	protected static final int DEFAULT_FAILURE_RETRIES = 3;
	
	/**
	 * Delay value handed to the timer for each RefreshTimer run; the deviceFailureTimeout
	 * property, given as a Long, overrides it.
	 */
	protected static final long DEFAULT_FAILURE_TIMEOUT = 2 * 60 * 1000; //2 min.
	
	/**
	 * Mask passed to device.initialize by discovery, announces, unknown-source messages and timer
	 * retries; processRefreshDevice passes its own mask instead.
	 */
	protected static final int DEFAULT_INITIALIZATION_MASK = 197;
	
	/**
	 * getDeviceLQI answers from nwkToLQI without a new walk only while the last full scan is
	 * younger than this many milliseconds.
	 */
	protected static final long DEFAULT_LQI_SCAN_TIMEOUT = 3 * 60 * 1000; //3 min.

	/**
	 * Each field below starts from its default. configure() overwrites it only when the matching
	 * property is present, except deviceAnnounceRefreshApplyList, which is always replaced.
	 */
	protected boolean initializationOnAnyMessage = DEFAULT_INITIALIZATION_ON_ANY_MESSAGE;
	
	protected int initializationMask = DEFAULT_INITIALIZATION_MASK;
	
	protected int deviceAnnounceRefreshMask = DEFAULT_ANNOUNCE_REFRESH_MASK;

	protected List deviceAnnounceRefreshApplyList = DEFAULT_ANNOUNCE_REFRESH_APPLY_LIST;
	
	protected int initializationRetries = DEFAULT_INITIALIZATION_RETRIES;
	
	protected int failureRetries = DEFAULT_FAILURE_RETRIES;
	
	protected long failureTimeout = DEFAULT_FAILURE_TIMEOUT;
	
	protected long discoveryTimeout = DEFAULT_DISCOVERY_TIMEOUT;
	
	protected long lqiScanTimeout = DEFAULT_LQI_SCAN_TIMEOUT;
	
	/**
	 * Payload builders and parsers for ZDO requests, fetched once as singletons in the
	 * constructor.
	 */
	protected NetworkManagementServices networkManagementServices;

	protected DeviceAndServiceDiscoveryServices deviceAndServiceDiscovery;
	
	/**
	 * Set in open(). It must be set before configure() runs, because getCoordinatorIEEEAddress
	 * sends through it.
	 */
	protected TransmitService transmitService;
	
	protected CoordinatorConnectionAccess connection;
	
	/**
	 * Supplies the thread pool and timer services. Either one may be missing at call time, and
	 * each user here checks for null.
	 */
	protected BasicTracker tracker;

	ZigBeeBackupProvider backup;
	
	/**
	 * Created in open() with the coordinator's IEEE address. It persists devices and holds the
	 * restore flag and the ghost-device check used by LQI discovery.
	 */
	protected ZigBeeDeviceStorage storage;
	
	protected ZigBeeEventsDispatcher zigBeeEventsDispatcher;

	/**
	 * Created in open(); removeRefreshTimer does nothing while it is still null.
	 */
	protected TimerListener refreshTimer;
	
	/**
	 * Accepted devices, with the coordinator first after loadDiscoveredDevices. It is guarded by
	 * lock and replaced as a whole by the list that storage loads.
	 */
	protected List zigBeeDevices = new ArrayList();
	
	/**
	 * Devices whose initialization threw. RefreshTimer retries them, and each network address
	 * appears only once.
	 */
	protected List zigBeeDevicesFailed = new ArrayList();
	
	//from discovery only
	protected List zigBeeDevicesDiscoveryCache = new ArrayList();
	
	//from announce only
	protected List zigBeeDevicesAnnceCache = new ArrayList();
	
	/**
	 * Devices that were to be sent a leave request during the first discovery after a restore but
	 * could not be initialized or did not leave. RefreshTimer retries the leave.
	 */
	protected List zigBeeDevicesRemoved = new ArrayList();
	
	//store LQIs per device with Integer keys and values 
	protected Map nwkToLQI = new HashMap();
	
	/**
	 * Time of the last completed LQI walk in milliseconds, set by both LQI discovery and
	 * getDeviceLQI. The value -1 makes the first cache age check fail.
	 */
	protected long lastLQIScan = -1;
	
	/**
	 * configure() changes this only for the exact strings "ieee" and "lqi".
	 */
	protected int nodeDiscoveryType = DISCOVERY_TYPE_IEEE;
	
	/**
	 * nodeDiscoveryInProgress blocks a second discovery, device refreshes and timer runs.
	 * initialNodeDiscovery stays true until the first discovery is skipped or finishes, or until
	 * close().
	 */
	protected boolean nodeDiscoveryInProgress = false;
	protected boolean initialNodeDiscovery = true;
	/**
	 * Set only by loadDiscoveredDevices when storage reports a restore; the storage flag itself is
	 * reset right away.
	 */
	protected boolean afterRestore = false;

	protected Log log;

	protected BundleContext bc;
	
	/**
	 * Monitor for the device lists and discovery flags; close() also calls notifyAll on it.
	 */
	protected Object lock = new Object();
	
	/**
	 * Marks an LQI walk started by getDeviceLQI. It is checked and set under the nwkToLQI monitor,
	 * so only one caller at a time begins a walk.
	 */
	private boolean isLQICollectInProgress = false;
	
	/**
	 * Only stores references and fetches the ZDO helpers; nothing is sent to the network until
	 * open().
	 */
	public NodeDiscoveryServiceAccess(CoordinatorConnectionAccess connection, BasicTracker tracker, 
			ZigBeeEventsDispatcher zigBeeEventsDispatcher, ZigBeeBackupProvider backup, BundleContext bc, Log log) {
		this.bc = bc;
		this.log = log;
		this.backup = backup;
		this.tracker = tracker;
		this.connection = connection;
		this.zigBeeEventsDispatcher = zigBeeEventsDispatcher;
		networkManagementServices = NetworkManagementServicesImpl.getInstance();
		deviceAndServiceDiscovery = DeviceAndServiceDiscoveryServicesImpl.getInstance();
	}

	/**
	 * Each property is applied only when present. A value of a different type than the one cast to
	 * makes this method throw ClassCastException before the remaining properties are read.
	 */
	public void configure(Dictionary properties) {
		if (properties != null) {
            Integer initializationRetriesProperty = (Integer)properties.get("deviceInitializationRetries");
            if (initializationRetriesProperty != null) {
                initializationRetries = initializationRetriesProperty.intValue();
            }
            
            Integer initializationMaskProperty = (Integer)properties.get("deviceInitializationMask");
            if (initializationMaskProperty != null) {
                initializationMask = initializationMaskProperty.intValue();
            }
            
            Boolean initializationOnAnyMessageProperty = (Boolean)properties.get("deviceInitializationOnAnyMessage");
            if (initializationOnAnyMessageProperty != null) {
                initializationOnAnyMessage = initializationOnAnyMessageProperty.booleanValue();
            }

            Integer deviceAnnounceRefreshMaskProperty = (Integer)properties.get("deviceAnnounceRefreshMask");
            if (deviceAnnounceRefreshMaskProperty != null) {
            	deviceAnnounceRefreshMask = deviceAnnounceRefreshMaskProperty.intValue();
            }
            
            // Assigned even when the property is absent, so a missing entry sets the list to null
            // and turns the announce refresh mask off.
            deviceAnnounceRefreshApplyList = (List)properties.get("deviceAnnounceRefreshApplyList");
            
            Long failureTimeoutProperty = (Long)properties.get("deviceFailureTimeout");
            if (failureTimeoutProperty != null) {
            	failureTimeout = failureTimeoutProperty.longValue();
            }

            Integer failureRetriesProperty = (Integer)properties.get("deviceFailureRetries");
            if (failureRetriesProperty != null) {
            	failureRetries = failureRetriesProperty.intValue();
            }

            // Any other value, including null, keeps the current discovery type.
            String nodeDiscoveryTypeProperty = (String)properties.get("deviceDiscoveryType");
            if ("ieee".equals(nodeDiscoveryTypeProperty)) {
            	nodeDiscoveryType = DISCOVERY_TYPE_IEEE;
            } else if ("lqi".equals(nodeDiscoveryTypeProperty)) {
            	nodeDiscoveryType = DISCOVERY_TYPE_LQI;
            }

            Long discoveryTimeoutProperty = (Long)properties.get("discoveryTimeout");
            if (discoveryTimeoutProperty != null) {
            	discoveryTimeout = discoveryTimeoutProperty.longValue();
            }
            
            Long lqiScanTimeoutProperty = (Long)properties.get("lqiScanTimeout");
            if (lqiScanTimeoutProperty != null) {
            	lqiScanTimeout = lqiScanTimeoutProperty.longValue();
            }
            
            // Writes the coordinator's IEEE address back into the same dictionary as
            // controller.id. Any failure of the first read, including a call before open() has set
            // transmitService, falls back to asking the coordinator interface directly.
            try {
            	final byte[] ieee = getCoordinatorIEEEAddress();
            	properties.put("controller.id", 
            			ZigBeeDriverUtils.bytesToString(ieee));
            } catch (Throwable zbe) {
            	byte[] ieee = null;
                try {
                	// try second time
                	final CoordinatorInterface cInterface = connection.getCoordinatorInterface();
                	ieee = cInterface.getIEEEAddress();
                } catch (Throwable zbex) {
                	log.error("Error while getting IEEE address for connection with properties : " + properties, zbex);
                }
                
                // If both reads fail, controller.id is left unset and the first error is logged
                // with the properties.
                if (ieee != null) {
                	properties.put("controller.id", 
                			ZigBeeDriverUtils.bytesToString(ieee));
                } else {
                	log.error("Error while setting controller.id property for " +
                			"connection with properties : " + properties, zbe);
                }
			}
		}
	}
	
	/**
	 * Order matters here. transmitService must exist before configure() and
	 * getCoordinatorIEEEAddress use it, refreshTimer must exist before discovery can arm it, and
	 * storage needs the coordinator's IEEE address before devices load. A failed coordinator
	 * address read aborts open(), while a failed announce or permit-joining send is only logged.
	 */
	public void open(Dictionary properties) throws ZigBeeException {
		transmitService = connection.getTransmitService();
		refreshTimer = new RefreshTimer();
		configure(properties);
		final byte[] _64bitAddress = getCoordinatorIEEEAddress();
		announceCoordinator(_64bitAddress);
		try {
			closeCoordinatorAndRoutesForJoining();
		} catch (ZigBeeException zbe) {
			log.warning("Error while closing ZigBee PAN for joining!", zbe);
		}
		storage = new ZigBeeDeviceStorage(connection, backup, bc, log, _64bitAddress);
		storage.open();		
		loadDiscoveredDevices();
	}

	/**
	 * Broadcasts an 11-byte payload that names the coordinator. Bytes 0-1 hold its network address
	 * and bytes 2-9 its IEEE address, both copied through ByteUtils.invert, and byte 10 is a fixed
	 * value. A ZigBeeException from the send is only logged.
	 */
	private void announceCoordinator(byte[] _64bitAddress) {
		byte[] payload = new byte[11];
		ByteUtils.invert(
				Constants._16_BIT_COORDINATOR_ADDRESS, 
				0, payload, 0, 2);
		ByteUtils.invert(_64bitAddress, 0, payload, 2, 8);
		payload[10] = (byte) 0x8F;		
		ZigBeeMessage request = new ZigBeeMessageImpl(null, 
				Constants._16_BIT_BROADCAST_ADDRESS, (short) 0x0000, (short) 0x0000, 
				19, new ZDOFrameImpl(payload, 
						ZigBeeUtils.getNextFrameId()), 4);
		try {
			connection.getTransmitService().sendZigBeeMessage(request);
		} catch (ZigBeeException zbe) {
			log.warning("Error while announcing coordinator!", zbe);
		}		
	}

	/**
	 * Stops the refresh timer, resets the storage restore flag and closes storage, then empties
	 * every list and the LQI cache under lock. Both discovery flags are cleared, so
	 * discoveryInProgress() reports false at once even if a walk thread is still running.
	 */
	public void close() {
		removeRefreshTimer();
		if (storage != null) {
			try {
				storage.resetRestore();
			} catch (Exception e) {
				if (log.getDebug()) {
					log.error("Couldn't reset the storage backup flag.", e);
				}
			}
			storage.close();
		}
		synchronized (lock) {
			zigBeeDevices.clear();
			zigBeeDevicesFailed.clear();
			zigBeeDevicesRemoved.clear();
			zigBeeDevicesDiscoveryCache.clear();
			zigBeeDevicesAnnceCache.clear();
			nwkToLQI.clear();
			//just in case discovery is interrupted by closing connection
			initialNodeDiscovery = false;
			nodeDiscoveryInProgress = false;
			lock.notifyAll();
		}
	}

	/**
	 * Returns an array filled under lock; later changes to the list do not show in it.
	 */
	public ZigBeeDevice[] getDevices() {
		ZigBeeDevice[] arr = null;
		synchronized (lock) {
			arr = new ZigBeeDevice[zigBeeDevices.size()];
			for (int i = 0; i < arr.length; i++) {
				arr[i] = (ZigBeeDevice) zigBeeDevices.get(i);
			}
		}
		return arr;
	}
	
	/**
	 * Searches only the accepted device list, not the discovery or announce caches.
	 */
	public ZigBeeDevice getDeviceByNetworkAddress(byte[] nwkAddress) {
		synchronized (lock) {
			return ZigBeeDriverUtils.getDeviceByNWKAddress(nwkAddress, zigBeeDevices);
		}
	}
	
	/**
	 * Like getDeviceByNetworkAddress, this searches only the accepted devices.
	 */
	public ZigBeeDevice getDeviceByIEEEAddress(byte[] ieeeAddress) {
		synchronized (lock) {
			return ZigBeeDriverUtils.getDeviceByIEEEAddress(ieeeAddress, zigBeeDevices);
		}
	}

	/**
	 * Right after a restore this is true even before discoverDevices() is called, because
	 * initialNodeDiscovery starts out true.
	 */
	public boolean discoveryInProgress() {
		synchronized (lock) {
			return ((initialNodeDiscovery && afterRestore) || nodeDiscoveryInProgress);
		}
	}

	/**
	 * Checks the connection, then claims the discovery and posts the started event under lock. The
	 * walk runs on a pool thread, and its finally block posts the matching finished event through
	 * finishDeviceDiscovery.
	 */
	public void discoverDevices() throws ZigBeeException {
		checkConnection();
		synchronized (lock) {
			if (initialNodeDiscovery && !afterRestore) {
				// No need to discover after a normal initialization. Only after a restore!
				initialNodeDiscovery = false;
				if (log.getDebug()) {
					log.debug("Initial Device Discovery is needed only after restore!", null);
				}
				return;
			}
			if (nodeDiscoveryInProgress) {
				log.warning("Node discovery in progress. Ignoring current node discovery request.", null);
				return;
			}
			nodeDiscoveryInProgress = true;
			zigBeeEventsDispatcher.postDeviceDiscoveryStartedEvent(connection);
		}
		
		final Runnable discovery = new Runnable() {
			public void run() {
				try {
					forceDeviceDiscovery();
				} catch (Throwable e) {
					log.error("Error during node discovery!", e);
				} finally {
					// finishDeviceDiscovery changes lists and flags without taking lock itself, so
					// it is called under lock here.
					synchronized (lock) {
						finishDeviceDiscovery();
					}
				}
			}
		};
		
		ThreadPoolManager man = tracker.getThreadPoolManager();
		// When no thread pool is there the task never runs, so nodeDiscoveryInProgress is cleared
		// here and the finished event is sent.
		if (man != null) {
			man.execute(discovery, "Device Discovery");
		} else {
			log.warning("Cannot process device discovery : " +
					"TheradPoolManager service is not available!", null);
			synchronized (lock) {
				nodeDiscoveryInProgress = false;
				zigBeeEventsDispatcher.postDeviceDiscoveryFinishedEvent(connection);
			}
		}
	}

	/**
	 * The refresh timer is removed first so RefreshTimer does not retry parked devices while the
	 * walk initializes them; finishDeviceDiscovery arms it again if entries remain. An
	 * unrecognised nodeDiscoveryType does nothing.
	 */
	protected final void forceDeviceDiscovery() throws ZigBeeException {
		if (log.getDebug()) {
			log.debug("Starting device discovery on coordinator connection : " + connection.getConnectionProperties(), null);
		}
		
		//before think about restart the refresh timer
		removeRefreshTimer(); 
		
		switch (nodeDiscoveryType) {
		case DISCOVERY_TYPE_IEEE: 
			forceDeviceDiscoveryIEEE(); 
			break;
		case DISCOVERY_TYPE_LQI: 
			forceDeviceDiscoveryLQI(); 
			break;
		default:
			break;
		}
	}

	/**
	 * The walk starts at the coordinator's network address. visited is local, so each discovery
	 * starts with it empty.
	 */
	private void forceDeviceDiscoveryIEEE() throws ZigBeeException {
		List<ZigBeeDeviceAccess> visited = new ArrayList<ZigBeeDeviceAccess>();
		getAssociatedDevices(Constants._16_BIT_COORDINATOR_ADDRESS, visited);		
	}
	
	/**
	 * Recursive depth-first walk. It asks the node at nwkAddress for its IEEE address and
	 * associated devices, matches or creates a device object, initializes and files it, then
	 * recurses into each associated address. A node whose network address is already in visited is
	 * skipped, which stops loops.
	 */
	private void getAssociatedDevices(byte[] nwkAddress, List<ZigBeeDeviceAccess> visited) throws ZigBeeException {
		if (ZigBeeDriverUtils.exists(nwkAddress, null, visited)) {
			return;
		}
		
		boolean newData = false;
		AddressResponse addressResponse = null;
		try {
			// A failed request leaves addressResponse null. The node is still matched by network
			// address and initialized, but its children are not walked.
			addressResponse = sendIEEEAddressRequest(nwkAddress);
		} catch (ZigBeeException e) {
			// that's may be ok
		}
		
		ZigBeeDeviceAccess device = null;
		boolean remove = false;
		synchronized (lock) {
			byte[] ieeeAddress = null;
			if (addressResponse != null) {
				ieeeAddress = addressResponse.getIEEEAddress();
				device = (ZigBeeDeviceAccess) ZigBeeDriverUtils.getDeviceByIEEEAddress(ieeeAddress, zigBeeDevices);
				// A known IEEE address reported with a different network address takes the new one
				// and sets newData, which later raises status 1 to 2 so storage is updated.
				if (device != null) {
					final byte[] nwkAddressPrevious = device.getNetworkAddress();
					final byte[] nwkAddressCurrent = nwkAddress;
					if (nwkAddressCurrent != null && nwkAddressPrevious != null
							&& !ByteUtils.match(nwkAddressPrevious, nwkAddressCurrent)
							) {
						device.setNetworkAddress(nwkAddress);
						newData = true;
					}
				}
			}
			if (device == null) {
                // in case we re-discover a device, by getting nwk address
                // form its IEEE address, we should match it with the old
                // device object and reuse it
				device = (ZigBeeDeviceAccess) ZigBeeDriverUtils.getDeviceByNWKAddress(nwkAddress, zigBeeDevices);
			}
			if (device == null) {
                // we have a new device
				device = new ZigBeeDeviceAccess(ieeeAddress, nwkAddress, connection, log);
				if (initialNodeDiscovery && afterRestore) {
                    // shall only remove devices if it's the first 
                    // discovery after restoring and only if the discovered device is new
					remove = true;
				}
			}
			if (log.getDebug()) {
				log.debug("A device has been found: " + device, null);
			}
			zigBeeDevicesDiscoveryCache.add(device);//could be new or old
		}
		visited.add(device);
		// Stays 1 when initialize throws but the IEEE address is known, so such a device is still
		// filed as initialized.
		int status = 1;
		try {
			status = device.initialize(initializationMask, initializationRetries, false);
			// Example: initialize returns 1 after the network address moved from 0x1234 to 0x5678.
			// status becomes 2, so processInitializedDevice updates storage and, for a device
			// already accepted, posts an updated event.
			if (newData && status == 1) {
				status = 2;
			}
		} catch (ZigBeeException zbe) {
			// Without an IEEE address the device is parked for RefreshTimer, and the exception
			// ends this branch of the walk; the caller logs it.
			if (device.getIEEEAddress() == null) {
				if (remove) {
					processNotRemovedDevice(device);
				} else {
					processNotInitializedDevice(device);
				}
				//no need for further investigation
				throw zbe;
			}
		}
		// Only devices that are new during the first discovery after a restore reach this point
		// with remove set. They are sent a leave request instead of being added.
		if (remove) {
			try {
				processRemoveDevice(device);
			} catch (ZigBeeException zbe) {
				// processRemoveDevice has already forgotten the device in its finally block and
				// posted a removed event. This call adds it back and posts an added event.
				if (zbe.getStatus() == 132) {
					//The target device in Mgmt_Leave_Req has EndDeviceTimeout equal to 0
					processInitializedDevice(device, status, false);
				} else {
					processNotRemovedDevice(device);
				}
			}
		} else {
			processInitializedDevice(device, status, false);
		}

		if (addressResponse != null) {
			//recursion stops here for the address that doesn't have further children dev
			byte[][] addresses = addressResponse.getAssociatedDevicesList();
			if (addresses != null && addresses.length > 0) {
				log.debug("Number of devices, associated to " 
						+ ByteUtils.bytesToHexString(nwkAddress) + " " 
						+ addresses.length, null);
				// Each child is walked in its own try, so a failing subtree does not stop its
				// siblings.
				for (int i = 0; i < addresses.length; i++) {
					try {
						getAssociatedDevices(addresses[i], visited);
					} catch (ZigBeeException zbe) {
						log.warning("Error during node discovery!", zbe);
					}
				}
			} else {
				log.debug("No devices are associated to " 
						+ ByteUtils.bytesToHexString(nwkAddress), null);
			}
		}
	}

	/**
	 * Sends an IEEE_req to nwkAddress with a payload built with true and start index 0, unlike
	 * readIEEEAddress, which passes false. It blocks for the reply and returns the parsed
	 * response. No reply throws status -6, and a non-zero ZDO status is thrown as the exception
	 * status.
	 */
	protected AddressResponse sendIEEEAddressRequest(byte[] nwkAddress) 
			throws ZigBeeException {
		final int startIndex = 0;
		AddressResponse addressResponse = null;
		byte[] payload = deviceAndServiceDiscovery.getIEEEAddressRequestPayload(
				nwkAddress, true, startIndex);
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());
		
		ZigBeeMessage message = new ZigBeeMessageImpl(null, 
				nwkAddress, 0x00, 0x00, 0x00, 
				1, zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if (response == null) {
			throw new ZigBeeException(-6, 
				"No IEEE_rsp back for zbDevice with NWK address : " + ByteUtils.bytesToHexString(nwkAddress));
		}
		
		ZDOFrame responseFrame = (ZDOFrame) response.getFrame();
		addressResponse = deviceAndServiceDiscovery.parseIEEEAddressResponse(responseFrame.getPayloadData());
		if (addressResponse.getStatus() != 0) {
			throw new ZigBeeException(addressResponse.getStatus(), 
					"Status is not 0 but " + addressResponse.getStatus() + ". Response: " + addressResponse);
		}
		
		return addressResponse;
	}

	/**
	 * Walks neighbor tables from the coordinator, whose IEEE address is passed as null. It then
	 * sets lastLQIScan so that getDeviceLQI can reuse the LQIs gathered on the way.
	 */
	private void forceDeviceDiscoveryLQI() throws ZigBeeException {
		List<ZigBeeDeviceAccess> visited = new ArrayList<ZigBeeDeviceAccess>();
		getNeighborDevices(null, Constants._16_BIT_COORDINATOR_ADDRESS, visited);
		lastLQIScan = System.currentTimeMillis();
	}
	
	/**
	 * Recursive walk over Mgmt_Lqi neighbor tables. Each node reached is matched or created,
	 * initialized and filed as in getAssociatedDevices. For a full function device, its table is
	 * then read page by page, with a recursion into every entry that passes
	 * filterNeighborTableEntry and a record of that entry's LQI.
	 */
	private void getNeighborDevices(byte[] ieeeAddress, byte[] nwkAddress, List<ZigBeeDeviceAccess> visited) 
			throws ZigBeeException {
		if (ZigBeeDriverUtils.exists(nwkAddress, ieeeAddress, visited)) {
			return;
		}
		
		boolean newData = false;
		ZigBeeDeviceAccess device = null;
		boolean remove = false;
		synchronized (lock) {
			// The coordinator is looked up by network address only, because it is reached with a
			// null IEEE address, and it skips the ghost check.
			if (ByteUtils.match(nwkAddress, Constants._16_BIT_COORDINATOR_ADDRESS)) {
				device = (ZigBeeDeviceAccess) ZigBeeDriverUtils.getDeviceByNWKAddress(nwkAddress, zigBeeDevices);
			} else {
				// do not initialize neighbors - previously removed
				// ghost devices - that would bring them back into the cache
				// again - might cause trouble
				try {
					if (storage.isGhostDevice(ieeeAddress)) {
						if (log.getDebug()) {
							log.debug("Ghost device will not be initialized during device discovery: " 
									+ ByteUtils.bytesToHexString(ieeeAddress), null);
						}
						return;
					}
				} catch (Throwable t) {
					log.error("Not able to check if device is ghost: " +
							ByteUtils.bytesToHexString(ieeeAddress), t);
				}
				device = (ZigBeeDeviceAccess) ZigBeeDriverUtils.getDeviceByIEEEAddress(ieeeAddress, zigBeeDevices);
				if (device != null) {
					final byte[] nwkAddressPrevious = device.getNetworkAddress();
					final byte[] nwkAddressCurrent = nwkAddress;
					if (nwkAddressCurrent != null && nwkAddressPrevious != null
							&& !ByteUtils.match(nwkAddressPrevious, nwkAddressCurrent)
							) {
						device.setNetworkAddress(nwkAddress);
						newData = true;
					}
				}
			}
			if (device == null) {
                // we have a new device
				device = new ZigBeeDeviceAccess(null, nwkAddress, connection, log);
				if (initialNodeDiscovery && afterRestore) {
                    // shall only remove devices if it's the first 
                    // discovery after restoring and only if the discovered device is new
					remove = true;
				}
			}
			if (log.getDebug()) {
				log.debug("A device has been found: " + device, null);
			}
			zigBeeDevicesDiscoveryCache.add(device);//could be new or old
		}
		visited.add(device);
		int status = 1;
		try {
			status = device.initialize(initializationMask, initializationRetries, false);
			if (newData && status == 1) {
				status = 2;
			}
		} catch (ZigBeeException zbe) {
			if (device.getIEEEAddress() == null) {
				//this is the case where we have received status success from mgmt lqi req
				//but not even one ieee addr req is succeded!
				if (remove) {
					processNotRemovedDevice(device);
				} else {
					processNotInitializedDevice(device);
				}
				//no need for further investigation
				throw zbe;
			}
		}
		if (remove) {
			try {
				processRemoveDevice(device);
			} catch (ZigBeeException zbe) {
				if (zbe.getStatus() == 132) {
					//The target device in Mgmt_Leave_Req has EndDeviceTimeout equal to 0
					processInitializedDevice(device, status, false);
				} else {
					processNotRemovedDevice(device);
				}
			}
		} else {
			processInitializedDevice(device, status, false);
		}

		// Nodes that are not full function devices, or whose node descriptor is unknown, end the
		// walk here without their table being requested.
		NodeDescriptor nodDescr = device.nodeDescriptor;
		if (nodDescr != null && nodDescr.isFullFunctionDevice()) {
			int startIndex = 0;
			int neighborsRead = 0;
			int neighborsTotal = 0;
			// This extra request is sent only in the initial discovery and only to the
			// coordinator. Its reply is discarded, and the loop below sends the request again.
			if (initialNodeDiscovery && ByteUtils.match(nwkAddress, Constants._16_BIT_COORDINATOR_ADDRESS)) {
				//first send mgmt lqi req to coordinator, then wait out the discovery timeout
				ZigBeeUtils.sendMgmtLqiRequest(transmitService, networkManagementServices, ieeeAddress, nwkAddress, startIndex);
				if (discoveryTimeout > 0) {
					try {
						Thread.sleep(discoveryTimeout);
					} catch (InterruptedException e) {
						throw new ZigBeeException("Interrupted while waiting out the discovery timeout!", e);
					}
				}
			}
			// Pages through the table. Example: with 5 entries in total and a first reply carrying
			// 3 from index 0, neighborsRead becomes 3 and startIndex becomes 0 + 3 = 3; a second
			// reply with 2 entries brings neighborsRead to 5 and ends the loop. An empty page also
			// ends it, even if fewer than the total were read.
			do {
				// A failed request throws out of this node's walk; a recursing caller logs it and
				// goes on with its next entry.
				MgmtLqiResponse mgmtLqiRsp = ZigBeeUtils.sendMgmtLqiRequest(transmitService, 
						networkManagementServices, ieeeAddress, nwkAddress, startIndex);
				neighborsTotal = mgmtLqiRsp.getNeighborTableEntries();
				final NeighborTableEntry[] entries = mgmtLqiRsp.getNeighborTableList();
				if (entries == null || entries.length == 0) {
					break;
				}
				neighborsRead += entries.length;
				//process all not filtered neighbours
				for (int i = 0; i < entries.length; i++) {
					final NeighborTableEntry entry = entries[i];
					final byte[] ieeeAddressEntry = entry.getIEEEAddress();
					final byte[] nwkAddressEntry = entry.getNetworkAddress();
					// Entries rejected by the filter are neither walked nor given an LQI.
					if (filterNeighborTableEntry(ieeeAddressEntry, nwkAddressEntry)) {
						try {
							// The recursion happens before the LQI is recorded, so the neighbor's
							// own table is read first. Its errors are logged and do not stop this
							// page.
							getNeighborDevices(ieeeAddressEntry, nwkAddressEntry, visited);
						} catch (Throwable e) {
							log.error("Error during node discovery!", e);
						}
						final Integer nwkAddrI = new Integer(nwkAddrToInt(nwkAddressEntry));
						synchronized (nwkToLQI) {
							// LQIs are keyed by nwkAddrToInt of the network address. The first
							// reading of an address is kept, except that a reading about a child
							// whose receiver is off when idle (relationship 1, rxOnWhenIdle 0)
							// overwrites it. The coordinator's own address is never stored.
							if (!ByteUtils.match(nwkAddressEntry, Constants._16_BIT_COORDINATOR_ADDRESS)) {
								if (!nwkToLQI.containsKey(nwkAddrI) 
										|| (entries[i].getRxOnWhenIdle() == 0 
												&& entries[i].getRelationship() == 1)) {
									nwkToLQI.put(nwkAddrI, new Integer(entries[i].getLQI()));
									if (log.getDebug()) {
										log.debug("[NodeDiscoveryServiceAccess]  Discovery: Device " 
												+ ByteUtils.bytesToHexString(entries[i].getNetworkAddress()) 
												+ " has LQI: " + entries[i].getLQI()
												+ ". Data read from: " + ByteUtils.bytesToHexString(nwkAddress)
												+ ". LQI from child relationship: " 
												+ (entries[i].getRelationship() == 1)
												+ ". Relationship: " + entries[i].getRelationship(), null);
									}
								}
							}
						}//end safe map block
					}
				}//end for loop
				if (neighborsRead < neighborsTotal) {
					// The next page starts after the entries just returned, counted from the
					// reply's own start index.
					startIndex = mgmtLqiRsp.getStartIndex() + entries.length;
					if (log.getDebug()) {
						log.debug("More neighbor entries " 
								+ (neighborsTotal - neighborsRead) + " to read from " 
								+ ByteUtils.bytesToHexString(ieeeAddress), null);
					}
				}
			} while (neighborsRead < neighborsTotal);
		}
	}
	
	/**
	 * One of the placeholder IEEE values that filterNeighborTableEntry rejects.
	 */
	private static final byte[] _64_BIT_INVALID_ADDRESS_ = new byte[]
			{(byte) 0x00, (byte) 0x00, 
			(byte) 0x00, (byte) 0x00, 
			(byte) 0x00, (byte) 0x00, 
			(byte) 0xFF, (byte) 0xFF};
	
	/**
	 * Returns true when a neighbor entry should be walked: its IEEE address is not one of the
	 * placeholder or coordinator values, and its network address is not one of the two broadcast
	 * addresses.
	 */
	private boolean filterNeighborTableEntry(byte[] ieeeAddress, byte[] nwkAddress) {
		return !ByteUtils.match(ieeeAddress, _64_BIT_INVALID_ADDRESS_)
				&& !ByteUtils.match(ieeeAddress, Constants._64_BIT_COORDINATOR_ADDRESS)
				&& !ByteUtils.match(nwkAddress, Constants._16_BIT_BROADCAST_ADDRESS)
				&& !ByteUtils.match(nwkAddress, Constants._16_BIT_BROADCAST_ADDRESS_RX_ON_IDLE)
				&& !ByteUtils.match(ieeeAddress, Constants._64_BIT_INVALID_ADDRESS);
	}

	/**
	 * Removes a device from storage, the accepted list, the discovery cache, the failed and
	 * removed lists and the LQI cache. A storage error is logged and the in-memory removal still
	 * happens. Callers hold lock, and postEvent decides whether listeners are told.
	 */
	protected void cleanUpDevice(ZigBeeDeviceAccess device, boolean postEvent) {
		final byte[] ieeeAddress = device.getIEEEAddress();
		try {
			storage.removeDevice(ieeeAddress);
		} catch (Throwable ioe) {
			log.error(
					"Error while removing device from storage : " + ByteUtils.bytesToHexString(ieeeAddress), ioe);
		}
		zigBeeDevices.remove(device);
		zigBeeDevicesDiscoveryCache.remove(device);
		// force remove from failure list in case device was previously unknown
		// but not yet initialized
		zigBeeDevicesFailed.remove(device);
		zigBeeDevicesRemoved.remove(device);
		byte[] nwkAddr = device.getNetworkAddress();
		if (nwkAddr != null) {
			synchronized (nwkToLQI) {
				nwkToLQI.remove(new Integer(nwkAddrToInt(nwkAddr)));
			}
		}
		if (postEvent) {
			zigBeeEventsDispatcher.postZigBeeDeviceRemovedEvent(device, connection);
		}
	}
	
	/**
	 * Sends a Mgmt_Leave_Req to nwkAddress, with NULL_IEEE_ADDR in the payload, and blocks for the
	 * reply. It throws -6 on no reply and -4 on an unexpected cluster id. Otherwise a non-zero
	 * first payload byte is thrown as the status, which is how a reply status of 132 reaches
	 * callers.
	 */
	protected void sendMgmtLeaveRequest(byte[] ieeeAddress, byte[] nwkAddress) throws ZigBeeException {
		byte[] payload = networkManagementServices.getMgmt_Leave_Req(NULL_IEEE_ADDR, false, false);
		ZDOFrameImpl zdoRequestFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());
		final ZigBeeMessage zbRequestMsg = new ZigBeeMessageImpl(ieeeAddress, nwkAddress, 
				(short)0x00, (short)0x00, 0, 
				52, zdoRequestFrame, 
				1);
		final ZigBeeMessage zbResponseMessage = transmitService.sendZigBeeMessageBlocking(zbRequestMsg);
		if (zbResponseMessage == null) {
			throw new ZigBeeException(-6, 
					"No Mgmt_Leave_Rsp recieved from zbDevice : " + ByteUtils.bytesToHexString(nwkAddress), null);
		}
		
		if (zbResponseMessage.getClusterId() != 32820) {
			throw new ZigBeeException(
					-4, "Expected Mgmt_Leave_Rsp" +
					" cluster id back but got 0x"
					+ ByteUtils.toHexString(zbResponseMessage.getClusterId()));
		}
		final ZDOFrame zdoResponseFrame = (ZDOFrame) zbResponseMessage.getFrame();
		final byte[] rspPayload = zdoResponseFrame.getPayloadData();
		int status = (0xFF & rspPayload[0]);
		if (status != 0) {
			throw new ZigBeeException(status, "Mgmt_Leave_rsp for " +
					"device " + ByteUtils.bytesToHexString(nwkAddress) 
					+ " contains unsuccessful status: " + NWKStatusEnumeration.getString(status));
		}		
	}
	
	/**
	 * Replaces zigBeeDevices with the stored list and puts the coordinator at index 0, creating it
	 * if it is absent. It then re-initializes the coordinator and finally reads and consumes the
	 * storage restore flag.
	 */
	protected final void loadDiscoveredDevices() {
		//reading devices from storage
		try {
			// If loading fails, the list keeps what it held before, which right after construction
			// is the empty initial list.
			zigBeeDevices = storage.loadDevices();
		} catch (Exception ioe) {
			log.error("Error while loading ZigBee devices from storage!", ioe);
		}

		//initializing the coordinator device, adding to the list of discovered devices		
		ZigBeeDeviceAccess coordinator = null;
		
		// Example: stored order [A, C, B] with C the coordinator. A does not match, the loop finds
		// C, removes it through the iterator and inserts it at 0, giving [C, A, B]. The loop
		// breaks at once because the iterator is not used after the direct insert.
		if (!zigBeeDevices.isEmpty()) {
			Iterator i = zigBeeDevices.iterator();
			ZigBeeDeviceAccess device = (ZigBeeDeviceAccess) i.next();
			if (ByteUtils.match(device.getNetworkAddress(), Constants._16_BIT_COORDINATOR_ADDRESS)) {
				coordinator = device;
			} else { // search the rest and move the coordinator to the front
				while (i.hasNext()) {
					device = (ZigBeeDeviceAccess) i.next();
					if (ByteUtils.match(device.getNetworkAddress(), Constants._16_BIT_COORDINATOR_ADDRESS)) {
						coordinator = device;
						i.remove();
						zigBeeDevices.add(0, coordinator);
						break;
					}
				}
			}			
		}
		// A coordinator missing from storage starts with only its network address.
		if (coordinator == null) {
			coordinator = new ZigBeeDeviceAccess(null, 
					Constants._16_BIT_COORDINATOR_ADDRESS, connection, log);
		}
		try {
			// A status of 1 neither stores nor publishes the coordinator; any other status updates
			// storage and runs processInitializedDevice without announce.
			final int status = coordinator.initialize(initializationMask, initializationRetries, true);
			if (status != 1) {
				storage.updateDevice(coordinator);
				processInitializedDevice(coordinator, status, false);
			}
		} catch (Exception ioe) {
			log.error("Error while refreshing stored data for ZigBee coordiantor!", ioe);
		}
		
		try {
			// The flag is reset in storage at once, so a later open() does not see the restore
			// again, while this session keeps afterRestore true.
			if (storage.afterRestore()) {
				afterRestore = true;
				storage.resetRestore();
			}
		} catch (Exception e) {
			if (log.getDebug()) {
				log.error("Couldn't get storage backup flag.", e);
			}
		}
	}

	/**
	 * Must be called with lock held. The timer is armed only while the connection is open and
	 * parked devices remain. The finally block always clears both discovery flags and posts the
	 * finished event, even when logging or arming the timer throws.
	 */
	protected final void finishDeviceDiscovery() {
		try {		
			zigBeeDevicesDiscoveryCache.clear();//clear the discovery cache
			if (log.getDebug()) {
				log.debug("Device discovery finished for coordinator connection : " 
						+ connection.getConnectionProperties() 
						+ "\nDiscovered devices : " + zigBeeDevices, null);
			}
			if (connection.isOpen() && (!zigBeeDevicesFailed.isEmpty() || !zigBeeDevicesRemoved.isEmpty())) {
				//restart the timer after the discovery process finishes with some failed devices
				//in order to perform failed devices refresh
				log.warning("Device discovery finished with failed devices : " + zigBeeDevicesFailed 
						+ zigBeeDevicesRemoved, null);
				addRefreshTimer();
			}
		} finally {
			nodeDiscoveryInProgress = false;
			initialNodeDiscovery = false;
			zigBeeEventsDispatcher.postDeviceDiscoveryFinishedEvent(connection);
		}
	}

	/**
	 * Same as the four-argument form with refresh mask 0.
	 */
	protected void processInitializedDevice(ZigBeeDeviceAccess device, 
			int status, boolean announce) {
		processInitializedDevice(device, status, announce, 0);
	}
	
	/**
	 * Files the result of device.initialize. Status 1 adds a device not yet accepted, status 2
	 * also updates storage, and any other status changes only the failed and removed lists. A
	 * device whose IEEE address is not yet accepted is added with an added event. A known device
	 * gets an added event marked as existing when announce is true, or for status 2 an updated
	 * event otherwise.
	 */
	protected void processInitializedDevice(ZigBeeDeviceAccess device, 
			int status, boolean announce, int refreshMask) {
		synchronized (lock) {
			// The failed and removed entries are dropped for every status, so RefreshTimer stops
			// retrying a device as soon as any initialize call returns.
			if (ZigBeeDriverUtils.exists(
					device.getNetworkAddress(), null, zigBeeDevicesFailed)) {
				zigBeeDevicesFailed.remove(device);
			}
			if (ZigBeeDriverUtils.exists(
					device.getNetworkAddress(), null, zigBeeDevicesRemoved)) {
				zigBeeDevicesRemoved.remove(device);
			}
			switch (status) {
			case 1:	
				zigBeeDevicesDiscoveryCache.remove(device);
				zigBeeDevicesAnnceCache.remove(device);
				if (!ZigBeeDriverUtils.exists(null, device.getIEEEAddress(), zigBeeDevices)) {
					zigBeeDevices.add(device);
					zigBeeEventsDispatcher.postZigBeeDeviceAddedEvent(device, connection, announce, false, refreshMask);
				} else if (announce) {
					zigBeeEventsDispatcher.postZigBeeDeviceAddedEvent(device, connection, announce, true, refreshMask);
				}						
				break;
			case 2:
				// device data changed, update the storage
				zigBeeDevicesDiscoveryCache.remove(device);
				zigBeeDevicesAnnceCache.remove(device);
				try {
					storage.updateDevice(device);
				} catch (Throwable ioe) {
					log.error(
							"Error while updating device storage for zbDevice : " + device, ioe);
				}
				if (!ZigBeeDriverUtils.exists(null, device.getIEEEAddress(), zigBeeDevices)) {
					zigBeeDevices.add(device);
					zigBeeEventsDispatcher.postZigBeeDeviceAddedEvent(device, connection, announce, false, refreshMask);
				} else if (announce) {
					zigBeeEventsDispatcher.postZigBeeDeviceAddedEvent(device, connection, announce, true, refreshMask);
				} else {
					zigBeeEventsDispatcher.postZigBeeDeviceUpdatedEvent(device, connection, refreshMask);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns silently while a discovery runs. Otherwise the device is re-initialized on a pool
	 * thread with the given mask, and the same mask is passed on to the added or updated event.
	 * Errors are logged, and the device is not put into the failed list.
	 */
	protected void processRefreshDevice(final ZigBeeDeviceAccess device, 
			final int mask) throws ZigBeeException {
		checkConnection();
		synchronized (lock) {
			//always ignore refresh during discovery (tacken care at the end of the discovery
			//by possibly generating a refresh later).
			if (nodeDiscoveryInProgress) {
				return;
			}
		}
		
		final Runnable refresher = new Runnable() {
			public void run() {
				if (log.getDebug()) {
					log.debug("Refreshing ZigBee device : " + device, null);
				}
				try {
					final int status = device.initialize(mask, initializationRetries, true);
					processInitializedDevice(device, status, false, mask);
				} catch (ZigBeeException zbe) {
					log.error("Error while refreshing ZigBee device!", zbe);
				}
				
			}
		};
		
		ThreadPoolManager man = tracker.getThreadPoolManager();
		if (man != null) {
			man.execute(refresher, "Device Refresh");
		} else {
			log.warning("Cannot process device refresh : " +
					"TheradPoolManager service is not available!", null);
		}
	}

	/**
	 * Sends a leave request to the device's network address, then forgets the device with a
	 * removed event in the finally block, whatever the outcome. A device without a network address
	 * throws -5 before the try, so it is not forgotten.
	 */
	protected void processRemoveDevice(ZigBeeDeviceAccess device) 
			throws ZigBeeException {
		checkConnection();
		if (device.getNetworkAddress() == null) {
			throw new ZigBeeException(-5, 
					"No network address for target device " + ByteUtils.bytesToHexString(
							device.getIEEEAddress()));
		}
		try {
			sendMgmtLeaveRequest(NULL_IEEE_ADDR, device.getNetworkAddress());
		} catch (ZigBeeException zbe) {
			// An exception that carries status 0 is swallowed here, and the device is still
			// forgotten.
			if (zbe.getStatus() != 0) {
				if (log.getDebug()) {
					log.debug("Error while removing ZigBee device " 
							+ ByteUtils.bytesToHexString(device.getIEEEAddress()) 
							+ " from the newtork! Will try to broadcast the leave request.", zbe);					
				}
				// For a device whose receiver is off when idle, the leave request is also
				// broadcast to the rx-on-when-idle address, with the device's IEEE address in the
				// payload, and without waiting for a reply. Send errors only appear in debug logs.
				if (device.getNodeDescriptor() != null && !device.
						getNodeDescriptor().isReceiverOnWhenIdle()) {
					final byte[] payload = NetworkManagementServicesImpl.
						getInstance().getMgmt_Leave_Req(device.getIEEEAddress(), false, false);
					ZDOFrameImpl zdoRequestFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());
					final ZigBeeMessage zbRequestMsg = new ZigBeeMessageImpl(null, 
							Constants._16_BIT_BROADCAST_ADDRESS_RX_ON_IDLE, (short)0x00, (short)0x00, 
							0, 
							52, zdoRequestFrame, 
							4);
					try {
						device.getCoordinatorConnection().getTransmitService().
							sendZigBeeMessage(zbRequestMsg);
					} catch (ZigBeeException e) {
						if (log.getDebug()) {
							log.debug("Error while sending broadcast " +
									"Mgmt_Leave_Req for removing ZigBee device " 
									+ ByteUtils.bytesToHexString(device.getIEEEAddress()) 
									+ " from the newtork!", e);
						}
					}
				}				
				// Only status 132 is passed on, which lets callers add the device back; any other
				// failure ends as a plain removal.
				if (zbe.getStatus() == 132) {
					//The target device in Mgmt_Leave_Req has EndDeviceTimeout equal to 0
					throw zbe;
				}
			}
		} finally {
			synchronized (lock) {
				cleanUpDevice(device, true);	
			}
		}
	}

	/**
	 * Parks a device whose initialization failed so RefreshTimer retries it, once per network
	 * address, and drops it from the discovery cache.
	 */
	protected void processNotInitializedDevice(ZigBeeDeviceAccess device) {
		synchronized (lock) {
			//handle discovered devices
			zigBeeDevicesDiscoveryCache.remove(device);
			//handle failed
			if (!ZigBeeDriverUtils.exists(
					device.getNetworkAddress(), null, zigBeeDevicesFailed)) {
				zigBeeDevicesFailed.add(device);
			}
		}
	}
	
	/**
	 * Parks a device that could not be initialized or removed during the first discovery after a
	 * restore, so that RefreshTimer retries the leave request later.
	 */
	protected void processNotRemovedDevice(ZigBeeDeviceAccess device) {
		synchronized (lock) {
			//handle discovered devices
			zigBeeDevicesDiscoveryCache.remove(device);
			//handle failed
			if (!ZigBeeDriverUtils.exists(
					device.getNetworkAddress(), null, zigBeeDevicesRemoved)) {
				zigBeeDevicesRemoved.add(device);
			}
		}
	}
	
	/**
	 * On a pool thread, matches the announced device against the failed list, the accepted list
	 * and the announce cache, adopts a changed network address, and re-initializes the device with
	 * announce set. Listeners therefore get an added event even for devices already known. Without
	 * a thread pool the announce is dropped after a warning.
	 */
	protected void processAnnounceDevice(final byte[] nwkAddress, final byte[] ieeeAddress) {
		final Runnable announce =  new Runnable() {
			public void run() {
				try {
					ZigBeeDeviceAccess device = null;
					int pDeviceAnnRefreshMask = 0;
					boolean newNetworkAddress = false;
					synchronized (lock) {
						// An entry in the failed list with this network address is taken out
						// first, so the announce, not RefreshTimer, retries it.
						device = (ZigBeeDeviceAccess) ZigBeeDriverUtils.
								getDeviceByNWKAddress(nwkAddress, zigBeeDevicesFailed);
						if (device != null) {
							zigBeeDevicesFailed.remove(device);
						}
						device = findDevice(ieeeAddress, nwkAddress);
						// A new device goes into the announce cache so that isUnknownDevice treats
						// messages from it as known while it initializes.
						if (device == null) {
							device = new ZigBeeDeviceAccess(ieeeAddress, nwkAddress, connection, log);
							zigBeeDevicesAnnceCache.add(device);
						} else {
							// new nwk address - device reappears with a different network address
							if (nwkAddress != null 
									&& !ByteUtils.match(device.getNetworkAddress(), nwkAddress)) {
								log.info("[NodeDiscoveryServiceAccess][processAnnounceDevice] Network address of device " 
										+ device + " is changed to: "
										+ ByteUtils.bytesToHexString(nwkAddress));
								device.setNetworkAddress(nwkAddress);
								newNetworkAddress = true;
							}
							
							NodeDescriptor nd = device.getNodeDescriptor();
							// Applies only to devices already known. Example: if the list holds
							// Integer 4660 and the node descriptor reports manufacturer code 4660,
							// the configured deviceAnnounceRefreshMask is passed to initialize.
							// The list must hold Integer values for contains() to match.
							if (nd != null && deviceAnnounceRefreshApplyList != null && 
									deviceAnnounceRefreshApplyList.
										contains(new Integer(nd.getManufacturerCode()))) {
								pDeviceAnnRefreshMask = deviceAnnounceRefreshMask;
							}
						}
					}
					try {
						// An initialization error is only logged; the device is not put into the
						// failed list.
						int status = device.initialize(initializationMask, initializationRetries, false, pDeviceAnnRefreshMask);
						//a changed network address has to be stored
						if (status == 1
								&& newNetworkAddress) {
							status = 2;
						}
						processInitializedDevice(device, status, true);
					} catch (ZigBeeException zbe) {
						log.error("Error while initializng ZigBee device!", zbe);
					}
					if (log.getDebug()) {
						log.debug("A new device has (re)joined the network " 
								+ device, null);
					}
					
				} catch (Throwable t) {
					log.error("Error while processing announced device.", t);
				}
			}
		};
		
		ThreadPoolManager man = tracker.getThreadPoolManager();
		if (man != null) {
			man.execute(announce, "Device Announce");
		} else {
			log.warning("Cannot process device announce : " +
					"TheradPoolManager service is not available!", null);
		}
	}

	/**
	 * Ignored until the first discovery has been skipped or finished. After that, a pool thread
	 * resolves the sender's IEEE address if it is missing, finds the device or creates it when
	 * initializationOnAnyMessage is set, initializes it, and forwards the original message as a
	 * notification event.
	 */
	protected void processUnknownMessageSource(final ZigBeeMessage message) {
		if (initialNodeDiscovery) {
			if (log.getDebug()) {
				log.debug("Cannot process message with unknown source, " +
						"before or during initial device discovery!", null);
			}
			return;
		}		
		final Runnable unknown =  new Runnable() {
			public void run() {
				byte[] ieeeAddress = message.getIEEEAddress();
				//read IEEE addr if it is null
				if (ieeeAddress == null && message.getNetworkAddress() != null) {
					try {
						ieeeAddress = readIEEEAddress(message.getNetworkAddress());
					} catch (ZigBeeException zbe) {
						log.error("Error while reading IEEE address of device " +
								"with network address: " + ByteUtils.bytesToHexString(message.getNetworkAddress()), zbe);
					}
				}
				ZigBeeDeviceAccess device = null;
				synchronized (lock) {
					device = findDevice(ieeeAddress, message.getNetworkAddress());

					if (device == null) {
						if (!initializationOnAnyMessage) {
							return;
						}
						device = new ZigBeeDeviceAccess(ieeeAddress, message.getNetworkAddress(), connection, log);
						zigBeeDevicesAnnceCache.add(device);
					}
				}
				
				boolean newNetworkAddress = false;
				// A known device seen at a new network address takes that address over. Status 1
				// is then raised to 2 below so that storage records the change.
				if (message.getNetworkAddress() != null
						&& !ByteUtils.match(device.getNetworkAddress(), message.getNetworkAddress())) {
					log.info("[NodeDiscoveryServiceAccess][processUnknownMessageSource] Network address of device " 
							+ device + " is changed to: "
							+ ByteUtils.bytesToHexString(message.getNetworkAddress()));
					device.setNetworkAddress(message.getNetworkAddress());
					newNetworkAddress = true;
				}
				
				try {
					int status = device.initialize(initializationMask, initializationRetries, false);
					//a changed network address has to be stored
					if (status == 1
							&& newNetworkAddress) {
						status = 2;
					}
					processInitializedDevice(device, status, true);
					if (log.getDebug()) {
						log.debug("A new device has been added based on received " +
								"ZigBee message from unknown source " + device, null);
					}
					//fill in the resolved IEEE address
					if (message instanceof ZigBeeMessageImpl) {
						((ZigBeeMessageImpl) message).setIEEEAddress(ieeeAddress);
					}
					// The notification is posted only after a successful initialization. On a
					// ZigBeeException the message is not forwarded and the device is put into the
					// failed list.
					zigBeeEventsDispatcher.postZigBeeNotificationEvent(message, connection);

				} catch (ZigBeeException zbe) {
					log.error("Error while processing ZigBee message from unknown source:", zbe);
					
					processNotInitializedDevice(device);
				}
			}
		};
		
		ThreadPoolManager man = tracker.getThreadPoolManager();
		if (man != null) {
			man.execute(unknown, "Message from UNKNOWN device");
		} else {
			log.warning("Cannot process message with unknown source : " +
					"TheradPoolManager service is not available!", null);
		}	
	}

	/**
	 * Sends a single IEEE_req to nwkAddress, with a payload built with false and index 0, and
	 * returns only the IEEE address. It throws -6 on no reply or the ZDO status on failure.
	 */
	private byte[] readIEEEAddress(byte[] nwkAddress) throws ZigBeeException {
		byte[] payload = deviceAndServiceDiscovery.getIEEEAddressRequestPayload(
				nwkAddress, false, 0);
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());
		ZigBeeMessage message = new ZigBeeMessageImpl(null, 
				nwkAddress, 0x00, 0x00, 0x00, 
				1, zdoFrame, 1);
		ZigBeeMessage response = transmitService.sendZigBeeMessageBlocking(message);
		if (response == null) {
			throw new ZigBeeException(-6, "No IEEE_rsp.");
		}
		
		ZDOFrame responseFrame = (ZDOFrame) response.getFrame();
		AddressResponse addressResponse = 
			deviceAndServiceDiscovery.parseIEEEAddressResponse(responseFrame.getPayloadData());
		if (addressResponse.getStatus() != 0) {
			throw new ZigBeeException(addressResponse.getStatus(), 
					"Unsuccessful status : " + ZDOStatusEnumeration.getString(addressResponse.getStatus()) 
					+ ". Response: " + addressResponse);
		}
		
		return addressResponse.getIEEEAddress();
	}

	/**
	 * A message counts as unknown only if neither of its addresses matches the accepted list or
	 * the announce cache. The discovery cache and the failed list are not checked.
	 */
	protected boolean isUnknownDevice(ZigBeeMessage message) {
		final byte[] nwkAddress = message.getNetworkAddress();
		final byte[] ieeeAddress = message.getIEEEAddress();
		synchronized (lock) {
			return (ZigBeeDriverUtils.getDeviceByIEEEAddress(ieeeAddress, zigBeeDevices) == null
					&& ZigBeeDriverUtils.getDeviceByNWKAddress(nwkAddress, zigBeeDevices) == null
					&& ZigBeeDriverUtils.getDeviceByIEEEAddress(ieeeAddress, zigBeeDevicesAnnceCache) == null
					&& ZigBeeDriverUtils.getDeviceByNWKAddress(nwkAddress, zigBeeDevicesAnnceCache) == null);
		}
	}

	/**
	 * Forgets any accepted device with this IEEE address without posting a removed event.
	 */
	protected void processNewNode(byte[] nwkAddress, byte[] ieeeAddress) {
		removeDevice(nwkAddress, ieeeAddress, false);
	}

	/**
	 * Same removal as processNewNode, but listeners get a removed event.
	 */
	protected void processLeftDevice(byte[] nwkAddress, byte[] ieeeAddress) {
		removeDevice(nwkAddress, ieeeAddress, true);
	}

	/**
	 * On a pool thread, looks the device up only by IEEE address among the accepted devices and
	 * forgets it through cleanUpDevice. Nothing happens if no accepted device has that address.
	 */
	private void removeDevice(final byte[] nwkAddress, final byte[] ieeeAddress, final boolean postEvent) {
		final Runnable left = new Runnable() {
			public void run() {
				final ZigBeeDeviceAccess device = (ZigBeeDeviceAccess) getDeviceByIEEEAddress(ieeeAddress);
				if (device != null) {
					if (log.getDebug()) {
						log.debug("A device has left the network " 
								+ device, null);
					}
					synchronized (lock) {
						cleanUpDevice(device, postEvent);
					}
				}
			}
		};
	
		ThreadPoolManager man = tracker.getThreadPoolManager();
		if (man != null) {
			man.execute(left, "Device left message");
		} else {
			log.warning("Cannot process device left message : " +
					"TheradPoolManager service is not available!", null);
		}
	}

	/**
	 * Timer callback that retries parked devices. It copies both lists under lock, does the slow
	 * network work outside the lock, stops as soon as the connection closes, and re-arms the timer
	 * in finally while entries remain.
	 */
	protected class RefreshTimer implements TimerListener {
		public RefreshTimer() {
			super();
		}

		public void timer(int event) {
			if (!connection.isOpen()) {
				return;
			}
			try {	
				List zigBeeDevicesFailedCopy = null;
				List zigBeeDevicesRemovedCopy = null;
				synchronized (lock) {
					//in case of discovery managed initializations 
					if (nodeDiscoveryInProgress) {
						return;
					}
					if (log.getDebug()) {
						log.debug("Starting failed devices refresh on coordinator connection : " +
								connection.getConnectionProperties(), null);
					}
					
					// Copies are used so that processInitializedDevice and cleanUpDevice can
					// change the real lists while these loops run.
					if (!zigBeeDevicesFailed.isEmpty()) {
						zigBeeDevicesFailedCopy = new ArrayList(zigBeeDevicesFailed.size());
						for (int i = 0; i < zigBeeDevicesFailed.size(); i++) {
							zigBeeDevicesFailedCopy.add(zigBeeDevicesFailed.get(i));
						}
					}
					if (!zigBeeDevicesRemoved.isEmpty()) {
						zigBeeDevicesRemovedCopy = new ArrayList(zigBeeDevicesRemoved.size());
						for (int i = 0; i < zigBeeDevicesRemoved.size(); i++) {
							zigBeeDevicesRemovedCopy.add(zigBeeDevicesRemoved.get(i));
						}
					}
				}
				ZigBeeDeviceAccess failed = null;
				if (zigBeeDevicesFailedCopy != null) {
					for (int i = 0; i < zigBeeDevicesFailedCopy.size(); i++) {
						if (!connection.isOpen()) {
							return;
						}
						failed = (ZigBeeDeviceAccess) zigBeeDevicesFailedCopy.get(i);
						try {
							// Any returned status removes the device from the failed list inside
							// processInitializedDevice.
							int status = failed.initialize(initializationMask, initializationRetries, false);
							processInitializedDevice(failed, status, false);
						} catch (ZigBeeException e) {
							// Devices whose IEEE address is known keep being retried. Only those
							// still without one are dropped, once their initializationFailures
							// counter reaches failureRetries.
							if (failed.getIEEEAddress() == null 
									&& failed.initializationFailures >= failureRetries) {
								// couldn't read IEEE address and max failures is reached, remove it
								synchronized (lock) {
									zigBeeDevicesFailed.remove(failed);								
								}
							}
						}
					}
				}
				if (zigBeeDevicesRemovedCopy != null) {
					for (int i = 0; i < zigBeeDevicesRemovedCopy.size(); i++) {
						if (!connection.isOpen()) {
							return;
						}
						failed = (ZigBeeDeviceAccess) zigBeeDevicesRemovedCopy.get(i);
						// A device without an IEEE address is first initialized again. If that
						// fails and failureRetries is reached, the device is dropped and no leave
						// request is sent.
						if (failed.getIEEEAddress() == null) {
							// try to initialize and see if we can read the IEEE address now
							try {
								failed.initialize(initializationMask, initializationRetries, false);
							} catch (ZigBeeException e) {
								if (failed.getIEEEAddress() == null 
										&& failed.initializationFailures >= failureRetries) {
									// couldn't read IEEE address and max failures is reached, remove it
									synchronized (lock) {
										zigBeeDevicesRemoved.remove(failed);								
									}
									continue;
								}
							}
						}
						try {					
							processRemoveDevice(failed);
						} catch (ZigBeeException e) {
							// Status 132 adds the device back with status 2, which stores it and
							// posts an added or updated event. Other failures drop the device once
							// failureRetries is reached.
							if (e.getStatus() == 132) {
								//The target device in Mgmt_Leave_Req has EndDeviceTimeout equal to 0
								processInitializedDevice(failed, 2, false);
							} else if (failed.initializationFailures >= failureRetries) {
								synchronized (lock) {
									zigBeeDevicesRemoved.remove(failed);								
								}
							}
						}
					}
				}
			} finally {
				synchronized (lock) {
					// Runs on every exit, including the early returns above, so the timer is
					// re-armed whenever parked devices remain and the connection is open.
					if (connection.isOpen() 
							&& (!zigBeeDevicesFailed.isEmpty() 
									|| !zigBeeDevicesRemoved.isEmpty())) {
						//restart the timer after the refresh process finishes and there are still
						//failed devices
						addRefreshTimer();
					}
				}
			}			
		}
	}

	/**
	 * Callers hold lock. Without a timer service both parked lists are emptied, so those devices
	 * are not retried. Otherwise refreshTimer is registered with failureTimeout among the
	 * arguments.
	 */
	protected final void addRefreshTimer() {
		Timer timer = tracker.getTimer();
		if (timer == null) {
			log.warning("Timer service is not available! Cannot perform failed devices refresh!", null);
			zigBeeDevicesFailed.clear(); // avoid infinite failure loop! This will lead to inconsistency with the storage!
			zigBeeDevicesRemoved.clear();
		} else {
			timer.addNotifyListener(refreshTimer, 
				5, 0, failureTimeout, 0);			
		}
	}

	/**
	 * Does nothing before open(), while refreshTimer is still null, and when no timer service is
	 * present.
	 */
	protected final void removeRefreshTimer() {
		if (refreshTimer != null) {
			Timer timer = tracker.getTimer();
			if (timer != null) {
				timer.removeListener(refreshTimer, 0);
			}
		}
	}
	
	/**
	 * Status -8 tells callers the connection is closed.
	 */
	protected void checkConnection() throws ZigBeeException {
		if (!connection.isOpen()) {
			throw new ZigBeeException(-8, 
					"Connection is closed!");
		}
	}
	
	/**
	 * Broadcasts a permit-joining request built with 0 and true and does not wait for a reply.
	 * Send errors go back to open(), which logs them.
	 */
	private void closeCoordinatorAndRoutesForJoining() throws ZigBeeException {
		byte[] permitJoinPayload = networkManagementServices.getMgmt_Permit_Joining_Req_Payload(0, true);
		ZDOFrame zdoFrame = new ZDOFrameImpl(permitJoinPayload, ZigBeeUtils.getNextFrameId());

		ZigBeeMessage message = 
			new ZigBeeMessageImpl(null, Constants._16_BIT_BROADCAST_ADDRESS, (short)0x00, 
					(short)0x00, 0, 
					54, zdoFrame, 4);
		this.transmitService.sendZigBeeMessage(message);
	}
	
	/**
	 * Cached IEEE address of the coordinator.
	 */
	protected byte[] _64bitAddress = null;
        	
	/**
	 * Returns the cached coordinator IEEE address, or sends a single IEEE_req to the coordinator.
	 * If the first attempt gets no reply or throws, it waits 2000 ms and retries once with a new
	 * frame id. A failed retry, a missing reply (-6) or a non-zero ZDO status propagates; only a
	 * successful result is cached, so a failed call is asked again next time.
	 */
	protected byte[] getCoordinatorIEEEAddress() throws ZigBeeException {
		if (_64bitAddress != null) {
			return _64bitAddress;
		}
		final byte[] payload = deviceAndServiceDiscovery.getIEEEAddressRequestPayload(
				Constants._16_BIT_COORDINATOR_ADDRESS, false, 0);
		ZDOFrame zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());
		ZigBeeMessageImpl message = new ZigBeeMessageImpl(null, 
				Constants._16_BIT_COORDINATOR_ADDRESS, 
                (short) 0x00, (short)0x00, 0, 
                1, zdoFrame, 1);
		ZigBeeMessage response = null;
		// A ZigBeeException on the first attempt is only logged and is handled like a missing
		// reply.
		try {
			response = transmitService.sendZigBeeMessageBlocking(message);
		} catch (ZigBeeException zbe) {
			log.warning("Error in the initial reading of the IEEE address of the coordinator.", zbe);
		}
		//retry once if the first IEEE req to the coordinator got no response
		if (response == null) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				throw new ZigBeeException(
					"Interrupted while waiting to retry reading the IEEE address of the coordinator", e);
			}
			//the retry is sent with a new ZDO frame
			zdoFrame = new ZDOFrameImpl(payload, ZigBeeUtils.getNextFrameId());
			message.setFrame(zdoFrame);
            response = transmitService.sendZigBeeMessageBlocking(message);
    		if (response == null) {
        		throw new ZigBeeException(-6, "No IEEE_rsp back from coordinator!");
    		}
		}
		
		ZDOFrame responseFrame = (ZDOFrame) response.getFrame();
	    AddressResponse addressResponse = 
	    	deviceAndServiceDiscovery.parseIEEEAddressResponse(responseFrame.getPayloadData());
		if (addressResponse.getStatus() != 0) {
			throw new ZigBeeException(addressResponse.getStatus(), 
					"IEEE_req did not succeed for coordinator! Unsuccessful status : " 
					+ ZDOStatusEnumeration.getString(addressResponse.getStatus()) 
					+ ". Response: " + addressResponse);
		}
		
		return _64bitAddress = addressResponse.getIEEEAddress();
	}

	/**
	 * Returns the LQI recorded for a network address, or -1 for the coordinator and when no LQI is
	 * found after a walk.
	 */
	public int getDeviceLQI(byte[] nwkAddress) throws ZigBeeException {
		if (ByteUtils.match(nwkAddress, Constants._16_BIT_COORDINATOR_ADDRESS)) {
			return -1;
		}
		
		Integer lqi = null;
		// search in the cache
		synchronized (nwkToLQI) {
			lqi = (Integer)nwkToLQI.get(new Integer(nwkAddrToInt(nwkAddress)));
			// Example: with lastLQIScan at -1 the age is now + 1, far above lqiScanTimeout, so the
			// first call never answers from the cache. After a walk, readings younger than
			// lqiScanTimeout, three minutes by default, are served.
			if (lqi != null && System.currentTimeMillis() - lastLQIScan < lqiScanTimeout) {
				if (log.getDebug()) {
					log.debug("[NodeDiscoveryServiceAccess] " +
							"Will return LQI info from the cache for device with nwk address: " + 
							ByteUtils.bytesToHexString(nwkAddress), null);
				}
				return lqi.intValue();
			}
			// Another caller is already walking the network. This one rechecks the flag at least
			// every second, then takes that walk's result whatever its age; if the address is
			// still missing, it starts its own walk.
			if (isLQICollectInProgress) {
				while (isLQICollectInProgress) {
					try {
						nwkToLQI.wait(1000);
					} catch (InterruptedException e) {
						// ignore
					}
				}
				lqi = (Integer)nwkToLQI.get(new Integer(nwkAddrToInt(nwkAddress)));
				if (lqi != null) {
					if (log.getDebug()) {
						log.debug("[NodeDiscoveryServiceAccess] " +
								"Will return LQI info from the cache for device with nwk address: " + 
								ByteUtils.bytesToHexString(nwkAddress), null);
					}
					return lqi.intValue();
				}
			}
			// Claimed under the map monitor, so two callers cannot both get past the checks above
			// together.
			isLQICollectInProgress = true;
		}
		
		// Actual LQI collect from the whole ZB network. Should be long...
		if (log.getDebug()) {
			log.debug("[NodeDiscoveryServiceAccess] " +
					"Will collect LQI info from the Zb network for device with nwk address: " + 
					ByteUtils.bytesToHexString(nwkAddress), null);
		}

		// The flag is cleared in finally so a failed walk does not keep other callers waiting;
		// lastLQIScan is updated only when the walk completes.
		try {
			final List<byte[]> visited = new ArrayList<byte[]>();	
			collectDeviceLQIs(Constants._16_BIT_COORDINATOR_ADDRESS, null, visited);
			lastLQIScan = System.currentTimeMillis();
		} finally {
			isLQICollectInProgress = false;		
		}
		
		synchronized (nwkToLQI) {
			lqi = (Integer)nwkToLQI.get(new Integer(nwkAddrToInt(nwkAddress)));
		}
		if (lqi != null) {
			return lqi.intValue();
		} else {
			return -1;
		}
	}

	/**
	 * Recursive neighbor-table walk from sourceNwkAddress; starting from the coordinator clears
	 * the cache. With destNwkAddrs null, every entry's LQI is recorded under the same first-wins
	 * rule as discovery. Otherwise the walk of this node stops once an entry for the destination
	 * shows it as a child or with its receiver on when idle; the caller then goes on.
	 */
	private void collectDeviceLQIs(byte[] sourceNwkAddress, byte[] destNwkAddrs, List<byte[]> visited) 
			throws ZigBeeException {
		if (ByteUtils.match(Constants._16_BIT_COORDINATOR_ADDRESS, sourceNwkAddress)) {
			synchronized (nwkToLQI) {
				nwkToLQI.clear();
			}
		}
		
		// Only nodes in the accepted device list are walked, and the lookup takes lock.
		final ZigBeeDevice device = getDeviceByNetworkAddress(sourceNwkAddress);
		if (device == null) {
			return;
		}
		visited.add(sourceNwkAddress);
		
		//end devices have no neighbor table to read
		NodeDescriptor nodeDescriptor = device.getNodeDescriptor();
		if (nodeDescriptor != null 
				&& nodeDescriptor.getLogicalType() != 2) {
			int startIndex = 0;
			int neighborsRead = 0;
			int neighborsTotal = 0;
			do {
				MgmtLqiResponse mgmtLqiRsp = null;
				try {
					mgmtLqiRsp = ZigBeeUtils.sendMgmtLqiRequest(transmitService, 
						networkManagementServices, device.getIEEEAddress(), sourceNwkAddress, startIndex);
				} catch (ZigBeeException zbe) {
					// On the first page both counters are still 0, so continue ends the loop and
					// this node's table is skipped.
					if (zbe.getStatus() == 132) {
						// status NOT_SUPPORTED: go on with the loop condition
						continue;
					}
					throw zbe;
				}
				
				neighborsTotal = mgmtLqiRsp.getNeighborTableEntries();
				final NeighborTableEntry[] entries = mgmtLqiRsp.getNeighborTableList();
				if (entries == null || entries.length == 0) {
					break;
				}
				neighborsRead += entries.length;
				//process neighbours
				for (int i = 0; i < entries.length; i++) {
					if (entries[i].getNetworkAddress() != null) {
						final Integer nwkAddrI = new Integer(nwkAddrToInt(entries[i].getNetworkAddress()));
						if (destNwkAddrs == null) {
							// no destination specified -> collect all LQIs
							synchronized (nwkToLQI) {
								if (!nwkToLQI.containsKey(nwkAddrI) 
										|| (entries[i].getRxOnWhenIdle() == 0 
												&& entries[i].getRelationship() == 1)) {
									nwkToLQI.put(nwkAddrI, new Integer(entries[i].getLQI()));
									if (log.getDebug()) {
										log.debug("[NodeDiscoveryServiceAccess] " +
											 "Device " 
												+ ByteUtils.bytesToHexString(entries[i].getNetworkAddress()) 
												+ " has LQI: " + entries[i].getLQI()
												+ ". Data read from: " + ByteUtils.bytesToHexString(sourceNwkAddress)
												+ ". LQI from child relationship: " 
												+ (entries[i].getRelationship() == 1)
												+ ". Relationship: " + entries[i].getRelationship(), null);
									}
								}
							}
						} else if (ByteUtils.match(entries[i].getNetworkAddress(), destNwkAddrs)
								&& (entries[i].getRxOnWhenIdle() != 0 
										|| entries[i].getRelationship() == 1)) {
							// this is the destination - there is no need to continue
							if (log.getDebug()) {
								log.debug("[NodeDiscoveryServiceAccess] " +
									"Device " 
										+ ByteUtils.bytesToHexString(entries[i].getNetworkAddress()) 
										+ " has LQI: " + entries[i].getLQI()
										+ ". Data read from: " + ByteUtils.bytesToHexString(sourceNwkAddress)
										+ ". LQI from child relationship: " 
										+ (entries[i].getRelationship() == 1)
										+ ". Relationship: " + entries[i].getRelationship()
										+ ". Stopping the search!", null);
							}
							return;
						}
					}
				}
				// iterate one more time, in case stop condition is not reached
				for (int i = 0 ; i < entries.length; i++) {
					final byte[] nwkAddressEntry = entries[i].getNetworkAddress();
					// visited holds network addresses, and a node is added only after its device
					// is found, so an unknown address may be looked up again from other tables.
					if (indexOfAddress(visited, nwkAddressEntry) == -1) {
						try {
							collectDeviceLQIs(nwkAddressEntry, destNwkAddrs, visited);
						} catch (Throwable e) {
							log.error("Error during LQI calculation.", e);
						}
					}
				}
				if (neighborsRead < neighborsTotal) {
					startIndex = mgmtLqiRsp.getStartIndex() + entries.length;
					if (log.getDebug()) {
						log.debug("More neighbor entries " 
								+ (neighborsTotal - neighborsRead) + " to read from " 
								+ ByteUtils.bytesToHexString(sourceNwkAddress), null);
					}
				}
			} while (neighborsRead < neighborsTotal);
		}
	}

	/**
	 * Linear search by byte content through ByteUtils.match; returns -1 if the address is absent.
	 */
	private int indexOfAddress(List<byte[]> list, byte[] address) {
		for (int i = 0; i < list.size(); i++) {
			if (ByteUtils.match(address, list.get(i))) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Searches by IEEE address in the accepted list, then by IEEE address and finally by network
	 * address in the announce cache. Taking lock again is allowed for callers that already hold
	 * it, because Java monitors are reentrant.
	 */
	private ZigBeeDeviceAccess findDevice(byte[] ieeeAddress, byte[] nwkAddress) {
		ZigBeeDeviceAccess device = null;
		synchronized (lock) {
			device = (ZigBeeDeviceAccess) ZigBeeDriverUtils
			.getDeviceByIEEEAddress(ieeeAddress, zigBeeDevices);
			if (device == null) {
				device = (ZigBeeDeviceAccess) ZigBeeDriverUtils
				.getDeviceByIEEEAddress(ieeeAddress, zigBeeDevicesAnnceCache);	
			}					
			if (device == null) {
				device = (ZigBeeDeviceAccess) ZigBeeDriverUtils
				.getDeviceByNWKAddress(nwkAddress, zigBeeDevicesAnnceCache);	
			}
		}
		return device;
	}

	/**
	 * Byte 0 is the high byte. Example {0x8F, 0xA0}: 0x8F sign-extends and shifts to 0xFFFF8F00,
	 * masking with 0xffff leaves 0x8F00, and adding 0xA0 gives 0x8FA0 = 36768. Needs at least two
	 * bytes.
	 */
	public final static int nwkAddrToInt(byte[] bytes) {
		int tmp = (0xffff & (bytes[0] << 8));
		tmp += (0xff & bytes[1]);
		return tmp;
	}
	
}
