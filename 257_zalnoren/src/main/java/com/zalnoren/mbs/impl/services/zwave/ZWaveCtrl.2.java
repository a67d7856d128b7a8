package com.zalnoren.mbs.impl.services.zwave;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistry;
import com.zalnoren.mbs.impl.services.zwave.serialapi.InitData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.MemoryIdData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.ZWaveVersionData;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlersProvider;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurationProvider;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {

	static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);

	private static int INVALID_HOME_ID = -1;

	private final String comPort;
	private final String controllerId;
	
	int cfgZwPlusVersion = -1;
	int cfgZwPlusRoleType = 0;
	int cfgZwPlusNodeType = 0;
	int cfgZwPlusInstallerIconType = 0;
	int cfgZwPlusUserIconType = 0;

	
	ZWave301Serial serial;
	
	ZWaveMessageStatistics msgStatistics;

	public int zwaveSerialApiVersion;

	private boolean isTimerSupported;

	private boolean isPrimary;

	public boolean onOtherNetwork;
	
	private int chipVersion;

	public byte zWaveLibraryType;

	public String controllerVersionString;

	int homeId;


	/**
	 * Id of the controller.
	 */
	public int myNodeId;

	/**
	 * List with ZWave devices.
	 */
	final ZWaveDev[] devices = new ZWaveDev[232];

	/**
	 * Device ids with set TX options on message sending.
	 */
	final BitSet autoRouteTxOptionsDevicesFlags = new BitSet(232);

	/**
	 * SUC node id.
	 */
	int SUCNodeId = 0;

	private boolean isSUCSIS = false;

	/**
	 * True if we are SUC node.
	 */
	private boolean isSUC = false;

	public ZWaveCtrlListener listener;

	/**
	 * True if controller is active.
	 */
	private volatile boolean active = false;

	/**
	 * Utility object for running all events in this controller.
	 */
	final EventsSender sender;

	/**
	 * Adoption layer to the devConfigProvider
	 */
	ZWaveDeviceConfiguratorImpl devConfigurator;

	ZWaveDeviceConfigurationProvider devConfigProvider;

	public boolean forceNetworkUpdate = false;

	public TimeSource timeSource;

	private long WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES = 0L;

	private final ZWaveCtrlAppStatusHandler appBusyHandler;

	/**
	 * if the tx options should be constantly set to auto_route the value of this field should be set to TRUE. FALSE - means all messages are sent without considering this
	 * parameter, whereas if NULL - the txframed option is set to be equal to a corresponding network node flag indicator.
	 */
	private final Boolean TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED;

	/*
	 * Controller is holding income messages.
	 */
	private volatile boolean holdIncommingMessages;

	private Thread queueThread;

	public CCInfoProviderRegistry cipRegistry;

	public byte[] networkKey;

	/**
	 * This is a single messaging subsystem for sending messages on all levels.
	 */
	public ZWaveSerialAPI serialAPI;

	/**
	 * Initialization data received from the controller.
	 */
	private InitData initData;

	/**
	 * Application command handlers.
	 */
	public ApplicationCommandHandlersProvider handlers;

	private final Map config;
	
	private final ZWaveCtrlAppNIF appNIFNonSecured;
	private final ZWaveCtrlAppNIF appNIFSecured;
	private ZWaveCtrlAppNIF appNIFCurrent;

	public final NetworkMaintainer netMaintainer;
/** data file for this controller. */
	private final File dataFile;
	public TimeCheck ownInclusionSecurityTimerCheck;

	/**
	 * The main ZWave constructor.
	 *
	 * @param aListener
	 * 			   - the listener for events in the controller
	 * @param aTimeSource
	 *            - the time source used by the controller
	 * @param aComPort
	 *            - the name of the ComPort to use by the controller.
	 * @param portProps
	 * 			   - properties to set to COM port when initialized
	 * @param controllerId
	 *            - the id of the controller
	 * @param aSender
	 * 			  - object used to send service events.
	 * @param devConfigProvider
	 *            - the external client that will provide the device specific information
	 * @param cfgAppNIF
	 * 			the app NIF of the node, a default one is used if null
	 * @param cfgZwPlusInfo 
	 * 			info of node as will be advertised in nif
	 * @param dataFile 
	 * 			DataSource/file for storing data for the controller
	 * @param config 
	 * 			configuration passed to the application command handlers
	 */
	public ZWaveCtrl(ZWaveCtrlListener aListener, TimeSource aTimeSource, String aComPort, Map portProps, String controllerId, EventsSender aSender,
			ZWaveDeviceConfigurationProvider devConfigProvider, ZWaveCtrlAppNIF cfgAppNIF, ZWaveCtrlPlusInfo cfgZwPlusInfo, 
			File dataFile, Map config) throws IOException {
		
		this.dataFile = dataFile;
		this.listener = aListener;
		this.comPort = aComPort;
		this.controllerId = controllerId;
		this.config = config;
		
		WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES = this.listener.getPropertyAsInt("mbs.zwave.driver.waitBetweenMessagesForDifferentDevices", 0);

		this.appBusyHandler = new ZWaveCtrlAppStatusHandler(listener.getPropertyAsInt("mbs.zwave.driver.maxWaitOnAppBusy", 10000));
		String sysPropTxOptionAutoRoute = listener.getPropertyAsString("mbs.zwave.driver.txOptionAutoRoute", "");
		// Tri-state option: "true" gives TRUE, "false" gives FALSE, and any other value, including
		// the empty default, gives null.
		TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED = "true".equals(sysPropTxOptionAutoRoute) ? Boolean.TRUE : "false".equals(sysPropTxOptionAutoRoute) ? Boolean.FALSE : null;
		// Every node gets the auto-route flag when the property is "true" or unset/unknown (null).
		// With "false" the bit set stays empty. Note that size() may be larger than 232 because it
		// rounds up to whole words.
		if (TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED == Boolean.TRUE || TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED == null) {
			this.autoRouteTxOptionsDevicesFlags.set(0, this.autoRouteTxOptionsDevicesFlags.size());
		}
		

		this.appNIFCurrent = cfgAppNIF;
		if (appNIFCurrent == null) {
			this.appNIFCurrent = new ZWaveCtrlAppNIF();

			// The default NIF advertises a single class (152) with generic class 2 and specific
			// class 0.
			this.appNIFCurrent.classes = new int[] { 152 };
			this.appNIFCurrent.genericClass = 2;
			this.appNIFCurrent.specificClass = 0;
		}
		// The non-secure NIF carries the mandatory and formerly secure classes in clear, with no
		// secure list. The secure NIF below moves the mandatory classes into the secure list.
		appNIFNonSecured = new ZWaveCtrlAppNIF(appNIFCurrent);
		appNIFNonSecured.addClasses(ZWaveCtrlAppNIF.MANDATORY_CCS);
		appNIFNonSecured.addClasses(appNIFCurrent.secureClasses);
		appNIFNonSecured.removeAllSecureClasses();
if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 691, 0, "Generated non-secure App NIF %s ", new Object[] { appNIFNonSecured });        
		appNIFSecured = new ZWaveCtrlAppNIF(appNIFCurrent);
		appNIFSecured.removeClasses(ZWaveCtrlAppNIF.MANDATORY_CCS);
		appNIFSecured.addSecureClasses(ZWaveCtrlAppNIF.MANDATORY_CCS);
if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 697, 0, "Generated secure App NIF %s ", new Object[] { appNIFSecured });
        
		
		if (cfgZwPlusInfo != null) {
			this.cfgZwPlusVersion = cfgZwPlusInfo.version;
			this.cfgZwPlusRoleType = cfgZwPlusInfo.roleType;
			this.cfgZwPlusNodeType = cfgZwPlusInfo.nodeType;
			this.cfgZwPlusInstallerIconType = cfgZwPlusInfo.installerIconType;
			this.cfgZwPlusUserIconType = cfgZwPlusInfo.userIconType;
if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 705, 0, "zwPlusInfo: %s ", new Object[] { cfgZwPlusInfo });
		}
		
		this.cipRegistry = new CCInfoProviderRegistry();

		this.serial = new ZWave301Serial(this, aComPort, portProps);

		if (!PropertyUtils.getBoolean(null, "mbs.zwave.net.load.event.disabled"))
			this.msgStatistics = this;

		this.sender = aSender;
		// The filter is added before sender.delay(), so it is already in force when the events
		// queued during init are released by go().
		this.sender.addFilter(48, 62);

		this.timeSource = aTimeSource;

		this.devConfigProvider = devConfigProvider;

		int newInvalidId = this.listener.getPropertyAsInt("mbs.services.zwave.invalid_home_id", INVALID_HOME_ID);
		if (newInvalidId != INVALID_HOME_ID) {
			logger.trace_info_new("ZWaveCtrl.java", 724, 0, "Overriding the INVALID_HOME_ID with %d if the controller has that HOME ID it will be reset.", new Object[] { newInvalidId });
			INVALID_HOME_ID = newInvalidId;
		}
		
		// The key must exist before doInit, which sets the secure inclusion status and picks the
		// secure NIF.
		readOrGenerateNetworkKey(false);
		
		try {
			// Events fired during init are held back and are always released in finally, even when
			// init fails.
			sender.delay();
			// start serial driver!
			doInit(3);
		} catch (IOException e) {
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 734, 0, e, "Unable to initialize the controller.", new Object[0]);
			serial.close();
			throw e;
		} catch (Throwable t){
			logger.trace_error_new("ZWaveCtrl.java", 738, 0, t, "Error while starting zwave!", new Object[0]);
		} finally {
			this.sender.go();
		}
		addNetLoadTask();

		this.netMaintainer = new NetworkMaintainer(this, aSender);
	}
	
	private void readOrGenerateNetworkKey(boolean forceNewKey) {
		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 751, 113, "will read/generate network key", new Object[0]);
		
		// With forceNewKey the stored key is ignored and a new 16-byte random key replaces it.
		this.networkKey = forceNewKey ? null : DataSource.getNetworkKey();
		if (this.networkKey == null) {
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 756, 113, "generate key", new Object[0]);
			networkKey = new byte[16];
			InternalRandom.nextBytes(networkKey);
			try {
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 761, 113, "will store key", new Object[0]);
				DataSource.setNetworkKey(networkKey);
			} catch (IOException ioe) {
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 764, 113, "unable to store key", new Object[0]);
				logger.trace_warning_new("ZWaveCtrl.java", 765, 113, ioe, "Unable to write network key", new Object[0]);
				// If the key cannot be stored, it is dropped rather than used, so a key that would
				// be lost on restart is never in effect. networkKey stays null.
				this.networkKey = null;
			}
		}
	}

	/**
	 * Reads the controller data and performs the first stage of the initialization.
	 *
	 * @param afterState
	 *            the mode the initialization is performed after.
	 * @throws IOException
	 *             if the controller cannot be initialized.
	 */
	private void doInit(int afterState) throws IOException {

		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 789, 65, "Starting initialization", new Object[0]);

		// NAKs are sent first so the serial link starts in a known state before the first Serial
		// API request.
		serial.sendSomeNAKs();

		InitData initData;
		try {
			this.serialAPI = new ZWaveSerialAPI(this);

			initData = serialAPI.getInitData();
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 797, 65, "Read node ids from the controller: %s", new Object[] { initData });
		} catch (IOException ioe) {

			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 801, 65, ioe, "Required serial API commands are not supported by the controller.", new Object[0]);

			logger.trace_error_new("ZWaveCtrl.java", 802, 65, ioe, "[ZWaveCtrl][ZWaveCtrl] - Required serail API commands are not supported by the controller.", new Object[0]);
			// The controller is stopped before the exception is rethrown, so a failed init leaves
			// no half-open serial API behind.
			this.internalStop();
			throw ioe;
		}

		if (initData.isController) {
			this.isTimerSupported = initData.isTimerSupported;
			this.isPrimary = initData.isPrimary;
			this.chipVersion = initData.chipVersion;
			// Chip versions below 1280 (0x500) are refused. The controller is stopped before
			// throwing, so the caller only has to propagate the exception.
			if (this.chipVersion < 1280) {
				logger.trace_error_new("ZWaveCtrl.java", 812, 65, "The current chip version of the controller - %s is no longer supported. Driver will be stopped.", new Object[] { Integer.valueOf(this.chipVersion) });
				this.internalStop();
				throw new IOException("Unsupported controller chip version: " + chipVersion);
			}
			this.zwaveSerialApiVersion = initData.zwaveSerialApiVersion;

			logger.trace_info_new("ZWaveCtrl.java", 817, 65, "[ZWaveCtrl][ZWaveCtrl] - Found 0x %s compatible Z-Wave SerialAPI version %d %s controller that %s timer functions.", new Object[] {
					Integer.toHexString(this.chipVersion), this.zwaveSerialApiVersion, this.isPrimary ? "primary" : "secondary", this.isTimerSupported ? "supports " : "does not support " });

			this.initData = initData;

			ZWaveVersionData versionData = serialAPI.getZWaveVersion();
			this.controllerVersionString = versionData.controllerVersionString;
			this.zWaveLibraryType = versionData.zWaveLibraryType;
			logger.trace_info_new("ZWaveCtrl.java", 824, 65, "[ZWaveCtrl][ZWaveCtrl] - Version String: %s", new Object[] { this.controllerVersionString });
			logger.trace_info_new("ZWaveCtrl.java", 825, 65, "[ZWaveCtrl][ZWaveCtrl] - Z-Wave Library Type: %d ", new Object[] { Byte.valueOf(this.zWaveLibraryType) });

			MemoryIdData memId = serialAPI.memoryGetId();
			// The previous ids are kept so specialPreInit can tell whether the controller moved to
			// another network.
			int oldHomeId = this.homeId;
			int oldNodeId = this.myNodeId;

			this.homeId = memId.homeId;
			this.myNodeId = memId.myNodeId;

			long start = System.currentTimeMillis();
			specialPreInit(afterState, oldHomeId, oldNodeId, myNodeId);
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 836, 65, "specialPreInit took: %d milliseconds", new Object[] { Long.valueOf(System.currentTimeMillis() - start) });
			// Incoming frames are released only after the pre-init cache cleanup has finished.
			this.holdIncommingMessages = false;

			logger.trace_info_new("ZWaveCtrl.java", 838, 65, "Controller Node ID: %d", new Object[] { Integer.valueOf(this.myNodeId) });
			logger.trace_info_new("ZWaveCtrl.java", 839, 65, "Home ID: 0x %s ", new Object[] { Integer.toHexString(this.homeId) });

			// INVALID_HOME_ID is static, so an override in one constructor changes it for every
			// controller in the JVM. Its default is -1.
			if (homeId == INVALID_HOME_ID) {
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 841, 65, "Home id was found to be invalid reseting the controller and starting init procedure again.", new Object[0]);
				_resetController(false, false);
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 844, 65, "reset done.", new Object[0]);
				// Recursive retry: after the reset the controller should report a different home
				// id. If it keeps reporting the invalid id, this recurses without limit.
				doInit(afterState);
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 846, 65, "init done.", new Object[0]);
				return;
			}

			this.handlers = new ApplicationCommandHandlersProvider(this, this.config);

			this.SUCNodeId = this.serialAPI.zwaveGetSucNodeId();
			this.isSUC = (this.myNodeId == this.SUCNodeId);
			this.getControllerCapabilities();

			// When the controller is on another network, the NIF is set later, in the second
			// stage, once the secure inclusion status is known.
			if (!this.onOtherNetwork) {
				ownInclusionSecurityTimerCheck = null;
				// set SECURE!
				setSecureInclusionStatus(2);
				this.appNIFCurrent = getSecureInclusionStatus() == 2 ? appNIFSecured : appNIFNonSecured;
	if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 859, 65, "Setting App NIF according to the security enables/disabled : %s", new Object[] { this.appNIFCurrent });
				_setDefaultApplicationNodeInfo();
			} else {
	if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 862, 65, "Second stage start up will set App NIF according after the secure inclusion status is known! ", new Object[0]);
			}

			// Any add or remove operation left running is cancelled, except for learn-mode state
			// 0.
			if (afterState != 0) {
				this._cancelAddNode();
				this._cancelRemoveReplaceNode(false);
			}

			// Only a controller that is not itself the SUC, in a network that has one, pulls
			// network updates from it. Failure here is not fatal.
			if (!this.isSUC && this.SUCNodeId > 0) {
				try {
					this.updateNetworkFromSUCSIS();
				} catch (IOException e) {
					if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 876, 65, e, "Error while updating network from SUC/SIS", new Object[0]);
				}
			}

			// Create the device config configurator with the device config
			// provider.
			if (this.devConfigurator == null) {
				this.devConfigurator = new ZWaveDeviceConfiguratorImpl(this, sender, devConfigProvider);
			}

			// On the first init the worker threads are started. On re-init the running
			// initialization thread is only asked to update the network.
			if (!this.active) {
				logger.trace_info_new("ZWaveCtrl.java", 888, 65, "Will start initialization thread!", new Object[0]);
				// Start the thread to do the rest of the initialization..
				InitializationRunnable initRunnable = new InitializationRunnable();
				// The threads start only if the runnable could be registered. Registration is
				// refused once the controller has stopped.
				if (addManagedRunnable(initRunnable)) {
					Activator.threads.execute(initRunnable, "Z-Wave Initialization");

					queueThread = new Thread(new ApplicationCommandHandlerQueueProcessor(), "ZWave Application Command Handler Frame Processing Thread");
					queueThread.start();
				} else {
					logger.trace_warning_new("ZWaveCtrl.java", 897, 65, "ZWaveCtrl is stopped! Will not start ZWaveIntialization and ApplicationCommandHandlerQueueProcessor threads!", new Object[0]);
				}

			} else {
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 900, 65, "Init thread already started will forceNetworkUpdate", new Object[0]);

				this.forceNetworkUpdate = true;
			}

			this.getRadioFrequencyInfo();

			_checkNotifyForCancelledFirmwareUpdate();

			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 912, 65, "First stage init DONE", new Object[0]);
		} else {
			this.holdIncommingMessages = false;
			logger.trace_error_new("ZWaveCtrl.java", 906, 65, "[ZWaveCtrl][ZWaveCtrl] - The attached Z-Wave device is a SLAVE this is not supported!", new Object[0]);
			this.internalStop();
			throw new IOException("[ZWaveCtrl][run] - The attached Z-Wave device is a SLAVE this is not supported!");
		}
	}

	private void specialPreInit(int afterState, int oldHomeId, int oldNodeId, int myNodeId) {
		// Only learn-mode states 0 and 1 clear the device cache and reinitialise the listener.
		// Other states skip all of this.
		if (afterState == 0 || afterState == 1) {
			/*
			 * If the home id was changed remove the old devices from the cache
			 */
			if (oldHomeId != this.homeId) {
				final int newHomeId = this.homeId;
				// Puts the old home id back while the removal events are fired, so listeners see
				// the devices under the network they belonged to. The new id is restored only
				// after the wait returns.
				this.homeId = oldHomeId;

				final Object eventsSync = new Object();

				Runnable sendRemoveEventRunnable = new Runnable() {
					@Override
					public void run() {
						synchronized (eventsSync) {
							for (int i = 0; i < devices.length; i++) {
								if (devices[i] != null) {
									logger.trace_info_new("ZWaveCtrl.java", 932, 123, "[ZWaveCtrl][doInit(afterLearnMode)] - node with id %d unregistered.", new Object[] { Integer.valueOf(devices[i].nodeId) });
									sender.fireEvent(2050,  ZWaveCtrl.this, devices[i], 0, true);
									
									devices[i].infoStorage.cleanStoredData();
									devices[i] = null;
								}
							}
							if (afterState == 0) {
								// Only after learn-mode state 0 is the controller's own node
								// re-read into the cache, under its new node id.
								devices[myNodeId] = getNodeProtocolInfo(myNodeId);
								devices[myNodeId].getCommandClassInfo();
							}
							eventsSync.notifyAll();
						}
					}
				};

				// wait until the events for the old devices are sent
				synchronized (eventsSync) {
					
					Activator.threads.execute(sendRemoveEventRunnable, 10, "Special preinit after mode " + Util.to4HexString(afterState) + " synchronous event sender");
					try {
						// Blocks until the event thread has fired a removal event for every cached
						// device, cleared its stored data and called notifyAll. The lock is taken
						// before the task is submitted, and the task needs the same lock, so it
						// cannot notify before this wait starts. An interrupt ends the wait early
						// and is swallowed.
						eventsSync.wait();
					} catch (InterruptedException e) {
					}
				}

				this.homeId = newHomeId;
			}

			// Gives the events fired above time to be delivered before the listener is
			// reinitialised.
			Util.waitFor(1000L, 100L);// wait for the events!

			listener.reinitController(this);
		}
	}

	/**
	 * Checks if is marked that firmware update is running with the houseId of the controller. If so, notifies for (cancelled) firmware update and clears running firmware
	 * updated marker.
	 */
	private void _checkNotifyForCancelledFirmwareUpdate() {
		try {
			// Markers from updates interrupted by a restart are reported once per node and then
			// cleared, so each is announced only once.
			int[] nodes = DataSource.listFirmwareUpdateRunning(homeId);
			if (nodes != null) {
				for (int i = 0; i < nodes.length; i++) {
					Dictionary props = new Hashtable();
					props.put("mbs.zwave.houseId", new Integer(homeId));
					props.put("mbs.zwave.nodeId", new Integer(nodes[i]));
					sender.fireEvent(2172, this, props);
				}
				DataSource.clearFirmwareUpdateRunning(homeId);
			}
		} catch (IOException e) {
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 997, 8, e, "Failed", new Object[0]);
		}
	}

	/**
	 * @param isSIS
	 * 			setting of the node to be SIS compatible, otherwise will be of type SUC only
	 * @throws IOException
	 *             if enabling the SUC fails.
	 */
	private void _enableSUCNode(boolean isSIS) throws IOException {
		int result = this.serialAPI.zwaveEnableSUCNode(isSIS);
		// A positive result means success and 0 means failure. -1 means the controller lacks this
		// call and is only logged. Any other value is treated as a failure.
		if (result > 0) {
			// OK
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 1015, 15, "OK Enable_SUC", new Object[0]);
		} else if (result == 0) {
			// FAIL
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 1017, 15, "Failed Enable_SUC", new Object[0]);
			throw new IOException("Failed Enable_SUC unsuccessful. Incorrect or no response received.");
		} else if (result == -1) {
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 1020, 15, "the deprecated enableSuc serial API is not supported by the connected controller.",
					new Object[0]);
			// not supported serial API!
		} else {
			throw new IOException("Failed Enable_SUC unsuccessful. Incorrect or no response received.");
		}
	}

	/**
	 * @param nodeId
	 *            the id of the node that will be SUC/SIS
	 * @param isSIS
	 *            if the node must support & act only as SUC or should act as SIS and SUC.
	 * @throws IOException
	 */
	private void _setSUCNode(int nodeId, boolean isSIS) throws IOException {

		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 1049, 40, "start _setSUCNode...", new Object[0]);

		// Setting the SUC node again in the same mode is rejected.
		if (this.SUCNodeId == nodeId && this.isSUCSIS == isSIS) { // set only if the node id / sis is defferent!
			throw new IOException("The specified node is already in the specified mode!");
		}

		try {
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 1052, 40, "trying _enableSUC...", new Object[0]);
			/* deprecated API */
			_enableSUCNode(isSIS);
		} catch (IOException e) {
			// do nothing!
			// this may happen if the controller does not support this serial API!
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 1055, 40, e, "Serial API call enableSUC unsuccessful:", new Object[0]);
		}

		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 1058, 40, "will set node with id %d to %s ", new Object[] { Integer.valueOf(nodeId), isSIS ? "SIS" : "SUC" });
		this.serialAPI.zwaveSetSucNodeId(nodeId, isSIS);

		// The SUC id is read back from the controller rather than assumed from nodeId.
		this.SUCNodeId = this.serialAPI.zwaveGetSucNodeId();
		getControllerCapabilities();

	}
}
