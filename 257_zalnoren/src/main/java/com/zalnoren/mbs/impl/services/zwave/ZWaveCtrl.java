/*
 * Drives one Z-Wave controller on a serial port. doInit queries the controller through
 * ZWaveSerialAPI, then an initialization thread and a queue thread take over and keep devices, a
 * node table indexed by node id. Outgoing ZWaveMessage objects become serial frames, and incoming
 * frames are routed by control command to handlers for add, remove, replace, learn, reset and
 * application commands. Each such operation blocks on its own lock while a frame handler on
 * another thread updates the matching state field and notifies it; ctrlState gates which
 * application frames are accepted. Clients use the inner ZWaveControllerImpl, which mostly takes
 * generalLock first.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistry;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.CRC16EncapInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.FirmwareUpdateMetadataInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelAssociationInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.SecurityInfo;
import com.zalnoren.mbs.impl.services.zwave.serialapi.CapabilitiesCommandData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.InitData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.MemoryIdData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.NodeInfoData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.NodeProtocolInfoData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.RemoveFailedNodeData;
import com.zalnoren.mbs.impl.services.zwave.serialapi.ZWaveVersionData;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandler;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlerResult;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlersProvider;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.Association;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.DefaultMessageEncapsulator;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.MessageEncapsulator;
import com.zalnoren.mbs.services.zwave.ControllerNoACKIOException;
import com.zalnoren.mbs.services.zwave.MessageBackSink;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.ResponseListener;
import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevUtils;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAssociation;
import com.zalnoren.mbs.services.zwave.commandclasses.CCFirmwareUpdateMD;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannelAssociation;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurationProvider;
import com.zalnoren.mbs.services.zwave.provisioning.ProvisioningEntry;
import com.zalnoren.mbs.services.zwave.util.Threads;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The class is also its own ZWaveMessageStatistics. The constructor points msgStatistics at this
 * instance unless the net load event property is set, so the messageSent, messageReceived and
 * messageFailed counters at the end of the class are fed by every send and receive path.
 */
@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {

	/**
	 * Message sink handed to other components through backSink. Frames with command class 152 and
	 * command 64 are the ones handleIncommingSecureMessage answers as nonce requests, so they go
	 * there. Every other message is fired as event 17 together with its source channel. A null
	 * message is ignored.
	 */
	private class BackSinkImpl implements MessageBackSink {

		public void processMessage(ZWaveMessage msg) {
			if (msg != null) {
				// security command class, message encapsulation
				if ((msg.getCmdClass() == 152) && (msg.getCmdId() == 64)) {
					handleIncommingSecureMessage(msg);
				} else {
					sender.fireEvent(17, ZWaveCtrl.this, msg, msg.getSourceChannel(), false);
				}
			}
		}
	}

	final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);

	/**
	 * Expected byte count of the node bitmap in the init data: 29 bytes of 8 bits cover node ids 1
	 * to 232. processInitData skips the whole bitmap when frame[2] holds any other value.
	 */
	private final static int DEVICE_BITMASK_LENGHT = 29;

	/**
	 * Seconds counted down by the initialization loop between two network passes. The loop sleeps
	 * one second per count, so a pass runs about every two minutes unless forceNetworkUpdate sets
	 * the countdown to zero.
	 */
	public static final int UPDATE_NETWORK_INTERVAL = 120;

	/**
	 * Same value as the literal 255 that createBroadcastFrameFromMessage writes as the target node
	 * and that _sendNIF passes as its destination.
	 */
	public static final int NODE_BROADCAST = 0xff;

	/**
	 * The four afterState codes passed to doInit. specialPreInit only acts on 0 and 1, doInit
	 * cancels add and remove modes for every code other than 0, and the constructor uses 3.
	 */
	public static final int STATE_AFTER_LEARN_MODE = 0;

	public static final int STATE_AFTER_RESET = 1;

	public static final int STATE_AFTER_CTRL_SHIFT = 2;

	public static final int STATE_AFTER_REBOOT_ON_INIT = 3;

	/**
	 * Home id that makes doInit reset the controller and start again. The constructor may replace
	 * it from a property, and because the field is static the new value applies to every instance
	 * in the process.
	 */
	private static int INVALID_HOME_ID = -1;

	private final String comPort;

	private final String controllerId;

	/**
	 * Z-Wave Plus values copied from cfgZwPlusInfo in the constructor and sent back by
	 * handleZWavePlusInfo. Without that info the version stays -1 and the other fields stay 0.
	 */
	int cfgZwPlusVersion = -1;

	int cfgZwPlusRoleType = 0;

	int cfgZwPlusNodeType = 0;

	int cfgZwPlusInstallerIconType = 0;

	int cfgZwPlusUserIconType = 0;

	/**
	 * Serial transport built in the constructor from the port name and properties. Every frame
	 * write, the COM port recycling in processInitData and the close in stop go through it.
	 */
	ZWave301Serial serial;

	/**
	 * Statistics sink, either this instance or null. Every send and receive path checks for null
	 * first, so disabling the net load event also turns off the message counters.
	 */
	ZWaveMessageStatistics msgStatistics;

	public int zwaveSerialApiVersion;

	private boolean isTimerSupported;

	/**
	 * isPrimary and isTimerSupported come from the init data read in doInit. isInclusion,
	 * isSecondary, isRealPrimary and isSISPresent are recomputed from the capability mask each
	 * time getControllerCapabilities runs.
	 */
	private boolean isPrimary;

	private boolean isInclusion;

	private boolean isSecondary;

	private boolean isRealPrimary;

	private boolean isSISPresent;

	/**
	 * Capability bit 0x02. While it is set, doInit leaves the App NIF choice to
	 * secondStageStartUp, which picks the secured NIF only if secure inclusion ended with status
	 * 0. _setLearnMode also skips its explore inclusion retries.
	 */
	public boolean onOtherNetwork;

	private int role;

	private int chipVersion;

	private int radioFrequency;

	private int radioFrequencyBandwidth;

	/**
	 * Library type from the version data. The value 7 makes the three frame builders use the
	 * alternative commands 169, 0xAB and 0xA9 and add this controller's node id as the first
	 * payload byte; for singlecast it also appends four zero bytes.
	 */
	public byte zWaveLibraryType;

	/**
	 * Non-null while a firmware update is being prepared or running. firmwareUpdate then refuses a
	 * second update, handleApplicationCommandHandler routes command class 122 to it, and node
	 * information from that node skips the NIF event and wake handling.
	 */
	private ZWaveCtrlFirmwareUpdateMDHandler fwUpdateHandler;

	/**
	 * Error raised by a firmware handler. _firmwareUpdate rethrows it wrapped in an IOException
	 * when it was called without a listener, and clears it.
	 */
	private Exception fwUpdateException;

	public String controllerVersionString;

	/**
	 * Home id of the network. doInit overwrites it from memoryGetId, after keeping the old value
	 * so specialPreInit can detect a network change.
	 */
	int homeId;

	public int myNodeId;

	/**
	 * Node table where the node id is also the slot index. The bitmap parser fills it starting at
	 * node 1, and most structural updates take the devices monitor. getDeviceById and
	 * getDeviceImplById treat slot 0 and out-of-range ids as unknown.
	 */
	final ZWaveDev[] devices = new ZWaveDev[232];

	/**
	 * One bit per node id telling whether the auto route transmit option is on. The constructor
	 * sets every bit unless the property says false. Afterwards only _enableAutoRoute and
	 * setTxOptionAutoRoute change bits, and only when that property was left unset.
	 */
	final BitSet autoRouteTxOptionsDevicesFlags = new BitSet(232);

	/**
	 * SUC/SIS node id as read from the controller; 0 means none. A value above 0 lets a
	 * non-primary controller enter add and remove modes. With no paired devices and no SUC, the
	 * initialization thread makes this controller the SIS.
	 */
	int SUCNodeId = 0x00;

	private boolean isSUCSIS = false;

	private boolean isSUC = false;

	/**
	 * Receives reinitController and forceStop calls and supplies the configuration properties read
	 * throughout the class.
	 */
	public ZWaveCtrlListener listener;

	/**
	 * Facade returned to clients. getWrappedZWaveController wraps this same object once and caches
	 * the wrapper.
	 */
	ZWaveController zWaveController = new ZWaveControllerImpl();

	/**
	 * Loop flag of the initialization loop and the queue thread. _setLearnMode and stop clear it,
	 * which ends both loops. doInit starts new threads only while it is false; otherwise it just
	 * forces a network update.
	 */
	private volatile boolean active = false;

	/**
	 * Event sender given to the constructor. Its delay and go calls are paired throughout this
	 * class, usually with go in a finally block, around batches of events.
	 */
	final EventsSender sender;

	ZWaveDeviceConfiguratorImpl devConfigurator;

	ZWaveDeviceConfigurationProvider devConfigProvider;

	/**
	 * Set by several handlers to ask for a fresh read of the node list. The initialization loop
	 * zeroes its countdown when it sees the flag and clears the flag at the end of each pass.
	 */
	public boolean forceNetworkUpdate = false;

	/**
	 * Clock used by the wake-up bookkeeping, the learn mode deadline, the neighbor update deadline
	 * and message spacing. Initialization retries use Util.waitFor and Thread.sleep instead.
	 */
	public TimeSource timeSource;

	/**
	 * Serializes controller operations. ZWaveControllerImpl, the reinit runnables, exclusiveExec
	 * and the replace thread all synchronize on it. _resetController takes it before devices and
	 * resetLock, and callers that need several of these locks should keep that order.
	 */
	final Object generalLock = new Object();

	private static final int FUNC_START_LEARN_MODE = 0x05;

	private static final int FUNC_STOP_LEARN_MODE = 0x06;

	private static final int DEFAULT_CLEANUP_ALL_DELAYED_MESSAGES_INTERVAL = 300;

	/**
	 * 20 * 60 * 1000 = 1,200,000 ms, the same twenty minutes _firmwareUpdate waits on
	 * _fwUpdateLock when it has no listener.
	 */
	private static final long FW_UPDATE_TIMEOUT_MS = 20 * 60 * 1000L;

	/**
	 * Set from learn mode callbacks in handleLearnMode: 1 when learning starts, 6 when it
	 * completes, and 7 for the outcome that also triggers a reinit. processInitData turns 6 back
	 * into 0 after the next node list pass, so the completed state is short-lived.
	 */
	private volatile int learnModeState = 0;

	private final Object learnLock = new Object();

	/**
	 * 1 while zwaveSetDefault is pending. handleLocally sets it back to 0 when the set default
	 * frame arrives, and _resetController fails if it is still 1 after its waits.
	 */
	private volatile int resetState = 0;

	private final Object resetLock = new Object();

	public String pid;

	Long serviceId;

	/**
	 * Current mode, as the log messages and checkControllerState show: 0 normal, 1 add, 2 remove,
	 * 18 replace, 20 learn, 40 network maintenance. handleLocally drops application frames in
	 * modes 2 and 18.
	 */
	volatile int ctrlState = STATE_AFTER_LEARN_MODE;

	final Object replaceLock = new Object();

	/**
	 * 4 is the idle value: _replaceFailedNode requires it before starting and
	 * _cancelRemoveReplaceNode waits for it. handleReplaceFailedNode sets 3, 4 or 5.
	 */
	private volatile int replacingState = 4;

	/**
	 * Set while _replaceFailedNode runs. Both replaceFailedNode and _replaceFailedNode refuse new
	 * requests while it is true.
	 */
	boolean replacingStillProcessingLastReplacedDevice = false;

	private final Object removeLock = new Object();

	/**
	 * 6 is the idle value that _allowRemoveNode requires and _cancelRemoveReplaceNode waits for;
	 * handleRemoveNode sets 3 while a node is being removed.
	 */
	private volatile int removingState = 6;

	final Object addingLock = new Object();

	/**
	 * 6 is the idle value; handleAddNode sets 3 while a node is being added and 6 again when it is
	 * done or failed.
	 */
	volatile int addingState = 6;

	boolean addingStillProcessingLastAddedDevice = false;

	/**
	 * Countdown in calls of cleanupAllDelayedMessages. At 0, delayed messages of every device are
	 * cleaned and the countdown starts again from 300.
	 */
	private int cleanupAllDelayedMessagesInterval = DEFAULT_CLEANUP_ALL_DELAYED_MESSAGES_INTERVAL;

	/**
	 * Target node id of the previous send. Together with lastMessageTime it lets
	 * waitIfDifferentDevice space out messages to different nodes. Node 0 stands for a message
	 * without a single target.
	 */
	private int oldTarget;

	private long lastMessageTime;

	/**
	 * Pause in ms before a message to a node other than the previous target, read from a property.
	 * The default 0 switches the spacing off.
	 */
	private long WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES = 0;

	/**
	 * Decides after each _sendWithResponse attempt whether to send once more. It is built with the
	 * maxWaitOnAppBusy property, default 10000.
	 */
	private final ZWaveCtrlAppStatusHandler appBusyHandler;

	/**
	 * TRUE, FALSE or null from the txOptionAutoRoute property. Only null lets per-node auto route
	 * bits change; TRUE and FALSE freeze them as the constructor set them.
	 */
	private final Boolean TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED;

	/**
	 * Secure inclusion result of this controller. doInit sets 2 on its own network, 3 means a
	 * scheme exchange is running, 0 means success, negative values mark failures, and 4 follows a
	 * reset. A negative value makes handleIncommingSecureMessage drop frames unless the last
	 * command is 7.
	 */
	private volatile int secureInclusionStatus = 4;

	/**
	 * Last security step seen during this controller's own inclusion, such as 4 for scheme get, 5
	 * after the scheme report, 6 for key set and 7 after key verify. A reset or a failure puts it
	 * back to 0.
	 */
	public volatile int secureInclusionLastCommand = 0;

	/**
	 * Set when learn mode completes and cleared in doInit. While it is set, application command
	 * frames wait in handleApplicationCommandHandler until the controller has been read again.
	 */
	private volatile boolean holdIncommingMessages;

	private Thread queueThread;

	private ZWaveController wrappedZWaveController;

	/**
	 * Targets of the message being sent. It is set only for the duration of a send and reset to
	 * null in finally blocks.
	 */
	ZWaveDevice[] contextTargets;

	/**
	 * One-slot array reused by getContextTargets for every singlecast message.
	 */
	private ZWaveDevice[] singleTarget = new ZWaveDevice[1];

	/**
	 * Set when a decrypted supported get has been answered. secondStageStartUp polls it after the
	 * inclusion timer is cleared, then resets it.
	 */
	private boolean ownSecureInclusionSupportedGetInvoked = false;

	public int getSecureInclusionStatus() {
		return secureInclusionStatus;
	}

	/**
	 * Logs each change with a stack trace, so the caller that moved the status can be found in the
	 * log.
	 */
	public void setSecureInclusionStatus(int secureInclusionStatus) {
		if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 326, 121, new Exception(), "set to %d ", new Object[] { Integer.valueOf(secureInclusionStatus) });
		this.secureInclusionStatus = secureInclusionStatus;
	}

	/**
	 * Written by wunmiSent and clearWunmiSent, and read by checkIfWUNMITooSoon to keep messages
	 * away from a node shortly after it was sent to sleep.
	 */
	private Map lastNMI = Collections.synchronizedMap(new HashMap()); // key - node ID; value - Time

	/**
	 * Node id mapped to the time of the last broadcast wake-up seen from it, compared against
	 * 60000 ms by checkLastBroadcastWakeUp.
	 */
	private Map lastBroadcastWakeUp = Collections.synchronizedMap(new HashMap());

	/**
	 * Node id mapped to the time of the last wake-up seen from it, compared against 5000 ms by
	 * checkLastWakeUpTooSoon.
	 */
	private Map lastWakeUp = Collections.synchronizedMap(new HashMap());

	public CCInfoProviderRegistry cipRegistry;

	public MessageBackSink backSink = new BackSinkImpl();

	/**
	 * Per-thread send context stored through setSendContext; only the thread that set it sees it.
	 */
	ThreadLocal<Object> contextThreadLocal = new ThreadLocal();

	/**
	 * Runnables accepted by addManagedRunnable. Each removes itself when it finishes, and stop
	 * cancels every entry and waits for the list to empty.
	 */
	private final List<ManagedRunnable> managedRunnables = new LinkedList();

	/**
	 * Set once by stop. From then on addManagedRunnable refuses new runnables, so reinit and
	 * initialization threads no longer start.
	 */
	private boolean stopped = false;

	/**
	 * Throws NoACKIOException when the node was sent to sleep less than 60000 ms ago. Example:
	 * wunmiSent at time 100000 and a check at 130000 give a delta of 30000, so the message is
	 * refused; at 160001 it passes. Without a record there is no limit. The async post paths catch
	 * this exception and queue the message as delayed.
	 */
	public void checkIfWUNMITooSoon(int nodeID) throws IOException {
		if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 333, 51, "Check status of node: %d ", new Object[] { Integer.valueOf(nodeID) });
		long now = timeSource.getTime();

		Long l = (Long) lastNMI.get(Util.intValueOf(nodeID));

		if (l != null) {
			long then = l;
			long delta = now - then;
			if (logger.enabled)
				logger.trace_debug_new("ZWaveCtrl.java", 339, 51, new Exception(), "DELTA: %d ", new Object[] { Long.valueOf(delta) });

			if (delta < 60000L) {
				throw new NoACKIOException("We've sent the device to sleep too soon. This message will not be sent to the network");
			}
		} else if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 344, 51, "NO LAST VALUE", new Object[0]);
	}

	/**
	 * Records the current time as the moment this node was sent to sleep; checkIfWUNMITooSoon
	 * measures from this value.
	 */
	public void wunmiSent(int nodeID) {
		if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 351, 127, "Setting last WUNMI for Node: %d to %d", new Object[] { Integer.valueOf(nodeID), Long.valueOf(timeSource.getTime()) });
		lastNMI.put(Util.intValueOf(nodeID), new Long(timeSource.getTime()));
	}

	/**
	 * Forgets the sleep record, except when it was made less than 1000 ms ago, in which case the
	 * removed value is put back. Example: a record made at 5000 and cleared at 5600 stays; cleared
	 * at 6200 it is dropped.
	 */
	public void clearWunmiSent(int nodeID) {
		if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 359, 58, "Clear last WUNMI for Node: %d ", new Object[] { Integer.valueOf(nodeID) });
		Integer iNodeId = Util.intValueOf(nodeID);
		Long then = (Long) lastNMI.remove(iNodeId);
		if (then != null) {
			long now = timeSource.getTime();
			if (now - then.longValue() < 1000L) {
				lastNMI.put(iNodeId, then);
			}
		}
	}

	public void setLastBroadcastWakeUp(int nodeID) {
		if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 374, 118, "Setting last broadcast wake up for Node: %d  to  %d ", new Object[] { Integer.valueOf(nodeID), Long.valueOf(timeSource.getTime()) });
		lastBroadcastWakeUp.put(Util.intValueOf(nodeID), new Long(timeSource.getTime()));
	}

	public void clearLastBroadcastWakeUp(int nodeID) {
		if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 382, 56, "Clear last broadcast wake up for Node: %d ", new Object[] { Integer.valueOf(nodeID) });
		lastBroadcastWakeUp.remove(Util.intValueOf(nodeID));
	}

	/**
	 * Records a wake-up from the message's source. A broadcast wake-up also stamps
	 * lastBroadcastWakeUp and a singlecast one clears it; in both cases lastWakeUp gets the
	 * current time.
	 */
	public void setLastWakeUp(ZWaveMessage msg) {
		int nodeID = msg.getSourceNodeId();
		// looks up the source node; the result is not used
		getDeviceImplById(nodeID);
		if (msg.isBroadcast())
			setLastBroadcastWakeUp(nodeID);
		else
			clearLastBroadcastWakeUp(nodeID);

		setLastWakeUp(nodeID);
	}

	private void setLastWakeUp(int nodeID) {
		lastWakeUp.put(Util.intValueOf(nodeID), new Long(timeSource.getTime()));
	}

	public void clearLastWakeUp(int nodeID) {
		lastWakeUp.remove(Util.intValueOf(nodeID));
	}

	/**
	 * Returns true when no wake-up is recorded or the last one is more than 5000 ms old, and false
	 * otherwise. Example: recorded at 10000 and checked at 14000 gives false; checked at 15001 it
	 * gives true.
	 */
	public boolean checkLastWakeUpTooSoon(int nodeID) {

		long now = timeSource.getTime();

		boolean result = true;

		Long l = (Long) lastWakeUp.get(Util.intValueOf(nodeID));
		if (l != null) {
			long then = l;
			long delta = now - then;
			if (logger.enabled)
				logger.trace_debug_new("ZWaveCtrl.java", 424, 53, "DELTA:  %d ", new Object[] { Long.valueOf(delta) });

			result = delta > 5000L;
		} else if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 427, 53, "NO LAST VALUE", new Object[0]);

		return result;
	}

	/**
	 * Returns true when no broadcast wake-up is recorded or it is more than 60000 ms old. A
	 * broadcast wake-up within the last minute gives false.
	 */
	public boolean checkLastBroadcastWakeUp(int nodeID) {

		long now = timeSource.getTime();

		boolean result = true;

		Long l = (Long) lastBroadcastWakeUp.get(Util.intValueOf(nodeID));
		if (l != null) {
			long then = l;
			long delta = now - then;
			if (logger.enabled)
				logger.trace_debug_new("ZWaveCtrl.java", 441, 52, "DELTA: %d ", new Object[] { Long.valueOf(delta) });

			result = delta > 60000L;
		} else if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 444, 52, "NO LAST VALUE", new Object[0]);
		return result;
	}

	/**
	 * Reinitialization after a controller shift, started by finishAddNode and _allowAddNode. Under
	 * generalLock it first lets the listener reinit, then tries doInit(STATE_AFTER_CTRL_SHIFT) up
	 * to four times, passing 1000, 2000, 3000 and 4000 ms to Util.waitFor after each failure. If
	 * every attempt fails, the listener is asked to force a stop.
	 */
	private class ReinitRunnable extends ManagedRunnable {

		public void execute() {
			// The cancel flag is checked before and again after taking generalLock, because
			// another operation can hold the lock for a long time and stop may cancel this
			// runnable meanwhile.
			if (cancelled) {
				logger.trace_error_new("ZWaveCtrl.java", 455, 135, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave ReinitRunnable Thread is stopped!", new Object[0]);
				return;
			}
			synchronized (generalLock) {

				if (!cancelled) {
					listener.reinitController(ZWaveCtrl.this);

					Exception last = null;
					for (int i = 1; i < 5; ++i) {
						if (cancelled) {
							logger.trace_error_new("ZWaveCtrl.java", 465, 135, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave ReinitRunnable Thread is stopped!", new Object[0]);
							break;
						}
						if (logger.enabled)
							logger.trace_debug_new("ZWaveCtrl.java", 468, 135, "re-initialization attempt  %d", new Object[] { Integer.valueOf(i) });
						try {
							// delay comes before each attempt and go sits in the finally, so every
							// attempt releases the sender even when doInit throws.
							sender.delay();
							doInit(STATE_AFTER_CTRL_SHIFT);
							last = null;
							if (logger.enabled)
								logger.trace_debug_new("ZWaveCtrl.java", 475, 135, "doInit successful.", new Object[0]);
						} catch (IOException ioe) {
							if (logger.enabled)
								logger.trace_debug_new("ZWaveCtrl.java", 477, 135, ioe, "unable to complete re-initialization!", new Object[0]);
							last = ioe;
							// Only a failed attempt waits. Success leaves last as null, and the
							// check below then ends the loop.
							Util.waitFor(i * 1000, 1000L);
						} finally {
							sender.go();
						} // try-catch.
						if (last == null) {
							break;
						}
					} // for
					// last is non-null here when the final attempt failed, or when a cancel broke
					// the loop after a failure.
					if (last != null) {
						listener.forceStop(ZWaveCtrl.this);
					}

				} else {
					logger.trace_error_new("ZWaveCtrl.java", 495, 135, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave ReinitRunnable Thread is stopped!", new Object[0]);
				}
			} // synchronized.
		}

	}

	/**
	 * Same retry scheme as ReinitRunnable, but with doInit(STATE_AFTER_LEARN_MODE); started by
	 * _setLearnMode after learn mode ends. It does not call reinitController itself, because
	 * specialPreInit does that for this afterState.
	 */
	private class LearnModeReinitRunnable extends ManagedRunnable {

		public void execute() {
			if (cancelled) {
				logger.trace_error_new("ZWaveCtrl.java", 507, 131, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave LearnModeReinitRunnable Thread is stopped!", new Object[0]);
				return;
			}
			synchronized (generalLock) {

				Exception last = null;
				for (int i = 1; i < 5; ++i) {
					if (cancelled) {
						logger.trace_error_new("ZWaveCtrl.java", 515, 131, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave LearnModeReinitRunnable Thread is stopped!", new Object[0]);
						break;
					}
					if (logger.enabled)
						logger.trace_debug_new("ZWaveCtrl.java", 518, 131, "re-initialization attempt %d ", new Object[] { Integer.valueOf(i) });
					try {
						sender.delay();
						doInit(STATE_AFTER_LEARN_MODE);
						last = null;
						if (logger.enabled)
							logger.trace_debug_new("ZWaveCtrl.java", 525, 131, "doInit successful.", new Object[0]);
					} catch (IOException ioe) {
						if (logger.enabled)
							logger.trace_debug_new("ZWaveCtrl.java", 527, 131, ioe, "unable to complete re-initialization!", new Object[0]);
						last = ioe;
						Util.waitFor(i * 1000, 1000L);
					} finally {
						sender.go();
					} // try-catch.
					if (last == null) {
						break;
					}
				} // for
				if (last != null) {
					listener.forceStop(ZWaveCtrl.this);
				}

			} // synchronized.
		}

	}

	/**
	 * Same retry scheme with doInit(STATE_AFTER_RESET), started by _resetController when doReinit
	 * is true. specialPreInit makes the reinitController call for this afterState.
	 */
	private class ResetReinitRunnable extends ManagedRunnable {

		public void execute() {
			if (cancelled) {
				logger.trace_error_new("ZWaveCtrl.java", 554, 137, new Exception("dump"), "Devices reinitialization in the Z-Wave network will be stopped - the Z-Wave ResetReinitRunnable Thread is stopped!", new Object[0]);
				return;
			}
			synchronized (generalLock) {

				Exception last = null;
				for (int i = 1; i < 5; ++i) {
					if (cancelled) {
						logger.trace_error_new("ZWaveCtrl.java", 562, 137, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave ResetReinitRunnable Thread is stopped!", new Object[0]);
						break;
					}
					if (logger.enabled)
						logger.trace_debug_new("ZWaveCtrl.java", 565, 137, "re-initialization attempt %d ", new Object[] { Integer.valueOf(i) });
					try {
						sender.delay();
						doInit(STATE_AFTER_RESET);
						last = null;
						if (logger.enabled)
							logger.trace_debug_new("ZWaveCtrl.java", 570, 137, "doInit successful.", new Object[0]);
					} catch (IOException ioe) {
						if (logger.enabled)
							logger.trace_debug_new("ZWaveCtrl.java", 572, 137, ioe, "unable to complete re-initialization!", new Object[0]);
						last = ioe;
						Util.waitFor(i * 1000, 1000L);
					} finally {
						sender.go();
					} // try-catch.
					if (last == null) {
						break;
					}
				} // for
				if (last != null) {
					listener.forceStop(ZWaveCtrl.this);
				}

			} // synchronized.
		}

	}

	/**
	 * Held by requestNodeNeighborUpdate for its whole wait and by handleRequestNodeNeighborUpdate
	 * while it records a callback. The wait releases the lock, so the callback can get in.
	 */
	private final Object requestNodeNeighborUpdateLock = new Object();

	/**
	 * -1 until a callback arrives, then 33, 34 or 35 as recorded by
	 * handleRequestNodeNeighborUpdate.
	 */
	private int requestNodeNeighborUpdateStatus = -1;

	/**
	 * Replaced by a new instance on every doInit pass.
	 */
	public ZWaveSerialAPI serialAPI;

	/**
	 * Node bitmap read in doInit. The initialization thread processes it once and sets it back to
	 * null, and a null value makes processInitData fetch a fresh copy from the controller.
	 */
	private InitData initData;

	/**
	 * Handlers per command class, rebuilt on each doInit pass with config.
	 * processAppcliationCommandMessages_NEW and _resetController look them up.
	 */
	public ApplicationCommandHandlersProvider handlers;

	private final Map config;

	/**
	 * Serializes application command handling. handleLocally takes it around
	 * handleApplicationCommandHandler, which also waits on it while holdIncommingMessages is set.
	 */
	private final Object handleApplicationCommandHandlerLock = new Object();

	/**
	 * NIF without secure classes. It is built from the configured NIF plus the mandatory classes
	 * and the configured secure classes, all listed as plain classes.
	 */
	private final ZWaveCtrlAppNIF appNIFNonSecured;

	/**
	 * NIF with the mandatory classes moved from the plain list into the secure list.
	 */
	private final ZWaveCtrlAppNIF appNIFSecured;

	/**
	 * NIF currently advertised. _setApplicationNodeInfo(ZWaveCtrlAppNIF) switches it, and the
	 * six-argument variant takes its defaults from it.
	 */
	private ZWaveCtrlAppNIF appNIFCurrent;

	public ZWaveCtrlAppNIF _getCtrlAppNIF() {
		return appNIFCurrent;
	}

	/**
	 * 16-byte network key, stored through DataSource whenever it is generated or received, and
	 * again in stop. It is null when storing a new key failed; getNetworkKey then tries again.
	 */
	public byte[] networkKey;

	/**
	 * Created last in the constructor. secondStageStartUp releases it by setting canContinue once
	 * startup is done.
	 */
	public final NetworkMaintainer netMaintainer;
/** data file for this controller. */
	private final File dataFile;
	/**
	 * Timer running while this controller is being securely included. _setLearnMode creates it
	 * with 10000, the security handler renews it on each accepted step, and it is null when no
	 * inclusion is pending.
	 */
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
		
		// Read in milliseconds; only waitIfDifferentDevice uses it.
		WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES = this.listener.getPropertyAsInt("mbs.zwave.driver.waitBetweenMessagesForDifferentDevices", 0);

		this.appBusyHandler = new ZWaveCtrlAppStatusHandler(listener.getPropertyAsInt("mbs.zwave.driver.maxWaitOnAppBusy", 10000));
		String sysPropTxOptionAutoRoute = listener.getPropertyAsString("mbs.zwave.driver.txOptionAutoRoute", "");
		// Example: "true" gives TRUE, "false" gives FALSE, and the default or any other text gives
		// null.
		TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED = "true".equals(sysPropTxOptionAutoRoute) ? Boolean.TRUE : "false".equals(sysPropTxOptionAutoRoute) ? Boolean.FALSE : null;
		if (TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED == Boolean.TRUE || TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED == null) {
			// size() is the BitSet's capacity, at least 232, so every node id starts with auto
			// route on for TRUE and for null. With FALSE all bits stay clear.
			this.autoRouteTxOptionsDevicesFlags.set(0, this.autoRouteTxOptionsDevicesFlags.size());
		}
		

		this.appNIFCurrent = cfgAppNIF;
		// Without a configured NIF, the default advertises only command class 152, with generic
		// class 2 and specific class 0.
		if (appNIFCurrent == null) {
			this.appNIFCurrent = new ZWaveCtrlAppNIF();

			this.appNIFCurrent.classes = new int[] { 152 };
			this.appNIFCurrent.genericClass = 2;
			this.appNIFCurrent.specificClass = 0;
		}
		// Both NIF variants are derived from the current one before anything is sent. doInit and
		// the security handler later switch between them.
		appNIFNonSecured = new ZWaveCtrlAppNIF(appNIFCurrent);
		appNIFNonSecured.addClasses(ZWaveCtrlAppNIF.MANDATORY_CCS);
		appNIFNonSecured.addClasses(appNIFCurrent.secureClasses);
		appNIFNonSecured.removeAllSecureClasses();
if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 691, 0, "Generated non-secure App NIF %s ", new Object[] { appNIFNonSecured });        
		// Starts from the same configured NIF, so the two variants differ only in where the
		// mandatory classes are listed.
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

		// msgStatistics stays null when the property is true, so no message counting happens.
		if (!PropertyUtils.getBoolean(null, "mbs.zwave.net.load.event.disabled"))
			this.msgStatistics = this;

		this.sender = aSender;
		this.sender.addFilter(48, 62);

		this.timeSource = aTimeSource;

		this.devConfigProvider = devConfigProvider;

		// The override changes the static field, so it applies to every ZWaveCtrl in the process.
		int newInvalidId = this.listener.getPropertyAsInt("mbs.services.zwave.invalid_home_id", INVALID_HOME_ID);
		if (newInvalidId != INVALID_HOME_ID) {
			logger.trace_info_new("ZWaveCtrl.java", 724, 0, "Overriding the INVALID_HOME_ID with %d if the controller has that HOME ID it will be reset.", new Object[] { newInvalidId });
			INVALID_HOME_ID = newInvalidId;
		}
		
		// The stored key is loaded, or a new one created and stored, before the controller is
		// initialized.
		readOrGenerateNetworkKey(false);
		
		try {
			// Initialization runs between sender.delay and go. An IOException closes the serial
			// port and aborts construction, while other throwables are only logged and
			// construction continues.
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
		// The net load task and the network maintainer are set up only after the first
		// initialization pass.
		addNetLoadTask();

		this.netMaintainer = new NetworkMaintainer(this, aSender);
	}
	
	/**
	 * Uses the stored key unless forceNewKey is true. A new key is 16 random bytes from
	 * InternalRandom and is stored at once; if storing fails, the key becomes null rather than
	 * staying only in memory.
	 */
	private void readOrGenerateNetworkKey(boolean forceNewKey) {
		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 751, 113, "will read/generate network key", new Object[0]);
		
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

		// Each pass starts with serial.sendSomeNAKs and a fresh ZWaveSerialAPI, then reads the
		// init data. If that read fails, the driver is stopped through the listener and the
		// exception rethrown.
		serial.sendSomeNAKs();

		InitData initData;
		try {
			this.serialAPI = new ZWaveSerialAPI(this);

			initData = serialAPI.getInitData();
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 797, 65, "Read node ids from the controller: %s", new Object[] { initData });
		} catch (IOException ioe) {

			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 801, 65, ioe, "Required serial API commands are not supported by the controller.", new Object[0]);

			logger.trace_error_new("ZWaveCtrl.java", 802, 65, ioe, "[ZWaveCtrl][ZWaveCtrl] - Required serail API commands are not supported by the controller.", new Object[0]);
			this.internalStop();
			throw ioe;
		}

		// Only a controller is accepted. A slave clears the hold flag, stops the driver and
		// throws.
		if (initData.isController) {
			this.isTimerSupported = initData.isTimerSupported;
			this.isPrimary = initData.isPrimary;
			this.chipVersion = initData.chipVersion;
			// 1280 is 0x500; older chips stop the driver. The same 0x0500 is the default minimum
			// chip version for answering Z-Wave Plus info gets.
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

			// The old ids are kept before memoryGetId overwrites them, so specialPreInit can
			// compare home ids.
			MemoryIdData memId = serialAPI.memoryGetId();
			int oldHomeId = this.homeId;
			int oldNodeId = this.myNodeId;

			this.homeId = memId.homeId;
			this.myNodeId = memId.myNodeId;

			long start = System.currentTimeMillis();
			// Runs before the hold flag is cleared, so application frames stay parked while old
			// devices are dropped after a network change.
			specialPreInit(afterState, oldHomeId, oldNodeId, myNodeId);
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 836, 65, "specialPreInit took: %d milliseconds", new Object[] { Long.valueOf(System.currentTimeMillis() - start) });
			this.holdIncommingMessages = false;

			logger.trace_info_new("ZWaveCtrl.java", 838, 65, "Controller Node ID: %d", new Object[] { Integer.valueOf(this.myNodeId) });
			logger.trace_info_new("ZWaveCtrl.java", 839, 65, "Home ID: 0x %s ", new Object[] { Integer.toHexString(this.homeId) });

			// For the invalid home id, the controller is reset without removing devices or
			// starting a reinit thread, and the whole pass repeats recursively. The recursion ends
			// once the controller reports another home id.
			if (homeId == INVALID_HOME_ID) {
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 841, 65, "Home id was found to be invalid reseting the controller and starting init procedure again.", new Object[0]);
				_resetController(false, false);
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 844, 65, "reset done.", new Object[0]);
				doInit(afterState);
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 846, 65, "init done.", new Object[0]);
				return;
			}

			// Handlers, SUC id and capabilities are refreshed on every pass, since learn mode,
			// reset or shift may have changed the network.
			this.handlers = new ApplicationCommandHandlersProvider(this, this.config);

			this.SUCNodeId = this.serialAPI.zwaveGetSucNodeId();
			this.isSUC = (this.myNodeId == this.SUCNodeId);
			this.getControllerCapabilities();

			// On its own network the status is set to 2 first, so the condition that follows
			// always selects appNIFSecured, which is then pushed to the controller.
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

			if (afterState != 0) {
				this._cancelAddNode();
				this._cancelRemoveReplaceNode(false);
			}

			// A controller that is not the SUC pulls network updates from the SUC. On success
			// initData is cleared, so the startup thread reads the node list afresh.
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

			// First pass: starts the initialization runnable and the queue thread. Later passes,
			// while the loop is still active, only request a network update.
			if (!this.active) {
				logger.trace_info_new("ZWaveCtrl.java", 888, 65, "Will start initialization thread!", new Object[0]);
				// Start the thread to do the rest of the initialization..
				InitializationRunnable initRunnable = new InitializationRunnable();
				if (addManagedRunnable(initRunnable)) {
					Activator.threads.execute(initRunnable, "Z-Wave Initialization");

					// The queue thread is a plain Thread, not a managed runnable; it ends when
					// active is cleared.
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
		if (afterState == 0 || afterState == 1) {
			/*
			 * If the home id was changed remove the old devices from the cache
			 */
			if (oldHomeId != this.homeId) {
				// homeId is set back to the old value while the removal events fire, and only
				// switched to the new one after they are done.
				final int newHomeId = this.homeId;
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
							// After learn mode, the controller's own entry is rebuilt under its
							// new node id before the waiting thread is released.
							if (afterState == 0) {
								devices[myNodeId] = getNodeProtocolInfo(myNodeId);
								devices[myNodeId].getCommandClassInfo();
							}
							eventsSync.notifyAll();
						}
					}
				};

				// wait until the events for the old devices are sent
				synchronized (eventsSync) {
					
					// execute is called while holding eventsSync, so the worker cannot reach
					// notifyAll before this thread is waiting on it.
					Activator.threads.execute(sendRemoveEventRunnable, 10, "Special preinit after mode " + Util.to4HexString(afterState) + " synchronous event sender");
					try {
						eventsSync.wait();
					} catch (InterruptedException e) {
					}
				}

				this.homeId = newHomeId;
			}

			Util.waitFor(1000L, 100L);// wait for the events!

			// Both afterState 0 and 1 end with the listener's reinitController, whether or not the
			// home id changed.
			listener.reinitController(this);
		}
	}

	/**
	 * Checks if is marked that firmware update is running with the houseId of the controller. If so, notifies for (cancelled) firmware update and clears running firmware
	 * updated marker.
	 */
	private void _checkNotifyForCancelledFirmwareUpdate() {
		// Reads the nodes still marked as having a firmware update running for this home id, fires
		// event 2172 for each with the house and node ids, and clears the marks. It runs at the
		// end of doInit, so updates cut short by a restart are reported once.
		try {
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
		// A result above 0 is success. 0, or any value below -1, throws. -1, meaning the
		// controller lacks this serial API, is accepted silently.
		int result = this.serialAPI.zwaveEnableSUCNode(isSIS);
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

		// Rejects a request that would change nothing: the same node id with the same SIS flag.
		if (this.SUCNodeId == nodeId && this.isSUCSIS == isSIS) { // set only if the node id / sis is defferent!
			throw new IOException("The specified node is already in the specified mode!");
		}

		// A failure of the enable call is only logged, since the node id is set anyway below.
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

		// Re-reads the SUC id instead of trusting nodeId, then refreshes the capability flags that
		// depend on it.
		this.SUCNodeId = this.serialAPI.zwaveGetSucNodeId();
		getControllerCapabilities();

	}
	
	/** lock for init */
	private final Object initLock = new Object();

	/**
	 * Check if some Network update request was made
	 */
	private void updateNetworkFromSUCSIS() throws IOException {
		// Skipped while learn mode has just completed (state 6). Status 0 clears initData, so the
		// next pass reads fresh data; any other status only logs, and -1 means no update was
		// started.
		if (learnModeState == 6) {
			return;
		}		
		int updateStatus = serialAPI.zwaveRequestNetworkUpdate();
		if (updateStatus != -1) {
			if (updateStatus == 0) {
				logger.trace_warning(" Network update from SUC/SIS completed successfully");
				initData = null;
				return;
			} else {
				logger.trace_warning("[ZWaveCtrl][ZWaveCtrl] - Network update from SUC/SIS was unsuccessfull. This may leave as with outdated network information.");
			}
		} else {
			logger.trace_warning(" Network update from SUC/SIS NOT started but we are not the SUC/SIS.!");
		}
	}

	 /**
	  * Derives role flags from the capability mask: bit 1 secondary, 2 on other network, 4 SIS
	  * present, 8 real primary, 0x10 SUC. Example: mask 0x1C with SUCNodeId and myNodeId both 1
	  * sets isSISPresent, isRealPrimary, isSUC and isSUCSIS. isSecondary and onOtherNetwork stay
	  * false, and isInclusion is false because the SUC is this node.
	  */
	 final void getControllerCapabilities() throws IOException {
		
		int ctrlCapMask = serialAPI.getControllerCapabilities();
		
		isSUCSIS = 	  ((SUCNodeId > 0) && ((ctrlCapMask & 4) == 4));
		
		logger.trace_debug("%s %s", isSUCSIS ? "" + SUCNodeId : "", isSUCSIS ? "node is  SIS node" : "There is no SIS node in the network");
		
		isSUC =  ((ctrlCapMask & 0x10) == 0x10);  
	
		logger.trace_debug(" %s", isSUC ? "the controller acts as a SIS node in this network" : "This controller is not the SIS node in the network");
		
		isInclusion = isSUCSIS && (SUCNodeId > 0) &&
					  SUCNodeId != myNodeId;
		
		isSecondary = ((ctrlCapMask & 1) == 1);
		
		isSISPresent =((ctrlCapMask & 4) == 4);
		
		isRealPrimary =((ctrlCapMask & 8) == 8);  
		
		onOtherNetwork =((ctrlCapMask & 2) == 2); 
				
	}

	/**
	 * Returns the controller to normal mode after a remove or replace. It first waits in 1 s
	 * steps, releasing the lock, until the state is idle (4 for replace, 6 for remove), so callers
	 * set that idle value before calling. It then sends the stop command up to three times and
	 * fires the mode event even if all three attempts failed.
	 */
	final void _cancelRemoveReplaceNode(boolean isReplaceMode) {
		 logger.trace_debug("cancelRemoveNode with option isReplaceMode %b", isReplaceMode);
		Object  synchLock = (isReplaceMode) ? replaceLock : removeLock;
		synchronized (synchLock) {
			if (isReplaceMode) {
				logger.trace_debug("replacingState is %d ", replacingState);
				while (replacingState != 4) {
					try {
						synchLock.wait(1000);
					} catch (InterruptedException e) {
					}
				}
			} else {
				while (getRemovingState() != 6) {
					try {
						synchLock.wait(1000);
					} catch (InterruptedException e) {
					}
				}
			}
			// ctrlState goes back to normal before the stop command is sent, so handleLocally
			// accepts application frames again at once.
			ctrlState = 0;
			logger.trace_info("Go into: Normal mode");
			
			int c=3;
			while (c-- > 0) {
				try {	   
					serialAPI.zwaveRemoveNodeFromNetwork(5, 0);
					if (isReplaceMode) {
						replacingState = 4;
						sender.fireEvent(2178, this, null);
					} else {
						setRemovingState(6);
					}
					break;
				} catch (IOException ioe) {
					logger.trace_debug(ioe, "failed");
				}
			}
			sender.fireEvent(2053, this, getModeProperties(ctrlState, 0, false));
		}	
	}

	private void _cancelAddNode() {
		_cancelAddNode(false);
	}
		
	/**
	 * ctrlShift false selects the add-node stop, and changeMode true fires the normal-mode event.
	 */
	private void _cancelAddNode(boolean ctrlShift) {
		_cancelAddNode(ctrlShift, true);	
	}
	
	
	/**
	 * Same pattern for add mode: waits until addingState is 6, sends the stop through
	 * zwaveControllerChange or zwaveAddNodeToNetwork depending on ctrlShift, up to three tries,
	 * and fires 2099 on success. handleAddNode passes changeMode false, so ctrlState stays as it
	 * is while the new node is processed.
	 */
	final void _cancelAddNode(boolean ctrlShift, boolean changeMode) {
		logger.trace_debug("cancelAddNode");
		synchronized (addingLock) {
			while (addingState != 6) {
				try {
					addingLock.wait(1000);
				} catch (InterruptedException e) {
				}
			}
			int c=3;
			while (c-- > 0) {
				try {	    			
					if (ctrlShift) {
						serialAPI.zwaveControllerChange(5, 0);
					} else {
						serialAPI.zwaveAddNodeToNetwork(5, 0);
					}
					addingState = 6;
					sender.fireEvent(2099, this, null);
					break;
				} catch (IOException ioe) {
					logger.trace_debug(ioe, "failed");
				}	   
			}
			if (changeMode) {
				ctrlState = 0;
				logger.trace_info("Go into: Normal mode");
				sender.fireEvent(2053, this, getModeProperties(ctrlState, 0, false));
			}
		}
	}
	
	/**
	 * An I/O failure is logged and null returned, so callers must handle a null routing table.
	 */
	byte[] _getRoutingInfo(int nodeID, 
						   boolean removeBadRoutesOpt, 
						   boolean removeNonrepsOpt, 
						   int speedVal) {
		logger.trace_debug("nodeId= %d ",nodeID);
		try {
			return serialAPI.zwaveGetRoutingInfo(nodeID, removeBadRoutesOpt, removeNonrepsOpt);	
		} catch(IOException ioe){
			logger.trace_error(ioe, "Problem when send frame to get protocol info.");
		}
		return null;
	}
	
	void _configDevice(int nodeId) {
		logger.trace_debug("configureDevice:%d ", nodeId );
		devConfigurator._configureDevice(nodeId);
	}

	void _removeDeviceConfig(int nodeId) {
		logger.trace_debug("remove config of node: %d", nodeId );
		devConfigurator._removeDeviceConfigurationState(nodeId);
	}
	
	/**
	 * Asks the controller for the node's protocol info and wraps it in a new ZWaveDev. The secure
	 * flag is set only right after learn mode completed and while secure inclusion has not failed.
	 * Up to five attempts, passing 1000 to 5000 ms to Util.waitFor after failures; null after the
	 * fifth failure. Throwables from the ZWaveDev constructor count as failures too.
	 */
	ZWaveDev getNodeProtocolInfo(int nodeId) {
		ZWaveDev dev = null;
		NodeProtocolInfoData deviceInfoData = null;
		Throwable thr = null;
		// up to five attempts, waiting longer after each failure
		for (int i = 1; i < 6; i++) {
			try {	
				deviceInfoData = serialAPI.zwaveGetNodeProtocolInfo(nodeId);
				logger.trace_debug("deviceInfoData.basicType =  %d deviceInfoData.genericClass = %d ",deviceInfoData.basicType, deviceInfoData.genericClass);
				thr = null;
								
				logger.trace_debug("learnModeState=  %d ",learnModeState);
				dev = new ZWaveDev(this, sender, nodeId, deviceInfoData, learnModeState == 6 && getSecureInclusionStatus() >= 0);				
								
			} catch (Throwable t) {
				logger.trace_error(t,"Try:  %d  failed ", i);
				thr = t;
				Util.waitFor(i * 1000, 1000);
			}
			if (thr == null) {
				break;
			}
		}
		return dev;
	}
	
	/**
	 * Checks if the current ZWaveCtrl instance is stopped and no further actions can be executed on it
	 * @return true if the instance is already stopped and no further operation may be executed
	 */
	private boolean isZWCtrlStopped() {
		logger.trace_debug("Checking if the ZWaveCtrl instance is stopped [stopped = %b]", stopped);
		return stopped;
	}
	
	/**
	 * For internal use !!!
	 * Changes the status of the current ZWaveCtrl instance
	 * @param isStopped - if true - than the connection with the receiver has been closed and no further operations are allowed.
	 */
	private void setZWCtrlStopped(boolean isStopped){
		logger.trace_debug("Current ZWaveCtrl instance [stopped = %b]", stopped);
		logger.trace_debug("Setting ZWaveCtrl instance [stopped = %b]", isStopped);
		stopped = isStopped;
	}
	/**
	 * Used to add a ManagedRunnable into the list of runnables that are currently active
	 * @param runnable to be tracked by the current ZWaveCtrl instance
	 */
	private boolean addManagedRunnable(ManagedRunnable runnable){
		// stop sets the flag before cancelling under this same monitor, so a runnable is either
		// refused here or already in the list when stop walks it.
		synchronized (managedRunnables) {
			logger.trace_debug("Trying to add a new ManagedRunnable %s for execution", runnable);
			if(isZWCtrlStopped()){
				logger.trace_warning("Cannot schedule runnable %s for execution - the Z-Wave Ctrl is not active!", runnable);
				return false;
			}
			managedRunnables.add(runnable);
			logger.trace_debug("Added ManagedRunnable %s for execution", runnable);
			return true;
		}
	}
	
	/**
	 * Used by a ManagedRunnable to remove itself from the list of currently active runnables
	 * @param runnable to be removed from the list of tracked by the ZWaveCtrl runnables
	 */
	private void removeManagedRunnable(ManagedRunnable runnable){
		synchronized(managedRunnables){
			managedRunnables.remove(runnable);
			logger.trace_debug("Removed ManagedRunnable %s from the threads list", runnable);
		}
	}
	
	/**
	 * Abstract superclass for the logic used to perform managed operations, the execution of which will be tracked by ZWaveCtrl.
	 */
	private abstract class ManagedRunnable implements Runnable{
		/** The current status of the runnable object */
		protected boolean cancelled = false;
		/** 
		 * Implements the logic to be executed in a managed runnable operation */
		protected abstract void execute();
		
		ManagedRunnable(){
			logger.trace_debug("Created ManagedRunnable %s", this);			
		}
		
		/**
		 * Used to cancel the execution of the current runnable
		 */
		public void cancel(){
			logger.trace_debug("Cancelling Managed runnable %s ", this);
			// Only sets the flag. Each execute checks it at its own loop points, so cancellation
			// takes effect at the next check, not at once.
			cancelled = true;
		}
		
		/**
		 * Calls the execute method of the current runnable and on finish removes itself from the
		 * list of the threads, tracked by ZWaveCtrl.
		 */
		public void run(){
			// The finally removes the runnable even when execute throws; stop's wait for an empty
			// list depends on that.
			logger.trace_debug("Will try to call current execute() for ManagedRunnable %s", this);
			try{
				//execute the logic of the current managed runnable
				execute();
			}finally{
				//Regardless of the run() result - always remove from the list of currently tracked threads
				logger.trace_debug("MangedRunnable %s finished execution! Will try to remove it from the list of active threads", this);
				removeManagedRunnable(this);
			}
		}
	}

	/**
	 * Initialization
	 */
	private class InitializationRunnable extends ManagedRunnable {
		private InitializationRunnable() {
			super();
		}

		@Override
		public void execute() {
			// The whole loop runs under initLock, so a second InitializationRunnable started by a
			// later doInit blocks until this loop has ended. active is set here, which doInit's
			// check then sees.
			int methodId = 141;
			synchronized (initLock) {
				if (!cancelled) {
					active = true;
					// The first pass handles the init data read by doInit; after it, the
					// controller's own device info is stored.
					secondStageStartUp();
					ZWaveDev ctrlDev = devices[myNodeId];
					if (ctrlDev != null) {
						ctrlDev.storeDeviceInfo();
					}
					int seconds = UPDATE_NETWORK_INTERVAL;
					// force node update after 10 event cycles
					int deviceUpdateIterrations = 0;
					while (active) {
						if (cancelled) {
							logger.trace_error_new("ZWaveCtrl.java", 1440, methodId, new Exception("dump"), "Will stop waiting for forceNetworkUpdate - the Z-Wave Device initialization thread is stopped!", new Object[0]);
							break;
						}
						// One second per count, with the delayed-message cleanup running every
						// second. A forced update zeroes the countdown at the next tick.
						if (seconds > 0) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException iex) {
								// nothing
							}
							seconds--;
							if (forceNetworkUpdate) {
								seconds = 0;
							}
							cleanupAllDelayedMessages();
							continue;
						} else {
							seconds = UPDATE_NETWORK_INTERVAL;
						}
						// A pass runs when init data is pending or an update was forced. The node
						// list is only reprocessed when no own-inclusion timer exists or it has
						// already passed.
						if ((initData != null) || (forceNetworkUpdate)) {
							try {
								sender.delay();
								if (logger.enabled) {
									logger.trace_debug_new("ZWaveCtrl.java", 1469, methodId, " before process version frame in while forceNetUp= %b", new Object[] { Boolean.valueOf(forceNetworkUpdate) });
								}
								if ((ownInclusionSecurityTimerCheck == null) || (ownInclusionSecurityTimerCheck != null && ownInclusionSecurityTimerCheck.passed())) {
									processInitData(initData);
								}
								// A controller with no other known node and no SUC makes itself
								// the SIS.
								if (!_hasPairedDevices() && SUCNodeId <= 0) {
									synchronized (generalLock) {
										_setSUCNode(myNodeId, true);
									}
								}
							} catch (Throwable t) {
								logger.trace_error_new("ZWaveCtrl.java", 1483, methodId, t, " problem with process init data", new Object[0]);
							} finally {
								sender.go();
								if (logger.enabled) {
									logger.trace_debug_new("ZWaveCtrl.java", 1486, methodId, "Send message that Ctrl_Info_Change", new Object[0]);
								}
								// Event 9 with the controller's own device fires after each pass,
								// even when processing threw.
								sender.fireEvent(9, ZWaveCtrl.this, zWaveController.getDevice(myNodeId));
							}
							initData = null;
						} else {
							// Without pending work, a non-SUC controller just asks the SUC for a
							// network update.
							if (!isSUC && SUCNodeId > 0) {
								try {
									int requestUpdateCallback = serialAPI.zwaveRequestNetworkUpdate();
									if ((requestUpdateCallback != -1)) {
										if (requestUpdateCallback == 0x0) {
											logger.trace_info_new("ZWaveCtrl.java", 1501, methodId, "Successful Request Network Update", new Object[0]);
										} else {
											logger.trace_warning_new("ZWaveCtrl.java", 1520, methodId, "Network update from SUC/SIS was unsuccessfull. This may leave as with outdated network information.", new Object[0]);
										}
									} else {
										logger.trace_warning_new("ZWaveCtrl.java", 1523, methodId, " Network update from SUC/SIS NOT started but we are not the SUC/SIS.!", new Object[0]);
									}
								} catch (IOException ioe) {
									logger.trace_warning_new("ZWaveCtrl.java", 1526, methodId, ioe, "Z-Wave network error while updating the network info.", new Object[0]);
								}
							}
						}
						// The counter reaches 10 after ten passes and the interview check runs on
						// the next one, so it runs once every eleven passes.
						if (deviceUpdateIterrations >= 10) {
							completeInterviewIfNeeded();
							deviceUpdateIterrations = 0;
						} else {
							deviceUpdateIterrations++;
						}
						forceNetworkUpdate = false;
					}
				} else {
					logger.trace_error_new("ZWaveCtrl.java", 1551, methodId, new Exception("dump"), "Will not perform initialization since the Initialization Thread is cancelled!", new Object[0]);
				}
			}
		}

		/**
		 * Startup work done once by the initialization thread. If this controller is being
		 * securely included, it first waits for that to settle, then processes the node list,
		 * chooses the NIF on a foreign network and claims SIS when alone.
		 */
		void secondStageStartUp() {
			int methodId = 143;
			try {
				sender.delay();
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 1561, methodId, " before first process version frame", new Object[0]);
				}
				// While the own-inclusion timer runs, polls every 100 ms until it passes or is
				// cleared. Passed means the inclusion failed (status -2). Cleared means a secure
				// supported get was answered, and the method then waits up to 1000 polls for that
				// flag before starting over.
				if ((ownInclusionSecurityTimerCheck != null) && !ownInclusionSecurityTimerCheck.passed()) {
					// wait for the own inclusion security check to complete
					while (ownInclusionSecurityTimerCheck != null && !ownInclusionSecurityTimerCheck.passed()) {
						Util.waitFor(100, 10);
					}
					if (ownInclusionSecurityTimerCheck != null && ownInclusionSecurityTimerCheck.passed()) {
						ownInclusionSecurityTimerCheck = null;
						setSecureInclusionStatus(-2);
						secureInclusionLastCommand = 0;
					} else {
						int count = 0;
						while ((ownInclusionSecurityTimerCheck == null) && !ownSecureInclusionSupportedGetInvoked && count < 1000) {
							count++;
							Util.waitFor(100, 10);
						}
					}
					ownSecureInclusionSupportedGetInvoked = false; 
					// The recursive call checks the timer again and normally takes the branch
					// below.
					secondStageStartUp();
				} else {
					// setProcessingInit brackets the first node list pass and is reset again in
					// the finally.
					sender.setProcessingInit(true);
					processInitData(initData);
					// On a foreign network the NIF is chosen only now. Status 0 means this
					// controller was securely included, so the secured NIF is advertised; any
					// other status gets the non-secured one.
					if (onOtherNetwork) {
						// adjusting the App NIF according to the security inclusion status
						appNIFCurrent = (getSecureInclusionStatus() == 0) ? appNIFCurrent = appNIFSecured : appNIFNonSecured;
						if (logger.enabled) {
							logger.trace_debug_new("ZWaveCtrl.java", 1569, methodId, "Setting App NIF according to the security inclusion status: %d , NIF: %s ", new Object[] { Integer.valueOf(getSecureInclusionStatus()), appNIFCurrent });
						}
						_setDefaultApplicationNodeInfo();
					}
					sender.setProcessingInit(false);
					if (!_hasPairedDevices() && SUCNodeId <= 0) {
						synchronized (generalLock) {
							_setSUCNode(myNodeId, true);
						}
					}
				}
			} catch (Throwable t) {
				logger.trace_error_new("ZWaveCtrl.java", 1600, methodId, t, " problem with process version frame", new Object[0]);
			} finally {
				// Pending init data is dropped whatever happened, so the loop does not process it
				// again.
				if (initData != null) {
					initData = null;
				}
				// let the network maintainer continue
				netMaintainer.canContinue = true;
				sender.setProcessingInit(false);
				sender.go();
			}
		}

		private void processInitData(InitData id) {
			int methodId = 142;
			processInitData(id, 1);
		}

		/**
		 * With no init data given, it is fetched from the controller first. Every failure recycles
		 * the COM port and recurses with retryCount + 1, so the recursion depth is bounded by the
		 * retry limit.
		 */
		private void processInitData(InitData id, int retryCount) {
			int methodId = 142;
			if (id == null) {
				try {
					id = serialAPI.getInitData();
				} catch (IOException ioe) {
					// Example: retryCount 10 still recycles the port, while 11 gives up and stops
					// the driver through internalStop. A cancelled runnable gives up at once.
					if (retryCount <= 10 && !cancelled) {
						logger.trace_warning_new("ZWaveCtrl.java", 1661, methodId, ioe, "Unable to get InitData from controller. This means the controller is acting strange recycling UART connection attempt: %d", new Object[] { Integer.valueOf(retryCount) });
						try {
							serial.recycleComPort();
							retryCount++;
							processInitData(null, retryCount);
						} catch (IOException e) {
							logger.trace_error_new("ZWaveCtrl.java", 1667, methodId, e, "COM port reopen failed!", new Object[0]);
							internalStop();
						}
					} else {
						if (cancelled) {
							logger.trace_error_new("ZWaveCtrl.java", 1656, methodId, new Exception("dump"), "Will not continue trying to initialize the controller data! The Z-Wave device initialization thread is cancelled!", new Object[0]);
						}
						logger.trace_error_new("ZWaveCtrl.java", 1658, methodId, ioe, "Unable to get InitData from controller. This means the controller is acting strange so the driver will disable it self.", new Object[0]);
						internalStop();
					}
					// reset flag
					if (learnModeState == 6) {
						learnModeState = 0;
						if (logger.enabled) {
							logger.trace_debug_new("ZWaveCtrl.java", 1675, methodId, "inexception:learnModeState = 0; was = %d", new Object[] { Integer.valueOf(learnModeState) });
						}
					}
					return;
				}
			}
			int x = 1;
			int emptyCounter = 0;
			// parse bitmap
			if ((id.frame[2] == DEVICE_BITMASK_LENGHT)) {
				// Bitmap layout: frame[2] is its length and frame[3] to frame[31] its 29 bytes,
				// bit 0 of the first byte standing for node 1. Example: frame[3] = 0x05 matches j
				// = 1 and j = 4, so nodes 1 and 3 are present and node 2 is absent.
				for (int i = 3; i < 32; i++) {
					if (cancelled) {
						logger.trace_error_new("ZWaveCtrl.java", 1697, methodId, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave Initialization Thread is stopped!", new Object[0]) ;
						break;
					}
					// j walks the masks 1, 2, 4 up to 128 while x counts node ids across all
					// bytes, ending after 232 bits.
					for (int j = 1; j <= 255; j <<= 1) {
						if (cancelled) {
							logger.trace_error_new("ZWaveCtrl.java", 1783, methodId, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave Initialization Thread is stopped!", new Object[0]) ;
							break;
						}
						if (((((id.frame[i]) & j)) == j)) {
							ZWaveDev dev = null;
							// The controller's own entry is only created when missing, so it is
							// not rebuilt on every pass.
							if (x == myNodeId) {
								if (devices[x] == null) {
									dev = getNodeProtocolInfo(x);
								}
							} else {
								dev = getNodeProtocolInfo(x);
							}
							if (dev != null) {
								boolean isDeviceAdded = false;
								synchronized (devices) {
									if (devices[x] != null) {
										// A node whose new info differs from the stored instance
										// is announced as removed (event 2) and then added again.
										// Equal info keeps the old instance and fires nothing.
										if (!dev.equals(devices[x])) {
											if (myNodeId != dev.nodeId) {
												logger.trace_info_new("ZWaveCtrl.java", 1721, methodId, "node with id %d has changed from last update! OLD=\n %s \n NEW=\n %s", new Object[] { Integer.valueOf(x), devices[x], dev });
												sender.fireEvent(2, ZWaveCtrl.this, devices[x]);
												devices[x] = dev;
												isDeviceAdded = true;
											}
										}
									} else {
										logger.trace_info_new("ZWaveCtrl.java", 1735, methodId, "node with id %d registered.", new Object[] { Integer.valueOf(x) });
										devices[x] = dev;
										isDeviceAdded = true;
									}
								}
								// New or changed nodes fire event 1 and then read their command
								// class info. An error there is logged and the pass continues.
								if (isDeviceAdded) {
									sender.fireEvent(1, ZWaveCtrl.this, dev);
									try {
										dev.getCommandClassInfo();
									} catch (Throwable t) {
										logger.trace_error_new("ZWaveCtrl.java", 1757, methodId, t, "Error while processing command class info", new Object[0]);
									}
								}
								try {
									// A 200 ms pause after every present node spaces out the
									// protocol info requests.
									Thread.sleep(200L);
								} catch (InterruptedException iex) {
									// nothing
								}
							}
						} else {
							// A cleared bit unregisters a known node and wipes its stored data.
							// Bits for unknown nodes only count toward emptyCounter.
							if (x < 232 && devices[x] != null) {
								logger.trace_info_new("ZWaveCtrl.java", 1770, methodId, "node with id %d unregistered.", new Object[] { Integer.valueOf(x) });
								sender.fireEvent(2, ZWaveCtrl.this, devices[x]);
								devices[x].infoStorage.cleanStoredData();
								devices[x] = null;
							}
							emptyCounter++;
						}
						x++;
					}
				}
			} else {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 1789, methodId, "frame[2] != DEVICE_BITMASK_LENGHT %d expected %d found", new Object[] { Integer.valueOf(DEVICE_BITMASK_LENGHT), (Integer.valueOf((0xFF & id.frame[2])))  });
				}
			}
			// The learn-mode-done state lasts only until this first node list pass after it.
			if (learnModeState == 6) {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 1794, methodId, "methodleave:learnModeState = 0; was = %d ", new Object[] { Integer.valueOf(learnModeState) });
				}
				learnModeState = 0;
			}
			// All 232 bits clear fires event 12. Event 10 then marks the end of the pass in every
			// case.
			if (emptyCounter >= 232) {
				logger.trace_error_new("ZWaveCtrl.java", 1800, methodId, "!!!EMPTY DEVICE LIST!!!", new Object[0]);
				sender.fireEvent(12, ZWaveCtrl.this, new Object());
			}
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 1805, methodId, "Will fire init end event", new Object[0]);
			}
			sender.fireEvent(10, ZWaveCtrl.this, new Object());
		}

	}

	/**
	 * Round-robin pointer into devices used by completeInterviewIfNeeded; it wraps from 232 back
	 * to 1.
	 */
	private int nextNodeForInterviewCheck = 1;

	/**
	 * Set when a security scheme get arrives and cleared when learn mode completes.
	 */
	protected volatile boolean hasSchemeGetBeenReceived = false;

	/**
	 * Moves the pointer to the next non-null slot, wrapping at 232 to 1. After two wraps without a
	 * hit it stops, leaving the pointer on an empty slot. Example: with devices only at 1 and 5,
	 * pointer 2 moves to 5, and pointer 6 wraps and ends at 1.
	 */
	private void caclulateNextDeviceForInterviewCheck() {
		int methodId = 47;
		int loopCount = 0;
		if (nextNodeForInterviewCheck >= 232) {
			nextNodeForInterviewCheck = 1;
		}
		while (devices[nextNodeForInterviewCheck] == null && loopCount < 2) {
			nextNodeForInterviewCheck++;
			if (nextNodeForInterviewCheck >= 232) {
				nextNodeForInterviewCheck = 1;
				loopCount++;
			}
		}
	}

	/**
	 * Checks one node per call. An awake node other than the controller is re-interviewed with its
	 * current info while in normal mode, unless the controller reports it as failed; an error
	 * asking counts as failed. Events 2061 and 2062 bracket the update, and the pointer advances
	 * even when nothing was done.
	 */
	private void completeInterviewIfNeeded() {
		int methodId = 59;
		caclulateNextDeviceForInterviewCheck();
		int i = nextNodeForInterviewCheck;
		ZWaveDev dev = devices[i];
		nextNodeForInterviewCheck++;
		if ((dev != null) && (dev.nodeId != myNodeId) && !dev.isSleepingDevice && (ctrlState == 0)) {
			boolean isFailed;
			try {
				isFailed = _isFailedNode(dev.nodeId);
			} catch (IOException ioe) {
				isFailed = true;
			}
			if (!isFailed) {
				try {
					sender.fireEvent(2061, this, dev);
					dev.updateInfo(dev.basicType, dev.genericClass, dev.specificClass, (dev.nifClasses != null) ? dev.nifClasses : dev.classes, dev.controlled);
				} finally {
					sender.fireEvent(2062, this, dev);
				}
			}
		}
	}

	/**
	 * Called once per second by the initialization loop. Example: from 300 it reaches 0 after 300
	 * calls, the 301st call cleans all devices, and the countdown restarts from 300.
	 */
	private void cleanupAllDelayedMessages() {
		int methodId = 54;
		if (cleanupAllDelayedMessagesInterval == 0) {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 1868, methodId, "Initiate cleanup for delayed message for all devices." , new Object[0]);
			}
			synchronized (devices) {
				for (int i = 0; i < devices.length; i++) {
					if (devices[i] != null) {
						devices[i].cleanupDelayedMessages();
					}
				}
			}
			cleanupAllDelayedMessagesInterval = DEFAULT_CLEANUP_ALL_DELAYED_MESSAGES_INTERVAL;
		}
		cleanupAllDelayedMessagesInterval--;
	}

	/**
	 * Created on the first call through Activator.securityWrap around the same facade, then
	 * cached.
	 */
	public ZWaveController getWrappedZWaveController() {
		int methodId = 82;
		if (wrappedZWaveController == null) {
			wrappedZWaveController = Activator.securityWrap(ZWaveController.class, zWaveController);
		}
		return wrappedZWaveController;
	}

	public ZWaveController getZWaveControllerEx() {
		int methodId = 83;
		return zWaveController;
	}

	/**
	 * Add command payload to outgoing frame. Format of the Ctrl_ZW_SendData
	 * frame:
	 * 
	 * Header length: 2, SOF. | length:1, | Type nRequest:1, | CMD
	 * Ctrl_ZW_SendData:1, | CallbackID:1, | NodeID:1, | PayloadLen:1, | TXMask:1
	 * (+ TXoptions+TXoptLength): Payload from ADD_PAYLOAD: CmdClass:1, CmdId:1, param_1:1 .. param_len-1:1 | checksun:1.
	 * 
	 * @param msg
	 *            - the message Z-Wave message
	 * @param frame
	 *            - the frame.
	 */
	private void addMessagePayloadToFrame(ZWaveMessage msg, ZWaveDataFrame frame) {
		// Payload layout: length = 2 + parameter count, command class, command id, parameters, TX
		// mask. Example: 3 parameters give the length byte 5. Callers write node ids before this
		// part and transmit options after it.
		int methodId = 45;
		byte[] data = msg.getParameters();
		frame.addPayload((data != null ? 2 + data.length : 2));
		frame.addPayload(msg.getCmdClass());
		frame.addPayload(msg.getCmdId());
		if (data != null) {
			frame.addPayload(data);
		}
		frame.addPayload(msg.getTXMask());
	}

	/**
	 * The frame type follows the message addressing, checked in the order singlecast, multicast,
	 * broadcast. A message that is none of these throws.
	 */
	ZWaveDataFrame createZWaveDataFrame(ZWaveMessage msg) throws IOException {
		int methodId = 64;
		ZWaveDataFrame frame = null;
		// check message mode - singlecast, multicast or broadcast
		if (msg.isSinglecast()) {
			frame = createSinglecastFrameFormMessage(msg);
		} else if (msg.isMulticast()) {
			frame = createMulticastFrameFromMessage(msg);
		} else if (msg.isBroadcast()) {
			frame = createBroadcastFrameFromMessage(msg);
		} else {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 1929, methodId, "Do not know how to send message: %s", new Object[] { msg });
			}
			throw new IOException("unsupported message type");
		}
		return frame;
	}

	/**
	 * Broadcast frame: target 255, the message payload, then transmit options 3.
	 */
	private ZWaveDataFrame createBroadcastFrameFromMessage(ZWaveMessage msg) {
		int methodId = 60;
		ZWaveDataFrame frame;
		if (zWaveLibraryType == 7) {
			frame = ZWaveDataFrame.getFrame();
			frame.init(ZWaveCtrl.this, 169);
			frame.addPayload(getZWaveControllerEx().getNodeId());
		} else {
			frame = ZWaveDataFrame.getFrame();
			frame.init(ZWaveCtrl.this, 19);
		}
		// broadcast node id
		frame.addPayload(255);
		addMessagePayloadToFrame(msg, frame);
		frame.addPayload(3);
		return frame;
	}
    

    /**
     * Multicast frame: target count, each target's node id, then the message payload, with no
     * trailing transmit options. Example: targets 3 and 7 give 2, 3, 7 before the payload.
     */
    private ZWaveDataFrame createMulticastFrameFromMessage(final ZWaveMessage msg) {
        final int methodId = 61;
        
        ZWaveDataFrame frame;
        if(zWaveLibraryType == 7) {
            frame = ZWaveDataFrame.getFrame();
            frame.init(ZWaveCtrl.this, 0xAB);
            frame.addPayload(getZWaveControllerEx().getNodeId());
        } else {
            frame = ZWaveDataFrame.getFrame();
            frame.init(ZWaveCtrl.this, 0x14);
        }

        final ZWaveDevice[] targets = msg.getTargets();
        frame.addPayload(targets.length);

        for (int i = 0; i < targets.length; i++) {
            frame.addPayload(targets[i].getNodeID());
        }
        
        addMessagePayloadToFrame(msg, frame);
        
        return frame;
    }

    /**
     * Singlecast frame: target node id, the message payload, four zero bytes for library type 7,
     * then transmit options 3.
     */
    private ZWaveDataFrame createSinglecastFrameFormMessage(final ZWaveMessage msg) {
        final int methodId = 62;
        ZWaveDataFrame frame;
        if(zWaveLibraryType == 7) {
            frame = ZWaveDataFrame.getFrame();
            frame.init(ZWaveCtrl.this, 0xA9);
            frame.addPayload(getZWaveControllerEx().getNodeId());
        } else {
            frame = ZWaveDataFrame.getFrame();
            frame.init(ZWaveCtrl.this, 0x13);
        }
        
        frame.addPayload(msg.getTarget().getNodeID());

        addMessagePayloadToFrame(msg, frame);

        if(zWaveLibraryType == 7) {
            // bridge frames carry four extra zero bytes
            frame.addPayload(new byte[] {0, 0, 0, 0}, 0, 4);
        }
        //add to the payload the last byte(transmit options) with a default value
        frame.addPayload(3);
        return frame;
    }

    /**
     * Send without collecting a response; bit 0 of the TX mask selects writeWithResponseAndACK.
     * Success counts as sent and failure as failed. In both cases the finally updates the targets'
     * auto route bits, turning them on unless the failure was a NoACKIOException.
     */
    public void _post(final ZWaveMessage msg) throws IOException {
        final int methodId = 25;
        
        IOException ioe = null;
        try {
            final ZWaveDataFrame frame = createZWaveDataFrame(msg);

            if ( (msg.getTXMask() & 1) == 1) {
                serial.writeWithResponseAndACK(frame, null);
            } else {
                serial.writeWithResponse(frame, null);
            }
            if (msgStatistics != null) {
                msgStatistics.messageSent(msg);
            }
        } catch ( final IOException e) {
            ioe = e;
            if (msgStatistics != null) {
                msgStatistics.messageFailed(msg);
            }
            throw e;
        } finally {
            checkChangeAutoRouteTxOption(msg, ioe);
        }
        
    }

    /**
     * Public variant: clears devices and starts a reinit thread after the reset.
     */
    public void _resetController() throws IOException {
        final int methodId = 33;
        _resetController(true, true);
    }
    
    /**
     * Records the neighbor update callback carried in payload[1]: 33 started, 34 done, 35 failed;
     * the last two wake requestNodeNeighborUpdate. Other values are logged. It always returns
     * true, so the frame counts as handled.
     */
    boolean handleRequestNodeNeighborUpdate(final ZWaveDataFrame frame) {
        final int methodId = 99;
        
        synchronized (requestNodeNeighborUpdateLock) {
            final byte[] data = frame.getPayload();
            
            if (data == null || data.length < 2) {
                return true;
            }

            switch (data[1] & 0xFF) {
                case 33:
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2076, 99," REQUEST_NEIGHBOR_UPDATE_STARTED nodeId: %d", new Object[] {data[0] & 0xFF});
                    }
                    requestNodeNeighborUpdateStatus = 33;
                    break;
                case 34:
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2081, 99," REQUEST_NEIGHBOR_UPDATE_DONE nodeId: %d", new Object[] {data[0] & 0xFF});
                    }
                    requestNodeNeighborUpdateStatus = 34;
                    requestNodeNeighborUpdateLock.notifyAll();
                    break;
                case 35:
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2087, 99," REQUEST_NEIGHBOR_UPDATE_FAILED nodeId: %d", new Object[] {data[0] & 0xFF});
                    }
                    requestNodeNeighborUpdateStatus = 35;
                    requestNodeNeighborUpdateLock.notifyAll();
                    break;
                default:
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2093, 99," unknown REQUEST_NEIGHBOR_UPDATE_ message received %s", new Object[] {Util.toHexString(data)});
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Skipped for the controller itself. For a known node it first sends a message with a 65000 ms
     * response timeout, then starts the update; a 0 response ends quietly. The wait that follows
     * holds requestNodeNeighborUpdateLock but no longer generalLock.
     */
    public void requestNodeNeighborUpdate(final int nodeId) throws IOException {
        final int methodId = 116;
        if (nodeId != myNodeId) {
            synchronized (requestNodeNeighborUpdateLock) {

                synchronized (generalLock) {
                    if (devices[nodeId] != null) {
                        // contact the node before asking for its neighbor update
                        _sendWithResponse(ZWaveMessage.createSinglecastMessage(devices[nodeId].zwdev,
                                32, 2, 37,
                                null), new ZWaveMessage[1], 65000L);
                    }

                    // Reset before the request, so an older callback cannot be taken for this one.
                    requestNodeNeighborUpdateStatus = -1;

                    int rsp = serialAPI.zwaveRequestNodeNeighborUpdate(nodeId);
                    if (rsp == 0) {
                        if (logger.enabled) {
                            logger.trace_debug_new("ZWaveCtrl.java", 2127, 116," REQUEST_NEIGHBOR_UPDATE:FALSE nodeId: %d", new Object[] {nodeId});
                        }
                        return;
                    }
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2131, 116," REQUEST_NEIGHBOR_UPDATE:TRUE nodeId: %d", new Object[] {nodeId});
                    }
                }
                // The deadline starts 60 s from now and is checked about once per second. Each
                // wake-up that sees status 33 adds 10 s, at most four times. Because the
                // extensions come on consecutive wake-ups, they are all used within a few seconds
                // of the started callback.
                long begin = timeSource.getTime();
                long end = begin + 60 * 1000;

                int incTime = 0;
                while (timeSource.getTime() < end 
                        && !(requestNodeNeighborUpdateStatus == 34
                                || requestNodeNeighborUpdateStatus == 35)) {
                    try {
                        requestNodeNeighborUpdateLock.wait(1000);
                    } catch (final InterruptedException e) {}
                    if (requestNodeNeighborUpdateStatus == 33) {
                        // the update has started but not finished yet:
                        // extend the deadline by 10 sec, at most 4 times
                        if(incTime < 4) {
                            end += 10 * 1000;
                            incTime++;
                        }
                    } 

                }
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveCtrl.java", 2155, 116,"FINISH WAIT FOR REQUEST_NEIGHBOR_UPDATE nodeId = %d", new Object[] {nodeId});
                }

                // -1 means no callback, 33 means started without finishing, and 35 means failed;
                // only 34 returns normally.
                switch (requestNodeNeighborUpdateStatus) {
                    case -1:
                        throw new IOException("Controlelr did not respond in the expected timeframe");
                    case 33:
                        throw new IOException("Controlelr started the operation but it did not finish in 90 seconds");
                    case 34:
                        break;
                    case 35:
                        throw new IOException("Operation failed");
                }

                return;
            }
        }
        if (logger.enabled) {
            logger.trace_debug_new("ZWaveCtrl.java", 2171, 116," REQUEST_NEIGHBOR_UPDATE:SKIPPED nodeId: %d", new Object[] {nodeId});
        }
    }
    
    /**
     * Resets the controller to its default state. Locks are taken in the order generalLock,
     * devices, resetLock, and the wait below releases only resetLock. The frame thread that sets
     * resetState back to 0 therefore must take nothing but resetLock.
     */
    public void _resetController(final boolean cleanUpDevices, final boolean doReinit) throws IOException {
        final int methodId = 33;

        logger.trace_info_new("ZWaveCtrl.java", 2179, 33, "Reset controller", new Object[0]);

        setSecureInclusionStatus(4);
        secureInclusionLastCommand = 0;
        
        // lock order: generalLock, devices, resetLock
        synchronized (generalLock) {
            synchronized (devices) {
                synchronized (resetLock) {
                    
                    logger.trace_info_new("ZWaveCtrl.java", 2185, 33, "SUCNodeId: %d, myNodeId: %d, secureInclusionStatus: %d", new Object[] {SUCNodeId, myNodeId, secureInclusionStatus});
                    
                    // The association handler, if present, gives the lifeline node. The reset
                    // notification is sent to that node singlecast, otherwise broadcast.
                    Association ach = (Association) handlers.getHandlerForClass(133);
                    
                    /*
                     * If there is a valid lifeline node, the Device Reset Locally Notification
                     * is sent only to it; otherwise it is broadcast.
                      */
                    boolean shouldBroadcastDevRL = false;
                    if(ach != null) {
                        final int nodeId = ach.getLifelineNodeId();
                        if(nodeId > 0 && devices[nodeId] != null) {
                            logger.trace_info_new("ZWaveCtrl.java", 2192, 33, "sending DeviceResetLocally NOTIFICATION command to primary controller...", new Object[0]);
                            final ZWaveDevice llNode = devices[nodeId].getZWaveDevice();
                            
                            // check for secureOptions
                            final boolean isSecure = getSecureInclusionStatus() == 0;
                            
                            // now create the message
                            final ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(llNode,
                                    90, 1, 
                                    37, null, false, false, 0);
                            
                            final LinkedList messages = new LinkedList();
                            messages.add(msg);
                            
                            // The notification goes through the normal handler pipeline, the same
                            // path that sends responses to incoming messages.
                            processAppcliationCommandMessages_NEW(messages, isSecure, null);
                        }
                        else {
                            // there is an Association Node, but it's not valid
                            logger.trace_warning_new("ZWaveCtrl.java", 2211, 33, "Missing Association Node, Will broadcast DeviceResetLocally NOTIFICATION command.", new Object[0]);
                            shouldBroadcastDevRL = true;
                        }
                    }
                    else {
                        // Missing Association class
                        shouldBroadcastDevRL = true;
                    }
                    
                    if(shouldBroadcastDevRL) {
                        final ZWaveMessage msg = ZWaveMessage.createBroadcastMessage(90, 
                                1, 
                                37, null);
                        
                        final LinkedList messages = new LinkedList();
                        messages.add(msg);
                        
                        // the broadcast is sent without security
                        processAppcliationCommandMessages_NEW(messages, false, null);
                    }
                    
                    /*
                     * Unregister and clear every known device before the
                     * controller is set to its default state.
                     */
                    if (cleanUpDevices) {
                        // Every known device fires event 2, loses its stored data and leaves the
                        // table before the controller itself is reset.
                        for (int i = 0; i < devices.length; i++) {
                            if(devices[i] != null){
                                logger.trace_info_new("ZWaveCtrl.java", 2235, 33, "node with id %d unregistered.", new Object[] {devices[i].nodeId});
                                sender.fireEvent(2, this, devices[i]);
                                
                                (devices[i]).infoStorage.cleanStoredData();
                                // set each deleted node to null
                                devices[i] = null;
                                
                            }
                        }
                    }
                    
                    // start the reset of the controller
                    resetState = 1;
                    
                    // the result of zwaveSetDefault arrives asynchronously
                    serialAPI.zwaveSetDefault();
                    
                    
                    // waiting for given time
                    try {
                        // Waits up to 10 s for the set default frame, then always another 5 s
                        // through Util.waitFor. resetState still at 1 after that means the reset
                        // failed.
                        resetLock.wait(10 * 1000);
                    } catch (final InterruptedException e1) {
                    }
                    Util.waitFor(5 * 1000, 500);
                    
                    if(resetState != 0){
                        throw new IOException("Unable to reset controller");
                    }

                    // A reset network needs a new key, so one is forced before the reinit runnable
                    // starts.
                    if(doReinit){
                        readOrGenerateNetworkKey(true);

                        final ResetReinitRunnable resetReinitRunnable = new ResetReinitRunnable();
                        if (addManagedRunnable(resetReinitRunnable)) {
                            Activator.threads.execute(resetReinitRunnable, "ZWave Controller reset");
                        }
                        else {
                            logger.trace_warning_new("ZWaveCtrl.java", 2266, 33, "Will not start post-reset initialization thread - the ZWaveCtrl is stopped!", new Object[0]);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Console entry point: runs the learn mode logic under generalLock.
     */
    public void _setLearnMode(final int mode, final int seconds, final PrintStream ps) throws IOException 
    {
        final int methodId = 39;
        if (logger.enabled) {
            logger.trace_debug_new("ZWaveCtrl.java", 2284, 39, "BEFORE lock, mode= %d", new Object[] {mode});
        }
        synchronized (generalLock) {
            if (logger.enabled) {
                logger.trace_debug_new("ZWaveCtrl.java", 2286, 39, "AFTER  lock, mode= %d", new Object[] {mode});
            }
            _setLearnMode(mode, seconds);
        }
    }

    /**
     * Modes 1 and 2 enter learn mode and block until it ends or times out. Any other mode sends
     * zwaveSetLearnMode(mode, 6) and returns to normal mode.
     */
    void _setLearnMode(final int mode, final int seconds) throws IOException {
        final int methodId = 39;
        
        if (mode == 1 || mode == 2) {

                final int role = calcRole();
                // Learn mode is refused when more than one node is known, unless the role is 2 or
                // 1.
                if (role != 2 && role != 1 && _getDeviceCount() > 1) {
                    throw new IOException("There are active devices on the network Learn Mode is disabled.");
                }
                // The non-secured NIF is advertised while learning. The secured one comes back on
                // successful secure inclusion or on the no-result path below.
                _setApplicationNodeInfo(appNIFNonSecured);

                synchronized (learnLock) {
                    serialAPI.zwaveSetLearnMode(1, 5);
                    ctrlState = 20;
                    logger.trace_info_new("ZWaveCtrl.java", 2310, 39, "Go into: Learn mode", new Object[0]);
                    sender.fireEvent(2053, this, getModeProperties(ctrlState, mode, true));

                    // Clearing active ends the initialization loop and the queue thread. The
                    // reinit after learn mode runs doInit, which starts both again.
                    active = false;

                    long time = timeSource.getTime();
                    long endtime = timeSource.getTime() + seconds * 1000;
                    boolean alreadyStarted = false;
                    int waitAttemptsCount = 0;

                    // First wait: up to 12 × 500 ms for the started or done state.
                    while (waitAttemptsCount++ < 12 && learnModeState != 1
                            && learnModeState != 6) {
                        try {
                            if (logger.enabled) {
                                logger.trace_debug_new("ZWaveCtrl.java", 2329, 39, "BEFORE LEARN LOCK WAIT!", new Object[0]);
                            }
                            learnLock.wait(500);
                            if (logger.enabled) {
                                logger.trace_debug_new("ZWaveCtrl.java", 2331, 39, "AFTER LEARN LOCK WAIT!", new Object[0]);
                            }
                        } catch (final InterruptedException e) {
                        }
                    }
                    if (logger.enabled) {
                        logger.trace_debug_new("ZWaveCtrl.java", 2336, 39, "AFTER LOOPED WAITING ON LEARN LOCK: HAS TIMED OUT >>>> %b", new Object[] {(waitAttemptsCount >= 12)});
                    }
                    
                    // Mode 2 on this controller's own network retries up to four times, re-arming
                    // learn mode and sending an explore inclusion request, then waiting 4 s each
                    // time.
                    if (mode == 2 && !onOtherNetwork) {
                        int count = 4;
                        while (count-- > 0 && learnModeState != 1
                                && learnModeState != 6) {
                            serialAPI.zwaveSetLearnMode(mode, 5);
                            serialAPI.zwaveExploreRequestInclusion();
                            if (learnModeState != 6) {
                                try {
                                    learnLock.wait(4000);
                                } catch (final InterruptedException e) {
                                }
                            }
                        }
                    }
                    
                    // Main wait in 1 s steps until endtime = start + seconds × 1000. The first
                    // time the started state is seen, endtime grows by another seconds × 1000.
                    // Example: seconds = 20 gives 20 s, or up to 40 s once learning has started.
                    do {
                        if (learnModeState != 6 && 
                                learnModeState != 7) {
                            try {
                                learnLock.wait(1000);
                            } catch (final InterruptedException e) {
                            }
                        }

                        if (!alreadyStarted && learnModeState == 1) {
                            endtime += seconds * 1000;
                            alreadyStarted = true;
                            if (logger.enabled) {
                                logger.trace_debug_new("ZWaveCtrl.java", 2370, 39, " the controller is still in LEARN_MODE_STARTED state will wait another %d seconds", new Object[] {seconds});
                            }
                        }

                        // Done (6): unless the new role is 1, a new network key is forced. When
                        // the NIF lists class 152, the own-inclusion timer starts and two
                        // follow-up tasks are scheduled with delays of 15000 and 60000. The
                        // learn-mode reinit runnable then runs.
                        if (learnModeState == 6) {
                            
                            hasSchemeGetBeenReceived = false;
                            if (logger.enabled) {
                                logger.trace_debug_new("ZWaveCtrl.java", 2375, 39, "ControllerInterface.LEARN_MODE_DONE: houseId= %d, myNodeId= %d", new Object[] {homeId, myNodeId});
                            }
                            if(calcRole() != 1) {
                                readOrGenerateNetworkKey(true);
                                if (logger.enabled) {
                                    logger.trace_debug_new("ZWaveCtrl.java", 2378, 39, "houseId= %d, myNodeId= %d", new Object[] {homeId, myNodeId});
                                }
                                // the controller supports security: schedule the follow-up timers
                                if(ZWaveDev.hasClass(152, _getCtrlAppNIF().classes)) {
                                    ownInclusionSecurityTimerCheck = new TimeCheck(10 * 1000L);
                                    Activator.threads.addTimer(new ZWaveCtrlClosure2(this, Activator.threads), 15 * 1000L);

                                    Activator.threads.addTimer(new ZWaveCtrlClosure3(this, Activator.threads), 60 * 1000L);
                                }
                            }
                            else {
                                if(logger.enabled) {
                                    logger.trace_debug_new("ZWaveCtrl.java", 2413, 39, "ControllerInterface.LEARN_MODE_DONE: The local controller's role is Secondary - will Not perform Network Key reinitialization and will Not wait for secure inclusion.", new Object[0]);
                                }
                            }
                            final LearnModeReinitRunnable learnModeReinitRunnable = new LearnModeReinitRunnable();
                            if (addManagedRunnable(learnModeReinitRunnable)) {
                                Activator.threads.execute(learnModeReinitRunnable, "ZWave Controller reinit after successful set learn mode.");
                            }
                            else {
                                logger.trace_warning_new("ZWaveCtrl.java", 2420, 39, "Will not start post-reset initialization thread - the ZWaveCtrl is stopped!", new Object[0]);
                            }
                            break;
                        }
                        else if (learnModeState == 7) {
                            // State 7 starts the same reinit runnable as the done state.
                            final LearnModeReinitRunnable learnModeReinitRunnable = new LearnModeReinitRunnable();
                            if (addManagedRunnable(learnModeReinitRunnable)) {
                                Activator.threads.execute(learnModeReinitRunnable, "ZWave Controller reinit after unsuccessful  set learn mode.");
                            }
                            else {
                                logger.trace_warning_new("ZWaveCtrl.java", 2430, 39, "Will not start post-reset initialization thread - the ZWaveCtrl is stopped!", new Object[0]);
                            }
                            break;
                        }
                        time = timeSource.getTime();
                    } while (time < endtime);
                }
                // State 0 after the wait means nothing happened. The secured NIF is restored
                // unless this controller sits on a foreign network without secure inclusion, and
                // the call fails.
                if (learnModeState == 0) {
                    if (!onOtherNetwork || getSecureInclusionStatus() == 0) {
                        _setApplicationNodeInfo(appNIFSecured);
                    }
                    throw new IOException("Learn mode without result");
                }
        } else {
            serialAPI.zwaveSetLearnMode(mode, 6);
            ctrlState = 0;
            logger.trace_info_new("ZWaveCtrl.java", 2457, 39, "Go into: Normal mode", new Object[0]);
            sender.fireEvent(2053, this, getModeProperties(ctrlState, 0, false));
        }
    }

    /**
     * Sends this controller's node information frame to node 255 with the arguments 16 and 0.
     */
    void _sendNIF() throws IOException {
        final int methodId = 34;
        serialAPI.zwaveSendNodeInformation(255, 16, 0);
    }

    public void _appNIF(final int genericDeviceClass, final int specificDeviceClass, final int[] cmdClasses,
            final PrintStream ps) throws IOException {
        final int methodId = 3;
        synchronized (generalLock) {
            _appNIF(genericDeviceClass, specificDeviceClass, cmdClasses);
        }
    }

    /**
     * Passes 0x01 as the first argument, followed by the device classes and the command class
     * list.
     */
    void _appNIF(final int genericDeviceClass, final int specificDeviceClass, final int[] cmdClasses) throws IOException {
        final int methodId = 3;
        serialAPI.zwaveApplicationNodeInformation((byte)0x01, genericDeviceClass, specificDeviceClass, cmdClasses);
    }

    /**
     * Application command frames waiting for the queue thread, in arrival order.
     */
    private final List queue = Collections.synchronizedList(new LinkedList());

    /**
     * Only frame type 1 is accepted. Application command frames (commands 4 and 168) go to the
     * single queue thread, which keeps their order. Any other frame gets its own thread, so those
     * may be handled concurrently and out of order.
     */
    protected void receivedData(final ZWaveDataFrame frame) {
        final int methodId = 114;
        if (logger.enabled) {
            logger.trace_debug_new("ZWaveCtrl.java", 2515, 114, " Received frame : %s", new Object[] {frame});
        }
        if (frame.frameType == 1) {

            /*
             * Frames with command 4 or 168 are put in the queue; all other
             * frames are handled in a separate frame processing thread.
             */
            if (frame.ctrlCmd == 4 || frame.ctrlCmd == 168) {

                synchronized (queue) {
                    queue.add(frame);
                    queue.notifyAll();
                }
            } else {
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveCtrl.java", 2519, 114, " Will be processed in  Frame Processing Thread ", new Object[0]);
                }

                final FrameProcessingRunnable r = new FrameProcessingRunnable(frame);
                Activator.threads.execute(r, "ZWave Frame Processing Thread");
            }
        } else {
            logger.trace_warning_new("ZWaveCtrl.java", 2530, 114, "[ZWaveCtrl][receivedData] Not a SOF frame in receivedData : %s", new Object[] {frame});
        }
    }

    /**
     * Runs handleLocally for one non-application frame on a pool thread started by receivedData.
     */
    class FrameProcessingRunnable implements Runnable {
        private final ZWaveDataFrame frame;

        public FrameProcessingRunnable(final ZWaveDataFrame frame) {
            final int methodId = 132;
            this.frame = frame;
        }

        /**
         * Frames that handleLocally did not mark as handled become messages and fire event 17, and
         * their source node gets its auto route bit turned on.
         */
        public void run() {
            final int methodId = 133;
            final boolean handled = handleLocally(frame);
            if (handled) {
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveCtrl.java", 2549, 133, " Locally handled frame : %s", new Object[] {frame});
                }
            } else {
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveCtrl.java", 2552, 133, " Event from frame : %s", new Object[] {frame});
                }
                final ZWaveMessage msg = frame.createMessage();
                if (msg != null) {
                    sender.fireEvent(17, ZWaveCtrl.this, msg,
                            msg.getSourceChannel(), false);

                    final ZWaveDevice zwdev = msg.getSource();
                    if (zwdev != null) {
                        checkChangeAutoRouteTxOption(zwdev.getNodeID(), null);
                    }
                }
            }
        }
    }
	/**
	 * Thread name used by finishAddNode when it schedules the reinit after a shift.
	 */
	private final static String REINIT_THREAD_ID = "ZWave Controller reinit after successful cntroller shift.";
	
	/**
	 * Drains the queue in order on one thread, logging and skipping frames whose handling throws,
	 * then waits up to 1 s for new frames. Items are removed outside the queue monitor, which the
	 * synchronized list allows. It ends when active is cleared, after finishing the current drain.
	 */
	class ApplicationCommandHandlerQueueProcessor implements Runnable {
		@Override
		public void run() {
			int ____method_id = 129;
			active = true;
			
			while (active) {
				while (queue.size() > 0) {
					ZWaveDataFrame frame = (ZWaveDataFrame) queue.remove(0);
					try {
						handleLocally(frame);
					}
					catch (Throwable e) {
						logger.trace_error_new("ZWaveCtrl.java", 2586, 129, e, "Error processing incoming application command handler frame: %s", new Object[]{frame});
					}
				}
				synchronized (queue) {
					if (queue.size() == 0) {
						try {
							queue.wait(1000L);
						}
						catch (InterruptedException e) {
							if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2594, 129, e, "Received Thread interrupt will exit", new Object[0]);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles learn mode callbacks where payload[0] is 5 and there are more than two bytes. Status
	 * 1 only records the start. 6 records completion, parks incoming application frames and wakes
	 * _setLearnMode. 7 records it and wakes _setLearnMode. Other statuses are logged.
	 */
	void handleLearnMode(ZWaveDataFrame frame) {
	    int ____method_id = 94;

        byte[] data = frame.getPayload();		
		
        if (data != null && data.length > 2) {
			switch (data[0]) {
				case 5:
					int status = data[1] & 0xFF;

					switch(status) {
						case 1:
							learnModeState = status;
							break;
						case 6:
							learnModeState = status;
							holdIncommingMessages = true; 
							synchronized (learnLock) {
								learnLock.notify();
							}
							break;
						case 7:
							learnModeState = status;
							synchronized (learnLock) {
								learnLock.notify();
							}
							break;
						default: 
							if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2632, 94, " unknown LEARN_MODE_ message received %s", new Object[]{Util.toHexString(data)});
							break;
					}
					switch(data[1]) {

					}
					int value = data[1] & 0xff;

					if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2641, 94, "learnModeState = %d", new Object[]{Integer.valueOf(value)});
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Dispatches a frame by control command. Application command frames are only processed in
	 * modes 0, 1, 20 and 40 and dropped otherwise. The return value tells FrameProcessingRunnable
	 * whether to skip firing a message event; the queue thread ignores it.
	 */
	private boolean handleLocally(ZWaveDataFrame frame) {
	    int ____method_id = 95;

        boolean stopSending = false;
		
		switch (frame.ctrlCmd) {
			case 72:
				stopSending = handleRequestNodeNeighborUpdate(frame);
				break;
			case 4:
			case 168:
				if (ctrlState == 0
					|| ctrlState == 40
					|| ctrlState == 1
					|| ctrlState == 20) {
					if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2666, 95, " CmdApplicationCommandHandler received", new Object[0]);
					synchronized (handleApplicationCommandHandlerLock) {
						stopSending = handleApplicationCommandHandler(frame);							
					}
				} else {
					//prevent this kind of msgs, cause of unexpected moments as removing and adding					
					logger.trace_warning_new("ZWaveCtrl.java", 2671, 95, new Exception(), "Dropping incoming ApplicationCommandHandler frame since we are in adding, removing, learn or replace mode %s", new Object[]{frame});
					stopSending = true;
				}
				break;
			case 73:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2655, 95, " CmdApplicationControllerUpdate received", new Object[0]);
				handleApplicationControllerUpdate(frame);
				stopSending = true;
				break;
			case 80:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2677, 95, " CmdZWaveSetLearnMode received", new Object[0]);
				handleLearnMode(frame);
				stopSending = true;
				break;
			case 74:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2683, 95, "CmdZWaveAddNodeToNetwork message received", new Object[0]);
				handleAddNode(frame);
				stopSending = true;
				break;
			case 77:				
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2689, 95, "CmdZWaveControllerChange message received", new Object[0]);
				handleAddNode(frame, true);
				stopSending = true;
				break;					
			case 75:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2696, 95, "CmdZWaveRemoveNodeFromNetwork message received", new Object[0]);
				handleRemoveNode(frame);
				stopSending = true;
				break;
			case 99:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2717, 95, "CmdZWaveReplaceFailedNode message received", new Object[0]);
				handleReplaceFailedNode(frame);
				stopSending = true;
				break;
			case 66:
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2703, 95, "CmdZWaveSetDefault received", new Object[0]);
				// The set default completion wakes _resetController by clearing resetState under
				// resetLock. The frame then also passes through handleRequestNodeNeighborUpdate,
				// which returns true.
				synchronized(resetLock) {
					resetState = 0;
					resetLock.notify();
				}
				stopSending = handleRequestNodeNeighborUpdate(frame);
				break;
			default: 
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2722, 95, " Frame with control command %d has been ignored.", new Object[]{Integer.valueOf(frame.ctrlCmd)});
				break;
		}
		return stopSending;
	}
	
	private boolean haveDeviceBeenReplaced = false;
	
	/**
	 * Handles replace callbacks under devices and replaceLock. Status 3 records progress, 4 marks
	 * the device as replaced and returns to normal mode, and 0 or 5 mark failure (5), fire 2182
	 * and return to normal. The filter (128, 0x87) is removed while this runs and added back
	 * afterwards.
	 */
	private void handleReplaceFailedNode(ZWaveDataFrame frame) {

		int ____method_id = 98;

        synchronized(devices) {
			synchronized (replaceLock) {

				sender.removeFilter(128, 0x87);

				byte[] f = frame.getPayload();
				int r = f[1] & 0xff;
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2741, 98, "Replace node message with status %d", new Object[]{Integer.valueOf(r)});

				switch(r) {
					case 3:
						replacingState = 3;
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2745, 98, "received ZW_FAILED_NODE_REPLACE", new Object[0]);
						break;
					case 4:
						// replacingState is set to 4 before _cancelRemoveReplaceNode, so that
						// method's wait for the idle state passes at once.
						replacingState = 4;
						haveDeviceBeenReplaced = true;
						_cancelRemoveReplaceNode(true);
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2751, 98, "received ZW_FAILED_NODE_REPLACE_DONE", new Object[0]);
						replaceLock.notifyAll();
						break;
					case 0:
					case 5:
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2756, 98, " was not successful.", new Object[0]);
						replacingState = 5;
						replaceLock.notifyAll();
						sender.fireEvent(2182, this, null);
						_cancelRemoveReplaceNode(true);
						break;
				}

				sender.addFilter(128, 0x87);
			}

		}
	}
	
	/**
	 * Statuses 3 and 4 carry the removed node id in payload[2]; a known node is unregistered and
	 * its data wiped, and in remove mode the state becomes 3. Statuses 6 and 7 end the operation:
	 * the state goes back to 6, the waiting _allowRemoveNode is woken, and capabilities are
	 * refreshed 5000 ms later.
	 */
	private void handleRemoveNode(ZWaveDataFrame frame) {
		int ____method_id = 97;

        synchronized(devices) {
	
			synchronized (removeLock) {	
				byte[] f = frame.getPayload();
				int r = f[1] & 0xff;
	
				switch(r) {
					case 3:
					case 4:
						if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2784, 97, "processing REMOVE_NODE_STATUS_REMOVING_SLAVE or REMOVE_NODE_STATUS_REMOVING_CONTROLLER", new Object[0]);
						
						int nodeId = f[2] & 0xff;
						ZWaveDev dev = getDeviceImplById(nodeId);
						if(dev != null) {
							if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2792, 97, "removing device %s", new Object[]{dev});
							logger.trace_info_new("ZWaveCtrl.java", 2793, 97, "node with id %d unregistered.", new Object[]{nodeId});
	
							sender.fireEvent(2, this, dev);
							dev.infoStorage.cleanStoredData();

							devices[nodeId] = null;
						}
						
						if (ctrlState == 2) {
							setRemovingState(3);
						}
						break;
					case 6:
					case 7:
						if (r == 7) {
							logger.trace_warning_new("ZWaveCtrl.java", 2807, 97, " was not successful", new Object[0]);
						}
						setRemovingState(6);
						removeLock.notifyAll();
						
						forceCapabilitiesUpdate(5000L);
					break;
				}
			}
		}
	}

	/**
	 * Data of the node being added or replaced, filled by handleAddNode or _replaceFailedNode and
	 * reset by clearCurrentlyAddedDeviceInfo. handleApplicationControllerUpdate drops NIFs from
	 * new_dev_nodeId.
	 */
	private int new_dev_nodeId = 0;
	private int new_dev_basicType = 0;
	private int new_dev_genericClass;
	private int new_dev_specificClass;
	private int new_dev_classes[] = null;
	private int new_dev_controlled[] = null;
	/**
	 * Set by handleAddNode when the finished node is not yet in devices. _allowAddNode reads it
	 * after its wait, finishes the add and clears it.
	 */
	private boolean haveNewDeviceBeenAdded;
	
	private void handleAddNode(ZWaveDataFrame frame) {
		int ____method_id = 85;
		handleAddNode(frame, false);
	}
	
	/**
	 * _firmwareUpdate waits on it when it has no listener. It is notified when a status report
	 * arrives or a get handler fails.
	 */
	private final Object _fwUpdateLock = new Object();
	
	/**
	 * Handles add node and controller change callbacks under devices and addingLock. For status 3
	 * or 4, payload[2] is the node id, payload[3] the NIF length, payload[4..6] the basic, generic
	 * and specific class, and the class list starts at payload[7] with length - 3 bytes. Example:
	 * length 5 gives two class bytes at payload[7] and payload[8].
	 */
	private void handleAddNode(ZWaveDataFrame frame, boolean ctrlShift) {
	    int ____method_id = 85;

        synchronized(devices) {
			synchronized (addingLock) {
	
				sender.removeFilter(48, 0x40);

				byte[] f = frame.getPayload();
				int r = f[1] & 0xff;
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2868, 85, "Add node message with status %d", new Object[]{Integer.valueOf(r)});

				switch(r) {
					case 3:
					case 4:
						addingState = 3;
						new_dev_nodeId = f[2] & 0xff;
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2874, 85, "received ADD_NODE_STATUS_ADDING_SLAVE or ADD_NODE_STATUS_ADDING_CONTROLLER for node id %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
						int len = f[3] & 0xff;
						// initializeNodeInformation
						if(len >= 3) {
							new_dev_basicType = f[4] & 0xff;
							new_dev_genericClass = f[5] & 0xff;
							new_dev_specificClass = f[6] & 0xff;

							new_dev_classes = null;
							new_dev_controlled = null;

							if(len >= 3) {
								new_dev_classes = Util.parseNodeClassInformation(f, 7, len - 3, true);
								new_dev_controlled = Util.parseNodeControlledClassInformation(f, 7, len - 3);
							}
						}
						break;
					// Done: leaves add mode without a mode event, then checks whether the node is
					// new. A new node of basic type 2 becomes the SIS when no SIS exists, and
					// capabilities are refreshed 15000 ms later. A node already in devices fires
					// 2100 instead.
					case 5:
					case 6:
						addingState = 6;
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2900, 85, "received ADD_NODE_STATUS_DONE for node id %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
	
						_cancelAddNode(ctrlShift, false);
	
						ZWaveDev dev = getDeviceImplById(new_dev_nodeId);
						if (haveNewDeviceBeenAdded = (dev == null)) {
							if (new_dev_basicType == 2 && isSISPresent == false) {
								try{
									_setSUCNode(new_dev_nodeId, true);
								}
								catch(IOException e) {
									if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2912, 85, "Exception trying to set SIS to added controller nodeid: %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
								}
								
								forceCapabilitiesUpdate(15000L);
							}
						}
						else {							
							sender.fireEvent(2100, this, dev);
							if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2922, 85, " device with such nodeId already exist: %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
						}
						
						// Wakes _allowAddNode, which finishes the add on its own thread.
						addingLock.notifyAll();
						break;
					// Failure: back to idle, the waiter is woken, 2110 fires, and add mode ends
					// with the normal-mode event.
					case 7:
						logger.trace_warning_new("ZWaveCtrl.java", 2929, 85, " was not successful.", new Object[0]);
						addingState = 6;

						addingLock.notifyAll();
						sender.fireEvent(2110, this, null);
						_cancelAddNode(ctrlShift);
						break;
				}
				sender.addFilter(48, 0x40);
			}
		}
	}
	
	// schedules a capabilities update after the given delay
	private void forceCapabilitiesUpdate(long delay) {
		final int ____method_id = 69;

		Threads threads = Activator.threads;
        // ZWaveCtrlClosure4 receives the delay and is also scheduled after that same delay.
        threads.addTimer(new ZWaveCtrlClosure4(this, threads, delay), delay);
	}

	
	/**
	 * Registers the node recorded by handleAddNode. It fetches the protocol info, stops add mode
	 * on the controller (errors ignored), stores the node, fires 2101 and 1, and interviews it
	 * with the NIF from the callback while auto route is temporarily forced on. If the protocol
	 * info cannot be read, a network update is forced instead. After a shift, a reinit runs 5000
	 * ms later.
	 */
	private void finishAddNode(boolean ctrlShift) {
		final int ____method_id = 67;

		if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 2983, 67, "Adding new device creating new ZWaveDev instance", new Object[0]);
		ZWaveDev dev = getNodeProtocolInfo(new_dev_nodeId);	

		try {
			serialAPI.zwaveAddNodeToNetwork(5, 6);
		} catch (IOException e) {}
		
		if(dev != null) {
			synchronized(devices) {
				logger.trace_info_new("ZWaveCtrl.java", 2995, 67, "node with id %d registered.", new Object[]{dev.nodeId});
				devices[new_dev_nodeId] = dev;
				
				sender.fireEvent(2101, this, dev);
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3001, 67, "node %d id now available", new Object[]{Integer.valueOf(new_dev_nodeId)});
				sender.delay();
				sender.fireEvent(1, this, dev);
				
				boolean enabled = _enableAutoRoute(dev.nodeId, true);
				
				try {
					sender.fireEvent(2061, this, dev);
					if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3015, 67, " before update info for %d", new Object[]{Integer.valueOf(new_dev_nodeId)}); 			
					dev.updateInfo(new_dev_basicType, new_dev_genericClass, new_dev_specificClass, new_dev_classes, new_dev_controlled);
					sender.fireEvent(2109, this, dev);
				} catch (Throwable t) {
					sender.fireEvent(2110, this, null);
					logger.trace_error_new("ZWaveCtrl.java", 3029, 67, t, " problem with update info for %d", new Object[]{Integer.valueOf(new_dev_nodeId)}); 
				}
				finally {
					// Auto route is turned back off only if this method turned it on.
					if (enabled) _enableAutoRoute(dev.nodeId, false);
					sender.fireEvent(2062, this, dev);
				}
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3039, 67, " Clearing all cached data for the new device", new Object[0]);
				clearCurrentlyAddedDeviceInfo();
				sender.go();
			}

		} else {
			logger.trace_warning_new("ZWaveCtrl.java", 3044, 67, " getNodeProtocolInfo for node %d failed! Force network update!", new Object[]{Integer.valueOf(new_dev_nodeId)}); 
			forceNetworkUpdate = true;
		}
		
		if(ctrlShift) {
			ReinitRunnable reinitRunnable = new ReinitRunnable();
			if(addManagedRunnable(reinitRunnable)) {
				Activator.threads.execute(reinitRunnable, REINIT_THREAD_ID, 5000L);
			}
			else {
				logger.trace_warning_new("ZWaveCtrl.java", 3055, 67, "Will not start post-reset initialization thread - the ZWaveCtrl is stopped!", new Object[0]);
			}
		}
	}

	/**
	 * -1 cannot match a real node id, so handleApplicationControllerUpdate accepts NIFs from every
	 * node again.
	 */
	private void clearCurrentlyAddedDeviceInfo() {
		int ____method_id = 55;
		new_dev_nodeId = -1;
		new_dev_basicType = -1;
		new_dev_genericClass = -1;
		new_dev_specificClass = -1;
		new_dev_classes = null;
		new_dev_controlled = null;
	}

	/**
	 * Replaces the instance in the node's slot. The old instance's stored data is wiped first, a
	 * new instance is built from protocol info, and its NIF is requested with a 7000 ms timeout.
	 * If that request fails, the new data is wiped, 2182 fires and a network update is forced.
	 * Events 2180, 11, 2181 and 2062 carry the old instance while devices holds the new one.
	 */
	private void finishReplaceNode() {
		final int ____method_id = 68;

		if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3075, 68, "Replacing existing node will use the old ZWaveDev instance", new Object[0]);
		
		// Expects the slot to still hold the failed node's instance.
		ZWaveDev replacedDev = devices[new_dev_nodeId];
		replacedDev.infoStorage.cleanStoredData();
		
		if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3079, 68, "Cleared stored data for ZWaveDev being replaced successfully.", new Object[0]);
		
		ZWaveDev replacementDev = getNodeProtocolInfo(new_dev_nodeId);
		
		if(replacementDev != null) {
			synchronized(devices) {
				
				logger.trace_info_new("ZWaveCtrl.java", 3085, 68, "node with id %d registered.", new Object[]{replacedDev.nodeId});
				devices[new_dev_nodeId] = replacementDev;
				
				sender.fireEvent(2180, this, replacedDev);
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3092, 68, " node %d id now available", new Object[]{Integer.valueOf(new_dev_nodeId)});
				sender.delay();			
				sender.fireEvent(11, this, replacedDev);
				
				boolean enabled = _enableAutoRoute(replacementDev.nodeId, true);
				
				try {
					if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3102, 68, "Requesting node information for replacement device with id: %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
					NodeInfoData ni = serialAPI.requestNodeInfo(new_dev_nodeId, 7000L);
					if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3106, 68, "SUCCESS", new Object[0]);

					new_dev_basicType = replacementDev.basicType;
					new_dev_genericClass = replacementDev.genericClass;
					new_dev_specificClass = replacementDev.specificClass;
					new_dev_classes = ni.classes;
					new_dev_controlled = ni.controlled;
					replacementDev.hasAlreadyBeenIncludedInTheSecureNetwork = false;
				} catch(Throwable t) {
					logger.trace_error_new("ZWaveCtrl.java", 3115, 68, t, "Error while requesting node info for replacement device with id: %d", new Object[]{Integer.valueOf(new_dev_nodeId)});
					replacementDev.infoStorage.cleanStoredData();
					sender.fireEvent(2182, this, null);
					forceNetworkUpdate = true;
					
					sender.go();
					return;
				}
				
				try {
					sender.fireEvent(2061, this, replacedDev);
					if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3130, 68, " before update info for %d", new Object[]{Integer.valueOf(new_dev_nodeId)}); 
				
					replacementDev.updateInfo(new_dev_basicType, new_dev_genericClass, new_dev_specificClass, new_dev_classes, new_dev_controlled);
					
					sender.fireEvent(2181, this, replacedDev);
				} catch (Throwable t) {
					sender.fireEvent(2182, this, null);
					logger.trace_error_new("ZWaveCtrl.java", 3145, 68, t, " problem with update info for %d", new Object[]{Integer.valueOf(new_dev_nodeId)}); 
				}
				finally {
					if (enabled) _enableAutoRoute(replacementDev.nodeId, false);
					sender.fireEvent(2062, this, replacedDev);
				}
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3155, 68, " Clearing all cached data for the new device!", new Object[0]);
				clearCurrentlyAddedDeviceInfo();
				sender.go();
				return;
			}
		}
		
		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 3160, 68, " getNodeProtocolInfo for node %d failed! Force network update!", new Object[]{Integer.valueOf(new_dev_nodeId)});
		forceNetworkUpdate = true;
	}

    /**
     * Changes a node's auto route bit only when the property was left unset and the bit differs,
     * and returns whether it changed; callers keep the result and undo only their own change.
     * Example: with the bit clear, enable true sets it and returns true, and a later call with
     * false clears it. With the bit already set it returns false and nothing is undone.
     */
    private boolean _enableAutoRoute(int nodeId, boolean enable) {
        boolean toChangeAutoRoute = TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED == null && enable != autoRouteTxOptionsDevicesFlags.get(nodeId);
        if (toChangeAutoRoute) {
            if (enable) {
                autoRouteTxOptionsDevicesFlags.set(nodeId);
            } else {
                autoRouteTxOptionsDevicesFlags.clear(nodeId);
            }
        }
        return toChangeAutoRoute;
    }


    /**
     * Leaves add or replace mode first, pausing 1 s, then enters remove mode only if removal is
     * idle and this controller is primary or a SUC exists. It waits up to time ms for
     * handleRemoveNode or cancelRemoveNode to wake it, forces the idle state and leaves remove
     * mode.
     */
    void _allowRemoveNode(long time, int modeOptions) throws IOException {
        if (logger.enabled) logger.trace_debug("initiate remove node");
        boolean doTimeout = false;
        if (doTimeout = (ctrlState == 1)) {
            _cancelAddNode();
        } else if (doTimeout = (ctrlState == 18)) {
            _cancelRemoveReplaceNode(true);
        }
        if (doTimeout) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                logger.trace_error("The current thread is interrupted", ie);
            }
        }
        synchronized (removeLock) {
            if (getRemovingState() != 6) return;
            if (isPrimary || SUCNodeId > 0) {
                serialAPI.zwaveRemoveNodeFromNetwork(modeOptions, 6);
                ctrlState = 2;
                logger.trace_info("Go into: Remove mode");
                sender.fireEvent(2053, this, getModeProperties(ctrlState, modeOptions, true));
                try {
                    removeLock.wait(time);
                } catch (InterruptedException e) {
                    logger.trace_error("The current thread is interrupted", e);
                }
                if (getRemovingState() != 6) {
                    if (logger.enabled) logger.trace_debug("removingState is not _DONE: " + removingState);
                    setRemovingState(6);
                }
            } else {
                throw new IOException("This controller is not the Primary one and there is no SUC/SIS controller on the network");
            }

            _cancelRemoveReplaceNode(false);
        }
    }

    void _allowAddNode(long time, int modeOptions) throws IOException {
        _allowAddNode(time, modeOptions, false);
    }

    /**
     * Add or controller shift. Leaves remove or replace mode first with a 1 s pause. A node still
     * being processed throws, and an add already in progress returns. Once the processing flag is
     * set, everything runs in a try whose finally schedules ZWaveCtrlClosure5 500 ms later. After
     * the wait, a node flagged by handleAddNode is finished here; without one, a shift starts a
     * reinit after 5000 ms.
     */
    void _allowAddNode(long time, int modeOptions, boolean ctrlShift) throws IOException {
        if(logger.enabled) logger.trace_debug("initiate add node");
        boolean doTimeout = false;
        if (doTimeout = (ctrlState == 2)) {
            _cancelRemoveReplaceNode(false);
        } else if (doTimeout = (ctrlState == 18)) {
            _cancelRemoveReplaceNode(true);
        }
        if (doTimeout) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                logger.trace_error("The current thread is interrupted", ie);
            }
        }
        synchronized (addingLock) {
            if (addingStillProcessingLastAddedDevice) {
                throw new IOException("The controller is still processing the last added device. Retry later");
            }
            if(addingState!=6){
                if(logger.enabled) logger.trace_debug("Controller is already in ADD mode %d",addingState);
                return;
            }
            try {
                addingStillProcessingLastAddedDevice = true;
                if (isPrimary || SUCNodeId > 0) {
                    if (ctrlShift) {
                        // A shift replaces the low three mode bits with 2. Example: 192 (0xC0)
                        // becomes 194 (0xC2).
                        modeOptions &= ~7;
                        modeOptions |= 2;
                        this.serialAPI.zwaveControllerChange(modeOptions, 6);
                    } else {
                        serialAPI.zwaveAddNodeToNetwork(modeOptions, 6);
                    }
                    ctrlState = 1;
                    logger.trace_info("Go into: Add mode");
                    sender.removeFilter(48, 0x40);
                    sender.fireEvent(2097, this, null);
                    sender.addFilter(48, 0x40);
                    sender.fireEvent(2053, this, getModeProperties(ctrlState, modeOptions, true));
                    try {
                        addingLock.wait(time);
                    } catch (InterruptedException ie) {
                        logger.trace_error("The current thread is interrupted", ie);
                    }
                    if (haveNewDeviceBeenAdded) {
                        if (logger.enabled) logger.trace_debug("A device have been added");
                        try {
                            sender.removeFilter(48, 0x40);
                            // Wake-up bookkeeping is reset before and after finishAddNode, so the
                            // new node starts with a fresh wake-up time and no broadcast or sleep
                            // record.
                            setLastWakeUp(new_dev_nodeId);
                            clearLastBroadcastWakeUp(new_dev_nodeId);
                            clearWunmiSent(new_dev_nodeId);
                            finishAddNode(ctrlShift);
                            setLastWakeUp(new_dev_nodeId);
                            clearLastBroadcastWakeUp(new_dev_nodeId);
                            clearWunmiSent(new_dev_nodeId);
                            sender.addFilter(48, 0x40);
                        } catch (Throwable t) {
                            sender.fireEvent(2110, this, null);
                            sender.addFilter(48, 0x40);
                            logger.trace_error("problem: ", t);
                        }
                        haveNewDeviceBeenAdded = false;
                    } else {// no device has been added
                        addingState = 6;
                        if(logger.enabled) logger.trace_debug("Will reinit if zwCtrl is shifted: %b",ctrlShift);
                        if (ctrlShift) {// reinitialize the controller only after a shift
                            ReinitRunnable reinitRunnable = new ReinitRunnable();
                            if(addManagedRunnable(reinitRunnable)){
                                Activator.threads.execute(reinitRunnable, "ZWave Controller reinit after successful cntroller shift.", 5000);
                            } else {
                                logger.trace_warning("Will not start post-reset initialization thread - the ZWaveCtrl is stopped!");
                            }
                        }
                    }
                } else {
                    throw new IOException("This controller is not the Primary oneand there is no SUC/SIS controller on the network");
                }
            } finally {
                // delayed follow-up of the add (or controller shift) operation
                Threads threads = Activator.threads;
                Threads.Task r = new ZWaveCtrlClosure5(this, threads, ctrlShift);
                Activator.threads.addTimer(r, 500);
            }

        }

    }

    /**
     * Fires the mode event, without mode options, only when the state actually changes.
     */
    void setControllerState(int state) {
        if (ctrlState != state) {
            logger.trace_info("Set new controller state, OldState: %d, NewState: %d",ctrlState,state);
            ctrlState = state;
            sender.fireEvent(2053, this, getModeProperties(ctrlState, 0, false));
        }
    }

    /**
     * Builds the mode event properties. Outside mode 20, bit 0x80 of the options gives high power
     * and bit 0x40 network wide. Example: options 193 (0xC1) set both to true; 129 (0x81) sets
     * only high power.
     */
    final Map getModeProperties(int mode, int modeOptions, boolean setModeOptions) {
        Map props = new HashMap();
        props.put("mbs.zwave.controller.mode", Util.intValueOf(mode));
        if (setModeOptions) {
            if (mode == 20) {// in replace mode the options value itself is compared
                props.put("mbs.zwave.controller.mode.option.network.wide", ((modeOptions == 2) ? Boolean.TRUE : Boolean.FALSE));
            } else {
                props.put("mbs.zwave.controller.mode.option.high.power", (((modeOptions & 0x80) != 0) ? Boolean.TRUE : Boolean.FALSE));
                props.put("mbs.zwave.controller.mode.option.network.wide", (((modeOptions & 0x40) != 0) ? Boolean.TRUE : Boolean.FALSE));
            }
        }
        return props;
    }

    /**
     * Controller update callback: payload[0] is the event, payload[1] the node id, payload[2] the
     * NIF length, payload[3..5] the device classes, and the class list starts at payload[6]. NIFs
     * from the node currently being added are dropped.
     */
    private void handleApplicationControllerUpdate(ZWaveDataFrame frame) {
        byte[] f = frame.getPayload();
        int event = (f[0] & 0xff);
        int nodeId = (f[1] & 0xff);

        if (new_dev_nodeId == nodeId) {
            if (logger.enabled) logger.trace_debug("DISCARDING NIF RECEIVED FROM THE DEVICE BEING ADDED!");
            return;
        }
        if (event == 0x20) {// UPDATE_STATE_DELETE_DONE
            handleUpdateStateDeleteDone(nodeId);
        } else if (event == 0x10 && learnModeState == 0) {// UPDATE_STATE_SUC_ID
            handleUpdateStateSucId(nodeId);
        }
        int len = f[2] & 0xFF;
        if (len >= 3) {
            int basicType = f[3] & 0xFF;
            int genericClass = f[4] & 0xFF;
            int specificClass = f[5] & 0xFF;
            int[] classes = null;
            int[] controlled = null;

            if (len >= 3) {
                ZWaveDev dev = getDeviceImplById(nodeId);

                // The basic class 0x20 is added to the plain list unless the device already has it
                // as a secure class.
                boolean addBasic = (dev != null ? !dev.hasSecureClass(0x20) : true);

                classes = Util.parseNodeClassInformation(f, 6, len - 3, addBasic);
                controlled = Util.parseNodeControlledClassInformation(f, 6, len - 3);
            }
            switch (event) {
                case 0x20:// UPDATE_STATE_DELETE_DONE
                    handleUpdateStateDeleteDone(nodeId);
                    break;

                case 0x40:// UPDATE_STATE_ADD_DONE
                    handleUpdateStateAddDone(nodeId, basicType, genericClass, specificClass, classes, controlled);
                    break;
                case 0x84:// node information received
                    handleUnsolicitedUpdateStateNodeInfoReceived(nodeId, basicType, genericClass, specificClass, classes, controlled);
                    break;
            }
        }
    }

    /**
     * When this controller itself became the SUC, every awake node with the association class
     * 0x85, plain or secure, gets an association of group 1 to this controller. Failures are
     * logged per node.
     */
    private void handleUpdateStateSucId(int nodeId) {
        if (logger.enabled) logger.trace_debug("UPDATE_STATE_SUC_ID nodeId: %d",nodeId);
        if (nodeId == myNodeId) {
            // getRole refreshes the SUC id and capabilities and fires a role event if the role
            // changed.
            zWaveController.getRole();
            for (int i = 0; i < devices.length; i++) {
                ZWaveDev dev = devices[i];
                if (dev != null && !dev.isSleepingDevice) {
                    try {
                        if (i != myNodeId) {
                            if (dev.hasClass(0x85)) {
                                _createAssociation(dev.zwdev, 1, myNodeId, false);
                            } else if (dev.hasSecureClass(0x85)) {
                                _createAssociation(dev.zwdev, 1, myNodeId, true);
                            }
                        }
                    } catch (Exception e) {
                        if (logger.enabled) logger.trace_debug(" UPDATE_STATE_SUC_ID for node: %d",e, nodeId);
                    }
                }
            }
        }
    }

    /**
     * Fires event 2 and empties the slot under the devices monitor; an unknown id is only logged.
     */
    private void handleUpdateStateDeleteDone(int nodeId) {
        if (logger.enabled) logger.trace_debug(" UPDATE_STATE_DELETE_DONE for node %d",nodeId);
        synchronized (devices) {
            ZWaveDev dev = getDeviceImplById(nodeId);

            if (null != dev) {
                logger.trace_info("node with id %d unregistered.",nodeId);
                sender.fireEvent(2, this, dev);
                devices[nodeId] = null;
            } else {
                if (logger.enabled) logger.trace_debug(" UPDATE_STATE_DELETE_DONE for unknown node %d", nodeId);
            }
        }
    }

    /**
     * A node was added by another controller. First it waits: the secure-mains timeout (default
     * 9000 ms) when the classes include 0x98, the sleeping timeout when they include 0x84, and the
     * secure-mains one otherwise. Arrays.binarySearch assumes classes is sorted ascending.
     */
    private void handleUpdateStateAddDone(int nodeId, int basicType, int genericClass, int specificClass, int[] classes, int[] controlled) {
        if (logger.enabled) logger.trace_debug("Processing UpdateStateAddDone....\r\nNode Id: %d\r\nclasses: %s",nodeId,classes);

        long sleepTimeout = listener.getPropertyAsInt("mbs.zwave.driver.handleUpdateStateAddDone.secure.mains.timeout", 9000);
        boolean supportsCCSecurity = false;
        if (classes != null && Arrays.binarySearch(classes, 0x98) > -1) {
            if (logger.enabled) logger.trace_debug("Will sleep %ds for secure device: %d", sleepTimeout / 1000, nodeId);
            supportsCCSecurity = true;
        } else if (classes != null && Arrays.binarySearch(classes, 0x84) > -1) {
            sleepTimeout = listener.getPropertyAsInt("mbs.zwave.driver.handleUpdateStateAddDone.sleeping.timeout", 5000);
            if (logger.enabled) logger.trace_debug("Will sleep %d s for sleeping device: %d", sleepTimeout / 1000, nodeId);
        } else {
            if (logger.enabled) logger.trace_debug("Will sleep %ds for mains device:%d", sleepTimeout / 1000, nodeId);
        }
        try {
            Thread.sleep(sleepTimeout);
        } catch (InterruptedException e) {
            if (logger.enabled) logger.trace_debug("Sleep interrupted", e);
        }
        sender.removeFilter(48, 0x40);
        if (logger.enabled) logger.trace_debug(" UPDATE_STATE_ADD_DONE for node %d",nodeId);
        // Unknown node: it is registered and announced. A sleeping node without security has its
        // wake-up settings read (command 5) and written back (command 4) with the first three
        // report bytes plus the SUC id, or this controller's id when there is no SUC, with up to
        // three tries each.
        ZWaveDev dev = getDeviceImplById(nodeId);
        if (dev == null) {
            dev = getNodeProtocolInfo(nodeId);
            sender.fireEvent(53, this, dev);
            if (dev != null) {
                synchronized (devices) {
                    devices[nodeId] = dev;
                }
                logger.trace_info("node with id %d registred.",nodeId);
                if (logger.enabled) logger.trace_debug(" node %d id now available",nodeId);
                sender.delay();
                sender.fireEvent(1, this, dev);
                if (dev.isSleepingDevice && !supportsCCSecurity) {
                    // pre-set the wake-up target node
                    ZWaveMessage getInterval = ZWaveMessage.createSinglecastMessage(dev.zwdev, 0x84, 5, 0x25, null);
                    ZWaveMessage[] resp = new ZWaveMessage[1];
                    for (int i = 0; i < 3; i++) {
                        try {
                            _sendWithResponse(getInterval, resp, 5000);
                            break;
                        } catch (IOException e) {
                            if (logger.enabled) logger.trace_debug(" exception while pre-setting wakup node ",e);
                        }
                    }
                    if (resp[0] == null || resp[0] == null) {
                        logger.trace_error("Unable to set wake-up target node.");
                    } else if (resp[0].getCmdClass() == 0x84 && resp[0].getCmdId() == 6 && resp[0].getSource().getNodeID() == nodeId) {
                        byte[] f = resp[0].getParameters();
                        int sucNodeId = zWaveController.getSUCNode();
                        int targetNodeId = ((sucNodeId <= 0) ? myNodeId : sucNodeId);
                        ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(dev.zwdev, 0x84, 4, 0x25, new byte[]{f[0], f[1], f[2], (byte) targetNodeId});
                        if (logger.enabled) logger.trace_debug(" will pre-set wake-up node ");
                        for (int i = 0; i < 3; i++) {
                            try {
                                _post(msg);
                                break;
                            } catch (IOException e) {
                                if (logger.enabled) logger.trace_debug(" exception while pre-setting wakup node ",e);
                            }
                        }
                    } else {
                        if (logger.enabled) logger.trace_debug(" unexpected response while pre-setting wake-up node ");
                        if (resp[0] != null) {
                            sender.fireEvent(17,
                                    this,
                                    resp[0],
                                    resp[0].getSourceChannel(),
                                    false);
                        }
                    }
                }
                boolean toEnableAutoRoute = _enableAutoRoute(dev.nodeId, true);
                try {
                    sender.fireEvent(2061, this, dev);
                    dev.updateInfo(basicType, genericClass, specificClass, classes, controlled);
                } finally {
                    if (toEnableAutoRoute) _enableAutoRoute(dev.nodeId, false);
                    sender.fireEvent(2062, this, dev);
                }

                sender.go();
            } else {//failed getNodeProtocolInfo
                if (logger.enabled) logger.trace_debug(" getNodeProtocolInfo for node %d failed! Force network update!", nodeId);
                forceNetworkUpdate = true;
            }
        } else {
            // A second callback with the same device classes is ignored. Different classes rebuild
            // the instance and announce it again.
            if (dev.basicType == basicType && dev.genericClass == genericClass && dev.specificClass == specificClass)
                logger.trace_info("!!! Ignoring Second UPDATE_STATE_ADD_DONE for node %d", nodeId);
            else {
                logger.trace_warning(" UPDATE_STATE_ADD_DONE for node %d but such node already exists!", nodeId);
                dev = getNodeProtocolInfo(nodeId);
                if (dev != null) {
                    sender.fireEvent(2, this, devices[nodeId]);
                    devices[nodeId] = dev;
                    if (logger.enabled) logger.trace_debug(" node %d id now available",nodeId);
                    logger.trace_info("node with id %d unregistered and registered again after device update.",nodeId);
                    sender.fireEvent(1, this, dev);
                    boolean toEnableAutoRoute = _enableAutoRoute(dev.nodeId, true);
                    try {
                        sender.fireEvent(2061, this, dev);
                        dev.updateInfo(basicType, genericClass, specificClass, classes, controlled);
                    } finally {
                        if (toEnableAutoRoute) _enableAutoRoute(dev.nodeId, false);
                        sender.fireEvent(2062, this, dev);
                    }
                } else {//failed getNodeProtocolInfo
                    if (logger.enabled) logger.trace_debug(" getNodeProtocolInfo for node %d failed! Force network update!", nodeId);
                    forceNetworkUpdate = true;
                }
            }
        }
        // The event filter removed above is added back on every path.
        sender.addFilter(48, 0x40);
    }


    /**
     * A node announced itself. A known node has its failed counters and sleep record reset, is
     * re-interviewed with the received NIF and reconfigured; updateInfo returning false forces a
     * network update. Unless a firmware update runs for the node, event 6 fires and a sleeping
     * node gets a wake event. Unknown ids from 1 to 232 force a network update.
     */
    private void handleUnsolicitedUpdateStateNodeInfoReceived(
            int nodeId,
            int basicType,
            int genericClass,
            int specificClass,
            int[] classes,
            int[] controlled) {
        if (logger.enabled) {
            logger.trace_debug(" unsolicited UPDATE_STATE_NODE_INFO_RECEIVED for node: %d", nodeId);
        }
        synchronized (generalLock) {
            synchronized (devices) {
                ZWaveDev dev = getDeviceImplById(nodeId);
                if (dev != null) {
                    boolean toEnableAutoRoute = _enableAutoRoute(dev.nodeId, true);
                    boolean updateInfo = true;
                    try {
                        sender.fireEvent(2061, this, dev);
                        //workaround for failed counter reseting
                        dev.resetFailedCounters();
                        clearWunmiSent(nodeId);
                        updateInfo = dev.updateInfo(basicType, genericClass, specificClass, classes, controlled);
                    } finally {
                        //try to restore auto route option
                        if (toEnableAutoRoute) {
                            _enableAutoRoute(dev.nodeId, false);
                        }
                        sender.fireEvent(2062, this, dev);
                    }

                    if (!updateInfo) {
                        //device info differs from the stored one - force a network update
                        logger.trace_warning("UPDATE_STATE_NODE_INFO_RECEIVED for node %d but the informations differs from what we allready have. Forceing network updade!", nodeId);
                        forceNetworkUpdate = true;
                    } else {
                        if (logger.enabled) {
                            logger.trace_debug(" node successfully updated!");
                        }
                    }
                    _configDevice(dev.nodeId);
                    ZWaveCtrlFirmwareUpdateMDHandler localFwHandler = fwUpdateHandler;
                    boolean skipNifOrAwake = (localFwHandler != null && localFwHandler.getNodeId() == dev.nodeId);
                    if (!skipNifOrAwake) {
                        sender.fireEvent(6, this, dev);
                    }
                    if (dev.isSleepingDevice && !skipNifOrAwake) {
                        dev.wakeEventReceived();
                    }
                } else {
                    if (nodeId > 0 && nodeId <= 232) {
                        if (logger.enabled) {
                            logger.trace_debug(" UPDATE_STATE_NODE_INFO_RECEIVED for node %d received but no such node is registered! Will force network update", nodeId);
                        }
                        forceNetworkUpdate = true;
                    } else {
                        if (logger.enabled) {
                            logger.trace_debug(" UPDATE_STATE_NODE_INFO_RECEIVED for node %d received but no such nodeId and not in range[1-232]! Won't force network update", nodeId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Alternative frame entry point: counts the message and runs it through the handler pipeline
     * as insecure. It always returns true.
     */
    private boolean handleApplicationCommandHandler_NEW(final ZWaveDataFrame frame) {
        ZWaveMessage msg = frame.createMessage(learnModeState == 6);
        if (msg != null) {
            if (msgStatistics != null) {
                msgStatistics.messageReceived(msg);
            }
            LinkedList encaps = new LinkedList();
            LinkedList messages = new LinkedList();
            messages.add(msg);
            processAppcliationCommandMessages_NEW(messages, false, encaps);
        }
        return true;
    }

    /**
     * Runs messages through the command class handlers. Without a handler, event 17 fires. For an
     * insecure message to a handler that refuses insecure ones, the handler is not called and
     * BASIC_NO_RESPONSE is used as its result. A handler exception aborts the rest of the list.
     * Status 0 fires event 17, 1 does nothing, 2 sends the result through the encapsulation chain,
     * 3 recurses into the decapsulated messages.
     */
    boolean processAppcliationCommandMessages_NEW(List messages, boolean isSecure, LinkedList encaps) {
        if (logger.enabled) {
            logger.trace_debug("processing messages ");
        }
        for (Iterator it = messages.iterator(); it.hasNext(); ) {
            ZWaveMessage z = (ZWaveMessage) it.next();
            int cmdClassId = z.getCmdClass();
            ApplicationCommandHandler ach = handlers.getHandlerForClass(cmdClassId);
            if (logger.enabled) {
                logger.trace_debug("using handler %s", ach);
            }
            if (ach == null) {
                sender.fireEvent(17, this, z, z.getSourceChannel(), false);
            } else {
                ApplicationCommandHandlerResult r = null;
                if (!isSecure) {
                    if (!ach.allowInsecure()) {
                        r = ApplicationCommandHandler.BASIC_NO_RESPONSE;
                    } else {
                        try {
                            r = ach.handleMessage(z, isSecure);
                        } catch (Throwable t) {
                            logger.trace_error(t, "Error while processing message ");
                            return true;
                        }
                    }
                } else {
                    try {
                        r = ach.handleMessage(z, isSecure);
                    } catch (Throwable t) {
                        logger.trace_error(t, "Error while processing message ");
                        return true;
                    }
                }

                switch (r.status) {
                    case 0: // processed
                        sender.fireEvent(17, this, z, z.getSourceChannel(), false);
                        break;
                    case 1: // processed, no response
                        if (logger.enabled) {
                            logger.trace_debug("STATUS_PROCESSED_NO_RESPONSE");
                        }
                        break;
                    case 2: // processed, has response
                        if (logger.enabled) {
                            logger.trace_debug("Processed message has response.");
                        }
                        MessageEncapsulator prev = null;
                        if (logger.enabled) {
                            logger.trace_debug("Building chain");
                        }
                        // The chain is linked back to front, so the first encapsulator wraps the
                        // rest. Example: encaps [A, B] makes A the head with B as its next; an
                        // empty or null list falls back to DefaultMessageEncapsulator.
                        if (encaps != null) {
                            for (int i = encaps.size() - 1; i > -1; i--) {
                                MessageEncapsulator en = (MessageEncapsulator) encaps.get(i);
                                if (logger.enabled) {
                                    logger.trace_debug("Adding %s to %s", prev, en);
                                }
                                en.setNext(prev);
                                prev = en;
                            }
                        }
                        if (logger.enabled) {
                            logger.trace_debug("prev = %s", prev);
                        }
                        if (prev == null) {
                            if (logger.enabled) {
                                logger.trace_debug("prev is null adding default");
                            }
                            prev = new DefaultMessageEncapsulator(this);
                        }
                        try {
                            if (logger.enabled) {
                                logger.trace_debug("Sending response");
                            }
                            // Errors while sending the response are swallowed.
                            prev.encapsulateAndSend(r.result);
                            if (logger.enabled) {
                                logger.trace_debug("Sent!");
                            }
                        } catch (IOException e) {
                        }
                        break;
                    case 3: // encapsulated messages
                        // Each nesting level gets its own copy of the encapsulator list with this
                        // level's encapsulator appended. Messages unwrapped by the security
                        // handler (class 152) count as secure from here on.
                        LinkedList localEncap = encaps != null ? new LinkedList(encaps) : new LinkedList();
                        localEncap.add(r.encap);
                        boolean localIsSecure = isSecure;
                        if (!isSecure) {
                            // messages decapsulated by the security handler are secure
                            localIsSecure = ach.getCommandClassId() == 152;
                        }
                        processAppcliationCommandMessages_NEW(r.result, localIsSecure, localEncap);
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Frame entry point for application commands. It waits in 150 ms steps while
     * holdIncommingMessages is set. A secure message from an unknown node right after learn mode
     * gets a temporary ZWaveDev so it can be processed. Frames whose source is still unknown go to
     * a thread that waits up to 120 × 500 ms = 60 s for the node to appear and then requeues them.
     */
    private boolean handleApplicationCommandHandler(final ZWaveDataFrame frame) {
        boolean result = false;
        synchronized (handleApplicationCommandHandlerLock) {
            while (holdIncommingMessages) {
                try {
                    handleApplicationCommandHandlerLock.wait(150);
                } catch (InterruptedException e) {
                    logger.trace_error(e, "The current thread is interrupted");
                }
            }
        }

        boolean inLearnMode = learnModeState == 6;

        ZWaveMessage msg = frame.createMessage(inLearnMode);
        final ZWaveMessage org_msg = msg;

        if (msg != null) {
            ZWaveDevice zwdev = msg.getSource();
            if (zwdev == null && inLearnMode) {
                int cmdClass = msg.getCmdClass();
                if (cmdClass == 152) {
                    // Secure message from a node that has no device instance yet:
                    // create a temporary device instance so the message can be processed.
                    ZWaveDev specialDev = new ZWaveDev(this, this.sender, msg.getSourceNodeId());
                    if (logger.enabled) {
                        logger.trace_debug("sourceNodeId: %d", msg.getSourceNodeId());
                    }
                    devices[msg.getSourceNodeId()] = specialDev;
                    zwdev = specialDev.getZWaveDevice();
                    //create a new message because the 1st zdev instance is null.
                    msg = frame.createMessage(inLearnMode);
                } else if (ownInclusionSecurityTimerCheck != null
                        && getSecureInclusionStatus() == 2
                        && cmdClass != 33) {
                    if (logger.enabled) {
                        logger.trace_debug("Waiting for SECURITY_SCHEME_GET, Secure inclusion marked as FAILED!");
                    }
                    // Any message other than security or replication from an unknown node during
                    // this controller's own secure inclusion marks the inclusion as failed.
                    setSecureInclusionStatus(-2);
                    secureInclusionLastCommand = 0;
                    ownInclusionSecurityTimerCheck = null;
                }
            }
            if (zwdev != null) {
                result = handleApplicationCommandHandler(msg);
                checkChangeAutoRouteTxOption(zwdev.getNodeID(), null);
            } else {
                result = true;
                // wait for the device instance to appear, then queue the frame again
                Runnable r = new Runnable() {
                    final ZWaveDataFrame f = frame;
                    final int id = org_msg.getSourceNodeId();

                    public void run() {
                        int attempts = 0;
                        while (devices[id] == null) {
                            if (attempts++ < 120) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    logger.trace_error(e, "The current thread is interrupted");
                                }
                                continue;
                            }
                            break;
                        }
                        if (devices[id] != null) {
                            synchronized (queue) {
                                // Requeued without a notify; the queue thread picks it up within
                                // its 1 s wait.
                                queue.add(f);
                            }
                        } else {
                            logger.trace_error(new Exception("dump"), "The frame [%s] from node id %d will be discarded due to a missing device instance!", f.toString(), id);
                        }
                    }
                };
                Activator.threads.execute(r, "Z-Wave frame rollback");
            }
        }
        return result;
    }

    /**
     * Dispatches a message by command class. While this controller waits for its own secure
     * inclusion (status 2 with the timer set), anything but security, replication or command id 4
     * marks the inclusion as failed. It returns true in every case.
     */
    private boolean handleApplicationCommandHandler(ZWaveMessage msg) {
        boolean result = false;
        boolean fireEvent = false;

        if (msg != null) {
            int cmdClass = msg.getCmdClass();
            if (logger.enabled) {
                logger.trace_debug("Command class is: %d", cmdClass);
            }
            if (msg != null) {
                if (msgStatistics != null) {
                    msgStatistics.messageReceived(msg);
                }
                // While this controller is being securely included, other commands
                // mark the secure inclusion as failed.
                if (ownInclusionSecurityTimerCheck != null
                        && getSecureInclusionStatus() == 2
                        && cmdClass != 152
                        && msg.getCmdId() != 4
                        && cmdClass != 33)
                {
                    if (logger.enabled) {
                        logger.trace_debug("Waiting for SECURITY_SCHEME_GET, Secure inclusion marked as FAILED!");
                    }
                    setSecureInclusionStatus(-2);
                    secureInclusionLastCommand = 0;
                    ownInclusionSecurityTimerCheck = null;
                }

                switch (cmdClass) {
                    case 33: // controller replication
                        handleControllerReplication(msg);
                        result = true;
                        break;
                    case 86: // CRC16 encapsulation
                        if (logger.enabled) {
                            logger.trace_debug("will deencap crc16 message");
                        }
                        result = handleIncommingCRC16EncapMessage(msg);
                        result = true;
                        break;
                    case 90: // device reset locally
                        // A Device Reset Locally notification is only acted on by a primary
                        // controller.
                        if (isPrimary) {
                            handleDeviceResetLocally(msg);
                            result = true;
                        } else {
                            logger.trace_warning("Skipping a received DeviceResetLocally Notification command from some device because the controller is not primary.");
                        }
                        break;
                    case 94: // ZWave+ info
                        handleZWavePlusInfo(msg);
                        result = true;
                        break;
                    case 96: // multi channel
                        // Multi channel: a decapsulated message is a new object, so identity tells
                        // whether it was unwrapped; only then is it dispatched again.
                        ZWaveMessage decapMsg = handleMultichannelReport(msg);
                        result = decapMsg != msg;
                        if (result) {
                            ZWaveDevice zwdev = msg.getSource();
                            if (zwdev != null) {
                                checkChangeAutoRouteTxOption(zwdev.getNodeID(), null);
                            }
                            handleApplicationCommandHandler(decapMsg);
                        }
                        break;
                    case 122: // firmware update meta data
                        // Firmware update messages count only while a handler exists. A get (5)
                        // feeds data and ends the update only if the handler throws. A status
                        // report (7) always ends it, clearing the handler and notifying
                        // _fwUpdateLock.
                        if (fwUpdateHandler != null) {
                            if (msg.getCmdId() == 5) {
                                try {
                                    fwUpdateHandler.handleFirmwareUpdateMDGet(msg);
                                } catch (Exception e) {
                                    fwUpdateException = e;
                                    fwUpdateHandler = null;
                                    synchronized (_fwUpdateLock) {
                                        _fwUpdateLock.notify();
                                    }
                                }
                                result = true;
                            } else if (msg.getCmdId() == 7) {
                                try {
                                    fwUpdateHandler.handleFirmwareUpdateMDStatusReport(msg);
                                } catch (IOException ioe) {
                                    fwUpdateException = ioe;
                                }
                                fwUpdateHandler = null;
                                synchronized (_fwUpdateLock) {
                                    _fwUpdateLock.notify();
                                    result = true;
                                }
                            }
                        }
                        break;
                    case 152: // security
                        handleIncommingSecureMessage(msg);
                        result = true;
                        break;

                    default:
                        if (logger.enabled) {
                            logger.trace_debug("Processing message using the supported handlers");
                        }
                        if (logger.enabled) {
                            logger.trace_debug("message is secure: %b", msg.isSecure());
                        }
                        List msgs = new LinkedList();
                        msgs.add(msg);
                        processAppcliationCommandMessages_NEW(msgs, msg.isSecure(), null);
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Unwraps multi channel encapsulation using the channel version stored for the source, secure
     * or plain. Versions 0 and 1 use a 3-byte header: channel, command class, command id. Other
     * versions use 4 bytes, with class and id in rdata[2] and rdata[3]. Example: version 2 and
     * parameters 01 02 25 03 FF give class 0x25, command 3, parameter FF on channel 1. Unknown
     * sources or short data return the message unchanged.
     */
    private ZWaveMessage handleMultichannelReport(ZWaveMessage msg) {
        byte[] rdata = msg.getParameters();

        if (rdata != null) {
            ZWaveDev zwdev = devices[msg.getSource().getNodeID()];

            if (zwdev != null) {
                int ver;
                if (msg.isSecure())
                    ver = zwdev.secureChannelsInfo.getVersion();
                else
                    ver = zwdev.channelsInfo.getVersion();
                if (ver >= 0
                        &&
                        ver < 2
                        ) {
                    if (rdata.length >= 3) {
                        byte[] rparams = new byte[rdata.length - 3];
                        System.arraycopy(rdata, 3, rparams, 0, rparams.length);

                        msg = ZWaveMessage.createReceivedMessage(msg.getSource(), rdata[1] & 0xff, rdata[2] & 0xff, rparams, msg.getRXMask(), msg.isSecure(), rdata[0] & 0xff, msg.isCRC16());
                    }
                } else {
                    if (rdata.length >= 4) {
                        byte[] rparams = new byte[rdata.length - 4];
                        System.arraycopy(rdata, 4, rparams, 0, rparams.length);

                        msg = ZWaveMessage.createReceivedMessage(msg.getSource(), rdata[2] & 0xff, rdata[3] & 0xff, rparams, msg.getRXMask(), msg.isSecure(), rdata[0] & 0xff, msg.isCRC16());
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Answers a Z-Wave Plus info get (command 1) from a known node when the chip version reaches
     * the zwave.plus.chip.version property, default 0x0500. The report carries version, role type
     * and node type, then each icon type as high byte and low byte. Example: installer icon 0x0601
     * is sent as 0x06, 0x01. Security, CRC16 and channel follow the request, and send errors are
     * ignored.
     */
    private void handleZWavePlusInfo(ZWaveMessage msg) {
        if (logger.enabled) {
            logger.trace_debug("Handled ZWave+ Info Get");
        }

        if (msg.getCmdId() == 1) {
            if (chipVersion >= listener.getPropertyAsInt("zwave.plus.chip.version", 0x0500)) {
                ZWaveDevice dev = msg.getSource();
                if (dev != null && devices[dev.getNodeID()] != null) {
                    ZWaveMessage zwPlusReport = ZWaveMessage.createSinglecastMessage(
                            dev,
                            94,
                            2,
                            0x25,
                            new byte[]{
                                    (byte) cfgZwPlusVersion,
                                    (byte) cfgZwPlusRoleType,
                                    (byte) cfgZwPlusNodeType,
                                    (byte) (cfgZwPlusInstallerIconType >> 8), (byte) (cfgZwPlusInstallerIconType),
                                    (byte) (cfgZwPlusUserIconType >> 8), (byte) (cfgZwPlusUserIconType)
                            },
                            msg.isSecure(),
                            msg.isCRC16(),
                            msg.getSourceChannel());

                    List messages = new LinkedList();
                    messages.add(zwPlusReport);
                    MessageEncapsulator prev = new DefaultMessageEncapsulator(this);
                    try {
                        prev.encapsulateAndSend(messages);
                    } catch (IOException e) {
                    }
                }
            } else {
                if (logger.enabled) {
                    logger.trace_debug("ZWaveInfo Get command received for non zwplus controller: %d", chipVersion);
                }
            }
        }
    }

    /**
     * Acts only on a Device Reset Locally notification (class 90, command 1) from a known node;
     * other class 90 commands fire event 17. Outside network maintenance the node is probed twice,
     * a sleeping node gets a sleep record so messages to it are held back, and the node is removed
     * with a cause text if the controller reports it as failed.
     */
    private void handleDeviceResetLocally(ZWaveMessage msg) {
        // A device could be set to default or another network.
        // The device is removed from the controller
        if (logger.enabled) {
            logger.trace_debug("Handled device that is reset locally. Trying to remove it...");
        }
        ZWaveDevice dev = msg.getSource();
        if (dev != null && devices[dev.getNodeID()] != null) {
            if (checkExpectedReport(
                    90,
                    1,
                    dev.getNodeID(),
                    msg)) {
                synchronized (generalLock) {
                    if (logger.enabled) {
                        logger.trace_debug("Will reset WUNMI timer for node id %d after DRLN!", dev.getNodeID());
                    }
                    if (dev.isSleepingDevice()) {
                        clearWunmiSent(dev.getNodeID());
                    }
                    if (logger.enabled) {
                        logger.trace_debug("Successfully reset WUNMI timer for node id %d after DRLN!", dev.getNodeID());
                    }
                    if (ctrlState != 40) {
                        try {
                            // probe the node twice before removing it
                            isNodeConnectable(dev);
                            isNodeConnectable(dev);

                            if (dev.isSleepingDevice()) {
                                if (logger.enabled) {
                                    logger.trace_debug("Set WUNMI - will ignore all messages for node id %d being removed", dev.getNodeID());
                                }
                                wunmiSent(dev.getNodeID());
                            }
                            _removeNode(dev.getNodeID(), false, "Device Reset Locally");
                        } catch (IOException e) {
                            if (logger.enabled) {
                                logger.trace_debug(e, "_removeFailedNode() operation failed");
                            }
                        }
                    }
                }
            } else {
                if (logger.enabled) {
                    logger.trace_debug("received unexpected DeviceResetLocally command from device: %d", dev.getNodeID());
                }
                sender.fireEvent(17, this, msg, msg.getSourceChannel(), false);
            }
        } else {
            if (logger.enabled) {
                logger.trace_debug("received DeviceResetLocally message from unknown device: %d", dev);
            }
        }
    }

    /**
     * Function to check if a reponse has the expected data. If any of this is not matching return false
     * @param expectedCommandClass command class of the expected response
     * @param expectedCommand command id of the expected response
     * @param expectedNodeId node id of the expected response
     * @param resp the response to check
     * @return true if matches else false
     */
    boolean checkExpectedReport(
            int expectedCommandClass, int expectedCommand, int expectedNodeId, ZWaveMessage resp) {
        // For a non-null resp, getSource must not be null.
        if (resp == null) {
            return false;
        }
        return resp.getCmdClass() == expectedCommandClass
                && resp.getCmdId() == expectedCommand
                && resp.getSource().getNodeID() == expectedNodeId;
    }

    /**
     * Reports the completion of a controller replication
     */
    private void handleControllerReplication(ZWaveMessage msg) {
        // Confirms replication to the controller; errors are only logged.
        try {
            if (logger.enabled) logger.trace_debug("Responding CmdZWaveReplicationCommandComplete");
            serialAPI.zwaveReplicationReceiveComplete();
        } catch (IOException e) {
            if (logger.enabled) logger.trace_debug(e, "CmdZWaveReplicationCommandComplete failed");
        }
    }

    /**
     * Security message handler. Frames are dropped while the status is negative unless the last
     * command was 7. Command 64 answers nonce requests, 4 answers scheme gets, and 129 and 193
     * carry encrypted frames. A known source without security info, or an unknown source, fails an
     * ongoing inclusion with status -2.
     */
    private boolean handleIncommingSecureMessage(ZWaveMessage msg) {
        if (getSecureInclusionStatus()<0 && secureInclusionLastCommand != 7) {
            if (logger.enabled) logger.trace_debug("DISMISS incoming, "
                    + " secureInclusionStatus: %d, secureInclusionLastCommand: %d",
                    secureInclusionStatus, secureInclusionLastCommand);
            return true;
        }
        ZWaveDevice dv = msg.getSource();
        if (logger.enabled) logger.trace_debug(new Exception(), "CmdID: %d, device: %s", msg.getCmdId(), dv);
        if (dv != null) {
            SecurityInfo ccS = (SecurityInfo) dv.getZWaveCommandClass(152, 0);
            if (logger.enabled) logger.trace_debug(new Exception(), "SecurityInfo: %s", ccS);
            if (ccS != null) {
                switch (msg.getCmdId()) {
                    case 64:
                        try {
                            // A passed timer ends this controller's inclusion (status 3 becomes
                            // -6). Otherwise the timer is renewed for another step.
                            if (ownInclusionSecurityTimerCheck != null) {
                                if (ownInclusionSecurityTimerCheck.passed()) {
                                    //the timer has passed so we give up!
                                    if (logger.enabled) logger.trace_debug("NONCE_GET timer check failed");
                                    if (getSecureInclusionStatus() == 3) {
                                        secureInclusionLastCommand = 0;
                                        setSecureInclusionStatus(-6);
                                        if (logger.enabled) logger.trace_debug("NONCE_GET timer check failed: status set");
                                    }
                                    if (logger.enabled) logger.trace_debug("NONCE_GET timer check failed: end case");
                                    break;
                                } else {
                                    //restart the timer
                                    ownInclusionSecurityTimerCheck = new TimeCheck(10_000);
                                    if (logger.enabled) logger.trace_debug("NONCE_GET timer created new");
                                }
                            }
                            // && binds tighter than ||, so a nonce is sent while the timer runs,
                            // or when both this controller and the source device have a
                            // non-negative status.
                            if (ownInclusionSecurityTimerCheck != null && !ownInclusionSecurityTimerCheck.passed()
                                    || getSecureInclusionStatus() >= 0
                                    && getDeviceImplById(dv.getNodeID()).secureInclusionStatus >= 0) {
                                if (logger.enabled) logger.trace_debug("NONCE_REPORT");
                                ccS.reportNonce();
                            } else if (ownInclusionSecurityTimerCheck != null
                                    && ownInclusionSecurityTimerCheck.passed()) {
                                if (logger.enabled) logger.trace_debug("NONCE_GET DROPPING KEY!");
                                readOrGenerateNetworkKey(true); //force creation of new network key!
                            } else {
                                if (logger.enabled) logger.trace_debug("WONT NONCE_REPORT + SecStatus: %d, source SecStatus: %d", secureInclusionStatus, getDeviceImplById(dv.getNodeID()).secureInclusionStatus);
                            }
                        } catch (IOException e) {
                            if (logger.enabled) logger.trace_debug(e, "Unable to send NONCE in response of getNonce message");
                        }
                        if (logger.enabled) logger.trace_debug("NONCE_GET end case");
                        break;
                    // Scheme get, accepted while the timer runs or the status is 0 or below.
                    // Status 0 already means success, so a repeat is ignored. Otherwise the status
                    // becomes 3, a new timer starts and the scheme is reported; a send failure
                    // gives -7. Outside those conditions the inclusion fails with -6.
                    case 4:
                        if (logger.enabled) logger.trace_debug("Security Scheme Get received");
                        secureInclusionLastCommand = 4;
                        hasSchemeGetBeenReceived = true;
                        if (ownInclusionSecurityTimerCheck != null && !ownInclusionSecurityTimerCheck.passed() ||
                                (getSecureInclusionStatus() <= 0)) {
                            if (getSecureInclusionStatus()!=0) {
                                setSecureInclusionStatus(3);
                                try {
                                    if (logger.enabled) logger.trace_debug("Will Report Scheme...");
                                    secureInclusionLastCommand = 5;
                                    ownInclusionSecurityTimerCheck = new TimeCheck(10_000);
                                    ccS.reportScheme();
                                    if (logger.enabled) logger.trace_debug("Scheme Report Done.");
                                } catch (IOException e) {
                                    if (logger.enabled) logger.trace_debug(e, "Unable to send security Scheme in response of getScheme message");
                                    setSecureInclusionStatus(-7);
                                }
                            } else {
                                logger.trace_warning("SCHEME_GET received after already successful secure inclusion");
                                return true;
                            }
                        } else {
                            if (logger.enabled) logger.trace_debug("SCHEME_GET timer has passed ownInclusionSecurityTimerCheck = %s, secureInclusionStatus = %d", ownInclusionSecurityTimerCheck, secureInclusionStatus);
                            setSecureInclusionStatus(-6);
                        }
                        return true;
                    // Encrypted frames are first decrypted with the last argument false; true from
                    // decrypt means more reports follow. An IOException from this block, including
                    // one rethrown by the scheme inherit handling, lands in the catch below, which
                    // retries with true.
                    case 129:
                    case 193:
                        if (logger.enabled) logger.trace_debug("Security Encap Msg received");
                        ZWaveMessage[] resp = new ZWaveMessage[1];
                        try {
                            if (ccS.decrypt(msg, resp, false)) {
                                if (logger.enabled) logger.trace_debug("decrypted reports to follow message");
                                if (getSecureInclusionStatus() == 3) {
                                    secureInclusionLastCommand = resp[0].getCmdId();
                                    setSecureInclusionStatus(-4);
                                }
                                break;
                            } else {
                                if (resp[0] == null) {
                                    break;
                                }
                                if (resp[0].getCmdClass() == 152) {
                                    // Supported get (2): reports the secure classes of the current
                                    // NIF, clears the timer, forces a network update and sets the
                                    // flag secondStageStartUp waits for.
                                    if (resp[0].getCmdId() == 2) {
                                        if (logger.enabled) logger.trace_debug("decrypted CC_SUPPORTED_GET");
                                        ccS.reportSupportedCommmandClasses(appNIFCurrent.secureClasses, appNIFCurrent.secureControlled);
                                        ownInclusionSecurityTimerCheck = null;
                                        forceNetworkUpdate = true;
                                        ownSecureInclusionSupportedGetInvoked = true;
                                        break;
                                    } else if (resp[0].getCmdId() == 8) {
                                        if (logger.enabled) logger.trace_debug("decrypted SCHEME_INHERIT");
                                        secureInclusionLastCommand = 8;
                                        if (ownInclusionSecurityTimerCheck != null) {
                                            if (ownInclusionSecurityTimerCheck.passed()) {
                                                if (logger.enabled) logger.trace_debug(" SCHEME_INHERIT timer check failed");
                                                if (getSecureInclusionStatus() == 3) {
                                                    setSecureInclusionStatus(-6);
                                                }
                                                break;
                                            } else {
                                                if ((resp[0].getParameters()[0] & 0x01) != 0) {
                                                    if (logger.enabled) logger.trace_debug("Invalid SCHEME_INHERIT %d:", resp[0].getParameters()[0] & 0xFF);
                                                    setSecureInclusionStatus(-9);
                                                    readOrGenerateNetworkKey(true);// set a new NetworkKey
                                                    break;
                                                }
                                                try {
                                                    _setApplicationNodeInfo(appNIFSecured);
                                                    ccS.reportSchemeSecure();
                                                    if (logger.enabled) logger.trace_debug("Setting ownInclusionSecurityTimerCheck to NULL");
                                                    ownInclusionSecurityTimerCheck = null;
                                                    setSecureInclusionStatus(0);
                                                    if (logger.enabled) logger.trace_debug("Setting secureInclusionStatus = CCSecurity.SECURE_INCLUSION_SUCCESSFUL");
                                                } catch (IOException e) {
                                                    _setApplicationNodeInfo(appNIFNonSecured);
                                                    throw e;
                                                }
                                            }
                                        } else {
                                            if (logger.enabled) logger.trace_debug("Ignored SCHEME_INHERIT: Not In Secure Inclusion");
                                        }
                                        break;
                                    } else if (resp[0].getCmdId() == 7) {
                                        // A network key verify outside the sequence is accepted
                                        // only from a device that is itself mid-inclusion with
                                        // last command 6; its serial wait is then cancelled.
                                        logger.trace_warning("Received Network Key Verify outside of the expected sequence!");
                                        ZWaveDevice source = resp[0].getSource();
                                        if (source != null) {
                                            ZWaveDev dev = devices[source.getNodeID()];
                                            if (dev != null) {
                                                if (dev.secureInclusionStatus == 3 &&
                                                        dev.secureInclusionLastCommand == 6) {
                                                    logger.trace_warning("Device is currently in secure inclusion so we will accept it.");
                                                    dev.secureInclusionLastCommand = 7;
                                                    serial.cancelCurrentWaitForResponse();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                } else {
                                    if (logger.enabled) logger.trace_debug("decrypted UNKNOWN MESSAGE");
                                    if (getSecureInclusionStatus() == 3) {
                                        secureInclusionLastCommand = resp[0].getCmdId();
                                        setSecureInclusionStatus(-4);
                                    }
                                    // Any other decrypted message fails an ongoing inclusion with
                                    // -4 and is dispatched normally.
                                    return handleApplicationCommandHandler(resp[0]);
                                }
                            }
                        } catch (IOException e) {
                            try {
                                //see if full security message does make sense
                                if (!ccS.decrypt(msg, resp, true)) {
                                    // Network key set (6) during inclusion: the timer is renewed
                                    // and the key checked, stored and verified. Last command
                                    // becomes 7, which keeps the guard at the top from dropping
                                    // later frames, and status 3 moves to -6.
                                    if (resp[0].getCmdClass() == 152 && resp[0].getCmdId() == 6) {
                                        if (logger.enabled) logger.trace_debug("Security Key Set received");
                                        secureInclusionLastCommand = 6;
                                        if (ownInclusionSecurityTimerCheck != null) {
                                            if (ownInclusionSecurityTimerCheck.passed()) {
                                                if (logger.enabled) logger.trace_debug("NETWORK_KEY_SET timer check failed");
                                                if (getSecureInclusionStatus() == 3) {
                                                    setSecureInclusionStatus(-6);
                                                }
                                                break;
                                            } else {
                                                //update the timer check
                                                ownInclusionSecurityTimerCheck = new TimeCheck(10_000);

                                                byte[] key = resp[0].getParameters();
                                                // reject an all-zero key
                                                if (key != null) {
                                                    // i counts down through the key. A non-zero byte
                                                    // sets i to -2 and stops the loop, while running off
                                                    // the end leaves i at -1. Example: a key whose last
                                                    // byte is non-zero ends at -2 after one step.
                                                    int i = key.length;
                                                    while (i-- > 0) {
                                                        if (key[i] != 0) {
                                                            i = -2;
                                                            break;
                                                        }
                                                    }
                                                    if (i == -1) {
                                                        logger.trace_warning("All zeroes NETWORK_KEY_SET not allowed!");
                                                        key = null;
                                                    }
                                                }
                                                // Only a 16-byte key is used; anything else fails an
                                                // ongoing inclusion with -3.
                                                if (key == null || key.length != 16) {
                                                    if (getSecureInclusionStatus() == 3) {
                                                        setSecureInclusionStatus(-3);
                                                    }
                                                    break;
                                                } else {
                                                    //lets set the network key and send verification!
                                                    networkKey = key;
                                                    DataSource.setNetworkKey(key);
                                                    ccS.reportNetworkKeyVerify();
                                                    secureInclusionLastCommand = 7;
                                                    if (getSecureInclusionStatus() == 3) {
                                                        setSecureInclusionStatus(-6);
                                                    }
                                                }
                                            }
                                        } else {
                                            if (logger.enabled) logger.trace_debug("Ignored NETWORK_KEY_SET: Not In Secure Inclusion");
                                        }
                                        break;
                                    } else {
                                        if (logger.enabled) logger.trace_debug("decrypted UNKNOWN message");
                                        if (getSecureInclusionStatus() == 3) {
                                            secureInclusionLastCommand = resp[0].getCmdId();
                                            setSecureInclusionStatus(-4);
                                        }
                                        break;
                                    }
                                } else {
                                    if (logger.enabled) logger.trace_debug("decrypted reports to follow message");
                                    if (getSecureInclusionStatus() == 3) {
                                        secureInclusionLastCommand = resp[0].getCmdId();
                                        setSecureInclusionStatus(-4);
                                    }
                                    return handleApplicationCommandHandler(resp[0]);
                                }
                            } catch (IOException ioe) {
                                if (logger.enabled) logger.trace_debug(ioe, "Unable to decrypt security message");
                                if (getSecureInclusionStatus() == 3) {
                                    secureInclusionLastCommand = 0;
                                    setSecureInclusionStatus(-4);
                                }
                                break;
                            }
                        }
                }
            } else {
                if (logger.enabled) logger.trace_debug("Received secure message from device that does not support security");
                if (getSecureInclusionStatus() == 3) {
                    secureInclusionLastCommand = 0;
                    setSecureInclusionStatus(-2);
                }
            }
        } else {
            if (logger.enabled) logger.trace_debug("Received secure message from unknown device");
            if (getSecureInclusionStatus() == 3) {
                secureInclusionLastCommand = 0;
                setSecureInclusionStatus(-2);
            }
        }
        return true;
    }

    /**
     * CRC16 encapsulation from a known node is decapsulated with the node's CRC16 info, or with
     * one built on the controller's own device when the node lacks it, and dispatched again.
     * Unknown nodes return false.
     */
    private boolean handleIncommingCRC16EncapMessage(ZWaveMessage msg) {
        ZWaveDevice dev = msg.getSource();
        if (dev == null || devices[dev.getNodeID()] == null) {
            if (logger.enabled) logger.trace_debug("Received CRC16 message from unknown device: %s", dev);
            return false;
        }

        CRC16EncapInfo crc16Info = (CRC16EncapInfo) dev.getZWaveCommandClass(86, 0);
        if (crc16Info == null) {
            logger.trace_warning("The node with ID: " + dev.getNodeID() + " does not support CRC16Encap! working around...");
            crc16Info = new CRC16EncapInfo(this, getDeviceImplById(myNodeId), 0, false);
        }
        msg = crc16Info.decapsulate(msg);
        if (logger.enabled) logger.trace_debug("Decapsulated crc16 message");
        return handleApplicationCommandHandler(msg);
    }

    private boolean handleApplicationCommandHandlerBridge(ZWaveDataFrame frame) {
        ZWaveMessage msg = frame.createMessage(learnModeState==6);
        if (msg != null) {
            if (msgStatistics != null) {
                msgStatistics.messageReceived(msg);
            }
            if (logger.enabled) logger.trace_debug("Command class is: %d", msg.getCmdClass());
            // wake up notifications are passed to the device
            if (msg != null && msg.getCmdClass() == 132 &&
                    msg.getCmdId() == 7) {
                ZWaveDevice dv = msg.getSource();
                if (dv != null) {
                    ZWaveDev dev = getDeviceImplById(dv.getNodeID());
                    dev.wakeEventReceived();
                }
            }
        }
        return false;
    }
	private Threads.Task netLoadTask;

    public void stop() {
        logger.trace_info_new("ZWaveCtrl.java", 4669, 124, "Stop controller", new Object[0]);
        setZWCtrlStopped(true);
        addingState = 6;
        _cancelAddNode();
        setRemovingState(6);
        _cancelRemoveReplaceNode(false);
        netMaintainer.stop();
        
        if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4678, 124, "Setting active = false", new Object[0]);
        active = false;
        
        if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4680, 124, "Will start cancellation of currently active/scheduled for execution ManagedRunnable", new Object[0]);
        synchronized (this.managedRunnables) {
        	for (ManagedRunnable mr : this.managedRunnables) {
    			if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4684, 124, "Will cancel ManagedRunnable %s ", new Object[] {mr});
        		mr.cancel();
        	}
			if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4687, 124, "Finished cancellation of all available ManagedRunnbles", new Object[0]);
		}
        
        if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4689, 124, "Will wait 5s untill all ManagedRunnables are stopped and cleared", new Object[0]);
        int i = 0, size = 0;
        do {
        	synchronized(this.managedRunnables) {
            	size = this.managedRunnables.size();
            }
			if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4695, 124, "Current MangedRunnables count is %d", new Object[] {Integer.valueOf(size)});
            if(size > 0) {
				if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4697, 124, "Pass %d  - waiting 500ms and recheck if all ManagedRunnables are cleared ", new Object[] {Integer.valueOf(i)});
            	try{
                	Thread.sleep(500);
				}catch(InterruptedException ie){
					if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 4701, 124, ie, "Error while waiting to clear all initialization threads... ", new Object[0]);
				}
            }
        } while(i++ < 10 && size > 0);
        if(size > 0) {
			logger.trace_warning_new("ZWaveCtrl.java", 4707, 124, "Will wait no more! Not all init/reinit ManagedRunnables are cleared - this may affect the DB consistency!", new Object[0]);
        	synchronized(this.managedRunnables) {
        		this.managedRunnables.clear();
        		this.managedRunnables.notifyAll();
        	}
        }
        

        // clear the queue and release its waiters
        synchronized (this.queue) {
            this.queue.clear();
            this.queue.notifyAll();
        }

        try {
            DataSource.setNetworkKey(this.networkKey);
        } catch (IOException e) {
        	/** handled without terminating actions */
            if (logger.enabled)
                logger.trace_debug_new("ZWaveCtrl.java", 4722, 124, e, "Failed write networkKey in DB/alternative storage.", new Object[0]);
        }

    	if(this.netLoadTask != null) {
        	this.netLoadTask.cancel();
        	this.netLoadTask = null;
    	}

    	ZWaveCtrlFirmwareUpdateMDHandler fwu = this.fwUpdateHandler;
    	if(fwu != null) {
    		fwu.cancelFirmwareUpdate();
    		this.fwUpdateHandler = null;
    	}
    	this.serial.close();
    }

	/**
	 * This method is called when something is wrong with the serial and
	 * controller stops itself. It will send event to the application that the
	 * controller was stopped.
	 *
	 */
	public void internalStop() {
		logger.trace_info_new("ZWaveCtrl.java", 4742, 105, "Something is wrong with connection to controller. Internal stop is done.", new Object[0]);
		this.listener.forceStop(this);
	}

    public void _assignRoute(ZWaveDevice source, ZWaveDevice target) throws IOException {
        if(ZWaveDevUtils.isRoutingSlave(source)) {
            this.serialAPI.assignReturnRoute(source.getNodeID(), target.getNodeID());
        } else {
            throw new UnsupportedOperationException("Source device doesn't support routing.");
        }
    }

    /**
     * Note: target id could be the id of existent device or not.
     */
    public void _assignRoute(ZWaveDevice source, int target) throws IOException {
        if(ZWaveDevUtils.isRoutingSlave(source)) {
            this.serialAPI.assignReturnRoute(source.getNodeID(), target);
        } else {
            throw new UnsupportedOperationException("Source device doesn't support routing.");
        }
    }

    public void _createAssociation(ZWaveDevice source, int groupId, ZWaveDevice target, boolean secure) throws IOException {
        _createAssociation(source, groupId, target, secure, true);
    }
    
    /**
     * @param source Z-Wave source device
     * @param groupId the group specified
     * @param target Z-Wave target device
     * @param secure is source device communicate in secure mode
     * @param addToQueue - if source is sleep device and <code>addToQueue</code> is <code>true</code> a failed operation is queued for the device. Pass <code>false</code> when called from the queue.
     * @throws IOException
     */
    public void _createAssociation(ZWaveDevice source, int groupId, ZWaveDevice target, boolean secure, boolean addToQueue) throws IOException {
    	AssociationInfo ai;
        if(!secure) {
        	ai = (AssociationInfo) source.getZWaveCommandClass(133, 0);
        } else {
        	ai = (AssociationInfo) source.getSecureZWaveCommandClass(133, 0);
        }
        if(ai != null) {
            ZWaveDevice[] targets = (target != null ? new ZWaveDevice[] { target } : null);
            try {
                ai.setAssociation(groupId, targets, true);
            } catch (NoACKIOException ioe) {
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    src.addAssociationTask(new AssociationTask(source,-1,groupId,target,target != null ? target.getNodeID() : 0,-1,secure,false,false));
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }

    public void _createAssociation(ZWaveDevice source, int groupId, int target, boolean secure) throws IOException {
        _createAssociation(source,groupId,target,secure,true);
    }
    
    public void _createAssociation(ZWaveDevice source, int groupId, int target, boolean secure, boolean addToQueue) throws IOException {
        AssociationInfo ai;
        if(!secure) {
        	ai = (AssociationInfo) source.getZWaveCommandClass(133, 0);
        } else {
        	ai = (AssociationInfo) source.getSecureZWaveCommandClass(133, 0);
        }
        if(ai != null) {
            int[] targets = (target != 0 ? new int[] { target } : null);
            logger.trace_info_new("ZWaveCtrl.java", 4861, 12, "ID is added (no device corresponding to the ID)", new Object[0]);
            try {
                ai.setAssociation(groupId, targets, true);
            } catch (NoACKIOException ioe) {
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    src.addAssociationTask(new AssociationTask(source,-1,groupId,null,target,-1,secure,false,false));
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }

    public void _createAssociation(ZWaveDevice source, int srcEndpoint, int groupId, ZWaveDevice target, int tgtEndpoint, boolean secure) throws IOException {
        _createAssociation(source, srcEndpoint, groupId, target, tgtEndpoint, secure, true);
    }
    
    /**
     * @param source Z-Wave source device
     * @param srcEndpoint source device endpoint id
     * @param groupId the group specified
     * @param target Z-Wave target device
     * @param tgtEndpoint target device endpoint id
     * @param secure is source device communicate in secure mode
     * @param addToQueue - if source is sleep device and <code>addToQueue</code> is <code>true</code> a failed operation is queued for the device. Pass <code>false</code> when called from the queue.
     * @throws IOException
     */
    public void _createAssociation(ZWaveDevice source, int srcEndpoint, int groupId, ZWaveDevice target, int tgtEndpoint, boolean secure, boolean addToQueue) throws IOException {
    	MultiChannelAssociationInfo ai;
        if(!secure) {
            ai = (MultiChannelAssociationInfo) source.getZWaveCommandClass(142, 0);
            if(ai == null) {
               ai = (MultiChannelAssociationInfo) source.getZWaveCommandClass(142, srcEndpoint);
            }
        } else {
        	ai = (MultiChannelAssociationInfo) source.getSecureZWaveCommandClass(142, 0);
            if(ai == null) {
               ai = (MultiChannelAssociationInfo) source.getSecureZWaveCommandClass(142, srcEndpoint);
            }
        }
        if(ai != null) {
        	try {
        		ai.setAssociation(groupId, null, new ZWaveDevice[] {target}, new int[] {tgtEndpoint}, true);
        	} catch (NoACKIOException ioe) {
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    src.addAssociationTask(new AssociationTask(source,srcEndpoint,groupId,target,target.getNodeID(),tgtEndpoint,secure,true,false));
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }
    
    public void _deleteRoute(ZWaveDevice source) throws IOException {
        if(ZWaveDevUtils.isRoutingSlave(source)) {
            this.serialAPI.deleteReturnRoute(source.getNodeID());
        } else {
            throw new UnsupportedOperationException("Source device doesn't support routing.");
        }
    }
    
    public void _deleteRoute(int sourceNodeId) throws IOException {
        this.serialAPI.deleteReturnRoute(sourceNodeId);
    }
    
    public void _removeAssociation(ZWaveDevice source, int groupId, ZWaveDevice target, boolean secure) throws IOException {
        _removeAssociation(source, groupId, target, secure, true);
    }
    
    /**
     * @param source Z-Wave source device
     * @param groupId the group specified
     * @param target Z-Wave target device
     * @param secure is source device communicate in secure mode
     * @param addToQueue - if source is sleep device and <code>addToQueue</code> is <code>true</code> a failed operation is queued for the device. Pass <code>false</code> when called from the queue.
     * @throws IOException
     */
    public void _removeAssociation(ZWaveDevice source, int groupId, ZWaveDevice target, boolean secure, boolean addToQueue) throws IOException {
    	AssociationInfo ai;
        if(!secure) {
        	ai = (AssociationInfo) source.getZWaveCommandClass(133, 0);
        } else {
        	ai = (AssociationInfo) source.getSecureZWaveCommandClass(133, 0);
        }
        if(ai != null) {
            ZWaveDevice[] targets = (target != null ? new ZWaveDevice[] { target } : null);
            try {
                ai.removeAssociation(groupId, targets, false);
            } catch (NoACKIOException ioe) {
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    src.addAssociationTask(new AssociationTask(source,-1,groupId,target,target != null ? target.getNodeID() : 0,-1,secure,false,true));
                    
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }
    
    public void _removeAssociation(ZWaveDevice source, int groupId, int target, boolean secure) throws IOException {
        _removeAssociation(source,groupId,target,secure,true);
    }
    
    public void _removeAssociation(ZWaveDevice source, int groupId, int target, boolean secure, boolean addToQueue) throws IOException {
        AssociationInfo ai;
        if(!secure) {
        	ai = (AssociationInfo) source.getZWaveCommandClass(133, 0);
        } else {
        	ai = (AssociationInfo) source.getSecureZWaveCommandClass(133, 0);
        }
        if(ai != null) {
            int[] targets = (target != 0 ? new int[] { target } : null);
            logger.trace_info_new("ZWaveCtrl.java", 5069, 27, "ID is removed (no device corresponding to the ID)", new Object[0]);
            try {
                ai.removeAssociation(groupId, targets, false);
            } catch (NoACKIOException ioe) {
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    src.addAssociationTask(new AssociationTask(source,-1,groupId,null,target,-1,secure,false,true));
                    
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }
    
    public void _removeAssociation(ZWaveDevice source, int srcEndpoint, int groupId, ZWaveDevice target, int tgtEndpoint, boolean secure) throws IOException {
        _removeAssociation(source, srcEndpoint, groupId, target, tgtEndpoint, secure, true);
    }
    
    /**
     * @param source Z-Wave source device
     * @param srcEndpoint source device endpoint id
     * @param groupId the group specified
     * @param target Z-Wave target device
     * @param tgtEndpoint target device endpoint id
     * @param secure is source device communicate in secure mode
     * @param addToQueue - if source is sleep device and <code>addToQueue</code> is <code>true</code> a failed operation is queued for the device. Pass <code>false</code> when called from the queue.
     * @throws IOException
     */
    public void _removeAssociation(ZWaveDevice source, int srcEndpoint, int groupId, ZWaveDevice target, int tgtEndpoint, boolean secure, boolean addToQueue) throws IOException {
    	MultiChannelAssociationInfo ai;
        if(!secure) {
            ai = (MultiChannelAssociationInfo) source.getZWaveCommandClass(142, 0);
            if(ai == null) {
               ai = (MultiChannelAssociationInfo) source.getZWaveCommandClass(142, srcEndpoint);
            }
        } else {
        	ai = (MultiChannelAssociationInfo) source.getSecureZWaveCommandClass(142, 0);
            if(ai == null) {
               ai = (MultiChannelAssociationInfo) source.getSecureZWaveCommandClass(142, srcEndpoint);
            }
        }
        if(ai != null) {
        	try {
        		if(tgtEndpoint == 0) {
        			ai.removeAssociation(groupId, new ZWaveDevice[] {target}, null, null, true);
        		} else {
        			ai.removeAssociation(groupId, null, new ZWaveDevice[] {target}, new int[] {tgtEndpoint}, true);
        		}
        	} catch (NoACKIOException ioe) {
                if(source.isSleepingDevice() && addToQueue){
                    ZWaveDev src = getDeviceImplById(source.getNodeID());
                    src.addAssociationTask(new AssociationTask(source,srcEndpoint,groupId,target,target.getNodeID(),tgtEndpoint,secure,true,true));
                }
                throw ioe;
            }
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }

    public int[] _listAssociations(ZWaveDevice source, int groupId, boolean secure) throws IOException {
        AssociationInfo assoInfo;
        if(!secure) {
        	assoInfo = (AssociationInfo) source.getZWaveCommandClass(133, 0);
        } else {
        	assoInfo = (AssociationInfo) source.getSecureZWaveCommandClass(133, 0);
        }
        if(assoInfo != null){
            CCAssociation.AssociationReport assoReport = assoInfo.getAssociation(groupId);
            return (assoReport != null ? assoReport.nodeIds : null);
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "associations.");
        }
    }

    /**
     * Lists the multi channel associations of a group: row 0 holds the node ids,
     * row 1 the matching endpoints (0 for plain node associations).
     */
    public int[][] _listAssociations(ZWaveDevice source, int endpoint, int groupId, boolean secure) throws IOException {
        int[][] result = new int[][] {new int[0], new int[0]};
        MultiChannelAssociationInfo assoInfo;
        if(!secure) {
            assoInfo = (MultiChannelAssociationInfo) source.getZWaveCommandClass(142, endpoint);
        } else {
        	assoInfo = (MultiChannelAssociationInfo) source.getSecureZWaveCommandClass(142, endpoint);
        }
        if(assoInfo != null){
            CCMultiChannelAssociation.AssociationReport assoReport = assoInfo.getMultiChannelAssociation(groupId);
            // With no report the empty result is returned; plain and multi channel node ids are
            // counted together.
            if (assoReport == null) {
                return result;
            }
            int nodesCount = (assoReport.nodeIds != null ? assoReport.nodeIds.length : 0) + (assoReport.mc_nodeIds != null ? assoReport.mc_nodeIds.length : 0);
            if(nodesCount > 0){
                result[0] = new int[nodesCount];
                result[1] = new int[nodesCount];
                int k = 0;
                int[][] allNodes = new int[][] { assoReport.nodeIds, assoReport.mc_nodeIds };
                for(int i = 0; i < allNodes.length; i++) {
                    int[] nodes = allNodes[i];
                    if(nodes != null) {
                        for(int j = 0; j < nodes.length; j++, k++) {
                            result[0][k] = nodes[j];
                            result[1][k] = (i == 0 ? 0 : assoReport.endPoints[j]);
                        }
                    }
                }
            }
            return result;
        } else {
            throw new UnsupportedOperationException("Source device doesn't support " + (secure ? "secure " : "") + "muiltichannel/instance associations.");
        }
    }

    public void _sendWithResponse(ZWaveMessage zm, ZWaveMessage[] resp, long timeout) throws IOException {
    	_sendWithResponse(zm, resp, null, timeout);
    }
	public void _sendWithResponseToFollow(ZWaveMessage zm, ResponseToFollowListener r2fListener, long timeout) throws IOException {
		_sendWithResponse(zm, new ZWaveMessage[1], r2fListener, timeout);
    }
	private void _sendWithResponse(ZWaveMessage zm, ZWaveMessage[] resp, ResponseToFollowListener r2fListener, long timeout) throws IOException {
        ZWaveDataFrame frame = createZWaveDataFrame(zm);
        ZWaveDataFrame[] rs = new ZWaveDataFrame[resp.length];
        
        IOException ioe = null;
		try {
		    this.contextTargets = getContextTargets(zm);
            waitIfDifferentDevice(zm);
			for (int attempt = 0; attempt < 2; attempt++) {
			    if((zm.getTXMask() & 1) == 1){
			        //REQ_ACK Request
			        if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5297, 35, " serial.writeWithResponseAndACK", new Object[0]);
			        
			        this.serial.writeWithResponseAndACK(frame, rs, r2fListener, timeout);
			        
			    } else {
			        if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5303, 35, " serial.writeWithResponse", new Object[0]);
			        this.serial.writeWithResponse(frame, rs, r2fListener, timeout);
			    }
			    /** 
			     * process E_STATUS_APP_BUSY in the same place as checking for timeout
			     */
			    if(!this.appBusyHandler.handleResponse(rs[0], attempt)) {
			    	break;
			    }
			}			
			
            if(msgStatistics != null){
                msgStatistics.messageSent(zm);
            }

		} catch (IOException e) {
		    ioe = e;
            if(msgStatistics != null){
                msgStatistics.messageFailed(zm);
                if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5324, 35, e, "Timeout while waiting for %d messages.", new Object[] {Integer.valueOf(resp.length)});
            }
        } finally {
            this.contextTargets = null;
		}
		for (int i = 0; i < rs.length; i++) {
			if (rs[i] != null) {
				resp[i] = rs[i].createMessage();
				if(msgStatistics != null && resp[i] != null){
					msgStatistics.messageReceived(resp[i]);
				}
			} else {
				if(logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5338, 35, "resp contains null at index %d", new Object[] {Integer.valueOf(i)});
			}
		}
		
        // auto route response
        checkChangeAutoRouteTxOption(zm, ioe);
        
		if(ioe != null) {
		    throw ioe;
		}
    }


    private void checkChangeAutoRouteTxOption(ZWaveMessage zm, IOException ioe){
        boolean enable = !(ioe instanceof NoACKIOException);
        if (zm.isSinglecast()) {
            _enableAutoRoute(zm.getTarget().getNodeID(), enable);
        } else {
            ZWaveDev[] targets = ((ZWaveControllerImpl)zWaveController)._getTargets(zm, false);
            for (int i = 0, len = targets.length; i < len; i++) {
                _enableAutoRoute(targets[i].nodeId, enable);
            }
        }
    }

    private void checkChangeAutoRouteTxOption(int nodeId, IOException ioe){
        boolean enable = !(ioe instanceof NoACKIOException);
        _enableAutoRoute(nodeId, enable);
    }

	public static interface MessageEventSender {
		void fireMessageEvent(ZWaveMessage message);
	}

	private class ZWaveControllerImpl implements ZWaveController, MessageEventSender  {


		public void setTxOptionAutoRoute(int nodeId, boolean enable){
			if (TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED == null){
				if (enable){
					autoRouteTxOptionsDevicesFlags.set(nodeId);
				}else{
					autoRouteTxOptionsDevicesFlags.clear(nodeId);
				}		
			}
		}

		public boolean getTxOptionAutoRoute(int nodeId){
			return ZWaveCtrl.this.autoRouteTxOptionsDevicesFlags.get(nodeId);
		}

		public void fireMessageEvent(ZWaveMessage message) {
			if (message != null) {
				if (message.getCmdClass() == 152 && message.getCmdId() == 64) {
					handleIncommingSecureMessage(message);
				} else {
					handleApplicationCommandHandler(message);					
				}
			}
		}

		public boolean isFailedNode(int nodeId) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				return ZWaveCtrl.this._isFailedNode(nodeId);
			}

		}

		public int getControllerState() {
			return ZWaveCtrl.this.ctrlState;
		}

		public void forceNetworkUpdate() {
			ZWaveCtrl.this.forceNetworkUpdate = true;
		}

		public int getNodeId() {
			return ZWaveCtrl.this.myNodeId;
		}

		public void allowRemoveNode(long timeout) throws IOException {
			allowRemoveNode(timeout, 129);
		}		

		public void allowRemoveNode(long timeout, int modeOptions) throws IOException {	
			synchronized (generalLock) {
				checkControllerState();
				ZWaveCtrl.this._allowRemoveNode(timeout, modeOptions); 
			}    	
		}

		public void allowAddNode(long timeout) throws IOException {
			allowAddNode(timeout, 193);
		}
		public void allowAddNode(long timeout, int modeOptions) throws IOException {

			if (addingStillProcessingLastAddedDevice) {
				throw new IOException("The controller is still processing the last added node");
			}    	
			synchronized (generalLock) {
				checkControllerState();
				ZWaveCtrl.this._allowAddNode(timeout, modeOptions); 	
			}

		}

		public void setProvisioningEntry(ProvisioningEntry provisioningEntry) throws IOException {
		} 

		public void deleteProvisioningEntry(byte[] dsk, boolean all) throws IOException {
		}

		public ProvisioningEntry getProvisioningEntry(byte[] dsk) throws IOException {
			return null;
		}

		public Set<ProvisioningEntry> getProvisioningEntries() throws IOException {
			return null;
		}

		public void allowAddNode(long timeout, int modeOptions, Map<String, String> properties)
				throws IOException {
		}    	


		public void allowControllerShift(long timeout) throws IOException {
			allowControllerShift(timeout, 192);
		}		
		
		public void allowControllerShift(long timeout, int modeOptions) throws IOException {    	
			logger.trace_info_new("ZWaveCtrl.java", 6011, 149, "Controller Shift started", new Object[0]);
			checkControllerState();
			if (isSIS()) {
				throw new IOException("Controller is SIS. Controller Shift not possible.");
			} else {
				// allow shift of the controllers
				synchronized (generalLock) {
					ZWaveCtrl.this._allowAddNode(timeout, modeOptions, true);
				}
			}

		}    	

		/**
		 * {@inheritDoc} 
		 */
		public void assignReturnRoute(ZWaveDevice zwdev, ZWaveDevice dest) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				_assignRoute(zwdev, dest);
			}	
		}

		/**
		 * {@inheritDoc}
		 */
		public void createAssociation(ZWaveDevice zwDev, int groupingId, ZWaveDevice dest, boolean changeLifeline) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				_createAssociation(zwDev, groupingId, dest, changeLifeline);
			}			
		}	

		public void createAssociation(ZWaveDevice zwDev, int groupingId, int nodeId, boolean changeLifeline) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				_createAssociation(zwDev, groupingId, nodeId, changeLifeline);
			}			
		}	

		/**
		 * {@inheritDoc} 
		 */
		public void assignReturnRoute(ZWaveDevice zwdev, int dest) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				_assignRoute(zwdev, dest);
			}			
		}		    	


		public void createAssociation(ZWaveDevice zwDev, int sourceEndpoint, int groupingId, ZWaveDevice zwDev2, int destinationEndpoint, boolean changeLifeline) throws IOException {
			synchronized (generalLock) {
				checkControllerState();
				_createAssociation(zwDev, sourceEndpoint, groupingId, zwDev2, destinationEndpoint, changeLifeline);
			}			
		}

		/**
		 * {@inheritDoc}
		 */
		public void deleteReturnRoute(ZWaveDevice zwdev) throws IOException {            	
			synchronized (generalLock) {
				checkControllerState();
				_deleteRoute(zwdev);
			}			
		}

		public ZWaveDevice[] getDevices() throws IOException {
			synchronized (devices) {			  
				Vector v = new Vector(10);

				for (int i = 0; i < devices.length; i++) {
					ZWaveDev dev = ZWaveCtrl.this.devices[i];
					if (dev != null) {
						v.addElement(ZWaveCtrl.this.devices[i].getZWaveDevice());
					}
				}

				ZWaveDevice[] devs = new ZWaveDevice[v.size()];
				v.copyInto(devs);

				return devs;
			}
		}

		public int getHouseId() {
			return ZWaveCtrl.this.homeId;
		}

		public int getChipVersion() {
			return ZWaveCtrl.this.chipVersion;
		}

		public int getZWaveVersion() {
			return ZWaveCtrl.this.zwaveSerialApiVersion;
		}

		public String getControllerVersionString() {
			return ZWaveCtrl.this.controllerVersionString;
		}

        @Override
        public boolean isPrimary() {
            return isPrimary;
        }

        public boolean isInclusion() {
            return isInclusion;
        }

        public boolean isSIS() {
            return isSUC && isSUCSIS;
        }

        @Override
        public int getSUCNode() {
            return SUCNodeId;
        }

        @Override
		public boolean isSUCSIS() {
			return isSUCSIS;
		}

		@Override
		public boolean isSUC() {
			return isSUC;
		}

		@Override
		public String getComPort() {
			return comPort;
		}

		@Override
		public void post(final ZWaveMessage zp) throws IOException {
			ZWaveDev targets[] = _getTargets(zp);

			try{
				contextTargets = getContextTargets(zp);

				final ZWaveDevice dev = zp.getTarget();
				if (dev != null && dev.isSleepingDevice()) {
					checkIfWUNMITooSoon(dev.getNodeID());
				}

				_messagePosted(targets);
				try {
					synchronized(generalLock) {
                        checkControllerState();
						if (zp == null)
							throw new IllegalArgumentException("Invalid value for zm or resp parameters");

						_post(zp);
					}
				} catch(IOException ioe) {
					_messageFailed(targets, ioe);
					throw ioe;
				}
			}finally{
				contextTargets = null;
			}
		}


		@Override
		public void sendWithResponse(ZWaveMessage zm, ZWaveMessage resp[], long timeout) throws IOException {
			sendWithResponse(zm, resp, null, timeout);
		}

		@Override
		/**
		 * Sends message to device and waits for response.
		 *
		 * @param zm The message to send.
		 * @param r2fListener Response to follow listener
		 * @param timeout The amount of time in milliseconds for which to wait
		 * for response.
		 * @throws IOException if some I/O exception occurs.
		 */
		public void sendWithResponseToFollow(ZWaveMessage zm, ResponseToFollowListener r2fListener, long timeout) throws IOException {
			sendWithResponse(zm, new ZWaveMessage[1], r2fListener, timeout);
		}


		private void sendWithResponse(ZWaveMessage zm, ZWaveMessage resp[], ResponseToFollowListener r2fListener, long timeout) throws IOException {
			final ZWaveDevice dev = zm.getTarget();
			if (dev != null && dev.isSleepingDevice()) {
				checkIfWUNMITooSoon(dev.getNodeID());
			}

			final ZWaveDev targets[] = _getTargets(zm);
			_messagePosted(targets);

			try {
				synchronized(generalLock) {

					checkControllerState();
					if (zm == null || resp == null || resp.length <= 0)
						throw new IllegalArgumentException("Invalid value for zm or resp parameters");

					timeout = validateTimeOut(timeout, zm);

					_sendWithResponse(zm, resp, r2fListener, timeout);
				}
			} catch(IOException ioe) {
				_messageFailed(targets, ioe);

				if (msgStatistics != null)
					msgStatistics.messageFailed(zm);
				throw ioe;
			}
		}

		private long validateTimeOut(long timeout, ZWaveMessage zm) {
			if(timeout < 5000) {
                timeout = 5000;
            }

			// ignore too big timeouts

			if (timeout > 120000) {
                timeout = 120000;
            }

			// extra time for FLiRS targets
			if ((zm.getTarget()!=null) && zm.getTarget().isFliRS())
                timeout += 10000;

			return timeout;
		}

		/**
		 * Sets the send context.
		 */
		public void setSendContext(Object context) {
			_setSendContext(context);
		}

		/**
		 * Returns Z-Wave controller radio frequency value.
		 * @return Frequency value
		 */
		public int getRadioFrequency() {
            return radioFrequency;
		}

		/**
		 * Returns Z-Wave controller radio frequency bandwidth.
		 * @return Bandwidth value
		 */
		public int getRadioFrequencyBandwidth() {
            return radioFrequencyBandwidth;
		}

		/**
		 * Posts singlecast message to a sleeping device asynchronously, without blocking.
		 *
		 * @param zm The message to send.
		 * @param rl The listener that will be notified when operation is
		 * completed. Depending if exception occurred or not the exception
		 * argument will be null or will contain exception.
		 */
		public void post(final ZWaveMessage zm, final ResponseListener rl) {

			synchronized(generalLock) {
				try{
					final ZWaveDevice d = zm.getTarget();

					contextTargets = getContextTargets(zm);


					if (zm.isSinglecast() && d != null && d.isSleepingDevice()) {

						Runnable run = new Runnable() {
							@Override
							public void run() {
								try {
									checkIfWUNMITooSoon(d.getNodeID());
									post(zm);
									rl.messageDelivered(zm, null, null);
								} catch (NoACKIOException naioe) {
									ZWaveDev dev = getDeviceImplById(d.getNodeID());
									dev.addDelayedMessage(zm, null, rl);
								} catch (IOException ioe) {
									rl.messageDelivered(zm, null, ioe);
								}
							}
						};

						Activator.threads.execute(run, "[Z-Wave] Initial Delayed POST thread");
					} else {
						throw new IllegalArgumentException("The message you are trying to post is invalid");
					}
				}
				finally{
					contextTargets = null;
				}
			}
		}

		public void sendWithResponse(ZWaveMessage zm, ZWaveMessage[] resp,
				ResponseListener rl) {
			synchronized(generalLock) {
				final ZWaveDevice d = zm.getTarget();
				if (resp.length <= 0 || !zm.isSinglecast() || (d == null || !d.isSleepingDevice())) {
					throw new IllegalArgumentException("The message you are trying to post is invalid");
				}

				Runnable run = new Runnable() {
					@Override
					public void run() {
						try {
							checkIfWUNMITooSoon(d.getNodeID());
							sendWithResponse(zm, resp, 7000);
							rl.messageDelivered(zm, resp, null);
						} catch (NoACKIOException naioe) {
							ZWaveDev dev = getDeviceImplById(d.getNodeID());
							dev.addDelayedMessage(zm, resp, rl);
						} catch (IOException ioe) {
							rl.messageDelivered(zm, resp, ioe);
						}
					}
				};
				Activator.threads.execute(run, "[Z-Wave] Initial Delayed SEND thread");
			}
		}

		public void cancelMessage(ZWaveMessage zm) {
			ZWaveDev dev = getDeviceImplById(zm.getTarget().getNodeID());
			if (dev != null) {
                dev.removeDelayedMessage(zm);
            }
		}

        @Override
		public void removeAssociation(ZWaveDevice source, int groupId, ZWaveDevice target,
				boolean secure) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				_removeAssociation(source, groupId, target, secure);
			}
		}
        @Override
		public void removeAssociation(ZWaveDevice source, int groupId, int target,
				boolean secure) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				_removeAssociation(source, groupId, target, secure);
			}
		}

        @Override
		public void removeAssociation(ZWaveDevice source, int srcEndpoint, int groupId, ZWaveDevice target,
				int tgtEndpoint, boolean secure) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				_removeAssociation(source, srcEndpoint, groupId, target, tgtEndpoint, secure);
			}
		}

		public int[] listAssociations(ZWaveDevice source, int groupId,
				boolean secure) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				return _listAssociations(source, groupId, secure);
			}
		}

		public int[][] listAssociations(ZWaveDevice source, int endpoint, int groupId, boolean secure) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				return _listAssociations(source, endpoint, groupId, secure);
			}
		}

        @Override
		public void resetController() throws IOException {
            checkControllerState();
             /* add/remove might be running - cancel them
              * before resetting
              */
			cancelAddNode();
			cancelRemoveNode();
			synchronized(generalLock) {
				_resetController();
			}
		}

        @Override
		public void cancelAddNode() {
			synchronized(addingLock) {
				if (ctrlState == 1) {
					addingLock.notifyAll();
				}
			}
		}

        @Override
		public void cancelRemoveNode() {
			synchronized(removeLock) {
				if (ctrlState == 2) {
					removeLock.notifyAll();
				}
			}
		}

        @Override
		public void cancelReplaceNode() {

			synchronized(replaceLock) {
				if (ctrlState == 18) {
					replaceLock.notifyAll();
				}
			}
		}

        @Override
		public void replaceFailedNode(long time, int nodeId,
				boolean forceSleepingReplace) throws Exception {
            final boolean localStillProcessingLastReplacedDevice = replacingStillProcessingLastReplacedDevice;
            if (localStillProcessingLastReplacedDevice) {
                throw new IOException("The controller is still processing the last replaced node");
            }

            synchronized (generalLock) {
                checkControllerState();
                _replaceNode(time, nodeId, forceSleepingReplace);
			}
		}

        @Override
		public void removeFailedNode(int nodeId) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				_removeFailedNode(nodeId, null);
			}
		}

        @Override
		public ZWaveDevice getDevice(int nodeId) {
            ZWaveDev zwDev = devices[nodeId];
            return zwDev != null? zwDev.getZWaveDevice(): null;
		}

		private ZWaveDev[] _getTargets(ZWaveMessage zp) {
			return _getTargets(zp, true);
		}

		private ZWaveDev[] _getTargets(ZWaveMessage zp, boolean ignoreSleeping) {
			ZWaveDevice targets[] = zp.isSinglecast() ? new ZWaveDevice[] { zp.getTarget() }
											: zp.getTargets();
			ZWaveDev temp[];
	        if (targets != null)
            {
            	temp = new ZWaveDev[targets.length];

            	for(int i = 0; i < targets.length; i++) {

            		if (targets[i].isSleepingDevice() && ignoreSleeping) {
            			continue;
            		}

            		for(int j = 0; j < devices.length; j++) {
            			if (devices[j] == null){
            				continue;
            			}

            			if (devices[j].getZWaveDevice().equals(targets[i])) {
            				temp[i] = devices[j];
            			}
            		}
            	}
            }
            else
                temp = new ZWaveDev[0];
	        return temp;
		}

		/**
		 * Marks each known target as having a posted message.
		 */
		private void _messagePosted(ZWaveDev targets[]) {
			for(int i = 0; i < targets.length; i++) {
				if (targets[i] != null){
					targets[i].messagePosted();
				}
			}
		}

		private void _messageFailed(ZWaveDev targets[], Throwable t) {
			for(int i = 0; i < targets.length; i++) {
				if (targets[i] != null){
					targets[i].saveFailure(t);
				}
			}
		}


        @Override
        public byte[] getRoutingInfo(int nodeId, boolean removeBadRoutesOpt,
                                     boolean removeNonrepsOpt, int speedVal) throws IOException {
            checkControllerState();
            return _getRoutingInfo(nodeId, removeBadRoutesOpt, removeNonrepsOpt, speedVal);
        }

        @Override
		public boolean removeNode(int nodeId, boolean secondRemoveAttempt) throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				return _removeNode(nodeId, secondRemoveAttempt, null);
			}
		}

        /**
         * Sets SUC in the NW.
         *
         * @param nodeId the node to become SUC
         * @param isSIS whether the SUC should also be a SIS
         * @throws IOException if other devices are present in the network or the operation fails
         */
        @Override
        public void setSUCNode(int nodeId, boolean isSIS) throws IOException {
            synchronized (generalLock) {
                int devCount = 0;
                for (int i = 0; i < devices.length && devCount < 2; i++) {
                    if (devices[i] != null) devCount++;
                }
                if (devCount != 1) {
                    throw new IOException("Operation is available only if there are no devices present in network!");
                }
                checkControllerState();
                _setSUCNode(nodeId, isSIS);
                sender.fireEvent(9, ZWaveCtrl.this, zWaveController.getDevice(myNodeId));
            }
        }

		public void setLearnMode(int mode, int seconds) throws IOException {
            checkControllerState();
			synchronized(generalLock) {
				_setLearnMode(mode, seconds);
			}
		}

        @Override
		public void sendNodeInfoFrame() throws IOException {
	        checkControllerState();
			synchronized(generalLock) {
				_sendNIF();
			}
		}

        @Override
		public void setApplicationNodeInfo(int genericDeviceClass, int specificDeviceClass, int cmdClasses[], int cntClasses[]) throws IOException {
	        checkControllerState();

			synchronized(generalLock) {
				_setApplicationNodeInfo(genericDeviceClass, specificDeviceClass, cmdClasses, cntClasses, null, null);
			}
		}

        public void setApplicationNodeInfo(int[] cmdClasses) throws IOException {
            // no-op
        }

        @Override
		public void startNetworkMaintenance() throws IOException {
			synchronized(generalLock) {
				checkControllerState();
				_startNetworkMaintenance();
			}
		}

        private void checkControllerState() throws IOException {
            // check if controller performs network maintenance
            if (ctrlState == 40) {
                throw new IOException("Network maintainace in progress all other operations are disabled");
            }
        }

		public void updateDeviceInfo(int deviceId) throws IOException {

			checkControllerState();
			// only in normal state
			if (ctrlState == 0) {

				ZWaveDev dev = getDeviceImplById(deviceId);
				if (dev != null && dev.nodeId != myNodeId) {
					try {
						sender.fireEvent(2061, ZWaveCtrl.this, dev);
						dev.updateInfo(dev.basicType, dev.genericClass, dev.specificClass, 
								dev.nifClasses != null ? dev.nifClasses : dev.classes, 
								dev.controlled);
					} finally {
						sender.fireEvent(2062, ZWaveCtrl.this, dev);
					}
				} else {
					if (logger.enabled){
						logger.trace_debug_new("ZWaveCtrl.java", 6799, 209, "Trying to force device re-init for missing devId or controller: %d", new Object[]{deviceId});
					}
				}
			} else {
				if (logger.enabled){
					logger.trace_debug_new("ZWaveCtrl.java", 6802, 209, "Won't update device: %d, controller is in state: %d", new Object[]{deviceId, ctrlState});
				}
				throw new IOException("Controller not in state NORMAL. Won't force device update for node: " + deviceId);
			}
		}

		/**
		 * Performs firmware update for specified device.
		 *
		 * @param deviceId
		 * @param manufacturerId
		 * @param firmwareId
		 * @param fwStream
		 * @throws Exception if the update cannot be started
		 */
        @Override
		public void firmwareUpdate(int deviceId, int manufacturerId, int firmwareId, final InputStream fwStream) throws Exception {
			ZWaveCtrlFirmwareUpdateMDHandler localVarFwUpdater = fwUpdateHandler;
			if (localVarFwUpdater == null) {
                try {
                    _firmwareUpdate(deviceId, manufacturerId, firmwareId, fwStream, new FirmwareUpdateListenerImpl(ZWaveCtrl.this, deviceId));
                } catch (Exception e) {
                    fwUpdateHandler = null;
                    throw e;
                }
			} else {
                throw new IllegalStateException("FirmwareUpdate in progress for device with nodeId: " + localVarFwUpdater.getNodeId());
            }
		}

        @Override
		public void cancelFirmwareUpdate(int deviceId) throws Exception {
			ZWaveCtrlFirmwareUpdateMDHandler fwu = fwUpdateHandler;
			if (fwu != null && fwu.getNodeId() == deviceId) {
				fwu.cancelFirmwareUpdate();
				fwUpdateHandler = null;
			}
		}

        @Override
		public boolean isSecondary() {
			return isSecondary;
		}

        @Override
		public boolean isRealPrimary() {
			return isRealPrimary;
		}

		/**
		 * Refreshes SUC node ID and controller capabilities and returns the
		 * controller role; fires a role change event if the role changed.
		 */
        @Override
		public int getRole() {
			int oldRole = calcRole();
			synchronized(generalLock) {
				try {
					SUCNodeId = serialAPI.zwaveGetSucNodeId();
				} catch (Exception ex) {
					if (logger.enabled)
						logger.trace_debug_new("ZWaveCtrl.java", 6864, 176, ex, "CmdZWaveGetSucNodeId called: %d", new Object[]{SUCNodeId});
				}

				try {
					getControllerCapabilities();
				} catch (Exception ex) {
					if (logger.enabled)
						logger.trace_debug_new("ZWaveCtrl.java", 6869, 176, ex, "Capabilities update.", new Object[0]);
				}
			}

			int newRole = calcRole();
			if (oldRole != newRole) {
				if (logger.enabled)
					logger.trace_debug_new("ZWaveCtrl.java", 6876, 176, "New Ctrl Role: %d", new Object[]{newRole});
	        	sender.fireEvent(9, ZWaveCtrl.this, zWaveController.getDevice(myNodeId));
			}
			return newRole;
		}

		public boolean isSUCPresent() {
			final int methodId = 189;
			return ZWaveCtrl.this.isSISPresent;
		}

		public boolean isOnOtherNetwork() {
			final int methodId = 183;
			return ZWaveCtrl.this.onOtherNetwork;
		}

		public boolean isRemovableReplaceableNode(int nodeId, boolean forceSleepingDevice) throws Exception {
			final int methodId = 186;
			boolean z;
			synchronized (ZWaveCtrl.this.generalLock) {
				checkControllerState();
				z = _checkRemoveReplaceNode(nodeId, forceSleepingDevice);
			}
			return z;
		}
	}




	/**
	 * Waits before a message to a device other than the previous target
	 * if the last message was sent too recently.
	 * 
	 * @param zm
	 */
	private void waitIfDifferentDevice(ZWaveMessage zm) {
		if (WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES > 0){
			ZWaveDevice dev = zm.getTarget();
			long time = timeSource.getTime();
			int target = (dev != null) ? dev.getNodeID() : 0;
			if (target != oldTarget){
				if ((time - lastMessageTime) < WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES)
					try { Thread.sleep(WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES);} catch (InterruptedException e) {}
			}
			oldTarget = target;
			lastMessageTime = timeSource.getTime();
		}
	}





	/**
	 * Used internally so this class can get a device impl by id
	 * Just be carefull with this method as it's an accessor for an array element
	 *
	 * @param nodeId device id
	 * @return the device with the given nodeId
	 */
	public ZWaveDevice getDeviceById(int nodeId) {
		ZWaveDevice dev = null;
		ZWaveDev devimpl = null;
		if (nodeId > 0 && nodeId < devices.length) {
			devimpl = devices[nodeId];
		}

		if (devimpl != null) {
			dev =  devimpl.getZWaveDevice();
		} else{
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5413, 73, new Throwable(),
					"Unknown node with id %d was requested.", new Object[] { Integer.valueOf(nodeId) });
		}
		return dev;

	}

	int _getDeviceCount() {
		int count = 0;
		for (int i = 1; i < 232; i++) {
			if (devices[i] != null) {
				count++;
			}
		}
		return count;
	}

	// True when more than one device (the controller included) is known
	private boolean _hasPairedDevices() {
		int count = 0;
		for (int i = 1; i < 232 && count < 2; i++) {
			if (devices[i] != null) {
				count++;
			}
		}
		return count > 1;
	}


	/**
	 * Prints a list of all devices to the given stream
	 */
	public void listDevices(PrintStream pStream, boolean printAllDescrData) {
		if (pStream != null) {
			if (printAllDescrData) {
				for (int i = 1; i < devices.length; i++) {	    		
					ZWaveDev devimpl = devices[i];
					if (devimpl != null) {
						pStream.println(devimpl.zwdev.toDescriptiveString());
					}
				}
			} else {
				for (int i = 1; i < devices.length; i++) {	    		
					ZWaveDev devimpl = devices[i];
					if (devimpl != null) {
						pStream.println(devimpl.zwdev.toString());
					}  
				}	    			
			}
		}
	}

	/**
	 * Used internally so this class can get a device impl by id
	 * Just be carefull with this method as it's an accessor for an array element
	 */
	public ZWaveDev getDeviceImplById(int nodeId) {
		ZWaveDev devimpl = null;
		if (nodeId > 0 && nodeId < devices.length) {
			devimpl = devices[nodeId];
		}

		if (devimpl == null) {
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5482, 74, new Throwable(),
					"Unknown node with id %d was requested.", new Object[] { Integer.valueOf(nodeId) });
		}
		return devimpl;
	}

	void _replaceFailedNode(final long timeout, int nodeId) throws Exception {
		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5493, 31, "Initiate replace node", new Object[0]);
		if (ctrlState == 2) {
			_cancelRemoveReplaceNode(false);
			try {			
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.trace_error_new("ZWaveCtrl.java", 5500, 31, ie, "The current thread is interrupted", new Object[0]);
			}            		
		} else if (ctrlState == 1) {
			_cancelAddNode();
			try {			
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				logger.trace_error_new("ZWaveCtrl.java", 5508, 31, ie, "The current thread is interrupted", new Object[0]);
			}
		}

		synchronized(replaceLock){        	
			if (replacingStillProcessingLastReplacedDevice) {
				throw new IOException("The controller is still processing the last replaced device. Retry later");
			}     

			if (replacingState != 4){
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5518, 31, "Controller is already in REPLACING mode %d", 
						new Object[] { Integer.valueOf(replacingState) });
				return;            	
			}
			try {
				replacingStillProcessingLastReplacedDevice = true;
				/* Signal other threads using this class that a node is being replaced */

				int replaceProcessStatus = serialAPI.zwaveReplaceFailedNode(nodeId);
				switch (replaceProcessStatus) 
				{
					case 0: 
						ctrlState = 18;
						new_dev_nodeId = nodeId;
						logger.trace_info_new("ZWaveCtrl.java", 5534, 31, "Go into: Replace mode", new Object[0]);
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5535, 31, 
								"Node with id %d is ready to be replaced", new Object[] { Integer.valueOf(nodeId) });
						sender.removeFilter(128, 135);
						sender.fireEvent(2177, this, null);
						sender.addFilter(128, 135);
						sender.fireEvent(2053, this, getModeProperties(ctrlState, 0, false));
						// The inclusion event is block until the node is added or removed or the timeout is passed
						try {
							replaceLock.wait(timeout);
						} catch (InterruptedException ie) {
							logger.trace_error_new("ZWaveCtrl.java", 5552, 31, ie, "The current thread is interrupted", new Object[0]);
						}

						if (haveDeviceBeenReplaced) {	            				
							if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5556, 31, "A device has been replaced", new Object[0]);
							try {
								sender.removeFilter(128, 135);
								Util.waitFor(1000, 250);

								finishReplaceNode();	    				
								sender.addFilter(128, 135);			
							} catch (Throwable t) {
								sender.fireEvent(2182, this, null);
								sender.addFilter(128, 135);
								logger.trace_error_new("ZWaveCtrl.java", 5573, 31, "problem: ", new Object[] { t });	    				
							}		    		
							haveDeviceBeenReplaced = false;

						} else {
							replacingState = 4;
						}
						break;
					case 2: 
						throw new IOException("This controller cannot replace nodes form the network - is not a primary/inclusion/SIS controller.");
					case 8: 
						throw new IOException("No such node.");
					case 16: 
						throw new IOException("Controller is busy try again later.");
					case 32: 
						throw new IOException("Controller is busy try again later or check if the node responds to a NOP - it may no longer be failing.");
					default:
						throw new IOException("Replace aborted due to unkown reasons.");
				}
			} finally {
				Threads threads = Activator.threads;
				Threads.Task r = new ZWaveCtrlClosure7(this, threads);
				Activator.threads.addTimer(r, 500);
			}
		}
	}    	

	void _removeFailedNode(int nodeId, String cause) throws IOException {
		IOException ioe = null;
		RemoveFailedNodeData removeFailedNodeData = null;
		try {
			removeFailedNodeData = serialAPI.zwaveRemoveFailedNode(nodeId);
		} catch (IOException e) {
			ioe = e;
		}
		if (removeFailedNodeData != null) {
			switch (removeFailedNodeData.nodeRemovalState) {
				case 0:
					if (removeFailedNodeData.status != -1) {

						switch (removeFailedNodeData.status) {
							case 0:
								throw new IOException("Node with id " + nodeId + " is responsive. Remove aborted.");
							case 1:
								ZWaveDev dev = devices[nodeId];
								if (dev != null) {
									logger.trace_info_new("ZWaveCtrl.java", 5640, 29, 
											"Node with id %d unregistered.", new Object[] { Integer.valueOf(nodeId) });
									if (cause == null) {
										sender.fireEvent(2, this, dev);
									} else {
										Map<String, Object> removeDevProps = new HashMap<String, Object>();
										removeDevProps.put("mbs.zwave.device", dev);
										removeDevProps.put("mbs.zwave.remove.device.cause", cause);
										sender.fireEvent(2, this, removeDevProps);
									}
									dev.infoStorage.cleanStoredData();
									devices[nodeId] = null;
								}
								break;
							case 2:
								throw new IOException("Node with id " + nodeId + 
										" was not removed. Controller could not complete the remove process.");
							default:
								throw new IOException("Unknown remove failed node status " + removeFailedNodeData.status);
						}

					} else {
						throw new IOException("Remove operation time out.");	        				            		
					}
					break;
				case 2:
					throw new IOException("This controller cannot exclude nodes form the network.");
				case 8:
					throw new IOException("No such node.");
				case 16:
					throw new IOException("Controller is busy try again later.");
				case 32:
					throw new IOException("Controller is busy try again later.");
				default:
					throw new IOException("Remove aborted due to unkown reasons.");
			}	
		} else {
			throw ioe;
		}

	}

	private boolean _isFailedNode(int nodeId) throws IOException {
		return serialAPI.zwaveIsFailedNode(nodeId);
	}

	private boolean _removeNode(int nodeId, boolean forceRemoveSleepingNode, String cause) throws IOException {
		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5717, 30, "nodeId= %d", new Object[] { Integer.valueOf(nodeId) });
		boolean result = _checkRemoveReplaceNode(nodeId, forceRemoveSleepingNode);
		if (result) {
			_removeFailedNode(nodeId, cause);
		}
		
		return result;
	}

	private void _replaceNode(final long timeout, final int nodeId, boolean forceSleepingReplace) throws Exception {
		if (_checkRemoveReplaceNode(nodeId, forceSleepingReplace)) {
			
			
			Runnable r = new Runnable() {
				public void run() {
					synchronized (generalLock) {
						try {
							ZWaveCtrl.this._replaceFailedNode(timeout, nodeId);
						} catch (Exception e) {
							if (logger.enabled) {
								logger.trace_debug_new("ZWaveCtrl.java", 5746, 32, e, "Exception while trying to replace node.", new Object[0]);
							}
						}	
					}
					
				}
			};
			Activator.threads.execute(r ,"[ZWaveCtrl] Replace Node Runnable");
		} else {
			throw new Exception("Replace aborted - the selected device is not failing!");
		}
	}

	private boolean _checkRemoveReplaceNode(int nodeId, boolean forceSleepingNode) throws IOException {
		if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5763, 9, "nodeId= %d", new Object[] { Integer.valueOf(nodeId) });
		boolean result = false;
		if (nodeId != myNodeId) {
			ZWaveDevice device = getDeviceById(nodeId);
			if (device != null) {
				result = _isFailedNode(nodeId);
				if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5771, 9, "isFailedNode: %b", new Object[] { Boolean.valueOf(result)});
				if (!result && forceSleepingNode) {
					if (device.isSleepingDevice()) {
						isNodeConnectable(device);
						result = _isFailedNode(nodeId);
						if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5776, 9, 
								"2nd attempt, isFailedNode: %b", new Object[] { Boolean.valueOf(result)});
					}
				}
			}
			return result;
		} else {
			throw new IOException("Cannot execute operation! The node id " + nodeId + " is the controller's one!");
		}
	}

	private boolean isNodeConnectable(ZWaveDevice zwDevice) {
		boolean isReceivedAcknowledged = false;
		try {
			ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(zwDevice, 0, 0, 37, null);
			zWaveController.post(msg);
			isReceivedAcknowledged = true;				
		} catch (NoACKIOException ioe) {
			if (logger.enabled) logger.trace_debug_new("ZWaveCtrl.java", 5815, 106, "ACKNOWLEDGE NOT RECEIVED!", new Object[0]);
		} catch (IOException e) {
			isReceivedAcknowledged = true;
		}
		return isReceivedAcknowledged;
	}

	void createVirtualDevice(ZWaveDevice dev) {

	}

	public String getControllerId() {
		return (this.controllerId != null) ? this.controllerId  : ( (myNodeId != 0) ? (homeId + "-" + myNodeId) : null);
	}

	public ZWaveDeviceConfiguratorImpl getZWaveDeviceConfiguratorImpl() {
		return devConfigurator;
	}

	public CapabilitiesCommandData getSerialAPICapabilities(){
		return serialAPI.capabilities;
	}

	private ZWaveDevice[] getContextTargets(ZWaveMessage msg) {
		final int methodId = 70;
		if (!msg.isSinglecast()) {
			return msg.getTargets();
		}
		singleTarget[0] = msg.getTarget();
		return singleTarget;
	}

	private void getRadioFrequencyInfo() {
		final int methodId = 78;
		radioFrequency = serialAPI.getRadioFrequency(chipVersion);
		radioFrequencyBandwidth = serialAPI.getRadioFrequencyBandwidth(chipVersion);
	}
	private void _setSendContext(Object context) {
		final int methodId = 41;
		if (contextThreadLocal == null) {
			contextThreadLocal = new ThreadLocal<Object>();
		}
		contextThreadLocal.set(context);
	}

	final int calcRole() {
		final int methodId = 48;
		if (isSISPresent && !isSUC) {
			return 2;
		}
		if (isSISPresent && isSUC) {
			return 4;
		}
		if (!isSISPresent && isSUC) {
			return 3;
		}
		if (!isSecondary && isRealPrimary && !isSUC) {
			return 0;
		}
		if (isSecondary && !isRealPrimary && !isSUC) {
			return 1;
		}
		return 5;
	}
	public byte[] getNetworkKey(ZWaveDev nd) {
		final int methodId = 76;
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 6969, methodId, "get", new Object[0]);
		}

		if (networkKey == null) {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 6971, methodId, "Key was null try to read/generate", new Object[0]);
			}

			readOrGenerateNetworkKey(false);
		}

		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 6975, methodId, "Network key is: %s", new Object[]{networkKey != null ? "available" : "unavailable"});
		}
		return networkKey;
	}

	
	void _firmwareUpdate(final int nodeId, final int manufacturerId, final int firmwareId, InputStream fwStream, final FirmwareUpdateListener fwListener) throws Exception {
		final int methodId = 17;

		final ZWaveDev dev = devices[nodeId];
		if (dev == null) {
			throw new IllegalArgumentException("Device not available! Node ID: " + nodeId);
		}

		FirmwareUpdateMetadataInfo fwUpCC = (FirmwareUpdateMetadataInfo) dev.getZWaveDevice().getZWaveCommandClass(122, 0);
		if (fwUpCC == null) {
			fwUpCC = (FirmwareUpdateMetadataInfo) dev.getZWaveDevice().getSecureZWaveCommandClass(122, 0);
			if (fwUpCC == null) {
				throw new UnsupportedOperationException("Firmware Update MD command class not supported! Node ID: " + nodeId);
			}
		}

		final FirmwareUpdateMetadataInfo finalFwUpCC = fwUpCC;

		CCFirmwareUpdateMD.FirmwareMDReport firmwareMD = fwUpCC.getCachedFirmwareMD();
		if (firmwareMD==null) {
			firmwareMD = fwUpCC.getFirmwareMD();
		}
		if (firmwareMD.manufacturerId != manufacturerId || (firmwareMD.firmwareId != firmwareId && firmwareMD.firmwareId != 0)) {
			throw new IllegalArgumentException("Given IDs do not match the device or firmware! ManufacturerID: " + firmwareMD.manufacturerId + "(given: " + manufacturerId + "), FirmwareID: " + firmwareMD.firmwareId + "(given: " + firmwareId + ")");
		}

		// placeholder handler while the image is being copied locally
		fwUpdateHandler = new ZWaveCtrlFirmwareUpdateMDHandler() {
			
			public void handleFirmwareUpdateMDStatusReport(ZWaveMessage msg) throws IOException {
			}
			public void handleFirmwareUpdateMDGet(ZWaveMessage msg) throws IOException {
			}
			public int getNodeId() {
				return nodeId;
			}
			public void cancelFirmwareUpdate() {
			}
		};

		if(logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 7021, methodId, "Will start firmware image copy to local file for node: %d", new Object[]{Integer.valueOf(nodeId)});
		}

		final File fwi;
		// CRC-16-CCITT initial value
		final int[] checksumOut = {7439};

			try {
				fwi = _streamToLocalImageFile(fwStream, manufacturerId, firmwareId, checksumOut, dev);
			} catch (IOException ioe) {
				if(logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 7031, methodId, "Firmware image copy FAILED for node: %d", new Object[]{Integer.valueOf(nodeId)});
				}
				fwUpdateHandler = null;
				throw ioe;
			}

			if(logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 7035, methodId, "Firmware image copy OK for node: %d", new Object[]{Integer.valueOf(nodeId)});
			}


		final File fwImage = fwi;
		final int checksum = checksumOut[0];

		fwUpdateHandler = new ZWaveCtrlFirmwareUpdateMDHandler() {
			
			
			private final long fileLen = fwImage.length();

			private final int max_bytes = ((finalFwUpCC.getVersion() == 1) ? 42 : 40);
			
			private final int chunksCount = fileLen % max_bytes > 0 ? (int) fileLen / max_bytes + 1 : (int) fileLen / max_bytes;
			
			private int progress = 0;

			
			public void handleFirmwareUpdateMDGet(ZWaveMessage msg) throws IOException {
				final byte[] data = msg.getParameters();

				if (data == null || data.length < 3) {
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveCtrl.java", 7055, methodId, "Firmware Update MD Get with too few parameters, ignoring", new Object[0]);
					}
					return;
				}

				int reportsCount = data[0];

				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 7057, methodId, "Total chunks: %d", new Object[]{Integer.valueOf(chunksCount)});
				}

				int chunkNum = (data[1]&0x7F) << 8 | (data[2]&0xFF);
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 7060, methodId, "chunkNum: %d", new Object[]{Integer.valueOf(chunkNum)});
				}

				if (chunkNum < 1 || chunkNum > chunksCount) {
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveCtrl.java", 7062, methodId, "chunkNum %d out of range, ignoring", new Object[]{Integer.valueOf(chunkNum)});
					}
					return;
				}

				while(reportsCount-->0 && chunkNum <= chunksCount) {
					final long dataSize = (chunkNum != chunksCount) ? max_bytes : (fileLen - (chunksCount-1)* max_bytes);
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveCtrl.java", 7065, methodId, "dataSize: %d", new Object[]{Long.valueOf(dataSize)});
					}

					if (dataSize > 0) {
						byte[] fwData = new byte[(int) dataSize];

						_fillFirmwareMD(fwData, (chunkNum-1)*max_bytes, fwImage);

						try {
							if (finalFwUpCC.getVersion()==1) {
								if (logger.enabled) {
									logger.trace_debug_new("ZWaveCtrl.java", 7074, methodId, "reportFirmwareUpdateMD", new Object[0]);
								}
								finalFwUpCC.reportFirmwareUpdateMD(chunkNum==chunksCount, chunkNum, fwData);
							} else {
								if (logger.enabled) {
									logger.trace_debug_new("ZWaveCtrl.java", 7079, methodId, "reportFirmwareUpdateMD_V2", new Object[0]);
								}
								finalFwUpCC.reportFirmwareUpdateMD_V2(chunkNum==chunksCount, chunkNum, fwData);
							}
							if (fwListener!=null) {
								final int newProgress = chunkNum*100/chunksCount;
								if (progress!=newProgress) {
									fwListener.progressChanged(newProgress);
									progress = newProgress;
								}
							}
							if (logger.enabled) {
								logger.trace_debug_new("ZWaveCtrl.java", 7091, methodId, "progress: %d %", new Object[]{Integer.valueOf(chunkNum*100/chunksCount)});
							}
						} catch (NoACKIOException noack) {
							if (logger.enabled) {
								logger.trace_debug_new("ZWaveCtrl.java", 7093, methodId, "reportFirmwareUpdateMD_V1_or_V2 not acknowledged...ignoring..", new Object[0]);
							}
						} catch (ControllerNoACKIOException cnoack) {
							if (logger.enabled) {
								logger.trace_debug_new("ZWaveCtrl.java", 7095, methodId, "reportFirmwareUpdateMD_V1_or_V2 not zwCtrl-acknowledged...ignoring..", new Object[0]);
							}
						}
					} else {
						if (logger.enabled) {
							logger.trace_debug_new("ZWaveCtrl.java", 7098, methodId, "! FYI firmware update... dataSize: %d", new Object[]{Long.valueOf(dataSize)});
						}
					}

					try {Thread.sleep(35);} catch (InterruptedException e) {} 							chunkNum++;
				}
			}

			
			public int getNodeId() {
				return nodeId;
			}

			
			public void cancelFirmwareUpdate() {
				if (fwListener!=null) {
					fwListener.statusChanged(8, null);
				}
				try {
					DataSource.clearFirmwareUpdateRunning(homeId, nodeId);
				} catch (IOException ioe) {
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveCtrl.java", 7121, methodId, ioe, "", new Object[0]);
					}
				}
				_cleanLocalImageFile(manufacturerId, firmwareId);
			}

			
			public void handleFirmwareUpdateMDStatusReport(ZWaveMessage msg) throws IOException {
				final int status = msg.getParameters()[0] & 0xFF;
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 7129, methodId, "Status: %d", new Object[]{Integer.valueOf(status)});
				}

				DataSource.clearFirmwareUpdateRunning(homeId, nodeId);

				_cleanLocalImageFile(manufacturerId, firmwareId);

				switch (status) {
				case 1: {
					final IOException ioe = new IOException("The device was unable to receive the requested firmware data.");
					if (fwListener!=null) {
						fwListener.statusChanged(6, ioe);
					}
					throw ioe;
				}
				case 255:
					if (fwListener!=null) {
						fwListener.statusChanged(2, null);
					}
					final ZWaveDev dev = devices[nodeId];
					if (dev!=null) {
						DataSource.cleanNode(nodeId);
						_reinitDevice(nodeId);
					}
					return;
				case 0: {
					final IOException ioe = new IOException("The device was unable to receive the requested firmware data without checksum error.");
					if (fwListener!=null) {
						fwListener.statusChanged(5, ioe);
					}
					throw ioe;
				}
				default: {
					final IOException ioe = new IOException("The device was unable complete firmware update. Unknown Error: " + status );
					if (fwListener!=null) {
						fwListener.statusChanged(7, ioe);
					}
					throw ioe;
				}
				}

			}
		};

		final int status = fwUpCC.getFirmwareUpdateMDRequest(manufacturerId, firmwareId, checksum);
		switch (status) {
		case 255: {
			if (fwListener!=null) {
				fwListener.statusChanged(1, null);
			}
			DataSource.storeFirmwareUpdateRunning(homeId, nodeId);
			break;
		}
		case 0: {
			fwUpdateHandler = null;
			final Exception ex = new IllegalStateException("The Manufacturer ID and/or Firmware ID fields are invalid. The firmware update will not be initiated.");
			_cleanLocalImageFile(manufacturerId, firmwareId);
			if (fwListener!=null) {
				fwListener.statusChanged(3, ex);
			} else {
				throw ex;
			}
			break;
		}
		case 1: {
			fwUpdateHandler = null;
			_cleanLocalImageFile(manufacturerId, firmwareId);
			final Exception ex = new IllegalStateException(
					" The Manufacturer ID and Firmware ID fields are valid but Firmware Update mode was not armed in " +
					"the device before the Firmware Update Meta Data Request Get message was issued. The firmware " +
					"update will not be initiated."
			);
			if (fwListener!=null) {
				fwListener.statusChanged(4, ex);
			} else {
				throw ex;
			}
			break;
		}
		default: {
			fwUpdateHandler = null;
			_cleanLocalImageFile(manufacturerId, firmwareId);
			final Exception ex = new IllegalStateException("Device will not start firmware update for Unknown reason!" + status);
			if (fwListener!=null) {
				fwListener.statusChanged(7, ex);
			} else {
				throw ex;
			}
		}
		}


		// without a listener, block until the update finishes or times out
		if (fwListener == null && fwUpdateException == null) {
			synchronized (_fwUpdateLock) {
				try {
					_fwUpdateLock.wait(20*60*1000);
				} catch (InterruptedException ie) {
				}
			}
			fwUpdateHandler = null;
		}

		if (fwListener == null && fwUpdateException != null) {
			final Exception tmpExc = fwUpdateException;
			fwUpdateException = null;
			throw new IOException(tmpExc);
		}
	}

	
	void _reinitDevice(int nodeId) {
		final int methodId = 26;
		final ZWaveDev newDev = getNodeProtocolInfo(nodeId);
		if (newDev!=null) {
			sender.fireEvent(2, ZWaveCtrl.this, devices[nodeId]);
			devices[nodeId] = newDev;
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 7270, methodId, "Node %d is now available", new Object[]{Integer.valueOf(nodeId)});
			}
			logger.trace_info_new("ZWaveCtrl.java", 7272, methodId, "Node with id %d unregistered and registered again after device update.", new Object[]{nodeId});
			sender.fireEvent(1, ZWaveCtrl.this, newDev);
			boolean enabledAutoRoute = _enableAutoRoute(newDev.nodeId, true);
			try {
				sender.fireEvent(2061, ZWaveCtrl.this, newDev);

				newDev.resetFailedCounters();
				clearWunmiSent(nodeId);
				newDev.updateInfo(newDev.basicType, newDev.genericClass, newDev.specificClass, (newDev.nifClasses != null) ? newDev.nifClasses : newDev.classes, newDev.controlled);
			} finally {
				if(enabledAutoRoute) {
					_enableAutoRoute(newDev.nodeId, false);
				}
				sender.fireEvent(2062, ZWaveCtrl.this, newDev);
			}
		} else {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 7301, methodId, " getNodeProtocolInfo for node %d failed! Force network update!", new Object[]{Integer.valueOf(nodeId)});
			}
			forceNetworkUpdate = true;
		}
	}

	
	private void _cleanLocalImageFile(int manufId, int fwId) {
		final int methodId = 10;

		final String fileNamePattern = "fwupmd-" + manufId + "-" + fwId;

		final File fwFile;
		if (dataFile != null) {
			fwFile = new File(dataFile.getAbsolutePath() + File.separatorChar + fileNamePattern);
		} else {
			fwFile = new File(fileNamePattern);
		}

		if (fwFile.exists()) {
			fwFile.delete();
		}
	}

	
	private File _streamToLocalImageFile(InputStream fwStream, int manufId, int fwId, int[] checksumOut, ZWaveDev dev) throws IOException {
		final int methodId = 43;
		final String fileNamePattern = "fwupmd-" + manufId + "-" + fwId;

		final File fwFile;
		if (dataFile != null) {
			fwFile = new File(dataFile.getAbsolutePath() + File.separatorChar + fileNamePattern);
		} else {
			fwFile = new File(fileNamePattern);
		}

		FileOutputStream fos = new FileOutputStream(fwFile);

		byte[] buf = new byte[2048];

		try {
			int len = 0;
			while ((len = fwStream.read(buf)) != -1) {
				fos.write(buf, 0, len);
				for (int i=0; i<len; i++) {
					checksumOut[0] = CRC16EncapInfo.crc16ccitt(checksumOut[0], 0x1021, buf[i]);
				}
			}
		} finally {
			try {fwStream.close();} finally {fos.close();}
		}

		return fwFile;
	}

	protected void _fillFirmwareMD(byte[] data, int offset, File fwImage) throws IOException {
		final int methodId = 16;
		final FileInputStream fis = new FileInputStream(fwImage);

		try {
			fis.skip(offset);
			fis.read(data);
		} finally {
			fis.close();
		}
	}

	
	private int _calculateChecksum(File file) throws IOException {
		final int methodId = 5;
		final FileInputStream fis = new FileInputStream(file);
		int checksum = 0x1D0F;
		try {
			int r = 0;
			while ((r = fis.read()) != -1) {
				checksum = CRC16EncapInfo.crc16ccitt(checksum, 0x1021, (byte) r);
			}
		} finally {
			fis.close();
		}

		return checksum;
	}

	void _setApplicationNodeInfo(ZWaveCtrlAppNIF appNIF) throws IOException {
		final int methodId = 37;
		this.appNIFCurrent = appNIF;
		_setApplicationNodeInfo(-1, -1, null, null, null, null);
	}

	void _setDefaultApplicationNodeInfo() throws IOException {
		final int methodId = 38;
		_setApplicationNodeInfo(-1, -1, null, null, null, null);
	}


	void _setApplicationNodeInfo( int genericDeviceClass, int specificDeviceClass, int[] cmdClasses, int[] cntClasses, int[] secureCmdClasses, int[] secureCntClasses) throws IOException {
		if (cmdClasses == null) {
			cmdClasses = appNIFCurrent.classes;
		}
		if (cmdClasses == null) {
			throw new IOException("[ZWaveCtrl][setApplicationNodeInfo] Supported command classes shouldn't be null!");
		}
		if (genericDeviceClass == -1) {
			genericDeviceClass = appNIFCurrent.genericClass;
		}
		if (specificDeviceClass == -1) {
			specificDeviceClass = appNIFCurrent.specificClass;
		}
		if (cntClasses == null) {
			cntClasses = appNIFCurrent.controlled;
		}
		if (secureCmdClasses == null) {
			secureCmdClasses = appNIFCurrent.secureClasses;
		}
		if (secureCntClasses == null) {
			secureCntClasses = appNIFCurrent.secureControlled;
		}
		int[] allClasses = new int[cmdClasses.length + ((cntClasses!=null && cntClasses.length > 0)?(cntClasses.length + 1):0)];
		System.arraycopy(cmdClasses, 0, allClasses, 0, cmdClasses.length);
		if (cntClasses != null && cntClasses.length > 0) {
			allClasses[cmdClasses.length] = 0x0ef;
			System.arraycopy(cntClasses, 0, allClasses, cmdClasses.length + 1, cntClasses.length);
		}
		_appNIF( genericDeviceClass, specificDeviceClass, allClasses );
		ZWaveDev deviceImplById = getDeviceImplById(myNodeId);
		if (deviceImplById != null) {
			if (deviceImplById.classes != cmdClasses) {
				Arrays.sort(cmdClasses);
				deviceImplById.classes = cmdClasses;
			}
			if (deviceImplById.controlled != cntClasses) {
				if (cntClasses != null) {
					Arrays.sort(cntClasses);
				}
				deviceImplById.controlled = cntClasses;
			}
			if (deviceImplById.secureClasses != secureCmdClasses) {
				if (secureCmdClasses != null) {
					Arrays.sort(secureCmdClasses);
				}
				deviceImplById.secureClasses = secureCmdClasses;
			}
			if (deviceImplById.secureControlled != secureCntClasses) {
				if (secureCntClasses != null) {
					Arrays.sort(secureCntClasses);
				}
				deviceImplById.secureControlled = secureCntClasses;
			}
		}
	}
	public void _startNetworkMaintenance() {
		if (netMaintainer != null)
			netMaintainer.updateNetwork();
	}

    public void exclusiveExec(Runnable exclusiveRunnable) {
      	synchronized (generalLock) {
      		exclusiveRunnable.run();
  		}
    }

	/*
	 * number of all messages sent.
	 */
	long msgSentCounter = 0;

    public void messageSent(ZWaveMessage msg) {
    	msgSentCounter++;
    	ZWaveDev targets[] = ((ZWaveControllerImpl)zWaveController)._getTargets(msg,false);
    	if (targets != null) {
    		int len = targets.length;
    		for (int i = 0; i < len; i++)
    			if (targets[i] != null)
    				targets[i].msgSentCounter++;
    	}
	}

    /*
	 * number of device received messages.
	 */
	long msgReceivedCounter = 0;

    public void messageReceived(ZWaveMessage msg) {
    	msgReceivedCounter++;
    	ZWaveDevice source = msg.getSource();
    	ZWaveDev dev = getDeviceImplById(source != null ? source.getNodeID() : myNodeId);
    	if (dev != null)
    		dev.msgReceivedCounter++;
	}

	/*
	 * number of failed messages.
	 */
	long msgFailedCounter = 0;

    public void messageFailed(ZWaveMessage msg) {
    	msgFailedCounter++;
    	ZWaveDev targets[] = ((ZWaveControllerImpl)zWaveController)._getTargets(msg,false);
    	if (targets != null) {
    		int len = targets.length;
    		for (int i = 0; i < len; i++)
    			if (targets[i] != null)
    				targets[i].msgFailedCounter++;
    	}
	}

	/**
	 * Property that disables the network load event generation.
	 */
	static final String ZWAVE_NET_LOAD_DISABLED = "mbs.zwave.net.load.event.disabled";

	/**
	 * Interval of sampling the statistic of sent messages and generating network load event.
	 * The property "mbs.zwave.net.load.sample.minutes" is set in minutes. The default value is 5 min.
	 */
	static final long STAT_SAMPLE_INTERVAL = PropertyUtils.getLong(null, "mbs.zwave.net.load.sample.minutes", 5) * 60 * 1000;
	static final Long STAT_SAMPLE_INTERVAL_MINUTES = new Long(STAT_SAMPLE_INTERVAL/60000);
	
	private void addNetLoadTask() {
		if (PropertyUtils.getBoolean(null, ZWAVE_NET_LOAD_DISABLED)) {
			return;
		}
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 7610, 46, "Creating network load event task ", new Object[0]);
		}

		netLoadTask = new ZWaveCtrlClosure11(this, Activator.threads);

		Activator.threads.addTimer(netLoadTask, 1, STAT_SAMPLE_INTERVAL);
		
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 7708, 46, "Created network load event periodic task, sample period: %d ms", new Object[]{new Long(STAT_SAMPLE_INTERVAL)}); //NOI18N
		}
	}
	
	// checks whether a firmware update is running for the given node
	public boolean _isFirmwareUpdateRunning(int nodeId){
		ZWaveCtrlFirmwareUpdateMDHandler handler = fwUpdateHandler;
		return handler != null && handler.getNodeId() == nodeId;
	}


	/**
	 * Retrieves the value of the removingState.
	 *
	 * @return Returns the value of the removingState.
	 */
	final int getRemovingState() {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 7727, 79, "Getting removingState %d", new Object[]{new Integer(removingState)});
		}
		return removingState;
	}

	/**
	 * Sets the value of the removingState.
	 *
	 * @param removingState The value of the removingState to set
	 */
	private void setRemovingState(int removingState) {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 7738, 120, "Setting removingState: %d", new Object[]{new Integer(removingState)});
		}
		this.removingState = removingState;
	}
}
