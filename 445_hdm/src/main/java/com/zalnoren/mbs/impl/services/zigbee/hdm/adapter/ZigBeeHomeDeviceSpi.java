package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.config.DeviceClassConfigurationSet;
import com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.config.ZigBeeDeviceConfigurable;
import com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.config.ZigBeeDeviceConfigurationEntry;
import com.zalnoren.mbs.impl.services.zigbee.hdm.deviceclasses.provider.DeviceClassMatchResult;
import com.zalnoren.mbs.impl.services.zigbee.hdm.deviceclasses.provider.DeviceClassProviderTracker;
import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.deviceclasses.BatteryLevel;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.EndpointManager;
import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeDeviceAccess;
import com.zalnoren.mbs.services.zigbee.driver.util.ZigBeeDriverUtils;
import com.zalnoren.mbs.services.zigbee.hdm.adapter.ZigBeeHomeDeviceCustomizer;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.BatteryLevelEx;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceClassUtils;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.config.ConfigurableDeviceClass;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.config.DeviceClassConfiguration;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassMatch;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassObjectSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassProvider;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceStorage;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.SharedAttributeCache;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DeviceDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeAdmin;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeStatus;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControl;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeStatusRecord;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZCLGeneralCommandsUtils;
import com.zalnoren.mbs.services.zigbee.zdo.BindingEntry;
import com.zalnoren.mbs.services.zigbee.zdo.ComplexDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.UserDescriptor;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance exists per node in the device tree; root, endpoint and split child instances share
 * this class and tell themselves apart only by parent and simpleDescriptor (root: parent null,
 * simpleDescriptor null; split child: same simpleDescriptor as its first-level parent).
 */
public class ZigBeeHomeDeviceSpi implements HomeDeviceSpiAccess {

	// DB (name,value) pairs
	public static final String DB_MODEL = "model";

	/**
	 * Storage keys under which basic properties are persisted, so that a restart can load them in
	 * loadBasicProperties instead of reading the Basic cluster again.
	 */
	public static final String DB_FW_VENDOR = "vendor";

	public static final String DB_FW_VERSION = "fwversion";

	public static final String DB_HW_VENDOR = "hwvendor";

	public static final String DB_HW_VERSION = "hwversion";

	public static final String DB_NAME = "name";

	public static final String DB_POWER_SOURCE = "powerSource";

	public static final String DB_TYPE = "type";

	/**
	 * Stored as Boolean.TRUE once the Basic cluster has been read successfully; when present,
	 * fillBasicProperties loads everything from storage and sends nothing to the device.
	 */
	public static final String DB_BASIC_PROPS_INITED = "basicPropsInited";

	/**
	 * Stored as Boolean.TRUE when basic properties came from a sibling endpoint, which stops later
	 * starts from trying the Basic cluster read on this endpoint again.
	 */
	public static final String DB_BASIC_PROPS_INITED_FROM_SIBLING = "basicPropsInitedFromSibling";

	/**
	 * Set once the OTA firmware version read has been attempted, whether or not it succeeded, so
	 * initOTAFirmwareVersion tries that read at most once per stored device.
	 */
	public static final String DB_OTA_VERSION_INITED = "otaVersionInited";

	/**
	 * Storage key for the zone id sent in enroll responses; reusing the stored value gives a
	 * re-enrolling device the same id.
	 */
	public static final String DB_ZONE_ID = "zoneId";
	
	/**
	 * Read in applyCustomProperties: only when this stored flag is true does a
	 * "strict.poll.control" customizer property release the root's initialization slot.
	 */
	public static final String DB_IS_INITIALIZED="isInitialized";
	
	/**
	 * Pairs of home device property key and storage key. applyCustomProperties walks these pairs
	 * to persist changed customizer values and to mirror them into the cached fields; the order of
	 * pairs does not matter because each pair is handled independently.
	 */
	public static final String[][] DB_PROPS_MAP = {
		{ "model", DB_MODEL },
		{ "firmware.vendor", DB_FW_VENDOR },
		{ "firmware.version", DB_FW_VERSION },
		{ "vendor", DB_HW_VENDOR },
		{ "version", DB_HW_VERSION },
		{ "name", DB_NAME },
		{ "type", DB_TYPE },
		{ "primary.power.source", DB_POWER_SOURCE }
	};

	// Zones id generator for Enroll responses
	public static int zonesIdCounter = 1;

	/**
	 * Identify time placed in the Identify command when a commissioned endpoint should start
	 * identifying.
	 */
	private static final int MIN_COMMISSIONING_TIME = 180;

	/**
	 * Identify time of zero, sent to make an endpoint that is currently identifying stop.
	 */
	private static final int STOP_COMMISSIONING_TIME = 0;

	/**
	 * Root: string form of the IEEE address. Endpoint: parent uid + "#" + endpoint number. Split
	 * child: endpoint uid + "#" + suffix. Endpoint instances have a null uid until
	 * initEndpointHomeDevice or createEndpointChildHomeDevice assigns it.
	 */
	private String uid;

	/**
	 * Non-null only for child home devices.
	 */
	private ZigBeeHomeDeviceSpi parent;

	/**
	 * Pre-incremented for each split child, so the suffixes of collision children on one endpoint
	 * run 1, 2, 3 and so on.
	 */
	private int childUIDSuffixIndex = 0;

	/**
	 * Holds only children that were not hidden when added; entries marked deviceRemoved may stay
	 * here until the last child lock is released.
	 */
	private final List<ZigBeeHomeDeviceSpi> childDevices = new LinkedList<>();

	/**
	 * protected by deviceLock
	 */
	private LinkedList configuredDeviceClassObjects = null;

	/*
	 * Hold device class objects that were configured, but their configure
	 * method has returned 'false'.
	 */
	// protected by deviceLock
	private LinkedList failedDeviceClassObjects = null;

	/**
	 * Holds delayed device class objects which will be actually active after
	 * finish of device initialization. Helps in conflicts detection during
	 * initialization. protected by deviceLock
	 */
	private LinkedList createdDcos = null;

	/**
	 * One wrapper is shared by the root and all its descendants, so they all see the same failure
	 * counter; updateRootHomeDevice replaces it and pushes the new one down to the children.
	 */
	private MonitoredZigBeeDevice monitoredZigBeeDevice;

	/**
	 * Null for the root; first-level endpoints and their split children carry the endpoint's
	 * descriptor.
	 */
	private SimpleDescriptor simpleDescriptor;

	private NodeDescriptor nodeDescriptor;

	private int[] activeEPs;

	/**
	 * Only the root fills this, keyed by endpoint number; updateRootHomeDevice uses it to tell new
	 * endpoints from known and missing ones.
	 */
	private HashIntObjNS simpleDescriptors;

	/**
	 * Replaced under deviceLock by updates, because the metadata service passed in may differ from
	 * the one the adapter gave at construction.
	 */
	private ZCLMetaDataService zclMetaDataService;

	/**
	 * Cached basic properties; null means not yet known. They are filled from storage, the Basic
	 * cluster, siblings, the parent or customizers, and copied into props by fillProperties.
	 */
	private String modelProperty;

	private String fwVendorProperty;

	private String fwVersionProperty;

	private String hwVendorProperty;

	private String hwVersionProperty;

	private String powerSourceProperty;

	/**
	 * Set only from the "name" customizer or configuration property and exposed through getName.
	 */
	private String name;

	/**
	 * Logical node type for the root, or the device name from profile metadata for an endpoint;
	 * customizers may override it.
	 */
	protected String type;

	/**
	 * Set only by applyCustomProperties from "customizer.hidden_endpoint"; use isHidden() to also
	 * take the parent's hidden state into account.
	 */
	private boolean isHidden;

	/**
	 * Live property table handed out by getProperties; customizers receive clones and their
	 * results are merged back in applyCustomProperties.
	 */
	private final Hashtable props = new Hashtable();

	private final Log log;

	/**
	 * Starts at 5, the value returned while initializing; calculateStatusSimple keeps 5 as long as
	 * the device has not been activated.
	 */
	protected int status = 5;

	/**
	 * Bits of data the node failed to return: 0x04 node descriptor, 0x40 active endpoints, 0x80
	 * simple descriptors. Non-zero makes the status 0 with an error and makes getStatus0 request a
	 * refresh with this mask.
	 */
	protected int refreshMask = 0;

	protected HomeDeviceError error = null;

	/**
	 * Meaningful on the root only; connectionClosed sets it and startInitialization clears it, and
	 * while set status changes other than 1 are ignored.
	 */
	private boolean coordinatorRemoved = false;

	/**
	 * Once true, activation, status calculation, registration and new device class objects are
	 * blocked for this device and, through isRemovingStarted, for the device whose root is marked.
	 */
	private boolean deviceRemoved = false;

	/**
	 * Read and written only on the root through pairingStarted, pairingFinished and
	 * pairingInProgress.
	 */
	private boolean pairingInProgress = false;

	// How many times the home device is in the process of
	// initialization(usually only one time)
	private int initializationCounter = 0;
	/**
	 * Becomes true once, at the end of initRootHomeDevice; updateRootHomeDevice polls it through
	 * initLock so an update never overlaps the first initialization.
	 */
	private boolean initDone = false;
	private final Object initLock = new Object();

	/**
	 * Object which synchronizes access to zclMetaDataService, props,
	 * dcConfigurations, created dcos, childDevices, simpleDescriptors and
	 * configured device class objects
	 */
	private final Object deviceLock = new Object();

	// must be accessed when deviceLock is acquired
	private long deviceLockCounter = 0;

	// protected with deviceLock. Must be accessed when deviceLock is acquired
	private boolean isChildDeviceChanged = false;

	/**
	 * Source of the metadata service, configuration, thread pool, OTA admin, status polling and
	 * the HomeDeviceAdminSpi used throughout.
	 */
	private final ZigBeeHomeProtocolAdapter adapter;

	private final ZigBeeHomeProtocolConfiguration configuration;

	/**
	 * Queried with endpoint match properties to find device class providers and their matches.
	 */
	private final DeviceClassProviderTracker providers;

	/**
	 * Queried per endpoint in collectCustomizers to find the customizers that apply to this node.
	 */
	private final ZigBeeHomeDeviceCustomizerTracker customizersTracker;


	// Initialized outside of deviceLock
	// Accessed inside of deviceLock
	private Map customizersMap;

	/**
	 * Supplies the configuration entries that preConfigure matches against this device's
	 * properties.
	 */
	private final ZigBeeDeviceConfigurable zbDeviceConfigurable;

	// Denotes the ZigBeeDeviceConfigurationEntries's DeviceClassConfigurationSets that matches properties of this
	// object. The list contains Collections of DeviceClassConfigurationSets.
	private LinkedList<Collection> dcConfigurations;

	/**
	 * Once true, fillProperties no longer calls fillBasicProperties, so the Basic cluster is not
	 * read again for this instance.
	 */
	private boolean basicPropertiesInited = false;

	/**
	 * Once true, getFirmwareVersion stops calling initOTAFirmwareVersion when the firmware version
	 * is still null.
	 */
	private boolean otaVersionInited = false;

	/**
	 * Per-device persistent key/value storage; the root uses it for status, zone id and basic
	 * property flags.
	 */
	private final ZigBeeHomeDeviceStorage storage;

	// dynamic flags
	private boolean deviceNotAccessible;

	/**
	 * Created once and moved between EndpointManagers by addEndpointManagerListener; it is only
	 * registered for the coordinator's device.
	 */
	private EndpointManager.EndpointListener listener = null;

	/**
	 * Set from the "mobile" customizer property; when true, the root skips radio polling in
	 * initRootHomeDevice and getStatus0.
	 */
	private boolean isMobile = false;
	
	//to check for deviceClassObjects that are not active to retry periodically to activate 
	private boolean active  = false;

	/**
	 * Created only by the root constructor; endpoint instances leave it null and reach the root's
	 * cache through getSharedAttributeCache.
	 */
	private SharedAttributeCacheImpl sharedAttributeCache;

	/**
	 * True while a first-level endpoint has accepted an identify time; identify uses it to decide
	 * whether to send the stop command.
	 */
	private boolean identifying = false;

	/**
	 * Holds the configuration's semaphore while this device owns one permit and null otherwise;
	 * compareAndSet limits each device to a single permit.
	 */
	private AtomicReference<Semaphore> slots = new AtomicReference<>();

	/**
	 * constructor for root devices
	 */
	public ZigBeeHomeDeviceSpi(ZigBeeDevice zigBeeDevice,
			ZigBeeHomeProtocolAdapter adapter,
			DeviceClassProviderTracker dcTracker,
			ZigBeeHomeDeviceCustomizerTracker pcTracker, Log log) {
		// The wrapper is built before anything else, because every later call that talks to the
		// device goes through its counting transmit service.
		this.monitoredZigBeeDevice = new MonitoredZigBeeDevice(zigBeeDevice);
		this.zclMetaDataService = adapter.getZCLMetaDataService();
		this.adapter = adapter;
		this.configuration = adapter.getConfiguration();
		this.providers = dcTracker;
		this.customizersTracker = pcTracker;
		this.log = log;
		// The root uid is the string form of the IEEE address; endpoint instances receive theirs
		// only after construction.
		this.uid = DeviceClassUtils.bytesToString(zigBeeDevice
				.getIEEEAddress());
		this.storage = new ZigBeeHomeDeviceStorage(adapter, log, this);
		// Only the root owns a shared attribute cache; descendants delegate to it.
		this.sharedAttributeCache = new SharedAttributeCacheImpl(this,
				adapter, log);

		this.zbDeviceConfigurable = adapter.getDeviceClassConfiguration();
		
		// These three properties are present from the start, before fillProperties adds anything,
		// so configuration filters can already match on them.
		this.props.put("serial.number", uid);
		this.props.put("ieee.address", ByteUtils
				.bytesToHexString(monitoredZigBeeDevice.getIEEEAddress()));
		this.props.put("nwk.address", ByteUtils
				.bytesToHexString(monitoredZigBeeDevice.getNetworkAddress()));
	}

	/**
	 * Constructor for end point devices.
	 */
	protected ZigBeeHomeDeviceSpi(
			MonitoredZigBeeDevice monitoredZigBeeDevice,
			ZigBeeHomeDeviceSpi parent, SimpleDescriptor simpleDescriptor,
			ZigBeeHomeProtocolAdapter adapter,
			DeviceClassProviderTracker dcTracker,
			ZigBeeHomeDeviceCustomizerTracker pcTracker, Log log) {

		// Endpoint and split child constructor: it reuses the parent's monitored device so that
		// all nodes of one tree count failures together; uid stays null and no shared attribute
		// cache is created.
		this.zclMetaDataService = adapter.getZCLMetaDataService();
		this.monitoredZigBeeDevice = monitoredZigBeeDevice;
		this.parent = parent;
		this.simpleDescriptor = simpleDescriptor;
		this.adapter = adapter;
		this.configuration = adapter.getConfiguration();
		this.providers = dcTracker;
		this.customizersTracker = pcTracker;
		this.log = log;

		this.storage = new ZigBeeHomeDeviceStorage(adapter, log, this);

		zbDeviceConfigurable = adapter.getDeviceClassConfiguration();

		this.props.put("serial.number", DeviceClassUtils
				.bytesToString(monitoredZigBeeDevice.getIEEEAddress()));
		this.props.put("ieee.address", ByteUtils
				.bytesToHexString(monitoredZigBeeDevice.getIEEEAddress()));
		this.props.put("nwk.address", ByteUtils
				.bytesToHexString(monitoredZigBeeDevice.getNetworkAddress()));
	}

	/**
	 * Equality and hashing use only the uid, which endpoint instances receive after construction,
	 * so an instance should have its uid before it is put into a hash-based collection.
	 */
	public int hashCode() {
		return uid == null ? 0 : uid.hashCode();
	}

	public boolean equals(Object other) {
		if (other instanceof ZigBeeHomeDeviceSpi) {
			ZigBeeHomeDeviceSpi dev = (ZigBeeHomeDeviceSpi) other;
			// The identity test covers two null uids; otherwise the uids must be equal strings.
			return uid == dev.uid || uid != null && uid.equals(dev.uid);
		}
		return false;
	}

	public SimpleDescriptor getSimpleDescriptor() {
		return simpleDescriptor;
	}

	public ZigBeeDevice getZigBeeDevice() {
		return monitoredZigBeeDevice;
	}

	/**
	 * Initialization of the root of the ZigBee home device. If there are
	 * endpoints it checks which of them match device classes and creates
	 * separate HomeDeviceSpi objects for each of them.
	 *
	 * @param announced
	 *            - determine if the coordinator is in announced mode.
	 */
	protected void initRootHomeDevice(boolean announced) {
		// Runs once per root: descriptors and endpoint children come first, then properties,
		// configuration, delayed device class objects, polling, identify, customizers, activation,
		// status and registration, in that order.
		if (log.getDebug()) {
			log.debug("[ZigBeeHomeDevice] Initializing root home device with UID "
					+ getUID(), null);
		}
		// Raises the initialization counter so getStatus0 returns 5 and background status
		// recalculation is skipped until the finally block lowers it again.
		startInitialization();
		try {
			// A stored status of 1 from a previous run marks the device as known offline, which
			// forces a radio poll below even for devices whose receiver is off when idle.
			Integer iStatus = (Integer) storage
					.readStoredProperty("status");
			boolean isKnownAsOffline = iStatus != null
					&& iStatus == 1;

			// Customizers must be collected before the endpoint children exist, because each
			// child's fillProperties calls customizeDevice, which reads the root's customizer map.
			collectCustomizers(true);
			// adds the listener for start endpoint
			if (DeviceClassUtils.isCoordinator(monitoredZigBeeDevice))
				addEndpointManagerListener(getZigBeeDevice());

			// Creates a HomeDevice for each active endpoint of the ZigBee
			// end point
			// requires simple and node descriptors
			nodeDescriptor = monitoredZigBeeDevice.getNodeDescriptor();
			// A missing node descriptor sets bit 0x04, which later yields status 0 with an error
			// and a refresh request from getStatus0.
			if (nodeDescriptor == null) {
				Activator.log.warning("No Node Descriptor returned for ZigBee device : "
						+ monitoredZigBeeDevice, null);
				refreshMask |= 0x04;
			} else {
				// Logical types 0, 1 and 2 give a type name; any other value leaves type
				// unchanged.
				switch (nodeDescriptor.getLogicalType()) {
				case 0x0:
					this.type = "Controller";
					break;
				case 0x1:
					this.type = "Router";
					break;
				case 0x2:
					this.type = "End Device";
					break;
				}
			}
			activeEPs = monitoredZigBeeDevice.getActiveEndpoints();
			// Without active endpoints no children are created and bit 0x40 marks the gap for
			// refresh and status.
			if (activeEPs == null) {
				Activator.log
						.warning(
								"No active endpoints returned for ZigBee device: "
										+ monitoredZigBeeDevice, null);
				refreshMask |= 0x40;
			} else {
				// Each endpoint is handled on its own: a missing simple descriptor sets bit 0x80
				// and skips only that endpoint.
				simpleDescriptors = new HashIntObjNS(activeEPs.length);
				for (int i = 0; i < activeEPs.length; i++) {
					SimpleDescriptor simpleDescr = monitoredZigBeeDevice
							.getSimpleDescriptor(activeEPs[i]);
					if (simpleDescr == null) {
						Activator.log.warning(
								"ZigBee Device " + monitoredZigBeeDevice
										+ " returned no simple descriptor for endpoint: "
										+ activeEPs[i], null);
						refreshMask |= 0x80;
					} else {
						simpleDescriptors.put(activeEPs[i], simpleDescr);

						// The child is initialized before it is added; if a customizer hides it
						// during initialization, addChildDevice drops it.
						ZigBeeHomeDeviceSpi zbHomeDevice = new ZigBeeHomeDeviceSpi(
								monitoredZigBeeDevice, this, simpleDescr,
								adapter, providers, customizersTracker, log);

						zbHomeDevice.initEndpointHomeDevice(announced);
						addChildDevice(zbHomeDevice);
					}
				}
			}
			// Filled after the children exist, so the root can copy basic properties from an
			// already initialized child in fillBasicProperties.
			fillProperties(false);
			// configure before add device class objects
			preConfigure();

			// device class objects of endpoint home devices (if there are any)
			// will be active when all devices from a pairing(normal device +
			// endpoint devices) are initialized!
			addDelayedDeviceClassObjects(false);
			// Mobile devices are never polled here. Otherwise polling runs for receivers on when
			// idle, or when storage says the device was last offline, so the failure counter
			// starts from the radio state.
			if (!isMobile) {
				if (DeviceClassUtils
						.isReceiverOnWhenIdle(monitoredZigBeeDevice)
						|| isKnownAsOffline) {
					monitoredZigBeeDevice.getMonitoredTransmitService()
							.pollHomeDeviceStatus();
				}
			}

			// Each announced endpoint started identifying in initEndpointHomeDevice; this call
			// with start false sends the stop time to the endpoints that are identifying.
			if (announced)
				identify(this, false);

			// A hidden root gets no onAdd customizers, activation, status calculation or
			// registration with the HDM layer.
			if (!isHidden()) {
				customizeDevice(2, false);
				activateRecursive();
				// Status listeners are notified only when the root is the coordinator; for other
				// nodes the status is computed silently before registration.
				calculateStatusRecursive(DeviceClassUtils
						.isCoordinator(monitoredZigBeeDevice));
				homeDeviceAddedRecursive(announced);
			}

			// in case of pairing and immediate removal of the device - a
			// removing might
			// cause problems
			if (deviceRemoved)
				removeRecursive(false);
		} finally {
			// Set in finally so an update waiting on initLock is released even when initialization
			// throws.
			if (!initDone) {
				initDone = true;
				synchronized (initLock) {
					initLock.notifyAll();
				}
			}
			finishInitialization();
		}
	}

	/**
	 * The firmware vendor is always overwritten from the source device, while model, versions and
	 * power source are only filled when still null. Versions and power source are skipped for the
	 * coordinator, whose getters read them from connection properties.
	 */
	private void getBasicPropertiesFrom(ZigBeeHomeDeviceSpi device) {
		fwVendorProperty = device.getFirmwareVendor();
		if (this.modelProperty == null) {
			this.modelProperty = device.getModelIdentifier();
		}
		if (!DeviceClassUtils.isCoordinator(monitoredZigBeeDevice)) {
			if (fwVersionProperty == null) {
				this.fwVersionProperty = device.getFirmwareVersion();
			}
			if (hwVersionProperty == null) {
				this.hwVersionProperty = device.getHardwareVersion();
			}
			if (this.powerSourceProperty == null) {
				this.powerSourceProperty = device.getPowerSource();
			}
		}
	}

	/**
	 * Updates the root home device. Checks which existing ZigBee end points no
	 * longer exist and marks the respective home devices as not accessible.
	 *
	 * @param zigBeeDevice
	 *            - the new zigbee device to update with
	 * @param announced
	 *            - determine if the coordinator is in announced mode.
	 */
	protected void updateRootHomeDevice(ZCLMetaDataService zclMetaDataService,
			ZigBeeDevice zigBeeDevice, boolean announced) {
		// Runs when the node is reported again: it swaps in the new ZigBee device, waits for the
		// first initialization, refreshes properties and configuration, then adds, updates or
		// flags endpoint children and re-runs activation and status.
		if (log.getDebug()) {
			log.debug("[ZigBeeHomeDevice] Updating root home device for ZigBee device with UID "
					+ getUID(), null);
		}
		
		// The whole tree is marked with status 5 and listeners are notified, so the HDM layer sees
		// the device as initializing during the update.
		startInitialization();
		setStatusRecursive(5, true, null);
		try {
			// Runs before monitoredZigBeeDevice is replaced, so the listener can still be removed
			// from the old connection's EndpointManager.
			if (DeviceClassUtils.isCoordinator(monitoredZigBeeDevice))
				addEndpointManagerListener(zigBeeDevice);
			// Non-null only when this update obtained the node descriptor for the first time; it
			// triggers homeDeviceTypeChanged below.
			String type = null;
			// This local mask collects only this update's gaps and replaces the field through
			// setRefreshMask near the end.
			int refreshMask = 0;
			synchronized (deviceLock) {
				this.zclMetaDataService = zclMetaDataService;
				// A new wrapper starts with a failure counter of 0; every child is pointed at it
				// so the tree keeps sharing one counter.
				monitoredZigBeeDevice = new MonitoredZigBeeDevice(zigBeeDevice);
				for (Iterator i = childDevices.iterator(); i.hasNext();) {
					((ZigBeeHomeDeviceSpi) i.next()).monitoredZigBeeDevice = monitoredZigBeeDevice;
				}
				// The node descriptor is fetched only if the earlier initialization did not get
				// one.
				if (nodeDescriptor == null) {
					nodeDescriptor = zigBeeDevice.getNodeDescriptor();
					if (nodeDescriptor == null) {
						Activator.log.warning(
								"No Node Descriptor returned for ZigBee device : "
										+ zigBeeDevice, null);
						refreshMask |= 0x04;
					} else {
						switch (nodeDescriptor.getLogicalType()) {
						case 0x0:
							type = "Controller";
							break;
						case 0x1:
							type = "Router";
							break;
						case 0x2:
							type = "End Device";
							break;
						}
						this.type = type;
					}
				}

			}

			if (DeviceClassUtils.isReceiverOnWhenIdle(monitoredZigBeeDevice)) {
				monitoredZigBeeDevice.getMonitoredTransmitService()
						.pollHomeDeviceStatus();
			}
			// clean the state of the shared attribute cache;
			// this should be done before the onUpdate of the
			// homeDevice customizers are called.
			sharedAttributeCache.clean();
			collectCustomizers(false);

			// In announced mode the root is registered again with the announced mode.
			if (announced)
				homeDeviceAddedSimple(announced);

			if (type != null) {
				HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
				if (spi != null) {
					try {
						spi.homeDeviceTypeChanged(this, type);
					} catch (Exception iae) {
						log.error("[ZigBeeHomeDevice] Error while trying to notify HomeDeviceAdminSpi for ZigBee home device : "
								+ getUID(), iae);
					}
				}
			}
			// Waits in 100 ms slices until initRootHomeDevice has finished, possibly on another
			// thread; re-checking the flag each round covers a notify that happened before the
			// wait started, and an interrupt is only logged.
			while (!initDone) {
				synchronized (initLock) {
					try {
						initLock.wait(100);
					} catch (InterruptedException e) {
						log
								.error(
										"[ZigBeeHomeDevice] Interrupted while waiting for initialization of home device: "
												+ this, e);
					}
				}
			}
			// With notifyAdminSpi true the beforeInit and onInit customizer calls are skipped and
			// the merged properties are sent to the HomeDeviceAdminSpi.
			fillProperties(true);

			// configure before add device class objects
			preConfigure();

			// The three lists are filled under deviceLock and processed after it is released, so
			// callbacks into device class objects and the HDM layer run without the lock.
			List childrenToAdd = null;
			List childrenToUpdate = null;
			List childrenToRemove = null;

			activeEPs = zigBeeDevice.getActiveEndpoints();
			if (activeEPs == null) {
				Activator.log.warning(
						"No active endpoints returned for ZigBee device: "
								+ zigBeeDevice, null);
				refreshMask |= 0x40;
			} else {
				synchronized (deviceLock) {
					// Null when the first initialization got no active endpoints.
					if (simpleDescriptors == null) {
						simpleDescriptors = new HashIntObjNS(activeEPs.length);
					}
					// Adds new(if such are discovered) end point devices
					for (int i = 0; i < activeEPs.length; i++) {
						// A known endpoint is queued for update; an unknown one gets its
						// descriptor fetched and a new child. A known endpoint whose child was
						// hidden finds no child and is left alone.
						SimpleDescriptor simpleDescriptor = (SimpleDescriptor) simpleDescriptors
								.get(activeEPs[i]);
						if (simpleDescriptor != null) {
							ZigBeeHomeDeviceSpi endpoint = getEndpointHomeDevice(activeEPs[i]);
							if (endpoint != null) {
								if (childrenToUpdate == null) {
									childrenToUpdate = new LinkedList();
								}
								childrenToUpdate.add(endpoint);
							}

						} else {
							simpleDescriptor = zigBeeDevice
									.getSimpleDescriptor(activeEPs[i]);
							if (simpleDescriptor != null) {
								simpleDescriptors.put(activeEPs[i],
										simpleDescriptor);
								ZigBeeHomeDeviceSpi endpoint = new ZigBeeHomeDeviceSpi(
										monitoredZigBeeDevice, this,
										simpleDescriptor, adapter, providers,
										customizersTracker, log);
								endpoint.initEndpointHomeDevice(announced);
								addChildDevice(endpoint);

								// Hidden endpoints were already dropped by addChildDevice, so only
								// visible ones are queued for activation and registration.
								if (!endpoint.isHidden()) {
									if (childrenToAdd == null) {
										childrenToAdd = new LinkedList();
									}
									childrenToAdd.add(endpoint);
								}

							} else {
								refreshMask |= 0x80;
							}
						}
					}

					// remove endpoint devices (if such were detected)
					for (int i = 0; i < simpleDescriptors.keys.length; i++) {
						int endpointMissing = simpleDescriptors.keys[i];
						for (int j = 0; j < activeEPs.length; j++) {
							if (simpleDescriptors.keys[i] == activeEPs[j]) {
								endpointMissing = -1;
								break;
							}
						}
						if (endpointMissing != -1) {
							ZigBeeHomeDeviceSpi endpoint = getEndpointHomeDevice(endpointMissing);
							if (endpoint != null
									&& DeviceClassUtils
											.isReceiverOnWhenIdle(endpoint
													.getZigBeeDevice())) {
								if (childrenToRemove == null) {
									childrenToRemove = new ArrayList();
								}
								childrenToRemove.add(endpoint);
							}
						}
					}

				}
				// remove endpoint devices (if such were detected)
				if ((childrenToRemove != null) && !childrenToRemove.isEmpty()) {
					for (int i = 0; i < childrenToRemove.size(); i++) {
						ZigBeeHomeDeviceSpi childToRemove = (ZigBeeHomeDeviceSpi) childrenToRemove
								.get(i);

						if (announced) {
							childToRemove.homeDeviceAddedRecursive(announced);
						}
						childToRemove.deviceNotAccessible = true;
						childToRemove
								.setStatusSimple(
										1,
										true,
										new HomeDeviceError(2002));
					}
				}

				// add endpoint devices (if such are discovered)
				if ((childrenToAdd != null) && !childrenToAdd.isEmpty()) {

					// New children are activated and registered only when an admin SPI is
					// available; otherwise they stay in childDevices without being announced.
					HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();

					if (spi != null) {
						for (int j = 0; j < childrenToAdd.size(); j++) {

							ZigBeeHomeDeviceSpi childToAdd = (ZigBeeHomeDeviceSpi) childrenToAdd
									.get(j);

							childToAdd.deviceNotAccessible = false;
							childToAdd.activateRecursive();
							childToAdd.homeDeviceAddedRecursive(announced);
						}
					}

				}

				// Endpoints that still exist lose the not-accessible flag, are re-registered when
				// announced, receive the new device and metadata service, and have their device
				// class objects reactivated.
				if ((childrenToUpdate != null) && !childrenToUpdate.isEmpty()) {
					for (int i = 0; i < childrenToUpdate.size(); i++) {

						ZigBeeHomeDeviceSpi childToUpdate = (ZigBeeHomeDeviceSpi) childrenToUpdate
								.get(i);
						childToUpdate.deviceNotAccessible = false;
						if (announced) {
							childToUpdate.homeDeviceAddedRecursive(announced);
						}
						childToUpdate.updateEndpointHomeDevice(
								monitoredZigBeeDevice, zclMetaDataService);
						childToUpdate.activateRecursive();
					}
				}
			}

			if (DeviceClassUtils.isReceiverOnWhenIdle(monitoredZigBeeDevice)) {
				monitoredZigBeeDevice.getMonitoredTransmitService()
						.pollHomeDeviceStatus();
			}
			// Replaces the mask from earlier runs with this update's bits, so gaps that the new
			// device filled no longer count as errors.
			setRefreshMask(refreshMask);

			// If the device was deactivated, every configured device class object is removed,
			// reconfigured and added again; otherwise only the failed ones are retried, without
			// activation, since activateSimple below activates them.
			if (!active) {
				// reconfigure the deactivated device class objects
				reconfigureDeviceClassObjects();
			} else {
				// reconfigure the failed device class objects
				configureFailedDeviceClassObjects(false);

			}
			
			// Listeners get status notifications only when node discovery is not in an
			// initializing phase.
			if (!isHidden()) {
				activateSimple();
				customizeDevice(3, true);
				calculateStatusRecursive(!isInitializing());
			}
		} finally {
			finishInitialization();
		}
	}

	/**
	 * True while node discovery runs, if the configuration wants devices shown as initializing
	 * during a search or this node is the coordinator.
	 */
	private boolean isInitializing() {
		return monitoredZigBeeDevice.getNodeDiscoveryService()
				.discoveryInProgress()
				&& (configuration.initializingDuringDeviceSearch() || DeviceClassUtils
						.isCoordinator(monitoredZigBeeDevice));
	}

	/**
	 * Rebuilds dcConfigurations from scratch: every configuration entry whose filter matches this
	 * device contributes its set collection, and its home device properties are applied without
	 * storing or notifying.
	 */
	public void preConfigure() {
		synchronized (deviceLock) {
			dcConfigurations = null;
		}
		Map configEntries = zbDeviceConfigurable.getConfigurationEntries();
		if (configEntries == null) {
			return;
		}
		for (Iterator i = configEntries.values().iterator(); i.hasNext();) {
			ZigBeeDeviceConfigurationEntry config = (ZigBeeDeviceConfigurationEntry) i
					.next();
			addDeviceClassConfiguration(config, false);
		}

	}

	/**
	 * Children are configured first, then this device; only when the entry matches this device are
	 * its sets applied to the configured device class objects that implement
	 * ConfigurableDeviceClass. Failed objects are not touched here.
	 */
	public void configure(ZigBeeDeviceConfigurationEntry config) {
		// propagate config to children
		for (Iterator childDevicesIter = getChildDevicesCopy(); childDevicesIter
				.hasNext();) {
			((ZigBeeHomeDeviceSpi) childDevicesIter.next()).configure(config);
		}

		// match and add the config
		if (addDeviceClassConfiguration(config, true)) {
			Collection dcConfigSets = config.getDeviceClassConfigurationSets();
			if (dcConfigSets != null) {
				List copy = null;
				synchronized (deviceLock) {
					if ((configuredDeviceClassObjects != null)
							&& !configuredDeviceClassObjects.isEmpty()) {
						// Copied under the lock and configured outside it, since configuring a
						// device class object may communicate with the device.
						copy = (List) configuredDeviceClassObjects.clone();
					}
				}
				if (copy != null) {
					for (Iterator i = copy.iterator(); i.hasNext();) {
						Object dco = i.next();
						if (dco instanceof ConfigurableDeviceClass) {
							configureDeviceClass(dco, dcConfigSets);
						}
					}
				}
			}
		}
	}

	/**
	 * An entry without a filter matches every device. Otherwise the filter sees props plus the
	 * derived name, version, vendor and model, which can differ from props because getVersion and
	 * getVendor fall back from hardware to firmware values.
	 */
	private boolean matchDeviceClassConfiguration(
			ZigBeeDeviceConfigurationEntry config) {
		if (config.getFilter() == null) {
			return true;
		}
		Hashtable matchProps = new Hashtable();
		matchProps.putAll(props);
		if (getName() != null) {
			matchProps.put("name", getName());
		}
		if (getVersion() != null) {
			matchProps.put("version", getVersion());
		}
		if (getVendor() != null) {
			matchProps.put("vendor", getVendor());
		}
		if (getModelIdentifier() != null) {
			matchProps.put("model",
					getModelIdentifier());
		}
		return config.getFilter().match(matchProps);
	}

	/**
	 * Applies the configuration to this device if it matches it.
	 *
	 * @return whether the configuration matches this device
	 */
	private boolean addDeviceClassConfiguration(
			ZigBeeDeviceConfigurationEntry config, boolean notifyAdminSpi) {
		// Applies the entry's home device properties first, then records the entry's set
		// collection for later device class configuration.
		if (matchDeviceClassConfiguration(config)) {
			if (log.getDebug())
				log.debug("[ZigBeeHomeDevice] Configuration " + config
						+ " matches device " + getUID(), null);

			Map configHomeDeviceProps = config.getHomeDeviceProperties();
			if (configHomeDeviceProps != null
					&& !configHomeDeviceProps.isEmpty()) {
				if (log.getDebug())
					log
							.debug(
									"[ZigBeeHomeDevice] Updating home device props with configuration props "
											+ configHomeDeviceProps, null);
				// A copy is passed because applyCustomProperties removes keys from its argument,
				// which would otherwise alter the configuration entry itself.
				Map copyConfigHomeDeviceProps = new HashMap();
				copyConfigHomeDeviceProps.putAll(configHomeDeviceProps);
				applyCustomProperties(copyConfigHomeDeviceProps, false,
						notifyAdminSpi);
			}

			synchronized (deviceLock) {
				if (dcConfigurations == null) {
					dcConfigurations = new LinkedList();
				}
				// The collection may be null; every reader of dcConfigurations skips null entries.
				dcConfigurations.add(config.getDeviceClassConfigurationSets());
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true when no configuration was recorded or the object is not configurable; otherwise
	 * every recorded collection is applied in order and the first failure returns false.
	 */
	private boolean configureDeviceClass(Object deviceClassObject) {
		List copy = null;
		synchronized (deviceLock) {
			if (dcConfigurations == null || dcConfigurations.isEmpty()) {
				return true;
			}
			copy = (List) dcConfigurations.clone();
		}
		if (copy != null) {
			for (Iterator iter = copy.iterator(); iter.hasNext();) {
				Collection dcSets = (Collection)iter.next();
				if (deviceClassObject instanceof ConfigurableDeviceClass
						&& dcSets != null
						&& !configureDeviceClass(deviceClassObject, dcSets)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Every set whose class name and type match is applied, one configuration after another; a
	 * ZigBeeException stops the whole call with false, and sets that do not match are skipped.
	 */
	private boolean configureDeviceClass(Object dc, Collection dcSets) {
		DeviceClassConfigurationSet dcSet = null;
		for (Iterator iter = dcSets.iterator(); iter.hasNext();) {
			dcSet = (DeviceClassConfigurationSet) iter
					.next();
			if (classMatch(dcSet.getDeviceClassName(), dcSet
					.getDeviceClassType(), dc)) {
				if (log.getDebug()) {
					log.debug("[ZigBeeHomeDevice] Device Class Object " + dc
							+ " matches configuration " + dcSet.getName(), null);
				}
				try {
					for (Iterator dcEntries = dcSet.getDeviceClassConfigurations().iterator(); dcEntries
							.hasNext();) {
						DeviceClassConfiguration dcConfig = (DeviceClassConfiguration) dcEntries
								.next();
						log.debug("[ZigBeeHomeDevice] Device Class Object "
								+ dc + " will be configured with "
								+ dcConfig, null);
						((ConfigurableDeviceClass) dc).configure(dcConfig);
					}
				} catch (ZigBeeException e) {
					log.error(
							"[ZigBeeHomeDevice] Error while configuring device class object: "
									+ dc + " with configuration "
									+ dcSet.getName(), e);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * When the set names a type it must equal the object's type; the class name must then equal
	 * one of the interface names that ZigBeeDriverUtils.getInheritedInterfaces reports for the
	 * object's class.
	 */
	private boolean classMatch(String configDeviceClassName,
			String configDeviceClassType, Object dco) {
		if (configDeviceClassType != null) {
			if (!configDeviceClassType
					.equals(((DeviceClassObjectSpi) dco)
							.getType())) {
				return false;
			}
		}
		List<String> inheritedInterfaces = ZigBeeDriverUtils
				.getInheritedInterfaces(dco.getClass());

		String[] classes = inheritedInterfaces.toArray(new String[0]);

		return classMatch(configDeviceClassName, classes);
	}

	/**
	 * Exact, case-sensitive string comparison against each name.
	 */
	private boolean classMatch(String configDeviceClassName, String[] classes) {
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].equals(configDeviceClassName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sequence: announce the removal, deactivate, configure again, and on success put the object
	 * back into the configured list, announce it and activate it. Without an admin SPI nothing is
	 * reconfigured and the object is parked in the failed list.
	 */
	private boolean reconfigureDCO(DeviceClassObjectSpiAccess dco) {
		HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
		if (spi == null) {
			if (failedDeviceClassObjects == null) {
				failedDeviceClassObjects = new LinkedList();
			}
			failedDeviceClassObjects.add(dco);
			return false;
		}
		spi.deviceClassObjectRemoved(this, dco);
		dco.deactivate();
		boolean configured = configureDeviceClass(dco) && dco.configure();
		if (configured) {
			if (log.getDebug()) {
				log.debug("[ZigBeeHomeDevice] Reconfiguration successful for device class object "
						+ dco.getDeviceClass()
						+ " for home device with "
						+ getUID(), null);
			}
			synchronized (deviceLock) {
				// The check avoids duplicates, since an object coming from the failed list may or
				// may not already be in the configured list.
				if (!configuredDeviceClassObjects.contains(dco)) {
					configuredDeviceClassObjects.add(dco);
				}
			}
			spi.deviceClassObjectAdded(this, dco);
			try {
				if (log.getDebug()) {
					log
							.debug(
									"[ZigBeeHomeDevice] Activating device class object "
											+ dco.getDeviceClass()
											+ " for home device with UID : "
											+ getUID(), null);
				}

				dco.activate();
			} catch (Throwable th) {
				log.warning(
						"[ZigBeeHomeDevice] Could not activate device class object " + dco
								+ " for home device with UID  : "
								+ getUID(), th);
			}
		} else {
			if (log.getDebug()) {
				log
						.debug(
								"[ZigBeeHomeDevice] Could not reconfigure device class object "
										+ dco.getDeviceClass()
										+ " for home device with " + getUID()
										+ ". Removing from HDM.", null);
			}
			if (failedDeviceClassObjects == null) {
				failedDeviceClassObjects = new LinkedList();
			}
			failedDeviceClassObjects.add(dco);
		}
		return configured;
	}

	/**
	 * Nothing happens while the configured list is null, even if failed objects exist. Failed
	 * objects are snapshotted and cleared first, so each is retried once here and re-added to the
	 * failed list only if it fails again.
	 */
	private void reconfigureDeviceClassObjects() {
		if (configuredDeviceClassObjects == null) {
			if (log.getDebug()) {
				log
						.debug(
								"[ZigBeeHomeDevice] No device class objects available for reconfiguration for home device with "
										+ getUID(), null);
			}
			return;
		}

		if (log.getDebug()) {
			log.debug(
					"[ZigBeeHomeDevice] Reconfiguring device class objects for home device with "
							+ getUID(), null);
		}

		if (failedDeviceClassObjects != null) {
			List copyFailed = (List) failedDeviceClassObjects.clone();
			failedDeviceClassObjects.clear();
			for (Iterator i = copyFailed.iterator(); i.hasNext();) {
				DeviceClassObjectSpiAccess dco = (DeviceClassObjectSpiAccess) i.next();
				reconfigureDCO(dco);
			}
		}

		// Objects that fail reconfiguration were put into the failed list by reconfigureDCO and
		// are taken out of the configured list here, so each object ends up in only one of the two
		// lists.
		LinkedList copy = (LinkedList) configuredDeviceClassObjects.clone();
		List notConfigured = new ArrayList();
		for (Iterator i = copy.iterator(); i.hasNext();) {
			DeviceClassObjectSpiAccess dco = (DeviceClassObjectSpiAccess) i.next();
			if (!reconfigureDCO(dco)) {
				notConfigured.add(dco);
			}
		}
		synchronized (deviceLock) {
			configuredDeviceClassObjects.removeAll(notConfigured);
		}
	}

	/**
	 * Handles this device and then each child under the child lock, so children removed during the
	 * walk are only marked and purged afterwards.
	 */
	private void configureFailedDeviceClassObjectsRecursive(boolean activate) {
		this.configureFailedDeviceClassObjects(activate);
		this.addChildDeviceLock();

		try {
			this.childDevices.forEach(childDevice -> {
				childDevice
						.configureFailedDeviceClassObjectsRecursive(activate);
			});
		} finally {
			this.removeChildDeviceLock();
		}
	}

	/**
	 * Each failed object is configured outside the lock; the successful ones move to the
	 * configured list in one locked step, then are optionally activated and always announced to
	 * the admin SPI when one is present.
	 */
	private void configureFailedDeviceClassObjects(boolean activate) {
		if (hasFailedDeviceClassObjects()) {
			if (log.getDebug()) {
				log.debug("[ZigBeeHomeDevice] Configuring failed device class objects for home device with "
						+ getUID(), null);
			}

			List newlyConfiguredDeviceClassObjects = new ArrayList(
					failedDeviceClassObjects.size());

			for (int i = 0; i < failedDeviceClassObjects.size(); i++) {
				DeviceClassObjectSpiAccess dco = (DeviceClassObjectSpiAccess) failedDeviceClassObjects
						.get(i);
				if (log.getDebug()) {
					log
							.debug("[ZigBeeHomeDevice] Configuring failed device class object "
									+ dco.getDeviceClass()
									+ " for home device with " + getUID(), null);
				}

				boolean configured = configureDeviceClass(dco)
						&& dco.configure();
				if (configured) {
					newlyConfiguredDeviceClassObjects.add(dco);
					if (log.getDebug()) {
						log
								.debug("[ZigBeeHomeDevice] Configuration successful for device class object "
										+ dco.getDeviceClass()
										+ " for home device with " + getUID(), null);
					}
				}
			}

			synchronized (deviceLock) {

				if (configuredDeviceClassObjects == null) {
					configuredDeviceClassObjects = new LinkedList();
				}
				configuredDeviceClassObjects
						.addAll(newlyConfiguredDeviceClassObjects);
				failedDeviceClassObjects
						.removeAll(newlyConfiguredDeviceClassObjects);
			}

			for (int i = 0; i < newlyConfiguredDeviceClassObjects.size(); i++) {

				HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();

				DeviceClassObjectSpiAccess dco = (DeviceClassObjectSpiAccess) newlyConfiguredDeviceClassObjects
						.get(i);

				if (activate) {
					try {
						if (log.getDebug()) {
							log
									.debug(
											"[ZigBeeHomeDevice] Activating device class object "
													+ dco.getDeviceClass()
													+ " for home device with UID : "
													+ getUID(), null);
						}
						dco.activate();
					} catch (Throwable th) {
						log
								.warning(
										"[ZigBeeHomeDevice] Could not activate device class object " + dco
												+ " for home device with UID  : "
												+ getUID(), th);
					}
				}

				if (spi != null) {
					try {
						spi.deviceClassObjectAdded(this, dco);
					} catch (Exception iae) {
						log.error(
								"[ZigBeeHomeDevice] Error while trying to notiry HomeDeviceAdminSpi for ZigBee home device : "
										+ getUID(), iae);
					}
				}
			}
		}
	}

	private void setRefreshMask(int refreshMask) {
		this.refreshMask = refreshMask;
	}

	/**
	 * Entry point for incoming ZCL commands; it is called on the root and fans out through all
	 * children, so every device class object of the tree is offered the command.
	 */
	protected void handleNotification(int sourceEndpoint,
			int destinationEndpoint, ClusterDescription cluster,
			CommandDescription command, int frameControl, int transactionId,
			Object[] parameters) {
		if (log.getDebug()) {
			log.debug("[ZigBeeHomeDevice] Dispatching notification from cluster "
					+ cluster.getName()
					+ ", "
					+ command.getName()
					+ " for endpoint "
					+ sourceEndpoint
					+ " for home device with UID " + getUID(), null);

		}
		// IAS Zone (0x0500) Zone Enroll Request
		if (isFirstLevel()) {
			// Only the first-level endpoint that sent the frame answers an IAS Zone enroll request
			// (cluster 1280, command 1) in a cluster-specific frame, so the response goes out
			// exactly once.
			if (simpleDescriptor != null
					&& simpleDescriptor.getEndpoint() == sourceEndpoint
					&& FrameControlImpl.isClusterSpecificFrame(frameControl)
					&& cluster.getIdentifier() == 1280
					&& command.getIdentifier() == 1) {
				sendEnrollResponse(sourceEndpoint, transactionId);
			}
		}
		// Cluster 9 command 0 counts as an alarm report and goes to battery level objects and to
		// detector objects that list cluster 1, regardless of endpoint; everything else needs a
		// matching endpoint and cluster.
		boolean isAlarmReport = cluster.getIdentifier() == 9
				&& command.getIdentifier() == 0;
		// Any frame from the device proves it is reachable, so the failure counter is reset, which
		// may trigger a status recalculation.
		monitoredZigBeeDevice.getMonitoredTransmitService()
				.resetErrorCounter();
		if (configuredDeviceClassObjects != null) {
			for (int j = 0; j < configuredDeviceClassObjects.size(); j++) {
				DeviceClassObjectSpiAccess dco = (DeviceClassObjectSpiAccess) configuredDeviceClassObjects
						.get(j);
				if (isAlarmReport
						&& (dco.getDeviceClass().equals(
								BatteryLevelEx.class.getName())
								|| dco.getDeviceClass().equals(
										BatteryLevel.class.getName()) || (dco
								.getDeviceClass().equals(Detector.class
								.getName()) && ByteUtils.contains(
								1, dco
										.getClusters())))) {
					dco.handleNotification(cluster, command, frameControl,
							transactionId, parameters);
				} else {
					if (dco.getEndpoint() != sourceEndpoint) {
						continue;
					}
					if (ByteUtils.contains(cluster.getIdentifier(), dco
							.getClusters())) {
						dco.handleNotification(cluster, command, frameControl,
								transactionId, parameters);
					}
				}
			}
		}
		for (Iterator devices = getChildDevicesCopy(); devices.hasNext();) {
			ZigBeeHomeDeviceSpi device = (ZigBeeHomeDeviceSpi) devices.next();
			device.handleNotification(sourceEndpoint, destinationEndpoint,
					cluster, command, frameControl, transactionId, parameters);
		}
	}

	/**
	 * Handle Enroll Request from the IAS Zone Cluster and sends back an Enroll
	 * response. A device that enrolls more than once receives its stored Zone
	 * ID again.
	 *
	 * @param endpoint
	 * @param transactionId
	 */
	private void sendEnrollResponse(int endpoint, int transactionId) {
		log.info("[ZigBeeHomeDevice] Received Enroll request from home device with UID "
				+ getUID());

		Integer zoneId = (Integer) storage
				.readStoredProperty(DB_ZONE_ID);
		if (zoneId == null) {
			zoneId = new Integer(zonesIdCounter++);
			storage.storeProperty(DB_ZONE_ID, zoneId);
		}

		// Payload is a first parameter of 0 followed by the zone id, sent as command 0 of cluster
		// 1280 with the request's transaction id.
		Object[] params = new Object[] { new Integer(0), zoneId };
		boolean isSent = sendZCLResponse(endpoint,
				1280, 0,
				true, transactionId, params);
		if (isSent) {
			log
					.info("[ZigBeeHomeDevice] Sent Enroll response to home device with UID "
							+ getUID());

		} else {
			log
					.error(
							"[ZigBeeHomeDevice] Failed to send Enroll response to home device with UID "
									+ getUID(), null);
		}
	}

	/**
	 * Looks up the command among the received commands of the server or client section, encodes it
	 * with the device's string encodings and sends it with the request's transaction id. Returns
	 * false on missing metadata or a ZigBeeException.
	 */
	private boolean sendZCLResponse(int endpoint, int clusterId, int commandId,
			boolean isServer, int transactionId, Object[] parameters) {
		ClusterDescription cluster = zclMetaDataService
				.getGeneralClusterDescription(clusterId, Integer.MAX_VALUE);
		ClusterSectionDescription section = isServer ? cluster
				.getServerSectionDescription() : cluster
				.getClientSectionDescription();
		if (section == null) {
			log
					.warning(
							"[ZigBeeHomeDevice] Failed to send respond to command "
									+ commandId + " for home device with UID "
									+ getUID()
									+ ". Missing metadata for cluster section "
									+ clusterId, null);
			return false;
		}

		CommandDescription command = section.getReceivedCommandDescription(commandId);
		if (command == null) {
			log
					.warning(
							"[ZigBeeHomeDevice] Failed to send respond to command "
									+ commandId + " for home device with UID "
									+ getUID()
									+ ". Can't find command with id: "
									+ commandId + " in cluster: " + clusterId,
							null);
			return false;
		}

		ZigBeeDevice zigbeeDevice = getZigBeeDevice();

		try {
			InternalDescriptor iDescriptor = zigbeeDevice
					.getInternalDescriptor();
			String octetStringEncoding = null;
			String charStringEncoding = null;
			if (iDescriptor != null) {
				octetStringEncoding = iDescriptor.getOctetStringEncoding();
				charStringEncoding = iDescriptor.getCharStringEncoding();
			}

			FrameControl frameControl = new FrameControlImpl(true, false,
					!isServer, true);
			ZCLFrame frame = ZCLFrameParser.createZCLFrame(zclMetaDataService,
					command, parameters, frameControl.getFrameControlByte(),
					-1, transactionId, octetStringEncoding,
					charStringEncoding);
			ZigBeeMessage zbResponse = new ZigBeeMessageImpl(zigbeeDevice
					.getIEEEAddress(), zigbeeDevice.getNetworkAddress(),
					endpoint, simpleDescriptor.getApplicationProfileId(),
					clusterId, frame, 1);
			// This non-blocking send passes through the monitored transmit service without
			// affecting the failure counter.
			zigbeeDevice.getCoordinatorConnection().getTransmitService()
					.sendZigBeeMessage(zbResponse);
		} catch (ZigBeeException ex) {
			log.warning("[ZigBeeHomeDevice] Can't send command " + commandId
					+ " of cluster " + clusterId, ex);
			return false;
		}
		return true;
	}

	protected void resetErrorCounter() {
		if (log.getDebug()) {
			log.debug("[ZigBeeHomeDevice] Handle Active Endpoint Response for home device with UID "
					+ getUID(), null);
		}
		monitoredZigBeeDevice.getMonitoredTransmitService()
				.resetErrorCounter();
	}

	/**
	 * Coordinators never take a permit. Other devices block until a permit is free, and
	 * compareAndSet from null makes a second call on the same device a no-op while it holds one.
	 */
	void acquireInitializationSlot() {
		Semaphore tSlots = this.configuration.getInitializationSlots();

		if (!DeviceClassUtils.isCoordinator(monitoredZigBeeDevice)
				&& slots.compareAndSet(null, tSlots)) {
			try {
				long start = Time.getTick();
				tSlots.acquire();
				if (log.getDebug()) {
					log.debug("[ZigBeeHomeDevice] Initialization slot reserved by "
							+ Thread.currentThread().getName()
							+ ". Waited reservation ms: "
							+ (Time.getTick() - start)
							+ ". Remaining initialization slots: "
							+ tSlots.availablePermits(), null);
				}
			} catch (InterruptedException e) {
				// On interrupt no permit was taken, so the reference is cleared and a later
				// release does nothing.
				slots.set(null);
			}
		}
	}

	/**
	 * compareAndSet back to null lets only one of several concurrent or repeated release calls
	 * return the permit.
	 */
	void releaseInitializationSlot() {
		Semaphore tSlots = slots.get();
		if (tSlots != null && slots.compareAndSet(tSlots, null)) {
			tSlots.release();
			if (log.getDebug()) {
				log
						.debug("[ZigBeeHomeDevice] Initialization slot released by "
								+ Thread.currentThread().getName()
								+ ". Remaining initialization slots: "
								+ tSlots.availablePermits(), null);
			}
		}
	}

	/**
	 * Nested calls are allowed; the device counts as initializing until every start has been
	 * matched by finishInitialization.
	 */
	private void startInitialization() {
		synchronized (deviceLock) {
			initializationCounter++;
			// Enables coordinator removal notification after initialization
			coordinatorRemoved = false;
		}
	}

	private void finishInitialization() {
		synchronized (deviceLock) {
			initializationCounter--;
		}
	}

	protected boolean inInitialization() {
		synchronized (deviceLock) {
			return initializationCounter > 0;
		}
	}

	/**
	 * On the first fill of a non-coordinator, beforeInit and onInit customizers surround the
	 * property fill, and if either hides the device the fill stops early. With notifyAdminSpi true
	 * the customizers are skipped and the result is announced.
	 */
	private void fillProperties(boolean notifyAdminSpi) {
		if (log.getDebug()) {
			log.debug("[ZigBeeHomeDevice] Processing protocol properties for home device with UID "
					+ getUID(), null);
		}
		if (!ByteUtils.match(monitoredZigBeeDevice.getNetworkAddress(),
				Constants._16_BIT_COORDINATOR_ADDRESS) && !notifyAdminSpi) {
			customizeDevice(0, false);
			if (isHidden()) {
				return;
			}
		}

		fillConnectionProperties(false);

		// Basic properties are gathered only once per instance, and only non-null values are
		// copied, so a missing value leaves any earlier property untouched.
		if (!basicPropertiesInited) {
			fillBasicProperties();
			if (fwVersionProperty != null)
				props.put("firmware.version", fwVersionProperty);
			if (fwVendorProperty != null)
				props.put("firmware.vendor", fwVendorProperty);
			if (this.modelProperty != null)
				props.put("model", modelProperty);
			if (this.powerSourceProperty != null)
				props.put("primary.power.source",
						powerSourceProperty);
		}

		// Endpoint devices describe the endpoint: number, profile and device ids, cluster lists,
		// and names from profile metadata; the device name from metadata also becomes the type.
		if (simpleDescriptor != null) {
			props.put("active.endpoint", String
					.valueOf(simpleDescriptor.getEndpoint()));
			props.put("profile.id", ByteUtils.toHexString(
					simpleDescriptor.getApplicationProfileId(), 4, true, false));
			props.put("device.id", ByteUtils.toHexString(
					simpleDescriptor.getApplicationDeviceId(), 4, true, false));
			String clusterList = null;
			if ((clusterList = ByteUtils.intArrayToString(simpleDescriptor
					.getInputClusterList())) != null)
				props.put("input.clusters", clusterList);
			if ((clusterList = ByteUtils.intArrayToString(simpleDescriptor
					.getOutputClusterList())) != null)
				props.put("output.clusters", clusterList);

			ProfileDescription profile = zclMetaDataService
					.getProfileDescription(simpleDescriptor
							.getApplicationProfileId());
			if (profile != null) {
				if (profile.getName() != null)
					props.put("profile.name", profile.getName());
				DeviceDescription dd = null;
				if ((dd = profile.getDeviceDescription(simpleDescriptor
						.getApplicationDeviceId())) != null
						&& dd.getName() != null) {
					props.put("device.name", dd.getName());
					this.type = dd.getName();
				}
			}

		} else if (ByteUtils.match(monitoredZigBeeDevice.getNetworkAddress(),
				Constants._16_BIT_COORDINATOR_ADDRESS)) {
			props.put("device.name", "Coordinator");

		}

		if (!ByteUtils.match(monitoredZigBeeDevice.getNetworkAddress(),
				Constants._16_BIT_COORDINATOR_ADDRESS) && !notifyAdminSpi) {
			customizeDevice(1, false);
			if (isHidden()) {
				return;
			}
		}

		if (notifyAdminSpi) {
			HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
			if (spi != null) {
				try {
					spi.homeDevicePropertiesChanged(this, props);
				} catch (Exception iae) {
					log.error(
							"[ZigBeeHomeDevice] Error while trying to notiry HomeDeviceAdminSpi for ZigBee home device : "
									+ getUID(), iae);
				}
			}
		}
	}

	/**
	 * Fills vendor, model, version and power source either from storage, from
	 * the Basic cluster, from sibling endpoints or from the parent.
	 */
	private void fillBasicProperties() {

		// Called for its side effect: on first-level endpoints it may read the OTA version, so
		// readBasicProperties later skips the firmware version attribute.
		this.getFirmwareVersion();
		if (isFirstLevel()) {
			Boolean isInited = (Boolean) storage
					.readStoredProperty(ZigBeeHomeDeviceSpi.DB_BASIC_PROPS_INITED);
			if (isInited != null && isInited) {
				loadBasicProperties();
				basicPropertiesInited = true;
				return;
			}

			Boolean isInitedFromSibling = (Boolean) storage
					.readStoredProperty(ZigBeeHomeDeviceSpi.DB_BASIC_PROPS_INITED_FROM_SIBLING);
			boolean initFromSibling = isInitedFromSibling != null ? isInitedFromSibling
					.booleanValue()
					: false;
			// The Basic cluster read is tried only on endpoints listing input cluster 0 and not
			// marked as initialized from a sibling; a successful read is final and persisted.
			if (!initFromSibling && simpleDescriptor != null) {
				if ((simpleDescriptor.getInputClusterList() != null)
						&& ByteUtils
								.contains(0,
										simpleDescriptor.getInputClusterList())) {

					try {
						readBasicProperties();
						basicPropertiesInited = true;
						storage
								.storeProperty(
										ZigBeeHomeDeviceSpi.DB_BASIC_PROPS_INITED,
										Boolean.TRUE);
						return;
					} catch (ZigBeeException zbe) {
						if (Activator.log.getDebug()) {
							Activator.log
									.debug(
											"Could not read manufacturer, model and version properties for device with UID "
													+ getUID(), zbe);
							storage
									.storeProperty(
											DB_BASIC_PROPS_INITED_FROM_SIBLING,
											Boolean.TRUE);
						}
					}
				} else {
					// Without a Basic cluster, the application device version from the simple
					// descriptor serves as the firmware version.
					if (this.getFirmwareVersion() == null) {
						this.fwVersionProperty = Integer
								.toString(simpleDescriptor
										.getApplicationDeviceVersion());
						if (Activator.log.getDebug()) {
							Activator.log
									.debug(
											"Home Device with UID "
													+ getUID()
													+ " firmware version is initialized from simple descriptor.",
											null);
						}
					}
				}
			}

			// Reached when the Basic cluster read failed or was not possible; only a successful
			// sibling copy marks the properties as initialized and persists that flag.
			if (initializeFromSiblings()) {
				if (Activator.log.getDebug()) {
					Activator.log
							.debug(
									"Home Device with UID "
											+ getUID()
											+ " basic properties are initialized from sibling.",
									null);
				}
				basicPropertiesInited = true;
				storage.storeProperty(DB_BASIC_PROPS_INITED_FROM_SIBLING,
						Boolean.TRUE);
			}
		} else {
			// The root runs after its children are created: it copies from the first initialized
			// child, borrows a firmware version from uninitialized ones and marks them
			// initialized, and is marked initialized itself even when no child helped.
			if (parent == null) {
				this.addChildDeviceLock();
				try {
					for (Iterator iChildren = childDevices.iterator(); !basicPropertiesInited
							&& iChildren.hasNext();) {
						ZigBeeHomeDeviceSpi child = (ZigBeeHomeDeviceSpi) iChildren
								.next();
						if (child.deviceRemoved || child.isHidden()) {
							continue;
						}
						if (child.basicPropertiesInited) {
							getBasicPropertiesFrom(child);
							basicPropertiesInited = true;
						} else {
							if (fwVersionProperty == null
									&& child.getFirmwareVersion() != null) {
								fwVersionProperty = child.getFirmwareVersion();
								props.put("firmware.version",
										fwVersionProperty);

							}
							child.basicPropertiesInited = true;
						}

					}
				} finally {
					removeChildDeviceLock();
				}
				basicPropertiesInited = true;
			} else {
				getBasicPropertiesFrom(parent);
				basicPropertiesInited = true;
			}
		}
	}
	
	/**
	 * The endpoint is not yet in its parent's list while it initializes, so only earlier endpoints
	 * are seen; for example endpoint 2 without a Basic cluster copies from endpoint 1 if endpoint
	 * 1 read its properties. Uninitialized siblings can still lend a firmware version.
	 */
	private boolean initializeFromSiblings() {
		parent.addChildDeviceLock();
		try {
			for (Iterator iChildren = parent.childDevices.iterator(); !basicPropertiesInited
					&& iChildren.hasNext();) {
				ZigBeeHomeDeviceSpi sibling = (ZigBeeHomeDeviceSpi) iChildren
						.next();
				if (sibling.deviceRemoved || sibling.isHidden()) {
					continue;
				}
				if (sibling.basicPropertiesInited) {
					getBasicPropertiesFrom(sibling);
					return true;
				} else {
					if (this.fwVersionProperty == null
							&& sibling.getFirmwareVersion() != null) {
						this.fwVersionProperty = sibling.getFirmwareVersion();
						props.put("firmware.version",
								this.fwVersionProperty);
					}

				}
			}
		} finally {
			parent.removeChildDeviceLock();
		}
		return false;
	}

	/**
	 * Version and power source are skipped for the coordinator. The power source is stored as an
	 * Integer and turned into its string form on load.
	 */
	private void loadBasicProperties() {
		if (!DeviceClassUtils.isCoordinator(monitoredZigBeeDevice)) {
			fwVersionProperty = (String) storage
					.readStoredProperty(DB_FW_VERSION);
			hwVersionProperty = (String) storage
					.readStoredProperty(DB_HW_VERSION);
			Integer powerSource = (Integer) storage
					.readStoredProperty(DB_POWER_SOURCE);
			if (powerSource != null) {
				powerSourceProperty = AdapterUtil.getPowerSourceStr(powerSource);
			}
		}
		fwVendorProperty = (String) storage
				.readStoredProperty(DB_FW_VENDOR);
		hwVendorProperty = (String) storage
				.readStoredProperty(DB_HW_VENDOR);		
		modelProperty = (String) storage
				.readStoredProperty(DB_MODEL);
	}

	/**
	 * This method will be called only when a ZigBee device is initialized /
	 * updated
	 *
	 */
	private void collectCustomizers(boolean onInit) {
		if (customizersMap != null) {
			customizersMap.clear();
		}
		Map filteredCustomizers = new HashMap();
		NodeDescriptor nd = monitoredZigBeeDevice.getNodeDescriptor();
		Integer manufacturerCode = null;
		if (nd != null) {
			manufacturerCode = new Integer(nd.getManufacturerCode());
		}
		int[] activeEPs = monitoredZigBeeDevice.getActiveEndpoints();
		if (activeEPs == null) {
			if (onInit) {
				Activator.log.warning(
						"No active endpoints returned for ZigBee device: "
								+ monitoredZigBeeDevice, null);
				refreshMask |= 0x40;
			}
		} else {
			for (int i = 0; i < activeEPs.length; i++) {
				SimpleDescriptor sd = monitoredZigBeeDevice
						.getSimpleDescriptor(activeEPs[i]);
				if (sd == null) {
					if (onInit) {
						Activator.log.warning(
								"ZigBee Device " + monitoredZigBeeDevice
										+ " returned no simple descriptor for endpoint: "
										+ activeEPs[i], null);
						refreshMask |= 0x80;
					}
				} else {
					Integer endpoint = new Integer(sd.getEndpoint());
					Integer endpointProfileId = new Integer(sd
							.getApplicationProfileId());
					Integer endpointDeviceId = new Integer(sd
							.getApplicationDeviceId());
					Integer endpointDeviceVersion = new Integer(sd
							.getApplicationDeviceVersion());

					ZigBeeHomeDeviceCustomizerTracker.ZigBeeHomdeDeviceCustomizerFilter filter = new ZigBeeHomeDeviceCustomizerTracker.ZigBeeHomdeDeviceCustomizerFilter(
							manufacturerCode, endpoint, endpointProfileId,
							endpointDeviceId, endpointDeviceVersion);
					customizersTracker.collectCustomizers(filter,
							filteredCustomizers, sd.getEndpoint());
				}
			}
		}

		if (!filteredCustomizers.isEmpty()) {
			for (Iterator it = filteredCustomizers.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				ZigBeeHomeDeviceCustomizer customizer = (ZigBeeHomeDeviceCustomizer) entry
						.getKey();
				Object endointKey;
				ZigBeeHomeDeviceCustomizerTracker.ZigBeeHomdeDeviceCustomizerFilterEntry customizerFilterEntry = (ZigBeeHomeDeviceCustomizerTracker.ZigBeeHomdeDeviceCustomizerFilterEntry) entry
						.getValue();
				// A customizer with the all-endpoints policy is kept only if it matched every
				// active endpoint; for example active endpoints {1, 2} with a match only on 1 drop
				// it, while other policies keep it under 0 and 1.
				boolean matchAllEndoints = true;
				if (customizerFilterEntry.filter != null && customizerFilterEntry.filter.endpointPolicy == ZigBeeHomeDeviceCustomizer.CUSTOMIZE_ALL_ENDPOINTS) {
					if (activeEPs != null) {
						for (int i = 0; i < activeEPs.length; i++) {
							if (!customizerFilterEntry.endpoints
									.contains(new Integer(activeEPs[i]))) {
								matchAllEndoints = false;
								break;
							}
						}
					}
				}
				if (matchAllEndoints) {
					endointKey = new Integer(0);
					addCustomizer(endointKey, customizer);
					for (int i = 0; i < customizerFilterEntry.endpoints.size(); i++) {
						endointKey = customizerFilterEntry.endpoints.get(i);
						addCustomizer(endointKey, customizer);
					}
				}
			}
		}
	}

	/**
	 * Creates the map and the per-key list on demand and ignores a customizer already listed under
	 * that key.
	 */
	private void addCustomizer(Object endpointKey,
			ZigBeeHomeDeviceCustomizer customizer) {
		if (customizersMap == null) {
			this.customizersMap = new HashMap();
		}
		List customizers = (List) customizersMap.get(endpointKey);
		if (customizers == null) {
			customizers = new ArrayList();
			customizersMap.put(endpointKey, customizers);
		}
		if (!customizers.contains(customizer)) {
			customizers.add(customizer);
		}
	}

	/**
	 * Calls the customizers registered for the endpoint of this device (root
	 * devices use the customizers stored under key 0). Method codes: 0 -
	 * beforeInit, 1 - onInit, 2 - onAdd, 3 - onUpdate, 4 - onRemove.
	 */
	void customizeDevice(int method, boolean notifyAdminSpi) {
		Map customizersMap;
		Integer endpoint;
		// root or first level
		if (parent == null) {
			customizersMap = this.customizersMap;
			endpoint = null;
		} else if (isFirstLevel()) {
			customizersMap = parent.customizersMap;
			endpoint = new Integer(simpleDescriptor.getEndpoint());
		} else {
			ZigBeeHomeDeviceSpi firtsLevelDevice = this;
			while (firtsLevelDevice.parent.parent != null) {
				firtsLevelDevice = firtsLevelDevice.parent;
			}
			customizersMap = firtsLevelDevice.parent.customizersMap;
			endpoint = new Integer(firtsLevelDevice.simpleDescriptor
					.getEndpoint());
		}
		List customizers = null;
		if (customizersMap != null) {
			customizers = (List) customizersMap
					.get(endpoint != null ? endpoint : new Integer(0));
		}
		if (customizers == null || customizers.isEmpty()) {
			// no need to do anything then
		} else {
			// Customizers work on a clone of props (none for onRemove), and applyCustomProperties
			// merges their result back; all customizers of one call share this clone in order.
			Map customProperties = null;
			if (method != 4) {
				synchronized (deviceLock) {
					customProperties = (Map) props.clone();
				}
			}
			for (int i = 0; i < customizers.size(); i++) {
				ZigBeeHomeDeviceCustomizer customizer = (ZigBeeHomeDeviceCustomizer) customizers
						.get(i);
				// Putting the flag back keeps an already hidden device hidden, because
				// applyCustomProperties sets isHidden from this key and would otherwise reset it
				// to false.
				if (isHidden() && customProperties != null) {
					customProperties.put(
							"customizer.hidden_endpoint",
							Boolean.TRUE);
				}
				try {
					switch (method) {
					case 0:
						customizer.beforeInit(this, customProperties);
						break;
					case 1:
						customizer.onInit(this, customProperties);
						break;
					case 2:
						customizer.onAdd(this, customProperties);
						break;
					case 3:
						customizer.onUpdate(this, customProperties);
						break;
					// onRemove cascades to every child and skips applyCustomProperties, since
					// there are no properties to merge.
					case 4:
						customizer.onRemove(this);
						for (Iterator it = getChildDevicesCopy(); it.hasNext();) {
							ZigBeeHomeDeviceSpi childDevice = (ZigBeeHomeDeviceSpi) it
									.next();
							childDevice.customizeDevice(
									4,
									notifyAdminSpi);

						}
						continue;
					}
				} catch (Throwable ex) {
					// A failing customizer is logged and its changes are not applied; the
					// remaining customizers still run.
					Activator.log.error("Error occured while customizing device " + getUID(), ex);
					continue;
				}
				applyCustomProperties(customProperties,
						true,
						notifyAdminSpi);
			}
		}

		// onAdd and onUpdate cascade to the children; a child that has become hidden is removed
		// with its subtree instead, without notifying the admin SPI.
		if (method == 2
				|| method == 3) {
			List childDevicesCopy;
			synchronized (deviceLock) {
				childDevicesCopy = new ArrayList(childDevices);
			}
			for (int j = 0; j < childDevicesCopy.size(); j++) {
				ZigBeeHomeDeviceSpi device = (ZigBeeHomeDeviceSpi) childDevicesCopy
						.get(j);
				if (device.isHidden()) {
					device.removeRecursive(false);
				} else {
					device.customizeDevice(method, notifyAdminSpi);
				}
			}
		}
	}

	/**
	 * Consumes the special customizer keys, mirrors changed basic properties into fields and
	 * optional storage, and merges what is left into props. The hidden state is decided again on
	 * every call: an absent key means not hidden.
	 */
	private void applyCustomProperties(Map customProperties, boolean toStore,
			boolean notifyAdminSpi) {
		Object isHiddenObj = customProperties
				.remove("customizer.hidden_endpoint");
		isHidden = isHiddenObj instanceof Boolean && (Boolean) isHiddenObj;
		String octetEncoding = (String) customProperties
				.remove("customizer.octet_string_encoding");
		String charEncoding = (String) customProperties
				.remove("customizer.char_string_encoding");

		if (octetEncoding != null) {
			monitoredZigBeeDevice.setOctetStringEncoding(octetEncoding);
		}
		if (charEncoding != null) {
			monitoredZigBeeDevice.setCharStringEncoding(charEncoding);
		}

		// Accepts either a Boolean or a String, where "true" in any case means mobile.
		Object mobile = customProperties.get("mobile");
		if (mobile != null) {
			if (mobile instanceof String) {
				isMobile = Boolean.valueOf((String) mobile).booleanValue();
			} else {
				isMobile = ((Boolean) mobile).booleanValue();
			}
		}

		String sStrict = (String) customProperties
				.get("strict.poll.control");
		// A strict poll control device that has already been initialized gives back the root's
		// initialization slot at once.
		if ("true".equalsIgnoreCase(sStrict)
				&& DeviceClassUtils.booleanValue((Boolean) storage
						.readStoredProperty(ZigBeeHomeDeviceSpi.DB_IS_INITIALIZED)
				)) {
			if (log.getDebug()) {
				log
						.debug(
								"[ZigBeeHomeDevice] Will try to release initialization slot of strict.poll.control device "
										+ Thread.currentThread().getName(), null);
			}
			getRootHomeDevices().releaseInitializationSlot();
		}
		// Only values that differ from props are processed. Vendor, version, name, type and power
		// source are removed from the map and live in fields, while model and firmware values
		// remain and reach props; for example "name"="Lamp" sets name and is stored when toStore
		// is true, but never appears in props.
		synchronized (deviceLock) {
			for (int j = 0; j < DB_PROPS_MAP.length; j++) {
				Object hdmKey = DB_PROPS_MAP[j][0];
				String dbKey = DB_PROPS_MAP[j][1];

				Object oldPropValue = props.get(hdmKey);
				Object newPropValue = customProperties.get(hdmKey);
				if (newPropValue != null && !newPropValue.equals(oldPropValue)) {
					
					if (toStore) {
						storage.storeProperty(dbKey, newPropValue);
					}

					if (hdmKey.equals("model")) {
						modelProperty = (String) newPropValue;
					} else if (hdmKey.equals("firmware.vendor")) {
						this.fwVendorProperty = (String) newPropValue;
					} else if (hdmKey.equals("firmware.version")) {
						this.fwVersionProperty = (String) newPropValue;
					} else if (hdmKey.equals("version")) {
						hwVersionProperty = (String) newPropValue;
						customProperties.remove("version");
						if (notifyAdminSpi) {
							HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
							if (spi != null)
								spi.homeDeviceVersionChanged(this,
										hwVersionProperty);
						}
					} else if (hdmKey.equals("vendor")) {
						hwVendorProperty = (String) newPropValue;
						customProperties.remove("vendor");
						if (notifyAdminSpi) {
							HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
							if (spi != null)
								spi.homeDeviceVendorChanged(this,
										hwVendorProperty);
						}
					} else if (hdmKey.equals("name")) {
						this.name = (String) newPropValue;
						customProperties.remove("name");
					} else if (hdmKey.equals("type")) {
						this.type = (String) newPropValue;
						customProperties.remove("type");
					} else if (hdmKey.equals("primary.power.source")) {
						this.powerSourceProperty = (String) newPropValue;
						customProperties
								.remove("primary.power.source");
					}
				}
			}

			props.putAll(customProperties);

			if (notifyAdminSpi) {
				HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
				if (spi != null)
					spi.homeDevicePropertiesChanged(this, props);
			}
		}
	}

	/**
	 * A device is hidden if it or any ancestor is hidden.
	 */
	private boolean isHidden() {
		boolean isHidden = this.isHidden
				|| (parent != null && parent.isHidden());
		return isHidden;
	}

	/**
	 * Copies coordinator connection settings into props under fixed keys; the optional values are
	 * added only when present, converted to strings.
	 */
	private void fillConnectionProperties(boolean notifyAdminSpi) {
		synchronized (deviceLock) {
			Dictionary connectionProperties = monitoredZigBeeDevice
					.getCoordinatorConnection().getConnectionProperties();
			props.put("connection.comm.port", connectionProperties
					.get("commPort"));
			props.put("controller.id", connectionProperties
					.get("controller.id"));
			props
					.put("connection.friendly.name",
							connectionProperties
									.get("friendlyName"));

			Object value = connectionProperties
					.get("baudRate");
			if (value != null) {
				props.put("connection.baud.rate", value.toString());
			}
			value = connectionProperties
					.get("keepRequestTimeout");
			if (value != null) {
				props.put("connection.keep.request.timeout", value
						.toString());
			}
			value = connectionProperties
					.get("keepChildTimeout");
			if (value != null) {
				props.put("connection.keep.child.timeout", value
						.toString());
			}
			value = connectionProperties
					.get("currentChannel");
			if (value != null) {
				props.put("connection.channel", value.toString());
			}

			value = connectionProperties
					.get("panId");
			if (value != null) {
				props.put("connection.pan.id", value.toString());
			}
		}
		if (notifyAdminSpi) {
			HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
			if (spi != null) {
				try {
					spi.homeDevicePropertiesChanged(this, props);
				} catch (Exception iae) {
					log.error(
							"[ZigBeeHomeDevice] Error while trying to notiry HomeDeviceAdminSpi for ZigBee home device : "
									+ getUID(), iae);
				}
			}
		}
	}

	/**
	 * Returns the first child not marked removed whose descriptor has this endpoint, or null; the
	 * child lock keeps entries from being purged during the scan.
	 */
	protected ZigBeeHomeDeviceSpi getEndpointHomeDevice(int endpoint) {
		this.addChildDeviceLock();
		try {
			for (int i = 0; i < childDevices.size(); i++) {
				ZigBeeHomeDeviceSpi child = childDevices.get(i);
				if (!child.deviceRemoved && child.simpleDescriptor != null) {
					if (child.simpleDescriptor.getEndpoint() == endpoint) {
						return child;
					}
				}
			}
		} finally {
			this.removeChildDeviceLock();
		}
		return null;
	}

	/**
	 * The snapshot can contain children that are marked removed but not yet purged.
	 */
	protected Iterator getChildDevicesCopy() {
		synchronized (deviceLock) {
			LinkedList copy = new LinkedList(childDevices);
			return copy.iterator();
		}
	}

	/**
	 * Hidden children are never stored, so walks over childDevices see only visible ones.
	 */
	private void addChildDevice(ZigBeeHomeDeviceSpi childDevice) {
		synchronized (deviceLock) {
			if (!childDevice.isHidden()) {
				childDevices.add(childDevice);
			}
		}
	}

	/**
	 * While any child lock is held the child is only marked; removeChildDeviceLock purges it
	 * later, so index-based walks over childDevices do not lose their place.
	 */
	private void removeChildDevice(ZigBeeHomeDeviceSpi childDevice) {
		synchronized (deviceLock) {
			childDevice.deviceRemoved = true;
			if (deviceLockCounter == 0) {
				childDevices.remove(childDevice);
			} else {
				// removal is done when the last child device lock is released
				this.isChildDeviceChanged = true;
			}
		}
	}

	/**
	 * Not tied to a thread; it only counts how many walks over childDevices are running.
	 */
	private void addChildDeviceLock() {
		synchronized (deviceLock) {
			deviceLockCounter += 1;
		}
	}

	/**
	 * Decrements the count and, if a removal was deferred, purges every child marked removed and
	 * clears the flag.
	 */
	private void removeChildDeviceLock() {
		synchronized (deviceLock) {
			deviceLockCounter -= 1;
			if (this.isChildDeviceChanged) {
				for (Iterator i = this.childDevices.iterator(); i.hasNext();) {
					ZigBeeHomeDeviceSpi device = (ZigBeeHomeDeviceSpi) i
							.next();
					if (device.deviceRemoved) {
						i.remove();
					}
				}
				this.isChildDeviceChanged = false;
			}
		}
	}

	/**
	 * The flag lives on the root, so every device of the tree sees the closed connection.
	 */
	public void connectionClosed() {
		synchronized (deviceLock) {
			getRootHomeDevices().coordinatorRemoved = true;
		}
	}

	public boolean coordinatorRemoved() {
		return getRootHomeDevices().coordinatorRemoved;
	}

	/**
	 * This is used to check if we should continue initialization or not.
	 *
	 * @return if the device spi was removed.
	 */
	public boolean isRemovingStarted() {
		// Removal of this device or of its root both count, so an endpoint stops its work once the
		// whole node is removed.
		return deviceRemoved || getRootHomeDevices().deviceRemoved;
	}

	public void pairingStarted() {
		getRootHomeDevices().pairingInProgress = true;
	}

	public void pairingFinished() {
		getRootHomeDevices().pairingInProgress = false;
	}

	public boolean pairingInProgress() {
		return getRootHomeDevices().pairingInProgress;
	}

	/**
	 * Depth first: each child's subtree is removed and dropped from this list before this device
	 * removes itself.
	 */
	public void removeRecursive(boolean notifyAdminSpi) {
		this.deviceRemoved = true;
		for (Iterator i = getChildDevicesCopy(); i.hasNext();) {
			ZigBeeHomeDeviceSpi childDevice = (ZigBeeHomeDeviceSpi) i
					.next();
			childDevice.removeRecursive(notifyAdminSpi);
			removeChildDevice(childDevice);
		}
		removeSimple(notifyAdminSpi);
	}

	/**
	 * Only the root is unregistered from status polling. notifyAdminSpi chooses between a real
	 * removal and an invalidation in the HDM layer.
	 */
	public void removeSimple(boolean notifyAdminSpi) {
		this.deviceRemoved = true;
		if (parent == null && adapter.getZigBeeHomeDeviceStatusPolling() != null) {
			adapter.getZigBeeHomeDeviceStatusPolling().removePolling(this);
		}

		deactivateSimple();
		HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
		if (spi != null) {
			try {
				if (notifyAdminSpi) {
					spi.homeDeviceRemoved(this);
				} else {
					spi.invalidateHomeDevice(this);
				}
			} catch (Exception e) {
				log.warning(
						"[ZigBeeHomeDevice] Error while notifying HomeDeviceAdminSpi for zbHomeDevice : "
								+ getUID(), e);
			}
		}
	}

	/**
	 * Callers hold deviceLock. Each object lands in exactly one list, configured or failed, based
	 * on the outcome of its configuration.
	 */
	protected void processDeviceClassObject(DeviceClassObjectSpiAccess dco,
			boolean configured) {
		if (configured) {
			if (log.getDebug()) {
				log.debug(
						"[ZigBeeHomeDevice] Configuration successful for device class object "
								+ dco.getDeviceClass() + " for home device with " + getUID(), null);
			}
			if (configuredDeviceClassObjects == null) {
				configuredDeviceClassObjects = new LinkedList();
			}
			configuredDeviceClassObjects.add(dco);
		} else {
			if (log.getDebug()) {
				log.debug(
						"[ZigBeeHomeDevice] Configuration failed for device class object "
								+ dco.getDeviceClass() + " for home device with " + getUID(), null);
			}
			if (failedDeviceClassObjects == null) {
				failedDeviceClassObjects = new LinkedList();
			}
			failedDeviceClassObjects.add(dco);
		}
	}

	/**
	 * Objects matched for the root by its endpoints wait here until the root calls
	 * addDelayedDeviceClassObjects, and are already counted in collision checks.
	 */
	public void addDeviceClassObjectDelayed(DeviceClassObjectSpiAccess dco) {
		synchronized (deviceLock) {
			if (createdDcos == null) {
				createdDcos = new LinkedList();
			}
			createdDcos.add(dco);
		}
	}

	/**
	 * The queue is snapshotted and cleared under the lock and processed outside it, so objects
	 * queued meanwhile wait for the next call.
	 */
	public void addDelayedDeviceClassObjects(boolean notifyAdminSpi) {
		List copyCreatedDocs = null;
		Iterator dcos = null;
		synchronized (deviceLock) {
			if (createdDcos != null && !createdDcos.isEmpty()) {
				copyCreatedDocs = (List) createdDcos.clone();
				createdDcos.clear();
				dcos = copyCreatedDocs.iterator();
			}
		}
		if (dcos != null) {
			while (dcos.hasNext()) {
				addDeviceClassObject((DeviceClassObjectSpiAccess) dcos.next(), notifyAdminSpi);
			}
		}
	}

	/**
	 * Configures and adds a device class object unless it is disabled by
	 * configuration.
	 *
	 * @param dco
	 *            - the instance to add
	 * @param notifyAdminSpi
	 */
	public void addDeviceClassObject(DeviceClassObjectSpiAccess dco, boolean notifyAdminSpi) {

		if (isRemovingStarted()) {
			if (log.getDebug()) {
				log.debug(
						"[ZigBeeHomeDevice] Adding device class object "
										+ dco.getDeviceClass() + " for home device "
										+ getUID()
										+ " is blocked. Home device SPI object was removed.",
						null);
			}
			return;
		}
		if (log.getDebug()) {
			log.debug("[ZigBeeHomeDevice] Configuring device class object "
					+ dco.getDeviceClass() + " for home device with "
					+ getUID(), null);
		}
		// The root uses endpoint 0 when looking up disabled device classes.
		int endpoint = parent == null ? 0 : getSimpleDescriptor().getEndpoint();
		int[] clusterIds = dco.getClusters();
		if (!isDeviceClassDisabled(dco.getClass().getName(), endpoint, clusterIds)) {
			boolean configured = configureDeviceClass(dco) && dco.configure();

			synchronized (deviceLock) {
				processDeviceClassObject(dco, configured);
			}

			if (configured && notifyAdminSpi) {
				HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
				if (spi != null) {
					try {
						spi.deviceClassObjectAdded(this, dco);
					} catch (RuntimeException re) {
						log.error(
								"[ZigBeeHomeDevice] Error while notifying HomeDeviceAdminSpi for home device : "
										+ getUID(), re);
					}
				}
			}
		}
	}

	/**
	 * Adds a device class object obtained from the provider for the given
	 * match. If its configuration fails it is kept in the failed device class
	 * objects, otherwise in the configured ones.
	 *
	 * @param provider
	 *            - the provider to get the device class object from
	 * @param match
	 *            - matching properties
	 */
	protected void addDeviceClassObject(DeviceClassProvider provider,
			DeviceClassMatch match) {
		if (isRemovingStarted()) {
			if (log.getDebug()) {
				log.debug("[ZigBeeHomeDevice] Adding device class object for home device "
								+ getUID()
								+ " is blocked. Home device SPI object was removed.",
						null);
			}
			return;
		}
		DeviceClassObjectSpiAccess dco = provider
				.getDeviceClassObject(this, match.getDeviceClassName(), match
						.getDeviceClassType(), match.getMatchProperties());
		if (dco == null) {
			log.error(
					"[ZigBeeHomeDevice] No device class object returned for match properties "
							+ match.getMatchProperties()
							+ " from device class provider " + provider, null);
			return;
		}
		if (log.getDebug()) {
			log.debug("[ZigBeeHomeDevice] Configuring device class object "
					+ dco.getDeviceClass() + " for home device "
					+ getUID(), null);
		}
		boolean configured = configureDeviceClass(dco) && dco.configure();

		synchronized (deviceLock) {
			processDeviceClassObject(dco, configured);
		}
	}

	/**
	 * Check whether the provided device class interface provided by provider
	 * causes collisions with an existing interfaces.
	 *
	 * @param provider
	 * @param deviceClassName
	 *            - to not get the collisions across all interfaces of the
	 *            device class
	 * @return whether a collision was detected
	 */
	protected boolean hasDeviceClassObjectCollision(
			DeviceClassProvider provider, String deviceClassName) {
		synchronized (deviceLock) {
			List inheritedAccumulated = new ArrayList();
			getInheritedInterfaces(configuredDeviceClassObjects, inheritedAccumulated);
			getInheritedInterfaces(failedDeviceClassObjects, inheritedAccumulated);
			getInheritedInterfaces(createdDcos, inheritedAccumulated);

			List inherited = DeviceClassUtils.getInherited(provider.getClass(),
					deviceClassName, log);
			for (int i = 0; i < inherited.size(); i++) {
				Object name = inherited.get(i);
				if (inheritedAccumulated.contains(name)) {
					if (log.getDebug()) {
						log.debug(
								"[ZigBeeHomeDevice] Detected interface collision of "
										+ deviceClassName
										+ " with " + name
										+ " in home device with UID " + getUID(),
								null);
					}
					return true;
				}
			}
			return false;
		}
	}

	private void getInheritedInterfaces(List deviceClasses, List inheritedAccumulated) {
		if (deviceClasses != null) {
			for (int i = 0; i < deviceClasses.size(); i++) {
				inheritedAccumulated.addAll(DeviceClassUtils
						.getInherited(deviceClasses.get(i)));
			}
		}
	}

	/**
	 * Only the first cluster of each object is compared.
	 */
	private boolean hasDeviceClassObject(List deviceClasses, int clusterID) {
		if (deviceClasses != null) {
			for (int i = 0; i < deviceClasses.size(); i++) {
				DeviceClassObjectSpiAccess dco = (DeviceClassObjectSpiAccess) deviceClasses
						.get(i);
				int[] clusters = dco.getClusters();
				if (clusters != null && (clusters.length > 0)
						&& (clusters[0] == clusterID)) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean hasDeviceClassObject(List dcoList, String deviceClass) {
		if (dcoList != null) {
			for (int i = 0; i < dcoList.size(); i++) {
				DeviceClassObjectSpiAccess dco = (DeviceClassObjectSpiAccess) dcoList
						.get(i);
				if (deviceClass.equals(dco.getDeviceClass())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Deactivation errors are logged and do not stop removal. The object is taken from the
	 * configured list, or else from the failed list, and the removal is announced only if it had
	 * been configured, since only configured objects were announced as added.
	 */
	protected void removeDeviceClassObject(DeviceClassObjectSpiAccess dco,
			boolean notifyAdminSpi) {
		if (log.getDebug()) {
			log.debug("[ZigBeeHomeDevice] Removing device class object "
					+ dco.getDeviceClass() + " for home device with "
					+ getUID(), null);
		}
		try {
			if (log.getDebug()) {
				log.debug("[ZigBeeHomeDevice] Deactivating device class object "
						+ dco.getDeviceClass() + " for home device with "
						+ getUID(), null);
			}
			dco.deactivate();
		} catch (Throwable th) {
			log.warning(
					"[ZigBeeHomeDevice] Could not deactivate for device class "
							+ dco + " of ZigBee home device : " + getUID(), th);
		}

		boolean initialized = false;
		synchronized (deviceLock) {
			// Both lists should not containt the object!
			if (configuredDeviceClassObjects != null) {
				initialized = configuredDeviceClassObjects.remove(dco);
			}
			if (!initialized && failedDeviceClassObjects != null) {
				failedDeviceClassObjects.remove(dco);
			}
		}

		if (notifyAdminSpi && initialized) {
			HomeDeviceAdminSpi adminSpi = getHomeDeviceAdminSpi();
			if (adminSpi != null) {
				adminSpi.deviceClassObjectRemoved(this, dco);
			}
		}
	}

	/**
	 * Called on an endpoint for a match aimed at the root: the collision check and the queue are
	 * on the root, while the object is requested from the provider with this endpoint as the
	 * device.
	 */
	private void addDeviceClassMatchResultRoot(DeviceClassMatchResult result) {
		DeviceClassMatch match = result.getDeviceClassMatch();
		if (parent.hasDeviceClassObjectCollision(result
				.getDeviceClassProvider(), match.getDeviceClassName())) {
			if (log.getDebug()) {
				log.debug("[ZigBeeHomeDevice] Detected collision for interface "
						+ match.getDeviceClassName()
						+ " in endpoint home device with UID " + getUID(), null);
			}
		} else {
			DeviceClassObjectSpiAccess dco = result.getDeviceClassProvider()
					.getDeviceClassObject(this, match.getDeviceClassName(),
							match.getDeviceClassType(),
							match.getMatchProperties());

			if (dco != null) {
				parent.addDeviceClassObjectDelayed(dco);
			} else {
				log.error(
						"[ZigBeeHomeDevice] Unable to get DCO object for device " + getUID()
								+ " with matching result:\n\t" + result
								+ "\n\t" + result.getDeviceClassMatch()
								.getMatchProperties(), null);
			}

		}
	}

	/**
	 * Queries the providers with the current match properties; results aimed at the root are
	 * queued there at once, and the rest are checked for collisions and collected into
	 * matchResults.
	 */
	private boolean addDeviceClassMatchResult(Map matchProperties, List inheritedAccumulated, List matchResults) {
		boolean hasCollisions = false;
		DeviceClassMatchResult[] results = providers
				.getDeviceClassMatches(matchProperties, this.getZigBeeDevice());
		if (results != null && results.length > 0) {
			for (int i = 0; i < results.length; i++) {
				DeviceClassMatchResult result = results[i];
				if (log.getDebug()) {
					log.debug("[ZigBeeHomeDevice] Add device class match for device " + getUID()
							+ " with matching result:\n\t" + result
							+ "\n\t" + result.getDeviceClassMatch().getMatchProperties(), null);
				}
				Object tDeviceId = result.getDeviceClassMatch().getMatchProperties().get("targetDeviceId");
				if ("root".equals(tDeviceId)) {
					addDeviceClassMatchResultRoot(result);
				} else {
					hasCollisions |= addDeviceClassMatchResult(result, inheritedAccumulated, matchResults);
				}
			}
		}
		return hasCollisions;
	}

	/**
	 * The match properties must hold an Integer "clusterId". A result that is not disabled is
	 * always collected; a collision only reports that one of its interfaces was already claimed,
	 * for example a second match for an interface seen in an earlier result.
	 */
	private boolean addDeviceClassMatchResult(DeviceClassMatchResult result,
			List inheritedAccumulated, List matchResults) {
		boolean hasCollisions = false;
		DeviceClassMatch match = result.getDeviceClassMatch();
		int endpoint = parent == null ? 0 : getSimpleDescriptor().getEndpoint();
		int[] clusterIds = new int[] { ((Integer) match.getMatchProperties()
				.get("clusterId")).intValue() };
		if (!isDeviceClassDisabled(match.getDeviceClassName(), endpoint, clusterIds)) {
			DeviceClassProvider provider = result.getDeviceClassProvider();
			List inheritedCurrent = DeviceClassUtils
					.getInherited(provider.getClass(),
							match.getDeviceClassName(), log);
			for (int j = 0; j < inheritedCurrent.size(); j++) {
				String interfacce = (String) inheritedCurrent.get(j);
				hasCollisions |= inheritedAccumulated.contains(interfacce);
				inheritedAccumulated.add(interfacce);
			}
			matchResults.add(result);
		}
		return hasCollisions;
	}

	/**
	 * Disabled if any recorded set with the same class name disables this endpoint and cluster
	 * combination; false when nothing is recorded.
	 */
	private boolean isDeviceClassDisabled(String dcName, int endpoint,
			int[] clusterIds) {
		if (dcConfigurations == null) {
			return false;
		}
		boolean isDisabled = false;
		for (Iterator iConfigSets = dcConfigurations.iterator(); iConfigSets
				.hasNext();) {
			Collection configSets = (Collection) iConfigSets
					.next();
			if (configSets != null) {
				for (Iterator iConfigSet = configSets.iterator(); iConfigSet
						.hasNext();) {
					DeviceClassConfigurationSet configSet = (DeviceClassConfigurationSet) iConfigSet
							.next();
					if (dcName.equals(configSet.getDeviceClassName())
							&& configSet.isDeviceClassDisabled(endpoint,
									clusterIds)) {
						isDisabled = true;
						if (log.getDebug()) {
							log.debug(
									"[ZigBeeHomeDevice] Device class " + dcName
											+ " is disabled by configuration for home device with UID : "
											+ getUID(), null);
						}
						break;
					}
				}
			}
		}
		return isDisabled;
	}

	/**
	 * Sets the uid, may start identifying, fills properties and stops if hidden. Otherwise it
	 * builds match properties and places every device class match either on this endpoint or on
	 * split children.
	 */
	private void initEndpointHomeDevice(boolean announced) {
		this.uid = parent.uid + "#" + simpleDescriptor.getEndpoint();
		if (log.getDebug()) {
			log.debug("[ZigBeeHomeDevice] Initializing endpoint home device with UID "
					+ getUID(), null);
		}
		if (announced)
			identify(this, true);
		fillProperties(false);
		if (isHidden()) {
			return;
		}
		preConfigure();
		Map matchProperties = new HashMap(5);
		int profileId = simpleDescriptor.getApplicationProfileId();
		matchProperties.put("profileId", new Integer(profileId));
		matchProperties.put("deviceId", new Integer(
				simpleDescriptor.getApplicationDeviceId()));
		matchProperties.put("endpointNumber", new Integer(
				simpleDescriptor.getEndpoint()));
		Object fwVendor = props
				.get("firmware.vendor");
		if (fwVendor != null) {
			matchProperties.put("firmware.vendor",
					fwVendor);
		}
		Object model = props
				.get("model");
		if (model != null) {
			matchProperties
					.put("model", model);
		}
		Object fwVersion = props
				.get("firmware.version");
		if (fwVersion != null) {
			matchProperties
					.put("firmware.version", fwVersion);
		}
		NodeDescriptor nd = getZigBeeDevice().getNodeDescriptor();
		if (nd != null) {
			matchProperties.put("manufacturerCode", new Integer(
					nd.getManufacturerCode()));
		}

		if (log.getDebug()) {
			log
					.debug(
							"[ZigBeeHomeDevice] Matching device class objects for endpoint home device with UID "
									+ getUID(), null);
		}

		// Interfaces claimed by earlier matches of this endpoint; each new match adds its own and
		// reports an overlap.
		List inheritedAccumulated = new LinkedList();

		List matchResults = new LinkedList();
		boolean splitDeviceClassObjects = false;

		int[] inClustersList = simpleDescriptor.getInputClusterList();
		matchProperties.put("inputClusters", inClustersList);
		int[] outClustersList = simpleDescriptor.getOutputClusterList();
		matchProperties.put("outputClusters",
				outClustersList);

		// get DCs that does not depend on cluster
		matchProperties.put("clusterId", new Integer(-1));
		splitDeviceClassObjects |= addDeviceClassMatchResult(matchProperties, inheritedAccumulated, matchResults);

		// get DCs matching the in clusters
		if (inClustersList != null) {
			matchProperties.put("clusterType", "server");
			for (int i = 0; i < inClustersList.length; i++) {
				int inCluster = inClustersList[i];
				// Clusters listed as disabled in the adapter configuration are not offered to
				// providers.
				if (!checkDisabledCluster(inCluster)) {
					matchProperties.put("clusterId", new Integer(inCluster));
					splitDeviceClassObjects |= addDeviceClassMatchResult(matchProperties, inheritedAccumulated, matchResults);
				}
			}
		}

		// get DCs matching the out clusters
		if (outClustersList != null) {
			matchProperties.put("clusterType", "client");
			for (int i = 0; i < outClustersList.length; i++) {
				int outCluster = outClustersList[i];
				if (!checkDisabledCluster(outCluster)) {
					matchProperties.put("clusterId", new Integer(outCluster));
					splitDeviceClassObjects |= addDeviceClassMatchResult(matchProperties, inheritedAccumulated, matchResults);
				}
			}
		}

		// A match that names a target device gets a child with that suffix; if any collision
		// occurred, every other match gets its own numbered child; otherwise all matches stay on
		// this endpoint.
		for (Iterator i = matchResults.iterator(); i.hasNext();) {
			DeviceClassMatchResult result = (DeviceClassMatchResult) i.next();
			DeviceClassMatch match = result.getDeviceClassMatch();
			ZigBeeHomeDeviceSpi target = this;
			String tDeviceId = (String) match.getMatchProperties().get("targetDeviceId");
			if (tDeviceId != null && !tDeviceId.equals("root")) {
				target = createEndpointChildHomeDevice(tDeviceId);
			} else if (splitDeviceClassObjects) {
				target = createEndpointChildHomeDevice(Integer.toString(++childUIDSuffixIndex));
			}
			target.addDeviceClassObject(result.getDeviceClassProvider(), match);
		}
	}

	/**
	 * Swaps in the new device and metadata service, refreshes properties with notification,
	 * rebuilds configuration, reconfigures device class objects and then repeats this for every
	 * child that is not removed.
	 */
	private void updateEndpointHomeDevice(MonitoredZigBeeDevice monitoredZigBeeDevice, ZCLMetaDataService zclMetaDataService) {
		if (log.getDebug()) {
			log.debug("[ZigBeeHomeDevice] Updating endpoint home device with UID "
					+ getUID(), null);
		}
		synchronized (deviceLock) {
			this.monitoredZigBeeDevice = monitoredZigBeeDevice;
			this.zclMetaDataService = zclMetaDataService;
		}
		fillProperties(true);
		if (isHidden()) {
			return;
		}
		preConfigure();

		// A deactivated device rebuilds every device class object, while an active one only
		// retries the failed objects.
		if (!active) {
			reconfigureDeviceClassObjects();
		} else if (active) {
			configureFailedDeviceClassObjects(false);
		}
		
		this.addChildDeviceLock();
		try {
			for (int i = 0; i < childDevices.size(); i++) {
				ZigBeeHomeDeviceSpi child = childDevices.get(i);
				if (!child.deviceRemoved) {
					child.updateEndpointHomeDevice(monitoredZigBeeDevice,
							zclMetaDataService);
				}
			}
		} finally {
			this.removeChildDeviceLock();
		}
	}

	/**
	 * The child shares the endpoint's descriptor and monitored device and is added before its
	 * properties are filled, so it is stored even if a customizer later hides it.
	 */
	public ZigBeeHomeDeviceSpi createEndpointChildHomeDevice(
			String suffix) {
		if (log.getDebug()) {
			log.debug("[ZigBeeHomeDevice] Creating child home device for endpoint home device with UID "
					+ getUID(), null);
		}
		ZigBeeHomeDeviceSpi child = new ZigBeeHomeDeviceSpi(
				monitoredZigBeeDevice, this, simpleDescriptor, adapter,
				providers, customizersTracker, log);
		child.uid = uid + "#" + suffix;
		addChildDevice(child);
		child.fillProperties(false);
		child.preConfigure();
		return child;
	}

	public String getParentUID() {
		if (parent != null) {
			return parent.getUID();
		} else {
			return null;
		}
	}

	public int getStatus() {
		return this.status;
	}

	/**
	 * This is the polling entry point. It returns 5 during any initialization, and the last known
	 * status once the coordinator is gone. Otherwise it re-polls the root, recalculates, and
	 * retries failed device class objects in the root and all its descendants.
	 */
	public int getStatus0() {
		if (isInitializing()) {
			return 5;
		}
		if (inInitialization()) {
			return 5;
		}
		if (coordinatorRemoved()) {
			return status;
		}
		// Try and finally ensure the refresh request below is made on every path past the early
		// returns.
		try {
			// Only non-mobile roots poll the radio and recalculate the whole tree; every device
			// still retries its failed device class objects.
			if (parent == null && !isMobile) {
				monitoredZigBeeDevice.getMonitoredTransmitService()
						.pollHomeDeviceStatus();
				calculateStatusRecursive(true);

			}
			configureFailedDeviceClassObjectsRecursive(true);
			// An upgrade that is pending, downloading or waiting is cancelled when the device is
			// offline.
			if (status == 1
					&& isFirmwareUpgradeStarted()) {
				OTAUpgradeAdmin ota = adapter.getOTAUpgradeAdmin();
				if (ota != null) {
					try {
						ota.cancel(monitoredZigBeeDevice.getIEEEAddress());
					} catch (Exception e) {
						log
								.warning(
										"[ZigBeeHomeDevice] Unable to cancel OTA Upgrade!",
										e);
					}
				}
			}
			return this.status;
		} finally {
			// The mask is not cleared here, so each call outside initialization requests the
			// refresh again until an update replaces the mask.
			if (!inInitialization() && refreshMask != 0) {
				if (log.getDebug()) {
					log
							.debug(
									"[ZigBeeHomeDevice] Requesting refresh on ZigBee device : "
											+ getUID(), null);
				}
				try {
					monitoredZigBeeDevice.refresh(refreshMask);
				} catch (Throwable zbe) {
					log
							.warning(
									"[ZigBeeHomeDevice] Error while requesting refresh on ZigBee device : "
											+ getUID(), zbe);
				}
			}
		}
	}

	/**
	 * Sets a given status for the handled device. Does nothing if the
	 * coordinator is removed and the status is not offline.
	 *
	 * @param tStatus
	 *            - HomeDeviceSpi status to be set
	 * @param notifyAdminSpi
	 *            - whether to notify the admin spi about change or not - helps
	 *            when a device in process of initialization
	 * @param tError
	 *            - an error that occurred in a status change.
	 */
	private void setStatusSimple(int tStatus, boolean notifyAdminSpi,
			HomeDeviceError tError) {
		boolean refresh = false;
		boolean modified = false;
		synchronized (deviceLock) {
			if (coordinatorRemoved() && tStatus != 1) {
				return;
			}
			refresh = status == 1 && tStatus == 2;
			modified = status != tStatus || error != tError
					|| (tError != null && error.getCode() != tError.getCode());

			if (modified) {
				if (log.getDebug()) {
					log.debug(
							"[ZigBeeHomeDevice] Setting status " + tStatus
									+ " for home device with UID " + getUID(), null);
				}
				this.error = tError;
				this.status = tStatus;
				if (parent == null && !coordinatorRemoved()) {
					storage.storeProperty("status", new Integer(tStatus));
				}
			}
		}
		if (tStatus == 1 && sharedAttributeCache != null) {
			sharedAttributeCache.clean();
		}
		if (modified) {
			if (notifyAdminSpi) {
				if (refresh) {
					activateSimple();
				}
				HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
				if (spi != null) {
					try {
						spi.homeDeviceStatusChanged(this, tStatus, tError, false);
					} catch (Exception e) {
						log
								.warning(
										"[ZigBeeHomeDevice] Error while notifying HomeDeviceAdminSpi for zbHomeDevice : "
												+ getUID(), e);
					}
				}
			}
		}
	}

	/**
	 * Method for calculating the state of this device
	 *
	 * @param notifyAdminSpi
	 */
	private void calculateStatusSimple(boolean notifyAdminSpi) {
		if (log.getDebug()) {
			log.debug(
					"[ZigBeeHomeDevice] Calculating status for home device " + getUID(), null);
		}

		int status = 2;
		HomeDeviceError error = null;
		synchronized (deviceLock) {
			if (coordinatorRemoved())
				return;
			status = monitoredZigBeeDevice.getMonitoredTransmitService()
					.determineHomeDeviceStatus();
			error = monitoredZigBeeDevice.getMonitoredTransmitService()
					.determineHomeDeviceError();
			if (status == 2) {
				boolean hasFailedDeviceClassObjects = hasFailedDeviceClassObjects();
				if ((refreshMask == 0) && !hasFailedDeviceClassObjects) {
					if (isFirmwareUpgrading()) {
						status = 8;
					} else if(this.status == 5 && !active){
						status = 5;
					}

				} else {
					status = 0;
					error = getErrorMessage(refreshMask, hasFailedDeviceClassObjects);
				}
			}
		}
		if (log.getDebug()) {
			log
					.debug(
							"[ZigBeeHomeDevice] Calculated status " + status
									+ " for home device with UID " + getUID(), null);
		}
		setStatusSimple(status, notifyAdminSpi, error);
	}

	/**
	 * Recalculates the statuses of this device and its children in a separate
	 * thread.
	 */
	private void calculateStatusRecursiveTh() {
		if (inInitialization()) {
			return;
		}
		Runnable runnable = new Runnable() {
			public void run() {
				startInitialization();
				calculateStatusRecursive(!isInitializing());
				finishInitialization();
			}
		};
		ThreadPoolManager tpManager = adapter.getThreadPoolManager();
		if (tpManager != null) {
			tpManager.execute(runnable, "ZigBee HomeDevice Calculate Status: "
					+ getUID());
		} else {
			new Thread(runnable, "ZigBee HomeDevice Calculate Status: "
					+ getUID()).start();
		}
	}

	/**
	 * Priority for unequal statuses is 8, then 0, then 1, then 5, then 2; for example (2, 1) gives
	 * 1 and (1, 8) gives 8, and two values outside this set give the first one.
	 */
	private int getPrioritizedStatus(int status1, int status2) {
		if (status1 != status2) {
			if (status1 == 8 || status2 == 8) {
				return 8;
			}
			if (status1 == 0 || status2 == 0)
				return 0;
			if (status1 == 1 || status2 == 1)
				return 1;
			if (status1 == 5 || status2 == 5)
				return 5;
			if (status1 == 2 || status2 == 2)
				return 2;
		}
		return status1;
	}

	/**
	 * Computes this device's status, folds in each visible, accessible and not removed child's
	 * recursive result, and stores the folded value only on the root, with no error. For example
	 * root 2 with children 2 and 0 gives the root status 0.
	 */
	protected int calculateStatusRecursive(boolean notifyAdminSpi) {
		if (isRemovingStarted()) {
			if (log.getDebug()) {
				log.debug("[ZigBeeHomeDevice] Status calculation of home device "
								+ getUID()
								+ " is blocked. Home device SPI object was removed.",
						null);
			}
			return getStatus();
		}
		// 1. call the calculate simple status
		calculateStatusSimple(notifyAdminSpi);
		// 2. get the obtained status
		int tStatus = getStatus();

		// 3. find the prioritized status of the devices coming from the endpoints
		addChildDeviceLock();
		try {
			for (int i = 0; i < childDevices.size(); i++) {
				ZigBeeHomeDeviceSpi child = childDevices.get(i);
				if (child.deviceRemoved || child.deviceNotAccessible
						|| child.isHidden()) {
					continue;
				}
				tStatus = getPrioritizedStatus(tStatus, child.calculateStatusRecursive(notifyAdminSpi));
			}
		} finally {
			removeChildDeviceLock();
		}
		if (parent == null && getStatus() != tStatus) {
			setStatusSimple(tStatus, notifyAdminSpi, null);
		}
		return tStatus;
	}

	/**
	 * Returns null when the device does not report cluster 25 through DeviceClassUtils.hasCluster,
	 * when no OTA admin is available, or when the status lookup fails or returns nothing.
	 */
	private OTAUpgradeStatus.State getFirmwareUpgradeState() {
		if (!DeviceClassUtils.hasCluster(getZigBeeDevice(), false,
				25)) {
			return null;
		}
		OTAUpgradeAdmin ota = adapter.getOTAUpgradeAdmin();
		if (ota == null) {
			return null;
		}
		OTAUpgradeStatus status = null;
		try {
			status = ota.getStatus(getZigBeeDevice().getIEEEAddress());
		} catch (IllegalArgumentException e) {
			log.warning(
					"[ZigBeeHomeDevice] Unable to get OTA Upgrade status for device: "
							+ getUID(), e);

		}
		if (status == null) {
			return null;
		}
		return status.getState();
	}

	private boolean isFirmwareUpgrading() {
		OTAUpgradeStatus.State state = getFirmwareUpgradeState();
		return state != null
				&& state == OTAUpgradeStatus.State.WAITING_TO_UPGRAGE;
	}

	private boolean isFirmwareUpgradeStarted() {
		OTAUpgradeStatus.State state = getFirmwareUpgradeState();
		return state != null
				&& (state == OTAUpgradeStatus.State.PENDING
						|| state == OTAUpgradeStatus.State.DOWNLOADING || state == OTAUpgradeStatus.State.WAITING_TO_UPGRAGE);
	}

	/**
	 * Reports a status to the admin SPI without changing this device's status or error fields.
	 */
	protected void announceStatusSimple(int status, HomeDeviceError error) {
		HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
		if (spi != null) {
			try {
				spi.homeDeviceStatusChanged(this, status, error, false);
			} catch (Exception e) {
				log
						.warning(
								"[ZigBeeHomeDevice] Error while notifying HomeDeviceAdminSpi for zbHomeDevice : "
										+ getUID(), e);
			}
		}

	}

	/**
	 * Parent first, then every child not marked removed, all with the same status and error.
	 */
	public void setStatusRecursive(int status, boolean notifyAdminSpi, HomeDeviceError error) {
		setStatusSimple(status, notifyAdminSpi, error);
		this.addChildDeviceLock();
		try {
			for (int i = 0; i < childDevices.size(); i++) {
				ZigBeeHomeDeviceSpi child = childDevices.get(i);
				if (!child.deviceRemoved) {
					child.setStatusRecursive(status, notifyAdminSpi, error);
				}
			}
		} finally {
			this.removeChildDeviceLock();
		}
	}

	protected void announceStatusRecursive(int status, HomeDeviceError error) {
		announceStatusSimple(status, error);
		this.addChildDeviceLock();
		try {
			for (int i = 0; i < childDevices.size(); i++) {
				ZigBeeHomeDeviceSpi child = childDevices.get(i);
				if (!child.deviceRemoved) {
					child.announceStatusRecursive(status, error);
				}
			}
		} finally {
			this.removeChildDeviceLock();
		}
	}

	public String getUID() {
		return this.uid;
	}

	public String getVendor() {
		return getHardwareVendor();
	}

	private String getHardwareVendor() {
		return hwVendorProperty != null ? hwVendorProperty
				: getFirmwareVendor();
	}

	/**
	 * True only for the endpoint devices directly under the root.
	 */
	private boolean isFirstLevel() {
		return parent != null && parent.parent == null;
	}


	/**
	 * First-level endpoints use the stored OTA version, or else read attribute 0x0002 of cluster
	 * 25 once if the endpoint lists it as an output cluster. The root takes the version from the
	 * first child that has done this, and deeper devices take the parent's.
	 */
	private void initOTAFirmwareVersion() {
		if(DeviceClassUtils.isCoordinator(monitoredZigBeeDevice)){
			return;
		}
		if (isFirstLevel()) {
			if (simpleDescriptor != null) {
				Boolean bool = (Boolean) storage
						.readStoredProperty(ZigBeeHomeDeviceSpi.DB_OTA_VERSION_INITED);
				otaVersionInited = bool != null ? bool.booleanValue() : false;
				if (otaVersionInited) {
					fwVersionProperty = (String) storage
							.readStoredProperty(ZigBeeHomeDeviceSpi.DB_FW_VERSION);
					if (Activator.log.getDebug()) {
						Activator.log
								.debug(
										"Home Device with UID "
												+ getUID()
												+ " has already inited its OTA Firmware Version in a previous startup.",
										null);
					}
				} else {
					// OTA Upgrade cluster (0x0019)
					if (ByteUtils
							.contains(
									25,
									simpleDescriptor.getOutputClusterList())) {
						if (Activator.log.getDebug()) {
							Activator.log.debug("Reading Version of Home Device with UID " + getUID() + " .", null);
						}
						AttributeStatusRecord record = null;
						try {
							record = ZCLGeneralCommandsUtils
									.readAttribute(
											zclMetaDataService,
											monitoredZigBeeDevice,
											8,
											-1,
											simpleDescriptor.getEndpoint(),
											simpleDescriptor
													.getApplicationProfileId(),
											25,
											0x0002);
						} catch (ZigBeeException zbe) {
							if (Activator.log.getDebug()) {
								Activator.log
										.debug(
												"Could not read OTA version property of device with UID "
														+ getUID(), zbe);
							}
						}
						if ((record != null) && record.getStatus() == 0) {
							if (record.getAttributeValue() != null) {
								fwVersionProperty = record
										.getAttributeValue().toString();
								storage
										.storeProperty(
												ZigBeeHomeDeviceSpi.DB_FW_VERSION,
												fwVersionProperty);
								
							}
						} else {
							if (Activator.log.getDebug()) {
								Activator.log.debug("Could not read OTA version property of device with UID "
										+ getUID(), null);
								if(record != null) {
									Activator.log.debug("Read Attribute Status returned: "
											+ ZCLStatusEnumeration.toString(record.getStatus()), null);
								}
							}
						}
						// mark as initialized even if the reading failed
						storage
								.storeProperty(
										ZigBeeHomeDeviceSpi.DB_OTA_VERSION_INITED,
										Boolean.TRUE);
						otaVersionInited = true;
					}
				}
			}
		} else if (parent == null) {

			this.addChildDeviceLock();
			try {
				for (int i = 0; i < childDevices.size() && !otaVersionInited; i++) {
					ZigBeeHomeDeviceSpi child = childDevices.get(i);
					if (!child.deviceRemoved) {
						if (child.otaVersionInited) {
							otaVersionInited = true;
							fwVersionProperty = child.getFirmwareVersion();
						}

					}
				}
			} finally {
				this.removeChildDeviceLock();
			}
		} else {
			fwVersionProperty = this.parent.getFirmwareVersion();
		}

	}

	/**
	 * Compares with Integer objects, since the configured list holds boxed cluster ids.
	 */
	private boolean checkDisabledCluster(int cluster) {
		List disabledClustersList = configuration.getDisabledClustersList();
		return (disabledClustersList != null) && disabledClustersList
				.contains(new Integer(cluster));
	}

	/**
	 * Reads the missing attributes of the Basic cluster (0x0000).
	 */
	private void readBasicProperties() throws ZigBeeException {
		if (Activator.log.getDebug()) {
			Activator.log.debug(
					"Reading Vendor, Version, Model of Home Device with UID "
							+ getUID() + " .", null);
		}
		int[] attributeIdsTemp = null;
		int[] attributeIds = null;
		boolean readVersion = !DeviceClassUtils.isCoordinator(monitoredZigBeeDevice);
		attributeIdsTemp = new int[readVersion ? 5 : 2];
		int i = 0;
		if (readVersion) {
			if(this.getFirmwareVersion() == null){
				attributeIdsTemp[i++] = 1;
			}
			if(this.hwVersionProperty == null) {
				attributeIdsTemp[i++] = 3;
			}
			if(this.powerSourceProperty == null) {
				attributeIdsTemp[i++] = 7;
			}
		}
		if(this.fwVendorProperty == null) {
			attributeIdsTemp[i++] = 4;
		}
		if(this.modelProperty == null) {
			attributeIdsTemp[i++] = 5;
		}
		// The array is sized for the largest case and trimmed to the count actually filled.
		attributeIds = new int[i];

		System.arraycopy(attributeIdsTemp, 0, attributeIds, 0, i);
		AttributeStatusRecord[] records = ZCLGeneralCommandsUtils
				.readAttributesSeparate(zclMetaDataService,
						monitoredZigBeeDevice, simpleDescriptor.getEndpoint(),
						simpleDescriptor.getApplicationProfileId(),
						0, attributeIds);
		if (records != null) {
			for (int j = 0; j < records.length; j++) {
				if (records[j].getStatus() != 0) {
					String propertyName = AdapterUtil.getPropertyName(records[j]
							.getAttributeId());
					if (Activator.log.getDebug()) {
						Activator.log
								.debug(
										"Could not read "
												+ propertyName
												+ " of device with UID "
												+ getUID()
												+ ". Read Attribute Status returned: "
												+ ZCLStatusEnumeration
														.toString(records[j]
																.getStatus()),
										null);
					}
					// If attribute 1 fails, the application device version from the simple
					// descriptor is used and stored as the firmware version.
					if (readVersion
							&& records[j].getAttributeId() == 1) {
						if (fwVersionProperty == null) {
							fwVersionProperty = Integer
									.toString(simpleDescriptor
											.getApplicationDeviceVersion());
							storage
									.storeProperty(
											ZigBeeHomeDeviceSpi.DB_FW_VERSION,
											fwVersionProperty);
						}
					}
				} else {
					// Each value read is cached and persisted; the power source is stored as the
					// raw Integer and cached as its string form.
					switch (records[j].getAttributeId()) {
					case 1:
						Integer aValue = (Integer) records[j]
								.getAttributeValue();
						if (aValue != null) {
							fwVersionProperty = aValue.toString();
							storage
									.storeProperty(
											ZigBeeHomeDeviceSpi.DB_FW_VERSION,
											fwVersionProperty);
						}
						break;
					case 3:
						Integer hwValue = (Integer) records[j]
								.getAttributeValue();
						if (hwValue != null) {
							hwVersionProperty = hwValue.toString();
							storage
									.storeProperty(
											ZigBeeHomeDeviceSpi.DB_HW_VERSION,
											hwVersionProperty);
						}
						break;
					case 4:
						fwVendorProperty = (String) records[j]
								.getAttributeValue();
						storage
								.storeProperty(
										ZigBeeHomeDeviceSpi.DB_FW_VENDOR,
										fwVendorProperty);
						break;
					case 5:
						modelProperty = (String) records[j]
								.getAttributeValue();
						storage
								.storeProperty(
										ZigBeeHomeDeviceSpi.DB_MODEL,
										modelProperty);
						break;
					case 7:
						Integer pSource = (Integer) records[j]
								.getAttributeValue();
						if (pSource != null) {
							powerSourceProperty = AdapterUtil.getPowerSourceStr(pSource);
							storage
									.storeProperty(
											ZigBeeHomeDeviceSpi.DB_POWER_SOURCE,
											pSource);
						}
						break;						
					}
				}
			}
		} else {
			// No records at all: the firmware version falls back to the application device
			// version.
			if (readVersion) {
				if (fwVersionProperty == null) {
					fwVersionProperty = Integer.toString(simpleDescriptor
							.getApplicationDeviceVersion());
					storage
							.storeProperty(ZigBeeHomeDeviceSpi.DB_FW_VERSION,
									fwVersionProperty);
				}
			}
			if (Activator.log.getDebug()) {
				Activator.log
						.debug(
								"Could not read manufacturer, model and version properties for device with UID "
										+ getUID()
										+ ". No AttributeStatusRecords retrieved.",
								null);
			}
		}
	}

	/**
	 * Prefers the hardware version and falls back to the firmware version.
	 */
	public String getVersion() {
		String hwVersion = getHardwareVersion();
		return hwVersion != null ? hwVersion : getFirmwareVersion();
	}

	/**
	 * The coordinator takes its hardware version from the connection properties and caches it;
	 * other devices only return the cached value.
	 */
	private String getHardwareVersion() {
		if (hwVersionProperty != null) {
			return hwVersionProperty;
		}
		if (DeviceClassUtils.isCoordinator(monitoredZigBeeDevice)) {
			Dictionary properties = monitoredZigBeeDevice
					.getCoordinatorConnection().getConnectionProperties();
			hwVersionProperty = properties == null ? null
					: (String) properties.get("hardwareVersion");
			return hwVersionProperty;
		} else {
			return hwVersionProperty;
		}
	}

	/**
	 * For non-coordinators a null version triggers the OTA lookup until it has been attempted, so
	 * this getter can send a read to the device.
	 */
	private String getFirmwareVersion() {
		if (fwVersionProperty != null) {
			return fwVersionProperty;
		}
		if (DeviceClassUtils.isCoordinator(monitoredZigBeeDevice)) {
			Dictionary properties = monitoredZigBeeDevice
					.getCoordinatorConnection().getConnectionProperties();
			fwVersionProperty = properties == null ? null
					: (String) properties
							.get("firmwareVersion");
			return fwVersionProperty;
		} else {
			if (!otaVersionInited) {
				initOTAFirmwareVersion();
			}
			return fwVersionProperty;
		}
	}

	private String getFirmwareVendor() {
		return fwVendorProperty;
	}

	private String getModelIdentifier() {
		return modelProperty;
	}
	
	private String getPowerSource() {
		return powerSourceProperty;
	}

	/**
	 * Returns null for an empty list, but an empty array when every child is marked removed.
	 */
	public String[] getChildUIDs() {
		synchronized (deviceLock) {
			if (childDevices.isEmpty()) {
				return null;
			}
			List childUIDs = new ArrayList();
			for (int i = 0; i < childDevices.size(); i++) {
				ZigBeeHomeDeviceSpi child = childDevices.get(i);
				if (!child.deviceRemoved) {
					childUIDs.add(child.getUID());
				}
			}
			return (String[]) childUIDs.toArray(new String[0]);
		}
	}

	public HomeDeviceError getError() {
		return this.error;
	}

	/**
	 * Snapshot of configured objects only; failed and queued ones are not exposed, and null means
	 * none were ever configured.
	 */
	public DeviceClassObjectSpi[] getDeviceClassObjects() {
		synchronized (deviceLock) {
			if (configuredDeviceClassObjects != null) {
				DeviceClassObjectSpi[] result = new DeviceClassObjectSpi[configuredDeviceClassObjects
						.size()];
				for (int i = 0; i < result.length; i++) {
					result[i] = (DeviceClassObjectSpi) configuredDeviceClassObjects
							.get(i);
				}
				return result;
			}
			return null;
		}
	}

	public Map getProperties() {
		return this.props;
	}

	/**
	 * Deactivation errors are logged and the loop goes on. active becomes false only when at least
	 * one configured object exists.
	 */
	public void deactivateSimple() {
		if (log.getDebug()) {
			log
					.debug(
							"[ZigBeeHomeDevice] Deactivating device class objects for home device with UID : "
									+ getUID(), null);
		}
		if (configuredDeviceClassObjects != null) {
			for (int i = 0; i < configuredDeviceClassObjects.size(); i++) {

				DeviceClassObjectSpiAccess dco = (DeviceClassObjectSpiAccess) configuredDeviceClassObjects
						.get(i);
				try {
					if (log.getDebug()) {
						log
								.debug(
										"[ZigBeeHomeDevice] Deactivating device class object "
												+ dco.getDeviceClass()
												+ " for home device with UID : "
												+ getUID(), null);
					}

					dco.deactivate();
				} catch (Throwable th) {
					log
							.warning(
									"[ZigBeeHomeDevice] Could not deactivate device class object" + dco
											+ " for home device with UID : "
											+ getUID(), th);
				}
				active = false;
			}
		}
	}

	/**
	 * Children are deactivated before their parent.
	 */
	protected void deactivateRecursive() {
		this.addChildDeviceLock();
		try {
			for (int i = 0; i < childDevices.size(); i++) {
				ZigBeeHomeDeviceSpi child = childDevices.get(i);
				if (!child.deviceRemoved) {
					child.deactivateRecursive();
				}
			}
		} finally {
			this.removeChildDeviceLock();
		}
		deactivateSimple();
	}

	/**
	 * Merges the configured order values for this endpoint from all sets (later sets win for the
	 * same class) and sorts the configured list in place, highest order first. For example orders
	 * {A: 1, B: 5} activate B before A.
	 */
	private List<DeviceClassObjectSpiAccess> sortByDeviceClassOrder(int endpoint) {
		if (dcConfigurations != null && configuredDeviceClassObjects != null) {
			Map<String, Integer> orders = new HashMap<>();
			for (Iterator<Collection> iConfigSets = dcConfigurations.iterator(); iConfigSets
					.hasNext();) {
				Collection<DeviceClassConfigurationSet> configSets = iConfigSets.next();
				if (configSets != null) {
					for (Iterator<DeviceClassConfigurationSet> iConfigSet = configSets.iterator(); iConfigSet
							.hasNext();) {
						orders.putAll(iConfigSet
								.next().getDeviceClassOrders(endpoint));
					}
				}
			}
			if (!orders.isEmpty()) {
				if (log.getDebug()) {
					log
							.debug(
									"[ZigBeeHomeDevice] Sort device class objects by their configuration order for home device with UID : "
											+ getUID(), null);
				}
				Collections.sort(configuredDeviceClassObjects, new Comparator<DeviceClassObjectSpiAccess>() {
					public int compare(DeviceClassObjectSpiAccess dco1,
							DeviceClassObjectSpiAccess dco2) {
						return (DeviceClassUtils.intValue(orders.get(dco2.getDeviceClass()))
								- DeviceClassUtils
								.intValue(orders.get(dco1.getDeviceClass())));
					}
				});
			}
		}
		return configuredDeviceClassObjects;
	}

	/**
	 * The root registers for status polling, then every inactive configured object is activated in
	 * configured order; active is set even when there is nothing to activate.
	 */
	public void activateSimple() {
		if (log.getDebug()) {
			log.debug(
					"[ZigBeeHomeDevice] Activating device class objects for home device " + getUID(), null);
		}

		if (parent == null && adapter.getZigBeeHomeDeviceStatusPolling() != null) {
			adapter.getZigBeeHomeDeviceStatusPolling().addPolling(this);
		}

		if (configuredDeviceClassObjects != null) {
			int endpoint = parent == null ? 0 : getSimpleDescriptor().getEndpoint();
			List<DeviceClassObjectSpiAccess> dcos = sortByDeviceClassOrder(endpoint);
			if (dcos != null) {
				for (Iterator<DeviceClassObjectSpiAccess> iDcos = dcos.iterator(); iDcos.hasNext();) {
					DeviceClassObjectSpiAccess dco = iDcos.next();
					if (!dco.isActive()) {
						if (log.getDebug()) {
							log.debug(
									"[ZigBeeHomeDevice] Activating device class object "
											+ dco.getDeviceClass()
											+ " for home device with UID : "
											+ getUID(), null);
						}

						try {
							dco.activate();
						} catch (Throwable th) {
							log
									.warning(
											"[ZigBeeHomeDevice] Could not activate device class object " + dco
													+ " for home device with UID  : "
													+ getUID(), th);
						}
					}
				}
			}
		}
		active = true;
	}

	/**
	 * The parent is activated before its children, unlike deactivateRecursive.
	 */
	protected void activateRecursive() {

		if (isRemovingStarted()) {
			if (log.getDebug()) {
				log
						.debug(
								"[ZigBeeHomeDevice] Device class object activation for home device "
										+ getUID()
										+ " is blocked. Home device SPI object was removed.",
								null);
			}
			return;
		}
		activateSimple();

		this.addChildDeviceLock();
		try {
			for (int i = 0; i < childDevices.size(); i++) {
				ZigBeeHomeDeviceSpi child = childDevices.get(i);
				if (!child.deviceRemoved && !child.isHidden()) {
					child.activateRecursive();
				}
			}
		} finally {
			this.removeChildDeviceLock();
		}
	}

	/**
	 * Registers this device, then every visible child not marked removed; nothing happens once
	 * removal has started.
	 */
	private void homeDeviceAddedRecursive(boolean announced) {
		if (isRemovingStarted()) {
			if (log.getDebug()) {
				log
						.debug(
								"[ZigBeeHomeDevice] Registering of home device "
										+ getUID()
										+ " to HDM layer is blocked. Home device SPI object was removed.",
								null);
			}
			return;
		}
		homeDeviceAddedSimple(announced);
		this.addChildDeviceLock();
		try {
			for (int i = 0; i < childDevices.size(); i++) {
				ZigBeeHomeDeviceSpi child = childDevices.get(i);
				if (!child.deviceRemoved && !child.isHidden()) {
					child.homeDeviceAddedRecursive(announced);
				}
			}
		} finally {
			this.removeChildDeviceLock();
		}
	}

	/**
	 * Announced devices are registered with mode 2 and known devices with mode 1, as the log
	 * messages name them.
	 */
	public void homeDeviceAddedSimple(boolean announced) {
		HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
		if (spi != null) {
			if (announced) {
				try {
					if (log.getDebug()) {
						log
								.debug(
										"[ZigBeeHomeDevice] Notifying for home device added with MODE_ANNOUNCED for home device with UID : "
												+ getUID(), null);
					}
					spi.homeDeviceAdded(this, 2);
				} catch (Exception e) {
					log.warning(
							"[ZigBeeHomeDevice] Error while notifying for device added with MODE_ANNOUNCED for home device with UID : "
									+ getUID(), e);
				}
			} else {
				try {
					if (log.getDebug()) {
						log
								.debug(
										"[ZigBeeHomeDevice] Notifying for home device added with MODE_KNOWN for home device with UID : "
												+ getUID(), null);
					}
					spi.homeDeviceAdded(this, 1);
				} catch (Exception e) {
					log
							.warning(
									"[ZigBeeHomeDevice] Error while notifying for home device added with MODE_KNOWN for home device with UID : "
											+ getUID(), e);
				}
			}
		}
	}

	public void homeDeviceInvalidatedSimple() {
		HomeDeviceAdminSpi spi = getHomeDeviceAdminSpi();
		if (spi != null) {
			try {
				if (log.getDebug()) {
					log.debug(
							"[ZigBeeHomeDevice] Notifying for invalidated home device with UID : "
									+ getUID(), null);
				}
				spi.invalidateHomeDevice(this);
			} catch (Exception e) {
				log
						.warning(
								"[ZigBeeHomeDevice] Error while notifying for invalidated home device with UID : "
										+ getUID(), e);
			}
		}
	}

	/**
	 * Children are invalidated before their parent.
	 */
	public void homeDeviceInvalidatedRecursive() {
		this.addChildDeviceLock();
		try {
			for (int i = 0; i < childDevices.size(); i++) {
				ZigBeeHomeDeviceSpi child = childDevices.get(i);
				if (!child.deviceRemoved) {
					child.homeDeviceInvalidatedRecursive();
				}
			}
		} finally {
			this.removeChildDeviceLock();
		}
		homeDeviceInvalidatedSimple();
	}

	protected void fillConnectionPropertiesRecursive(boolean notifyAdminSpi) {
		this.addChildDeviceLock();
		try {
			for (int i = 0; i < childDevices.size(); i++) {
				ZigBeeHomeDeviceSpi child = childDevices.get(i);
				if (!child.deviceRemoved) {
					child.fillConnectionPropertiesRecursive(notifyAdminSpi);
				}
			}
		} finally {
			this.removeChildDeviceLock();
		}
		fillConnectionProperties(notifyAdminSpi);
	}

	public String getName() {
		return name;
	}

	/**
	 * Accepts exactly one key, "model" or "connection.channel"; any other key or a second key is
	 * rejected. Only the root and first-level endpoints apply it: the model is persisted, while
	 * the channel only updates props and is announced.
	 */
	public void updateProperties(Map properties) {
		boolean containsModel = properties.containsKey("model");
		boolean containsChannel = properties.containsKey("connection.channel");

		if ((!containsModel && !containsChannel) || properties.size() > 1) {
			throw new UnsupportedOperationException("All additional protocol properties except for Model and ZigBee Channel are read-only!");
		}

		if (parent == null || parent.parent == null) {
			if (containsModel) {
				this.modelProperty = (String) properties.get("model");
				storage.storeProperty(ZigBeeHomeDeviceSpi.DB_MODEL, this.modelProperty);
				this.props.put("model", modelProperty);
			}

			if (containsChannel) {
				Object channel = properties.get("connection.channel");
				this.props.put("connection.channel", channel);
				HomeDeviceAdminSpi adminSpi = adapter.getHomeDeviceAdminSpi();
				if (adminSpi != null) {
					adminSpi.homeDevicePropertiesChanged(this, this.props);
				}
			}

		}
	}

	public String getType() {
		return this.type;
	}

	public long getDefaultPollingInterval(byte pollingProperty) {
		return 0;
	}

	private HomeDeviceAdminSpi getHomeDeviceAdminSpi() {
		return adapter.getHomeDeviceAdminSpi();
	}

	public String toString() {
		return uid;
	}

	private boolean hasFailedDeviceClassObjects() {
		synchronized (deviceLock) {
			return failedDeviceClassObjects != null
					&& !failedDeviceClassObjects.isEmpty();
		}
	}

	public boolean isMobile() {
		return isMobile;
	}

	/**
	 * Delegates every call to the wrapped device, but returns a wrapped coordinator connection so
	 * that all transmissions go through the counting service.
	 */
	class MonitoredZigBeeDevice implements ZigBeeDevice {

		private final ZigBeeDevice device;

		private final MonitoredCoordinatorConnection monitoredCoodinatorConnection;

		MonitoredZigBeeDevice(ZigBeeDevice device) {
			this.device = device;
			this.monitoredCoodinatorConnection = new MonitoredCoordinatorConnection(device.getCoordinatorConnection());
		}

		private MonitoredTransmitService getMonitoredTransmitService() {
			return monitoredCoodinatorConnection.monitoredTransmitService;
		}

		private NodeDiscoveryService getNodeDiscoveryService() {
			return monitoredCoodinatorConnection.getNodeDiscoveryService();
		}

		public boolean hasRadioConnection() {
			return device.hasRadioConnection();
		}

		public byte[] getIEEEAddress() {
			return device.getIEEEAddress();
		}

		public byte[] getNetworkAddress() {
			return device.getNetworkAddress();
		}

		public CoordinatorConnection getCoordinatorConnection() {
			return monitoredCoodinatorConnection;
		}

		public NodeDescriptor getNodeDescriptor() {
			return device.getNodeDescriptor();
		}

		public PowerDescriptor getPowerDescriptor() {
			return device.getPowerDescriptor();
		}

		public UserDescriptor getUserDescriptor() {
			return device.getUserDescriptor();
		}

		public ComplexDescriptor getComplexDescriptor() {
			return device.getComplexDescriptor();
		}

		public int[] getActiveEndpoints() {
			return device.getActiveEndpoints();
		}

		public SimpleDescriptor getSimpleDescriptor(int endpoint) {
			return device.getSimpleDescriptor(endpoint);
		}

		public void addBindingEntry(int srcEndpoint, int bindingMode, byte[] destIEEE, int destEndpoint,
				int clusterID) throws ZigBeeException {
			device.addBindingEntry(srcEndpoint, bindingMode, destIEEE, destEndpoint, clusterID);
		}

		public void removeBindingEntry(int srcEndpoint, int bindingMode, byte[] destIEEE, int destEndpoint,
				int clusterID) throws ZigBeeException {
			device.removeBindingEntry(srcEndpoint, bindingMode, destIEEE, destEndpoint, clusterID);
		}

		public BindingEntry[] getBindingEntries() throws ZigBeeException {
			return device.getBindingEntries();
		}

		public void permitJoining(int duration) throws ZigBeeException {
			device.permitJoining(duration);
		}

		public void refresh(int mask) throws ZigBeeException {
			device.refresh(mask);
		}

		public void remove() throws ZigBeeException {
			device.remove();
		}

		public int getLinkQuality() throws ZigBeeException {
			return device.getLinkQuality();
		}

		public long getLastCommunicationTime() {
			return device.getLastCommunicationTime();
		}

		public InternalDescriptor getInternalDescriptor() {
			return device.getInternalDescriptor();
		}

		/**
		 * Encodings can only be set on devices that implement ZigBeeDeviceAccess; for others the
		 * call does nothing.
		 */
		void setOctetStringEncoding(String octetStringEncoding) {
			if (device instanceof ZigBeeDeviceAccess) {
				((ZigBeeDeviceAccess) device).setOctetStringEncoding(octetStringEncoding);
			}
		}

		void setCharStringEncoding(String charStringEncoding) {
			if (device instanceof ZigBeeDeviceAccess) {
				((ZigBeeDeviceAccess) device).setCharStringEncoding(charStringEncoding);
			}
		}
	}

	/**
	 * Wraps the transmit service once per connection; getCoordinatorConnection still returns the
	 * unwrapped connection.
	 */
	class MonitoredCoordinatorConnection implements CoordinatorConnection {

		private final CoordinatorConnection coordinatorConnection;

		private final MonitoredTransmitService monitoredTransmitService;

		MonitoredCoordinatorConnection(CoordinatorConnection coordinatorConnection) {
			this.coordinatorConnection = coordinatorConnection;
			this.monitoredTransmitService = new MonitoredTransmitService(coordinatorConnection.getTransmitService());
		}

		public TransmitService getTransmitService() {
			return monitoredTransmitService;
		}

		public NodeDiscoveryService getNodeDiscoveryService() {
			return coordinatorConnection.getNodeDiscoveryService();
		}

		public Dictionary getConnectionProperties() {
			return coordinatorConnection.getConnectionProperties();
		}

		public CoordinatorConnection getCoordinatorConnection() {
			return coordinatorConnection;
		}

		public CoordinatorInterface getCoordinatorInterface() {
			return coordinatorConnection.getCoordinatorInterface();
		}

		public EndpointManager getEndpointManager() {
			return coordinatorConnection.getEndpointManager();
		}

	}

	/**
	 * The failure counter for a whole device tree. Non-blocking sends pass through uncounted,
	 * while each blocking send resets the counter on success and raises it on failures whose
	 * status is not -8.
	 */
	class MonitoredTransmitService implements TransmitService {

		private int errorCounter = 0;

		private final Object errorCounterLock = new Object();

		private final TransmitService transmitService;

		public MonitoredTransmitService(TransmitService transmitService) {
			this.transmitService = transmitService;
		}

		public void sendZigBeeMessage(ZigBeeMessage zigBeeMessage, TransmitCallback transmitCallback) throws ZigBeeException {

			transmitService.sendZigBeeMessage(zigBeeMessage, transmitCallback);
		}

		public void sendZigBeeMessage(ZigBeeMessage zigBeeMessage, TransmitCallback transmitCallback, long timeout) throws ZigBeeException {

			transmitService.sendZigBeeMessage(zigBeeMessage, transmitCallback, timeout);
		}

		public void sendZigBeeMessage(ZigBeeMessage zigBeeMessage) throws ZigBeeException {

			transmitService.sendZigBeeMessage(zigBeeMessage);
		}

		public ZigBeeMessage sendZigBeeMessageBlocking(ZigBeeMessage zigBeeRequest) throws ZigBeeException {

			ZigBeeMessage response = null;
			try {
				response = transmitService.sendZigBeeMessageBlocking(zigBeeRequest);
			} catch (ZigBeeException zbe) {
				if (zbe.getStatus() != -8) {					
					incrementErrorCounter();
				}
				throw zbe;
			}
			resetErrorCounter();
			return response;
		}

		public ZigBeeMessage sendZigBeeMessageBlocking(
				ZigBeeMessage zigBeeRequest, long timeout) throws ZigBeeException {

			ZigBeeMessage response = null;
			try {
				response = transmitService.sendZigBeeMessageBlocking(
						zigBeeRequest, timeout);
			} catch (ZigBeeException zbe) {
				if (zbe.getStatus() != -8) {					
					incrementErrorCounter();
				}
				throw zbe;
			}
			resetErrorCounter();
			return response;
		}

		public int getSupportedTransmitModes() {
			return transmitService.getSupportedTransmitModes();
		}

		/**
		 * Below the offline threshold the status is 2, and at or above it the status is 1; for
		 * example with a threshold of 3, counts 0 to 2 give 2 and 3 gives 1.
		 */
		private int determineHomeDeviceStatus() {
			synchronized (errorCounterLock) {
				if (errorCounter < configuration
						.getOnlineWithErrorFailureCounter()) {
					return 2;
				} else if (errorCounter < configuration
						.getOfflineFailureCounter()) {
					return 2;
				} else {
					return 1;
				}
			}
		}

		/**
		 * The error accompanies the offline status and is null otherwise.
		 */
		private HomeDeviceError determineHomeDeviceError() {
			synchronized (errorCounterLock) {
				if (errorCounter >= configuration.getOfflineFailureCounter()) {
					return new HomeDeviceError( 2007,
							"Communication failures counter exceeded limit!" );
				}
				return null;
			}
		}

		/*
		 * No request is sent to the device; only its radio connection state is
		 * checked.
		 */
		private void pollHomeDeviceStatus() {
			// A radio connection clears the counter; without one the counter jumps straight to the
			// offline threshold. The status itself is recalculated later by the caller.
			if (!DeviceClassUtils.isCoordinator(monitoredZigBeeDevice)) {
				if (log.getDebug()) {
					log
							.debug(
									"[ZigBeeHomeDevice] Polling status " + status
											+ " for home device with UID " + getUID(), null);
				}
				synchronized (errorCounterLock) {
					boolean hasRadioConnection = monitoredZigBeeDevice
							.hasRadioConnection();
					if (hasRadioConnection) {
						if (errorCounter > 0) {
							log.info("[ZigBeeHomeDevice] Communication failures counter is reset for home device with UID "+ getUID());
						}
						errorCounter = 0;
					} else if (errorCounter < configuration.getOfflineFailureCounter()) {
						errorCounter = configuration.getOfflineFailureCounter();
						log.warning("[ZigBeeHomeDevice] Unable to poll device status. Communication failures counter exceeded limit for home device with UID "+ getUID(), null);
					}
				}
			} else {
				return;
			}
		}

		private void incrementErrorCounter() {
			// Only non-coordinator nodes whose receiver is on when idle count failures; the
			// counter stops at the threshold and triggers a background recalculation only on the
			// failure that reaches it.
			if (!DeviceClassUtils.isCoordinator(monitoredZigBeeDevice)
					&& DeviceClassUtils
							.isReceiverOnWhenIdle(monitoredZigBeeDevice)) {
				synchronized (errorCounterLock) {
					if (errorCounter >= configuration.getOfflineFailureCounter()) {
						return;
					}
					errorCounter++;
					if (log.getDebug()) {
						log
								.debug(
										"[ZigBeeHomeDevice] Increment error counter to "
												+ errorCounter
												+ " for home device with UID "
												+ getUID(), null);
					}
					if (errorCounter >= configuration
							.getOfflineFailureCounter()) {
						log.warning(
								"[ZigBeeHomeDevice] Communication failures counter exceeded limit for home device with UID "
										+ getUID(), null);
					} else {
						return;
					}
				}
				calculateStatusRecursiveTh();
			} else {
				return;
			}
		}

		private void resetErrorCounter() {
			// Polling is renewed for every device, including the coordinator, before the
			// coordinator check.
			adapter.getZigBeeHomeDeviceStatusPolling().renewPolling(ZigBeeHomeDeviceSpi.this);
			if (!DeviceClassUtils.isCoordinator(monitoredZigBeeDevice)) {
				if (log.getDebug()) {
					log.debug("[ZigBeeHomeDevice] Reset error counter for home device with UID " + getUID(), null);
				}
				synchronized (errorCounterLock) {
					// A recalculation is triggered only when the counter actually goes from
					// non-zero back to 0.
					if (errorCounter == 0) {
						return;
					}
					errorCounter = 0;
					
					log.info("[ZigBeeHomeDevice] Communication failures counter is reset for home device with UID " + getUID());
				}
				calculateStatusRecursiveTh();
				return;
			} else {
				return;
			}
		}
	}

	/**
	 * Builds one line per missing item, led by a general line when objects failed; for example
	 * mask 0x44 with failed objects lists the general line, the node descriptor and the active
	 * endpoints. Error code 2006 is used in every case.
	 */
	private static HomeDeviceError getErrorMessage(
			int refreshMask, boolean hasFailedDCOs) {
		StringBuilder sb = new StringBuilder(hasFailedDCOs ? "Missing critical data for initialization!\n" : "");
		if ((refreshMask & 0x04) != 0) {
			sb.append("Missing node descriptor!\n");
		}
		if ((refreshMask & 0x40) != 0) {
			sb.append("Missing active endpoints!\n");
		}
		if ((refreshMask & 0x80) != 0) {
			sb.append("Missing some of the simple descriptors!\n");
		}
		return new HomeDeviceError(2006, sb.toString());
	}

	public HomeDeviceStorage getHomeDeviceStorage() {
		return this.storage;
	}

	/**
	 * Removes the stored data of this device's uid only.
	 */
	public void cleanStorage() {
		this.storage.removeDevice(getUID());
	}

	/**
	 * Every device in the tree resolves to the root's single cache.
	 */
	public SharedAttributeCache getSharedAttributeCache() {
		if (this.parent != null) {
			return this.parent.getSharedAttributeCache();
		}
		return this.sharedAttributeCache;
	}

	/**
	 * Reads the list without a lock, so the array can include children marked removed but not yet
	 * purged.
	 */
	public HomeDeviceSpiAccess[] getChildHomeDevices() {
		if (childDevices != null && !childDevices.isEmpty()) {
			HomeDeviceSpiAccess[] children = new HomeDeviceSpiAccess[childDevices.size()];
			for (int i = 0; i < children.length; i++) {
				children[i] = childDevices.get(i);
			}
			return children;
		}
		return null;
	}

	public HomeDeviceSpiAccess getParentHomeDevice() {
		return parent;
	}

	/**
	 * Walks up the parent chain to the device with no parent.
	 */
	public ZigBeeHomeDeviceSpi getRootHomeDevices() {
		return parent == null ? this : parent.getRootHomeDevices();
	}

	/**
	 * Registers a listener which refreshes the active endpoints and simple
	 * descriptors when an endpoint of the coordinator changes.
	 */
	private void addEndpointManagerListener(ZigBeeDevice zbDeviceNew) {
		EndpointManager iEndpointManager = zbDeviceNew.getCoordinatorConnection().getEndpointManager();
		if (listener != null) {
			EndpointManager oEndpointManager = getZigBeeDevice().getCoordinatorConnection().getEndpointManager();
			if (oEndpointManager != null) {
				if (oEndpointManager == iEndpointManager) {
					return;
				}
				oEndpointManager.removeEndpointListener(listener);
			}
		}
		if (iEndpointManager != null) {
			if (listener == null) {
				listener = new EndpointManager.EndpointListener() {
					public void onEndpointChange(int endpoint, boolean active) {
						log.info("[ZigBeeHomeDevice] Endpoint " + endpoint + " was "
								+ (active ? "activated" : "deactivated")
								+ " perform refresh of active endpoints and simple descriptor on ZigBee device : "
								+ getUID());
						try {
							getZigBeeDevice().refresh(192);
						} catch (ZigBeeException e) {
							log.warning("[ZigBeeHomeDevice] Error while requesting active endpoints and simple descriptor refresh on device : "
									+ getUID(), e);
						}
					}
				};
			}
			iEndpointManager.addEndpointListener(listener);
		}
	}

	/**
	 * The root forwards to its children, and only first-level endpoints send anything. A device
	 * that is identifying and gets start false receives the stop time; otherwise home automation
	 * endpoints with an Identify cluster get the 180-second time, and a zero response status
	 * records start as the identifying state.
	 */
	private void identify(ZigBeeHomeDeviceSpi zbHomeDevice,
			boolean start) {
		if (zbHomeDevice.parent == null) {
			List childDevicesCopy;
			synchronized (deviceLock) {
				childDevicesCopy = new ArrayList(childDevices);
			}
			for (int i = 0; i < childDevicesCopy.size(); i++) {
				identify((ZigBeeHomeDeviceSpi) childDevicesCopy.get(i), start);
			}
			return;
		}
		// When identify on commissioning is disabled, only endpoints that are already identifying
		// are processed, so they can still be stopped.
		if (!configuration.identifyOnCommisioning()
				&& !zbHomeDevice.identifying)
			return;
		if (zbHomeDevice.isFirstLevel()) {
			Object[] parameters = null;
			SimpleDescriptor simpleDescriptor = zbHomeDevice
					.getSimpleDescriptor();
			if (zbHomeDevice.identifying && !start) {
				parameters = new Object[] { new Integer(
						STOP_COMMISSIONING_TIME) };
			} else if (simpleDescriptor.getApplicationProfileId() == 260
					&& ByteUtils.contains(3, simpleDescriptor
							.getInputClusterList())
					&& !ByteUtils.match(monitoredZigBeeDevice
							.getNetworkAddress(),
							Constants._16_BIT_COORDINATOR_ADDRESS)) {
				parameters = new Object[] { new Integer(
						MIN_COMMISSIONING_TIME) };
			}
			if (parameters != null) {
				Object[] rspParameters = sendClusterSpecificCommand(3, 0,
						parameters, zbHomeDevice);
				if (rspParameters != null && rspParameters.length > 0) {
					int status = ((Integer) rspParameters[0]).intValue();
					if (status != 0) {
						log
								.warning(
										"[ZigBeeHomeDevice] Unsuccessful status received when identifying home device with UID "
												+ zbHomeDevice.getUID() + ": " + ZCLStatusEnumeration.toString(status), null);
					} else {
						zbHomeDevice.identifying = start;
					}
				}
			}
		}
	}

	/**
	 * Sends a server-side command blocking, so its failure raises the shared failure counter, and
	 * parses the reply with the command's first generated response or the general response.
	 * Missing metadata throws IllegalArgumentException, which is not caught here; transmit errors
	 * return null.
	 */
	private Object[] sendClusterSpecificCommand(int clusterId, int cmdId,
			Object[] parameters, HomeDeviceSpiAccess zbHomeDevice) {
		ZigBeeMessage zigBeeResponse = null;
		try {
			InternalDescriptor iDescriptor = zbHomeDevice.getZigBeeDevice()
					.getInternalDescriptor();
			String octetStringEncoding = null;
			String charStringEncoding = null;
			if (iDescriptor != null) {
				octetStringEncoding = iDescriptor.getOctetStringEncoding();
				charStringEncoding = iDescriptor.getCharStringEncoding();
			}
			SimpleDescriptor simpleDescriptor = zbHomeDevice
					.getSimpleDescriptor();
			TransmitService transmitService = zbHomeDevice
					.getZigBeeDevice().getCoordinatorConnection()
					.getTransmitService();
			ClusterDescription clusterDescription = zclMetaDataService
					.getGeneralClusterDescription(clusterId,
							Integer.MAX_VALUE);
			if (clusterDescription == null) {
				throw new IllegalArgumentException(
						"Missing metadata for cluster: " + clusterId);
			}
			ClusterSectionDescription section = clusterDescription
					.getServerSectionDescription();
			if (section == null) {
				throw new IllegalArgumentException(
						"Missing metadata for section of cluster: " + clusterId);
			}
			CommandDescription cmdDescription = section
					.getReceivedCommandDescription(cmdId);
			if (cmdDescription == null) {
				throw new IllegalArgumentException(
						"Missing metadata for command: " + cmdId
								+ " of cluster: " + clusterId);
			}

			FrameControl frameControl = new FrameControlImpl(true, false, false, false);
			Frame frame = ZCLFrameParser.createZCLFrame(zclMetaDataService,
					cmdDescription, parameters, frameControl
							.getFrameControlByte(), octetStringEncoding,
					charStringEncoding);
			ZigBeeMessage zigBeeMessage = new ZigBeeMessageImpl(
					zbHomeDevice.getZigBeeDevice().getIEEEAddress(),
					zbHomeDevice.getZigBeeDevice().getNetworkAddress(),
					simpleDescriptor.getEndpoint(), simpleDescriptor
							.getApplicationProfileId(), clusterId, frame,
					1);
			if (log.getDebug()) {
				log
						.debug(
								"[ZigBeeHomeDevice] Send message to home device with UID "
										+ zbHomeDevice.getUID() + ": "
										+ zigBeeMessage, null);
			}
			zigBeeResponse = transmitService
					.sendZigBeeMessageBlocking(zigBeeMessage);
			if (zigBeeResponse == null) {
				return null;
			}
			ZCLFrame rspFrame = (ZCLFrame) zigBeeResponse.getFrame();
			CommandDescription response = null;
			CommandDescription[] responses = cmdDescription
					.getGeneratedCommandDescription();
			if (responses == null || responses.length == 0) {
				// Default Response general command
				response = zclMetaDataService
						.getGeneralCommandsDescription()
						.getClientSectionDescription()
						.getReceivedCommandDescription(0x0b);
			} else {
				response = responses[0];
			}
			Object[] rsp = ZCLFrameParser.parseZCLFrame(zclMetaDataService,
					response, rspFrame, octetStringEncoding,
					charStringEncoding);
			return rsp;
		} catch (ZigBeeException zbe) {
			log.error("Error while sending message to home device with UID "
					+ zbHomeDevice.getUID(), zbe);
			return null;
		}
	}
}
