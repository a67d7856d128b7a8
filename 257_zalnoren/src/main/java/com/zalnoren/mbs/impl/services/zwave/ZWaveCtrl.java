package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistry;
import com.zalnoren.mbs.impl.services.zwave.serialapi.InitData;
import com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlersProvider;
import com.zalnoren.mbs.services.zwave.MessageBackSink;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurationProvider;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import java.io.IOException;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {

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

	private final static int DEVICE_BITMASK_LENGHT = 29;

	public static final int UPDATE_NETWORK_INTERVAL = 120;

	public static final int NODE_BROADCAST = 0xff;

	public static final int STATE_AFTER_LEARN_MODE = 0;

	public static final int STATE_AFTER_RESET = 1;

	public static final int STATE_AFTER_CTRL_SHIFT = 2;

	public static final int STATE_AFTER_REBOOT_ON_INIT = 3;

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

	private boolean isInclusion;

	private boolean isSecondary;

	private boolean isRealPrimary;

	private boolean isSISPresent;

	public boolean onOtherNetwork;

	private int role;

	private int chipVersion;

	private int radioFrequency;

	private int radioFrequencyBandwidth;

	public byte zWaveLibraryType;

	private ZWaveCtrlFirmwareUpdateMDHandler fwUpdateHandler;

	private Exception fwUpdateException;

	public String controllerVersionString;

	int homeId;

	public int myNodeId;

	/**
	 * Indexed storage for up to 232 devices; the flag set below is sized to match.
	 */
	final ZWaveDev[] devices = new ZWaveDev[232];

	final BitSet autoRouteTxOptionsDevicesFlags = new BitSet(232);

	int SUCNodeId = 0x00;

	private boolean isSUCSIS = false;

	private boolean isSUC = false;

	public ZWaveCtrlListener listener;

	ZWaveController zWaveController = new ZWaveControllerImpl();

	private volatile boolean active = false;

	final EventsSender sender;

	ZWaveDeviceConfiguratorImpl devConfigurator;

	ZWaveDeviceConfigurationProvider devConfigProvider;

	public boolean forceNetworkUpdate = false;

	public TimeSource timeSource;

	final Object generalLock = new Object();

	private static final int FUNC_START_LEARN_MODE = 0x05;

	private static final int FUNC_STOP_LEARN_MODE = 0x06;

	private static final int DEFAULT_CLEANUP_ALL_DELAYED_MESSAGES_INTERVAL = 300;

	/**
	 * 20 minutes: 20 * 60 * 1000 = 1,200,000 ms.
	 */
	private static final long FW_UPDATE_TIMEOUT_MS = 20 * 60 * 1000L;

	private volatile int learnModeState = 0;

	private final Object learnLock = new Object();

	private volatile int resetState = 0;

	private final Object resetLock = new Object();

	public String pid;

	Long serviceId;

	volatile int ctrlState = STATE_AFTER_LEARN_MODE;

	final Object replaceLock = new Object();

	/**
	 * The replacing, removing, adding and secure-inclusion states start at 4 or 6; these are the
	 * values the state handling treats as its starting point.
	 */
	private volatile int replacingState = 4;

	boolean replacingStillProcessingLastReplacedDevice = false;

	private final Object removeLock = new Object();

	private volatile int removingState = 6;

	final Object addingLock = new Object();

	volatile int addingState = 6;

	boolean addingStillProcessingLastAddedDevice = false;

	private int cleanupAllDelayedMessagesInterval = DEFAULT_CLEANUP_ALL_DELAYED_MESSAGES_INTERVAL;

	private int oldTarget;

	private long lastMessageTime;

	private long WAIT_BETWEEN_MESSAGES_FOR_DIFFERENT_DEVICES = 0;

	private final ZWaveCtrlAppStatusHandler appBusyHandler;

	private final Boolean TX_OPTION_AUTO_ROUTE_ALWAYS_ENABLED;

	private volatile int secureInclusionStatus = 4;

	public volatile int secureInclusionLastCommand = 0;

	private volatile boolean holdIncommingMessages;

	private Thread queueThread;

	private ZWaveController wrappedZWaveController;

	ZWaveDevice[] contextTargets;

	/**
	 * A reused one-element array, so calls that go through it share a single array instance.
	 */
	private ZWaveDevice[] singleTarget = new ZWaveDevice[1];

	private boolean ownSecureInclusionSupportedGetInvoked = false;

	public int getSecureInclusionStatus() {
		return secureInclusionStatus;
	}

	public void setSecureInclusionStatus(int secureInclusionStatus) {
		if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 326, 121, new Exception(), "set to %d ", new Object[] { Integer.valueOf(secureInclusionStatus) });
		this.secureInclusionStatus = secureInclusionStatus;
	}

	/**
	 * Entries are keyed by node ID and hold the time of the last wake-up-no-more-information; the
	 * wrapper makes single get, put and remove calls synchronized, but a check followed by an
	 * update is not atomic.
	 */
	private Map lastNMI = Collections.synchronizedMap(new HashMap()); // key - node ID; value - Time

	/**
	 * Times of the last broadcast wake-up per node, used for the 60 s broadcast check.
	 */
	private Map lastBroadcastWakeUp = Collections.synchronizedMap(new HashMap());

	/**
	 * Times of the last wake-up per node, used for the 5 s check.
	 */
	private Map lastWakeUp = Collections.synchronizedMap(new HashMap());

	public CCInfoProviderRegistry cipRegistry;

	public MessageBackSink backSink = new BackSinkImpl();

	/**
	 * Each thread sees its own context value, so a value set by one thread is not visible to
	 * another.
	 */
	ThreadLocal<Object> contextThreadLocal = new ThreadLocal();

	private final List<ManagedRunnable> managedRunnables = new LinkedList();

	private boolean stopped = false;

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

			// A second wake-up-no-more-information to the same node within 60 s of the last
			// recorded one is refused with NoACKIOException, so nothing goes on the network; e.g.
			// last at 10000 ms, now 65000 ms gives delta 55000 and throws.
			if (delta < 60000L) {
				throw new NoACKIOException("We've sent the device to sleep too soon. This message will not be sent to the network");
			}
		} else if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 344, 51, "NO LAST VALUE", new Object[0]);
	}

	public void wunmiSent(int nodeID) {
		if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 351, 127, "Setting last WUNMI for Node: %d to %d", new Object[] { Integer.valueOf(nodeID), Long.valueOf(timeSource.getTime()) });
		lastNMI.put(Util.intValueOf(nodeID), new Long(timeSource.getTime()));
	}

	public void clearWunmiSent(int nodeID) {
		if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 359, 58, "Clear last WUNMI for Node: %d ", new Object[] { Integer.valueOf(nodeID) });
		Integer iNodeId = Util.intValueOf(nodeID);
		// The entry is removed first and put back only when it was recorded less than 1 s ago, so
		// a clear that follows a send almost immediately leaves the 60 s guard in force; an older
		// entry stays removed.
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

	public void setLastWakeUp(ZWaveMessage msg) {
		int nodeID = msg.getSourceNodeId();
		// looks up the source node; the result is not used
		getDeviceImplById(nodeID);
		// A broadcast wake-up starts the 60 s broadcast window, while a directed one clears it, so
		// only consecutive broadcasts are throttled; the plain wake-up time is updated in both
		// cases.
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

	public boolean checkLastWakeUpTooSoon(int nodeID) {

		long now = timeSource.getTime();

		boolean result = true;

		Long l = (Long) lastWakeUp.get(Util.intValueOf(nodeID));
		if (l != null) {
			long then = l;
			long delta = now - then;
			if (logger.enabled)
				logger.trace_debug_new("ZWaveCtrl.java", 424, 53, "DELTA:  %d ", new Object[] { Long.valueOf(delta) });

			// Returns true when no wake-up is recorded or the last one is more than 5 s old;
			// exactly 5000 ms still counts as too soon and yields false.
			result = delta > 5000L;
		} else if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 427, 53, "NO LAST VALUE", new Object[0]);

		return result;
	}

	public boolean checkLastBroadcastWakeUp(int nodeID) {

		long now = timeSource.getTime();

		boolean result = true;

		Long l = (Long) lastBroadcastWakeUp.get(Util.intValueOf(nodeID));
		if (l != null) {
			long then = l;
			long delta = now - then;
			if (logger.enabled)
				logger.trace_debug_new("ZWaveCtrl.java", 441, 52, "DELTA: %d ", new Object[] { Long.valueOf(delta) });

			// Same rule as the unicast check but with a 60 s window; a node with no recorded
			// broadcast wake-up always yields true.
			result = delta > 60000L;
		} else if (logger.enabled)
			logger.trace_debug_new("ZWaveCtrl.java", 444, 52, "NO LAST VALUE", new Object[0]);
		return result;
	}

	private class ReinitRunnable extends ManagedRunnable {

		public void execute() {
			if (cancelled) {
				logger.trace_error_new("ZWaveCtrl.java", 455, 135, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave ReinitRunnable Thread is stopped!", new Object[0]);
				return;
			}
			// Holding generalLock keeps re-initialization from overlapping other work guarded by
			// the same lock; cancelled is checked again inside because it may have changed while
			// waiting for the lock.
			synchronized (generalLock) {

				if (!cancelled) {
					// The listener is told before the first attempt, and only in this
					// controller-shift variant.
					listener.reinitController(ZWaveCtrl.this);

					Exception last = null;
					// Up to four attempts (i = 1..4); after a failure the wait grows with the
					// attempt number, starting at 1000 ms for the first failure and reaching 4000
					// ms after the fourth.
					for (int i = 1; i < 5; ++i) {
						if (cancelled) {
							logger.trace_error_new("ZWaveCtrl.java", 465, 135, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave ReinitRunnable Thread is stopped!", new Object[0]);
							break;
						}
						if (logger.enabled)
							logger.trace_debug_new("ZWaveCtrl.java", 468, 135, "re-initialization attempt  %d", new Object[] { Integer.valueOf(i) });
						try {
							// Sending is delayed for the duration of doInit and resumed in the
							// finally block, so the sender is released even when doInit throws.
							sender.delay();
							doInit(STATE_AFTER_CTRL_SHIFT);
							// Clearing last on success is what ends the loop; if every attempt
							// fails, last keeps the final IOException and the controller is
							// force-stopped.
							last = null;
							if (logger.enabled)
								logger.trace_debug_new("ZWaveCtrl.java", 475, 135, "doInit successful.", new Object[0]);
						} catch (IOException ioe) {
							if (logger.enabled)
								logger.trace_debug_new("ZWaveCtrl.java", 477, 135, ioe, "unable to complete re-initialization!", new Object[0]);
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

				} else {
					logger.trace_error_new("ZWaveCtrl.java", 495, 135, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave ReinitRunnable Thread is stopped!", new Object[0]);
				}
			} // synchronized.
		}

	}

	private class LearnModeReinitRunnable extends ManagedRunnable {

		public void execute() {
			if (cancelled) {
				logger.trace_error_new("ZWaveCtrl.java", 507, 131, new Exception("dump"), "Devices initialization in the Z-Wave network will be stopped - the Z-Wave LearnModeReinitRunnable Thread is stopped!", new Object[0]);
				return;
			}
			synchronized (generalLock) {

				Exception last = null;
				// Same retry scheme as ReinitRunnable, but it runs doInit for the learn-mode state
				// and skips the reinitController notice.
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

	private class ResetReinitRunnable extends ManagedRunnable {

		public void execute() {
			if (cancelled) {
				logger.trace_error_new("ZWaveCtrl.java", 554, 137, new Exception("dump"), "Devices reinitialization in the Z-Wave network will be stopped - the Z-Wave ResetReinitRunnable Thread is stopped!", new Object[0]);
				return;
			}
			synchronized (generalLock) {

				Exception last = null;
				// Same retry scheme, running doInit for the after-reset state; a cancel between
				// attempts breaks out with last still set, which also leads to forceStop.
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

	private final Object requestNodeNeighborUpdateLock = new Object();

	private int requestNodeNeighborUpdateStatus = -1;

	public ZWaveSerialAPI serialAPI;

	private InitData initData;

	public ApplicationCommandHandlersProvider handlers;

	private final Map config;

	private final Object handleApplicationCommandHandlerLock = new Object();

	private final ZWaveCtrlAppNIF appNIFNonSecured;

	private final ZWaveCtrlAppNIF appNIFSecured;

	private ZWaveCtrlAppNIF appNIFCurrent;

	public ZWaveCtrlAppNIF _getCtrlAppNIF() {
		return appNIFCurrent;
	}

	public byte[] networkKey;

}
