package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveControllerHandler;
import com.zalnoren.mbs.services.zwave.da.items.ZWaveNetworkController;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Network control device class
 */
@LogSource
@ZWaveControllerHandler
public class ZWaveNetworkControllerImpl extends ZWaveMetaDeviceClass implements
		ZWaveNetworkController, ZWaveSystemDeviceClassSpi {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			ZWaveNetworkControllerImpl.class);

	/**
	 * Array of mode-milliseconds pairs [mode_1, duration_1, mode_2, duration_2...,
	 * mode_n, duration_n]
	 */
	private final long[] modeDuration = new long[] {
			0, // normal
			-1, 
			1, // adding
			300000,
			2, // removing
			300000,
			19, // controller shift
			300000,
			18, // replacing
			300000,
			20, // learn
			30000,
			21, // network maintenance
			-1 
			};

	/**
	 * The EventHandler service registration for control events
	 */
	private ServiceRegistration<EventHandler> evHandlerRef;

	private boolean highPower = true;

	private boolean networkWide = true;

	/**
	 * Indicates that a control event is currently being processed
	 */
	private boolean processingControlEvent = false;

	/** Synchronization object for controll event mode */
	private final Object controllEventModeSync = new Object();

	/** ZWaveController instance */
	private ZWaveController zwCtrl;

	private ZWaveSystemNetworkAccess zwNet;

	/** The current role of the controller */
	private ZWaveNetworkController.Role initialRole;

	/** The bundle context using for service registrations */
	private BundleContext bc;

	/**
	 * EventHandler that processes the z-wave control events
	 */
	class EvtHandler implements EventHandler {

		/**
		 * Runs on the event delivery thread, not on the caller of setMode.
		 */
		public void handleEvent(Event e) {
			if (logger.enabled) {
				logger.trace_debug(" event: %s", e);
			}
			if (e.getTopic().startsWith("mbs/zwave/control/mode/")) {
				Integer mode = (Integer) e.getProperty("mbs.zwave.controller.mode");
				// Events without a mode property fall back to the controller's current state.
				if (mode == null) {
					mode = Util.intValueOf(zwCtrl.getControllerState());
				}
				byte byteMode = mode.byteValue();
				// While a control event is in progress, setControlEventInProgress owns the
				// published "mode" value: 22 at the start, the real state at the end. Forwarding
				// controller mode events here would overwrite that value.
				synchronized (controllEventModeSync) {
					if (!processingControlEvent) {
						zwNetAccess.deviceClassObjectPropertyChanged("mode", new Byte(byteMode));
					}
				}
			} else if (e.getTopic().equals("mbs/zwave/control/role")) {
				Integer mode = (Integer) e.getProperty("mbs.zwave.controller.role");
				// A missing role property maps to -1, which becomes Role.UNKNOWN. The result
				// replaces initialRole, which the secondary-controller checks read.
				initialRole = ctrlRoleToEnum((mode == null) ? -1 : mode.intValue());
				zwNetAccess.deviceClassObjectPropertyChanged("role", initialRole);
			} else if (e.getTopic().equals("mbs/zwave/control/onOtherNetwork")) {
				zwNetAccess.deviceClassObjectPropertyChanged(
						"isOnOtherNetwork",
						new Boolean(((Boolean) e.getProperty("mbs.zwave.controller.on.other.network")).booleanValue()));
			}
		}
	}

	/**
	 * The constructor is called when a new ZWaveNetworkControllerImpl is
	 * created.
	 */
	public ZWaveNetworkControllerImpl() {
	}

	/**
	 * The initialisation method.
	 * 
	 * @param zWaveNetworkAccess
	 *            the interface providing necessary methods for the device
	 *            classobject
	 * @param bundleContext
	 *            the context of the bundle
	 * 
	 */
	public void init(ZWaveSystemNetworkAccess zWaveNetworkAccess,
			BundleContext bundleContext)
			throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		// Must run first, because registerListener reads zwNetAccess from the superclass.
		super.init(zWaveNetworkAccess);

		this.bc = bundleContext;
		this.zwNet = zWaveNetworkAccess;
		this.zwCtrl = zwNet.getController();
		registerListener(bc);
		// Read after the listener is registered. A role event arriving in between may be
		// overwritten by this value.
		initialRole = getRole();
	}

	/**
	 * @return the interface, under which this device class will be registered
	 */
	public Class<?> getDeviceClassInterface() {
		return ZWaveNetworkController.class;
	}

	/**
	 * Unregisters the event listener and disposes the device class
	 */
	@Override
	public void dispose() {
		// Unregistering before super.dispose stops events from reaching the class after disposal.
		unregisterListener();
		super.dispose();
	}

	public void processWakeUp() {
	}

	public void processNIF() {
	}

	public void doInitialRead() {
	}

	public void doFakeInitialRead() {
	}

	public void poll() throws Exception {
	}

	protected void doGetAfterSet(int cmd, int version) throws Exception {
	}

	/**
	 * Register EventHandler services with event topics
	 * 
	 * @param bc
	 */
	public void registerListener(BundleContext bc) {
		if (logger.enabled) {
			logger.trace_debug("register EventHandler: Z_WAVE_CONTROL_EVENT_TOPIC_MODE_BEGIN && Z_WAVE_CONTROL_EVENT_ROLE && Z_WAVE_CONTROL_EVENT_TOPIC_ON_OTHER_NETWORK");
		}
		Dictionary<String, String[]> props = new Hashtable<String, String[]>();
		// The mode topic carries this controller's node id, so only its own mode changes are
		// received. The role and onOtherNetwork topics are not filtered this way.
		String [] events = {
			"mbs/zwave/control/mode/" + zwNetAccess.getController().getNodeId(),
			"mbs/zwave/control/role",
			"mbs/zwave/control/onOtherNetwork"};
		props.put("event.topics", events);
		evHandlerRef = bc.registerService(EventHandler.class, new EvtHandler(), props);
	}

	/**
	 * Unregister EventHandler services with event topics
	 */
	public void unregisterListener() {
		if (logger.enabled) {
			logger.trace_debug("unregister EventHandler: Z_WAVE_CONTROL_EVENT_TOPIC_MODE_BEGIN");
		}
		if(evHandlerRef != null) {
			evHandlerRef.unregister();
			evHandlerRef = null;
		}
	}

	/**
	 * Forces a network update.
	 */
	public void forceNetworkUpdate() {
		if (logger.enabled) {
			logger.trace_debug("");
		}
		zwCtrl.forceNetworkUpdate();
	}

	/**
	 * Checks if the Z-Wave device with node id parameter is a failed node.
	 * 
	 * @param nodeId
	 *            - id of the node which shall get the information about its
	 *            failed status
	 * @return true if the Z-Wave device with node id parameter is a failed
	 *         node, false otherwise
	 * @throws IOException
	 *             if the controller is not in a state when it is possible to
	 *             perform this operation
	 */
	public boolean isFailedNode(int nodeId) throws IOException {
		if (logger.enabled) {
			logger.trace_debug("");
		}
		checkMode();
		// Besides the control-event check, this operation requires normal mode, where the state is
		// 0.
		if (getMode() != 0) {
			throw new IOException("Unable to execute this operation. Temporary the controller is in not in normal mode.");
		}
		return zwCtrl.isFailedNode(nodeId);
	}

	/**
	 * Assigns return route of one node to another node.
	 * 
	 * @param sourceNodeId
	 *            - the node which will receive return route
	 * @param targetNodeId
	 *            - the node which will send return route to the source node
	 * @throws IOException
	 *             if the controller is not in a state when it is possible to
	 *             perform this operation
	 */
	public void assignReturnRoute(int sourceNodeId, int targetNodeId)
			throws IOException {

		checkMode();
		ZWaveDevice source = zwCtrl.getDevice(sourceNodeId);
		ZWaveDevice target = zwCtrl.getDevice(targetNodeId);

		// Both nodes must be known to the controller; otherwise nothing is sent.
		if (source == null || target == null) {
			throw new IOException("Target or source are not valid Z-Wave nodes");
		}

		zwCtrl.assignReturnRoute(source, target);
	}

	/**
	 * Deletes return routes to a node
	 * 
	 * @param sourceNodeId
	 *            - the node which return routes will be deleted
	 * @throws IOException
	 *             if the controller is not in a state when it is possible to
	 *             perform this operation
	 */
	public void deleteReturnRoute(int sourceNodeId) throws IOException {

		checkMode();

		ZWaveDevice source = zwCtrl.getDevice(sourceNodeId);
		if (source == null) {
			throw new IOException("Target or source are not valid Z-Wave nodes");
		}

		zwCtrl.deleteReturnRoute(source);

	}

	/**
	 * Removes a failed node.
	 * 
	 * @param nodeId
	 *            the node id to be removed
	 * @throws IOException
	 *             if the controller is not in a state when it is possible to
	 *             perform this operation
	 */
	public void removeFailedNode(int nodeId) throws IOException {
		if (logger.enabled) {
			logger.trace_debug("");
		}
		checkMode();
		if (getMode() != 0) {
			throw new IOException("Unable to execute this operation. Temporary the controller is in not in normal mode.");
		}
		zwCtrl.removeFailedNode(nodeId);
	}

	/**
	 * Starts replacing of a failed node.
	 * 
	 * @param nodeId
	 * @param forceReplaceSleepingNode
	 * @throws IOException
	 */
	public void replaceFailedNode(int nodeId, boolean forceReplaceSleepingNode)
			throws IOException {
		if (logger.enabled) {
			logger.trace_debug("");
		}
		checkMode();
		// If the controller is already replacing, this returns silently; the node id passed in is
		// ignored in that case.
		if (zwCtrl.getControllerState() == 18) {
			if (logger.enabled) {
				logger.trace_debug("Controller already in replacing!");
			}
			return;
		}

		cancelCurrentMode();

		// Mode 18 has its own duration in the table, 300000 ms by default.
		long duraton = getModeDuration(18);
		try {
			zwCtrl.replaceFailedNode(duraton, nodeId, forceReplaceSleepingNode);
		} catch (Exception e) {
			throw new IOException("Communication error: \n" + e.getStackTrace());
		}

	}

	/**
	 * @return the current mode, 22 while a control event is being processed
	 */
	public byte getMode() throws IOException {
		return processingControlEvent ? (byte) 22 : (byte) zwCtrl.getControllerState();
	}

	/**
	 * Activates an operation mode
	 * 
	 * @param mode
	 *            the mode to be activated
	 */
	public void setMode(byte mode) throws IOException {
		if (logger.enabled) {
			logger.trace_debug("");
		}

		// Every mode change is refused with an IOException while a control event is in progress.
		checkMode();

		switch (mode) {
		case 0:
			cancelCurrentMode();
			break;
		case 1: {
			// role 1 is secondary
			if (initialRole.getValue() == 1) {
				throw new IOException("The controller is secondary and it cannot be in add/remove/replace/shift mode.");
			}
			if (zwCtrl.getControllerState() == 1) {
				if (logger.enabled) {
					logger.trace_debug("Controller already in adding");
				}
				return;
			}
			cancelCurrentMode();
			Runnable run = new Runnable() {
				// The duration is captured when the Runnable is created, so a later
				// setModeDuration does not affect an add already queued.
				final long duraton = getModeDuration(1);

				@Override
				public void run() {
					try {
						// 64: network wide, 128: high power, 1: regular
						int ops = (networkWide ? 64 : 0)
								| (highPower ? 128 : 0);
						zwCtrl.allowAddNode(duraton, 1 | ops);
					} catch (IOException e) {
						if (logger.enabled) {
							logger.trace_debug(e, "Exception while enabling add mode");
						}
					}
				}
			};
			Loader.threads.execute(run, "[ZWave HDM Adapter] AllowAddNode thread");
			break;
		}
		case 2: {
			if (initialRole.getValue() == 1) {
				throw new IOException("The controller is secondary and it cannot be in add/remove/replace/shift mode.");
			}
			if (zwCtrl.getControllerState() == 2) {
				if (logger.enabled) {
					logger.trace_debug("Controller already in removing");
				}
				return;
			}
			cancelCurrentMode();
			Runnable run = new Runnable() {
				final long duraton = getModeDuration(2);

				@Override
				public void run() {
					try {
						// Removal uses only the high-power bit, so the value passed is 129 or 1.
						int ops = (highPower ? 128 : 0);
						zwCtrl.allowRemoveNode(duraton, 1 | ops);
					} catch (IOException e) {
						if (logger.enabled) {
							logger.trace_debug(e, "Exception while enabling remove mode");
						}
					}
				}
			};
			Loader.threads.execute(run, "[ZWave HDM Adapter] AllowRemoveNode thread");
			break;
		}
		case 19: {
			if (initialRole.getValue() == 1) {
				throw new IOException("The controller is secondary and it cannot be in add/remove/replace/shift mode.");
			} else if (zwCtrl.getControllerState() == 1) {
				if (logger.enabled) {
					logger.trace_debug("Controller already in adding or controller shift");
				}
				return;
			}
			cancelCurrentMode();
			Runnable run = new Runnable() {
				final long duraton = getModeDuration(19);

				@Override
				public void run() {
					try {
						// Unlike adding, the regular bit 1 is not combined in.
						int ops = (networkWide ? 64 : 0)
								| (highPower ? 128 : 0);
						zwCtrl.allowControllerShift(duraton, ops);
					} catch (IOException e) {
						if (logger.enabled) {
							logger.trace_debug(e, "Exception while enabling add mode");
						}
					}
				}
			};
			Loader.threads.execute(run, "[ZWave HDM Adapter] AllowControllerShift thread");
			break;
		}
		case 20: {
			if (zwCtrl.getControllerState() == 20) {
				if (logger.enabled) {
					logger.trace_debug("Controller already in learn");
				}
				return;
			}
			cancelCurrentMode();
			Runnable run = new Runnable() {
				final long duraton = getModeDuration(20);

				@Override
				public void run() {
					try {
						// The table holds milliseconds, while learn mode takes seconds. The
						// default of 30000 ms gives 30.
						learnMode((int) (duraton / 1000));
					} catch (IOException e) {
						if (logger.enabled) {
							logger.trace_debug(e, "Exception while enabling learn mode");
						}
					}
				}
			};
			Loader.threads.execute(run, "[ZWave HDM Adapter] Learn mode thread");
			break;
		}
		case 21: {
			// Maintenance starts synchronously on the calling thread and has no entry in the
			// duration table.
			cancelCurrentMode();
			zwCtrl.startNetworkMaintenance();
			break;
		}
		case 18: {
			if (initialRole.getValue() == 1) {
				throw new IOException("The controller is secondary and it cannot be in add/remove/replace/shift mode.");
			} else {
				// Replacing is entered only through replaceFailedNode.
				throw createIllegalArgumentException("Replacing mode CANNOT be set explicitly!");
			}
		}
		default:
			throw createIllegalArgumentException("Mode must be: 1, 2, 18, 0, 19, 20or21");
		}
	}
		

	/** Starts adding mode with S2 properties; throws IOException if the controller is secondary */

	public void addNodeS2(Map<String, String> properties) throws IOException {
		if (logger.enabled) {
			logger.trace_debug("properties: %s", properties);
		}
		if (properties == null) {
			throw createIllegalArgumentException("The properties map cannot be null!");
		}
		checkMode();
		if (initialRole.getValue() == 1) {
			throw new IOException("The controller is secondary and it cannot be in add/remove/replace/shift mode.");
		}  
		if (zwCtrl.getControllerState() == 1) {
			if (logger.enabled) {
				logger.trace_debug("Controller already in adding");
			}
			return;
		}
		cancelCurrentMode();
		Runnable run = new Runnable() {
			final long duraton = getModeDuration(1);

			@Override
			public void run() {
				try {
					int ops = (networkWide ? 64 : 0)
							| (highPower ? 128 : 0);
					zwCtrl.allowAddNode(duraton, 1 | ops, properties);
				} catch (IOException e) {
					if (logger.enabled) {
						logger.trace_debug(e, "Exception while enabling add mode");
					}
				}
			}
		};
		Loader.threads.execute(run, "[ZWave Adapter] AllowAddNode thread");
	}

	/**
	 * Cancels the current process and waits up to five seconds for the
	 * controller to return to normal state
	 * 
	 * @throws IOException
	 */
	private void cancelCurrentMode() throws IOException {
		cancelMode(zwCtrl.getControllerState());
		int i = 5;
		// The state is re-read on every pass because the cancel completes asynchronously in the
		// controller.
		while (i-- > 0 && zwCtrl.getControllerState() != 0) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * cancel the current mode
	 * 
	 * @param controllerState
	 *            the current mode
	 * @throws IOException
	 */
	private void cancelMode(int controllerState) throws IOException {
		if (logger.enabled) {
			logger.trace_debug("cntrlState: %d", controllerState);
		}
		checkMode();
		// Only states 0, 1, 2, 18 and 20 can be cancelled. State 40 is reported as maintenance,
		// and any other state, such as 19, raises IllegalArgumentException. Either of these makes
		// setMode fail before the new mode starts.
		switch (controllerState) {
		case 0:
			break;
		case 1:
			zwCtrl.cancelAddNode();
			break;
		case 2:
			zwCtrl.cancelRemoveNode();
			break;
		case 18:
			zwCtrl.cancelReplaceNode();
			break;
		case 20:
			try {
				// A failure to leave learn mode is only logged, so the cancel sequence still
				// continues.
				zwCtrl.setLearnMode(0, 0);
			} catch (IOException e) {
				if (logger.enabled) {
					logger.trace_debug(e, "Exception while disabling learn mode.");
				}
			}
			break;
		case 40:
			throw new IOException("Network maintainace in progress all other operations are disabled");
		default:
			throw createIllegalArgumentException("Mode must be: 1, 2, 18, 0 or 20");
			
		}
	}

	/**
	 * @return the version of the Z-Wave chip
	 */
	public int getChipVersion() {
		int chipVer = zwCtrl.getChipVersion();
		if (logger.enabled) {
			logger.trace_debug("chipVersion: %d", chipVer);
		}
		return chipVer;
	}

	/**
	 * @return the ID of the network in which the controller is. It is not
	 *         guaranteed that the ID is unique.
	 */
	public int getHouseId() {
		int houseId = zwCtrl.getHouseId();
		if (logger.enabled) {
			logger.trace_debug("houseId: %s", Integer.toHexString(houseId));
		}
		return houseId;
	}

	/**
	 * @return true if the controller is SUC, false otherwise
	 */
	public boolean isSUC() {
		boolean isSUC = zwCtrl.isSUC();
		if (logger.enabled) {
			logger.trace_debug("isSUC: %b", isSUC);
		}
		return isSUC;
	}

	/**
	 * @return true if the controller is SIS, false otherwise
	 */
	public boolean isSUCSIS() {
		boolean isSUCSIS = zwCtrl.isSUCSIS();
		if (logger.enabled) {
			logger.trace_debug("isSUCSIS: %b", isSUCSIS);
		}
		return isSUCSIS;
	}

	/**
	 * @return an integer indicating the ID of the node which is SUC in the
	 *         network
	 */
	public int getSucNodeId() {
		int sucNode = zwCtrl.getSUCNode();
		if (logger.enabled) {
			logger.trace_debug("sucNode: %d", sucNode);
		}
		return sucNode;
	}

	/**
	 * @return the version of the Z-Wave network
	 */
	public int getZwaveVersion() {
		int zwVer = zwCtrl.getZWaveVersion();
		if (logger.enabled) {
			logger.trace_debug("zwVersion: %d ", zwVer);
		}
		return zwVer;
	}

	/**
	 * @return the version of the controller software
	 */
	public String getControllerVersionString() {
		if (logger.enabled) {
			logger.trace_debug("");
		}
		return zwCtrl.getControllerVersionString();
	}

	/**
	 * @return the current center frequency to which the transmitter and the
	 *         receiver of the controller are tuned
	 */
	public CenterFrequency getRadioFrequency() {
		int rf = zwCtrl.getRadioFrequency();
		if (logger.enabled) {
			logger.trace_debug("RF: %d", rf);
		}
		return frequencyToEnum(rf);
	}

	/**
	 * Gets the bandwidth of the currently active RF. It can be decided if the
	 * controller is on some range.
	 */
	public Bandwidth getRadioFrequencyBandwidth() {
		int rfBandwidth = zwCtrl.getRadioFrequencyBandwidth();
		if (logger.enabled) {
			logger.trace_debug("RF Bandwidth: %d", rfBandwidth);
		}
		return bandwidthToEnum(rfBandwidth);
	}

	public void systemProcessWakeUp() {
	}

	public void systemProcessNIF() {
	}

	/**
	 * 
	 * @param isProcessing
	 */
	public void setStillProcessingWakeUp(boolean isProcessing) {
	}

	/**
	 * the rang of wake up processing
	 */
	public WakeUpNIFProcessingRang getWakeUpProcessingRang() {
		return WakeUpNIFProcessingRang.IGNORE;
	}

	/**
	 * Resets the controller
	 */
	public void resetController() throws IOException {
		checkMode();
		try {
			zwCtrl.resetController();
		} catch (Exception e) {
			zwNet.removeAllDevices();
			throw new IOException("Communication error: \n"
					+ e.getStackTrace());
		}
	}

	/**
	 * @return the duration configured for the given mode in milliseconds
	 */
	public long getModeDuration(int mode) throws IOException {
		// Only the range is checked here; the mode must also be present in modeDuration.
		if (mode < 1 || mode > 21) {
			throw createIllegalArgumentException("Not supported mode : " + mode);
		}
		return getDuration(mode);
	}

	/**
	 * Sets the maximum time of the specified mode in milliseconds
	 */
	public void setModeDuration(int mode, long duration) throws IOException {

		/** check for secondary CTRL + ADD/REMOVE/REPLACE/SHIFT Mode: IOException */
		if (initialRole.getValue() == 1 
				&& (mode == 1 || mode == 2 || mode == 18 || mode == 19)) {
				throw new IOException("The controller is secondary and it cannot be in add/remove/replace/shift mode.");
		}

		/** check for not permitted modes: IAE */
		if (mode == 0) {
			throw createIllegalArgumentException("Duration cannot be changed for MODE_NORMAL");
		} else if (mode == 21) {
			throw createIllegalArgumentException("Duration cannot be changed for MODE_NETWORK_MAINTENANCE");
		}

		/** check for supported modes: IAE */
		if (mode < 1 || mode > 21) {
			throw new IllegalArgumentException("Not supported mode : " + mode);
		}
		// Zero is accepted; any negative value is rejected.
		if (duration <= -1) {
			throw createIllegalArgumentException("Duration: " + duration + " is not supported for mode: " + mode);
		}
		
		setDuration(mode, duration);
	}

	/**
	 * The mode must appear in an even slot of modeDuration. The scan has no bound, so a mode that
	 * passes the 1..21 check but is absent from the table, such as 5, runs past the end of the
	 * array.
	 */
	private long getDuration(int mode) {
		int i = 0;
		while ((int) modeDuration[i] != mode) {
			i += 2;
		}
		return modeDuration[i + 1];
	}

	/**
	 * Negative durations are ignored here as well as in setModeDuration, so the -1 entries are
	 * never written through this path.
	 */
	private void setDuration(int mode, long duration) {
		if (duration <= -1)
			return;
		int i = 0;
		while ((int) modeDuration[i] != mode) {
			i += 2;
		}
		modeDuration[i + 1] = duration;
	}

	/**
	 * remove the node with the specified nodeId
	 * 
	 * @param nodeId
	 *            nodeId
	 */
	public boolean removeNode(int nodeId, boolean forceRemoveSleepingNode) throws IOException {
		checkMode();
		if (getMode() != 0) {
			throw new IOException(
					"Unable to execute this operation. Temporary the controller is in not in normal mode.");
		}
		return zwCtrl.removeNode(nodeId, forceRemoveSleepingNode);
	}

	/**
	 * Sets Suc Node
	 * 
	 * @param nodeId
	 * @param isSIS
	 * @throws IOException
	 */
	public void setSUCNode(int nodeId, boolean isSIS) throws IOException {
		checkMode();
		if (getMode() != 0) {
			throw new IOException(
					"Unable to execute this operation. Temporary the controller is in not in normal mode.");
		}
		zwCtrl.setSUCNode(nodeId, isSIS);
		// force dco change
		zwNetAccess.deviceClassObjectPropertyChanged("isSUC", new Boolean(zwCtrl
				.isSUC()));
		zwNetAccess.deviceClassObjectPropertyChanged("isSUCSIS", new Boolean(
				zwCtrl.isSUCSIS()));
		zwNetAccess.deviceClassObjectPropertyChanged("sucNodeId", new Integer(
				zwCtrl.getSUCNode()));
		zwNetAccess.deviceClassObjectPropertyChanged("isRealPrimary", new Boolean(
				zwCtrl.isRealPrimary()));
		zwNetAccess.deviceClassObjectPropertyChanged("isSUCPresent", new Boolean(
				zwCtrl.isSUCPresent()));
		zwNetAccess.deviceClassObjectPropertyChanged("isSecondary", new Boolean(
				zwCtrl.isSecondary()));
	}

	/**
	 * 
	 * @param nodeId
	 * @param removeBadRoutesOpt
	 * @param removeNonrepsOpt
	 * @param speedVal
	 * @return return a list of integers
	 */
	public List<Integer> getRoutingInfo(int nodeId, boolean removeBadRoutesOpt, 
			boolean removeNonrepsOpt, int speedVal) throws IOException {
		checkMode();
		byte[] neighboursMask = null;
		// A failed read is only logged, so the mask stays null and parseRoutingInfo receives null.
		try {
			neighboursMask = zwCtrl.getRoutingInfo(nodeId, removeBadRoutesOpt, 
					removeNonrepsOpt, speedVal);
		} catch (IOException e) {
			if (logger.enabled) {
				logger.trace_debug(e, " ");
			}
		}
		List<Integer> result = Util.intArrayToListOfIntegers(parseRoutingInfo(neighboursMask));
		return Collections.unmodifiableList(result);
	}

	/**
	 * Parse a dump of a bit mask and build a list of integers from the bit
	 * position in the mask
	 * 
	 * @param bitMask
	 *            - the bit mask to be converted
	 * @return the created list of integers
	 */
	private int[] parseRoutingInfo(byte[] bitMask) {
		if (bitMask == null) {
			return null;
		}

		int[] tmp = new int[bitMask.length * 8];
		int res[];
		int indx = 0;

		int currBit;
		for (int i = 0; i < bitMask.length; i++) {
			for (byte j = 0; j < 8; j++) {
				// The bit is set exactly when OR-ing it in leaves the byte unchanged. Sign
				// extension of the byte does not affect bits 0..7.
				int tempByte = bitMask[i] | (1 << j);
				currBit = (bitMask[i] == tempByte) ? 1 : 0;
				if (currBit == 1) {
					tmp[indx++] = i * 8 + j + 1;
				}
			}
		}

		// Trims the worst-case buffer of length*8 entries down to the ids actually found.
		res = new int[indx];
		System.arraycopy(tmp, 0, res, 0, indx);
		return res;
	}

	/**
	 * Gets/sets the high power option in the current mode
	 * 
	 */
	public boolean getHighPower() {
		return highPower;
	}

	/**
	 * Gets/sets the network-wide option in the current mode
	 * 
	 */
	public boolean getNetworkWide() {
		return networkWide;
	}

	/**
	 * Each change is published immediately. The new value applies to modes started afterwards,
	 * because the Runnables read the field when they run.
	 */
	public void setHighPower(boolean aHighPower) {
		highPower = aHighPower;
		zwNetAccess.deviceClassObjectPropertyChanged("highPower", new Boolean(
				highPower));
	}

	public void setNetworkWide(boolean aNetworkWide) {
		networkWide = aNetworkWide;
		zwNetAccess.deviceClassObjectPropertyChanged("networkWide", new Boolean(
				networkWide));
	}

	/**
	 * The finally block switches learn mode off whether the timed learn call returns or throws.
	 * Value 2 is used when network wide is on, 1 otherwise.
	 */
	private void learnMode(int seconds) throws IOException {
		try {
			zwCtrl.setLearnMode(networkWide ? 2 : 1,
					seconds);
		} finally {
			zwCtrl.setLearnMode(0, 0);
		}
	}

	/**
	 * Sends the node information frame of the controller
	 * 
	 * @throws IOException
	 */
	public void sendNodeInfoFrame() throws IOException {
		checkMode();
		if (getMode() != 0) {
			throw new IOException(
					"Unable to execute this operation. Temporary the controller is in not in normal mode.");
		}
		zwCtrl.sendNodeInfoFrame();
	}

	/**
	 * 
	 * @param nodeId
	 * @throws IOException
	 */
	public void sendNOP(int nodeId) throws IOException {
		checkMode();
		if (getMode() != 0) {
			throw new IOException(
					"Unable to execute this operation. Temporary the controller is in not in normal mode.");
		}

		// The frame is posted only to a node the controller knows; an unknown id raises
		// IOException.
		ZWaveDevice dev = zwCtrl.getDevice(nodeId);
		if (dev != null) {
			ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(dev,
					0, 0,
					37, null);
			zwCtrl.post(msg);
		} else {
			throw new IOException("There is no node with id= " + nodeId);
		}
	}

	/**
	 * true - the process of processing an event of a control device has begun,
	 * false - the process of processing an event has ended
	 * 
	 * @param yesNo
	 *            yesNo
	 */
	public void setControlEventInProgress(boolean yesNo) {
		synchronized (controllEventModeSync) {
			processingControlEvent = yesNo;
			if (logger.enabled) {
				logger.trace_debug("After controllEventModeSync processingControlEvent = %b", processingControlEvent);
			}
			if (yesNo == true) {
				if (logger.enabled) {
					logger.trace_debug("sending DCO event for mode with value MODE_PROCESSING_CONTROLL_EVENT");
				}
				zwNetAccess.deviceClassObjectPropertyChanged(
						"mode",
						new Byte((byte) 22));
			} else {
				if (logger.enabled) {
					logger.trace_debug("sending DCO event for mode with value current driver state");
				}
				zwNetAccess.deviceClassObjectPropertyChanged(
						"mode",
						new Byte((byte) zwCtrl.getControllerState()));
			}

		}
	}

	/**
	 * Shares the lock with setControlEventInProgress, so a caller sees either the old or the new
	 * flag, never a half-updated state.
	 */
	private void checkMode() throws IOException {
		synchronized (controllEventModeSync) {
			if (processingControlEvent == true) {
				throw new IOException(
						"The adapter is currently processing a control event all operations are disabled.");
			}
		}
	}

	public boolean isRealPrimary() {
		boolean isRealPrimary = zwNetAccess.getController().isRealPrimary();
		if (logger.enabled) {
			logger.trace_debug("isRealPrimary: %b", isRealPrimary);
		}
		return isRealPrimary;

	}

	public boolean isSecondary() {
		boolean isSecondary = zwNetAccess.getController().isSecondary();
		if (logger.enabled) {
			logger.trace_debug("isSecondary: %b", isSecondary);
		}
		return isSecondary;
	}

	public boolean isSUCPresent() {
		boolean isSUCPresent = zwNetAccess.getController().isSUCPresent();
		if (logger.enabled) {
			logger.trace_debug("isSUCPresent: %b", isSUCPresent);
		}
		return isSUCPresent;
	}

	public boolean isOnOtherNetwork() {
		boolean isOnOtherNetwork = zwNetAccess.getController().isOnOtherNetwork();
		if (logger.enabled) {
			logger.trace_debug("isOnOtherNetwork: %b", isOnOtherNetwork);
		}
		return isOnOtherNetwork;
	}

	public Role getRole() {
		int role = zwNetAccess.getController().getRole();
		if (logger.enabled) {
			logger.trace_debug("role: %d", role);
		}
		return ctrlRoleToEnum(role);
	}

	/** Map Zwave role int to role as enum */
	private Role ctrlRoleToEnum(int role) {
		Role r;
		switch (role) {
		case 0:
			r = Role.PRIMARY;
			break;
		case 1:
			r = Role.SECONDARY;
			break;
		case 2:
			r = Role.INCLUSION;
			break;
		case 3:
			r = Role.SUC;
			break;
		case 4:
			r = Role.SIS;
			break;
		default:
			r = Role.UNKNOWN;
			break;

		}
		return r;
	}

	/** Convert int center frequency to CenterFrequency enum */
	private CenterFrequency frequencyToEnum(int frequency) {
		CenterFrequency r;
		switch (frequency) {
		case 16777214:
			r = CenterFrequency.RF_NOT_WORKING;
			break;
		case 867550: 
			r = CenterFrequency.EUROPE;
			break;
		case 912250:
			r = CenterFrequency.AMERICA;
			break;
		case 923000:
			r = CenterFrequency.ASIA;
			break;
		case 0:
			r = CenterFrequency.DIRECT_CONNECTION;
			break;
		default: 
			r = CenterFrequency.UNKNOWN;
			break;
		}
		return r;
	}

	/** Convert int bandwidth to Bandwidth enum */
	private Bandwidth bandwidthToEnum(int bandwidth) {
		Bandwidth r;
		switch (bandwidth) {
		case 5:
			r = Bandwidth.EUROPE;
			break;
		case 8:
			r = Bandwidth.AMERICA;
			break;
		case 7:
			r = Bandwidth.ASIA;
			break;
		default: 
			r = Bandwidth.UNKNOWN;
			break;
		}
		return r;
	}
}
