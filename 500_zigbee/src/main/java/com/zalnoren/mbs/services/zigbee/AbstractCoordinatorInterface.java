package com.zalnoren.mbs.services.zigbee;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zdo.MgmtLqiResponse;
import com.zalnoren.mbs.services.zigbee.zdo.NeighborTableEntry;
import com.zalnoren.mbs.services.zigbee.zdo.NetworkManagementServices;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrame;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOFrameImpl;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.zdo.obj.NetworkManagementServicesImpl;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The annotation sits above the Javadoc here, so the Javadoc is detached from the class
 * declaration for documentation tools.
 */
@ConsumerType
/**
 * An abstract implementation of the {@link CoordinatorInterface} interface.
 *
 */
public abstract class AbstractCoordinatorInterface implements CoordinatorInterface {

	/** The default time in minutes that should elapse between two consecutive LQI scans. */
	protected static final int DEFAULT_LQI_TIME_RESTRICTION = 15;

	/** The coordinator connection that is a parent for this interface. */
	protected final CoordinatorConnection coordinatorConnection;

	/** Synchronization lock object. */
	protected final Object lock = new Object();

	/** Synchronization lock object. */
	protected final Object rssiLock = new Object();

	/** The queue that notifies the RSSI listeners. */
	protected RSSIQueue rssiQueue;

	/** The logger. */
	protected final Log log;

	/** Contains the time that the last call for LQI is executed. */
	protected final Map<String, Long> lastLQIs = new HashMap<String, Long>();

	/** The cached IEEE address of the coordinator. */
	protected byte[] ieeeAddress;

	/**
	 * Creates abstract coordinator interface.
	 * 
	 * @param coordinatorConnection
	 */
	public AbstractCoordinatorInterface(CoordinatorConnection coordinatorConnection, Log log) {
		this.coordinatorConnection = coordinatorConnection;
		this.log = log;
	}

	@Override
	public void switchChannel(int newChannel) throws IOException {
		switchChannel(newChannel, null);
	}

	@Override
	public void switchChannel(int newChannel, final CoordinatorCallback callback) throws IOException {
		switchChannelInternal(newChannel, callback);
	}

	@Override
	public void switchChannel() throws IOException {
		switchChannel((CoordinatorCallback) null);
	}

	/**
	 * Sends switch channel request according to device specific implementation.
	 * 
	 * @throws ZigBeeException
	 *             in case of error
	 * @throws IOException
	 */
	protected abstract void sendSwitchChannel(int newChannel, CoordinatorCallback callback) throws ZigBeeException,
			IOException;

	/**
	 * Called after successful execution of switch channel operation. It can be used to initialize additional stuff.
	 */
	protected abstract void successSwitchChannel(int previousChannel, int newChannel);

	/**
	 * Called after failed execution of switch channel operation. It can be used to initialize additional stuff.
	 */
	protected abstract void failureSwitchChannel(int reason, int previousChannel, int newChannel);

	/**
	 * Gets the thread pool manager.
	 * 
	 * @return the thread pool manager
	 */
	protected abstract ThreadPoolManager getThreadPoolManager();

	/**
	 * Called by {@link #switchChannel(int, CoordinatorCallback)} and {@link #switchChannel(int)} methods.
	 * 
	 * @param newChannel
	 *            the channel to switch to
	 * @param callback
	 *            the callback to call after the switch channel request finishes
	 * @return <code>false</code> if the operation is already done, otherwise <code>true</code>
	 * @throws IOException
	 *             if the channel cannot be changed because of connection problems
	 */
	protected boolean switchChannelInternal(final int newChannel, final CoordinatorCallback callback)
			throws IOException {
		// check channel
		if ((newChannel < 11) || (newChannel > 26)) {
			// Channels 11 to 26 are the only ones accepted; anything outside is reported through
			// failure code 3 without contacting the coordinator.
			log.error("Can't switch ZigBee channel which is out of range [11, 26]!", null);
			if (callback != null) {
				callback.failure(3);
			}
			return false;
		}

		// Switching to the channel already in use succeeds at once and returns false, so callers
		// can tell that no request was sent.
		final int currentChannel = getCurrentChannel();
		if (currentChannel == newChannel) {
			if (callback != null) {
				callback.success(new Integer(newChannel));
			}
			return false;
		}
		try {
			// The request is only sent here; completion is confirmed below by polling, because the
			// coordinator's reply is not treated as proof that the channel changed.
			sendSwitchChannel(newChannel, callback);
			if (callback != null) {

				// Confirmation runs on the pool so this method returns right after sending;
				// without a callback nobody waits and the success or failure hooks are never
				// called.
				AbstractCoordinatorInterface.this.getThreadPoolManager().execute(new Runnable() {

					public void run() {
						long time = System.currentTimeMillis();
						long timeout = 20 * 1000;
						boolean success = false;

						// Holding lock serializes overlapping switch confirmations, so a second
						// switch cannot be confirmed until the first finishes polling.
						synchronized (lock) {
							// Polls every 2 seconds for up to 20 seconds, so about 10 reads of the
							// current channel before giving up; a failed read counts as -1 and
							// polling continues.
							while ((System.currentTimeMillis() - time) < timeout) {
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e1) {
								}
								int checkChannel = -1;
								try {
									checkChannel = getCurrentChannel();
								} catch (Exception e1) {
									AbstractCoordinatorInterface.this.log.warning("Failed to check current channel!", e1);
								}
								if (checkChannel == newChannel) {

									success = true;
									break;
								}
							}
						}

						if (success) {
							callback.success(new Integer(newChannel));
							AbstractCoordinatorInterface.this.successSwitchChannel(currentChannel, newChannel);
						} else {
							// Timeout is reported with reason 1, the same code used when sending
							// throws.
							callback.failure(1);
							AbstractCoordinatorInterface.this.failureSwitchChannel(1,
									currentChannel, newChannel);
						}

					}
				}, "Switch Channel callback");
			}

			return true;
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			if (callback != null) {
				callback.failure(1);
			}
			// Any failure from sending, including runtime errors, is wrapped as IOException with
			// the original as cause, after the callback has already been told.
			throw (IOException) (new IOException(e.getMessage()).initCause(e));
		}
	}

	@Override
	public byte[] getIEEEAddress() throws IOException {
		// Only a successful read is cached; a failed read leaves the field null so the next call
		// tries again.
		if (ieeeAddress != null) {
			return ieeeAddress;
		}
		TransmitService transmitService = coordinatorConnection.getTransmitService();
		byte[] ieeeAddrReqPayload = new byte[] { 0, 0, 0, 0 };
		ZDOFrame zdoFrame = new ZDOFrameImpl(ieeeAddrReqPayload, ZigBeeUtils.getNextFrameId());
		// Addressed to the coordinator's own 16-bit address with a zero payload, with cluster 1.
		ZigBeeMessageImpl message = new ZigBeeMessageImpl(null, Constants._16_BIT_COORDINATOR_ADDRESS, 0, 0, 0, 1,
				zdoFrame, 1);

		ZigBeeMessage response = null;
		try {
			response = transmitService.sendZigBeeMessageBlocking(message);
		} catch (ZigBeeException zbe) {
			log.warning("Error in the initial reading of the IEEE address of the coordinator.", zbe);
		}
		// One retry after 2 seconds, with a new frame id so the reply cannot be matched to the
		// first request.
		if (response == null) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				log.error("Interrupted while waiting to retry reading the IEEE address of the coordinator", e);
			}
			zdoFrame = new ZDOFrameImpl(ieeeAddrReqPayload, ZigBeeUtils.getNextFrameId());
			message.setFrame(zdoFrame);

			try {
				response = transmitService.sendZigBeeMessageBlocking(message);
			} catch (ZigBeeException zbe) {
				log.warning("Error in the initial reading of the IEEE address of the coordinator.", zbe);
			}

			if (response == null) {
				log.error("Error in the initial reading of the IEEE address of the coordinator.", null);
			}
		}
		if (response != null) {
			ZDOFrame responseFrame = (ZDOFrame) response.getFrame();
			byte[] payload = responseFrame.getPayloadData();
			// The first payload byte is the ZDO status; the 8 address bytes follow it and are
			// reversed into ieeeAddress, so payload[1..8] become ieeeAddress[7..0].
			int status = 0xFF & payload[0];
			if (status != 0) {
				log.error("IEEE_req did not succeed for coordinator! Unsuccessful status : "
						+ ZDOStatusEnumeration.getString(status) + ". Response: " + response, null);
			} else {
				ieeeAddress = new byte[8];
				ByteUtils.invert(payload, 1, ieeeAddress, 0, ieeeAddress.length);
			}
		}

		return ieeeAddress;
	}

	@Override
	public void setDeviceSpecificLinkKey(byte[] ieeeAddress, byte[] dslk) throws IOException {
		throw new IOException("Unsupported Operation.");
	}

	/**
	 * Validates device specific link key (DSLK) parameters.
	 * 
	 * @param ieeeAddress
	 *            the IEEE address
	 * @param dslk
	 *            the device specific link key
	 */
	protected final void checkDeviceSpecificLinkKeyParams(byte[] ieeeAddress, byte[] dslk) {
		if (ieeeAddress == null) {
			throw new IllegalArgumentException("IEEE Address could not be null.");
		}
		if (ieeeAddress.length != 8) {
			throw new IllegalArgumentException("IEEE Address should be 8 bytes. Wrong IEEE Address: "
					+ ByteUtils.bytesToHexString(ieeeAddress));
		}
		if (dslk == null) {
			throw new IllegalArgumentException("Device Specific Link Key(DSKL) could not be null.");
		}
		if (dslk.length != 16) {
			throw new IllegalArgumentException("Device Specific Link Key(DSKL) should be 16 bytes. Wrong DSLK: "
					+ ByteUtils.bytesToHexString(dslk));
		}
	}

	@Override
	public NeighborTableEntry[] getLQI(byte[] ieeeAddress) throws IOException {
		String ieeeAddressStr = ByteUtils.bytesToHexString(ieeeAddress);

		log.info("Will try to get neighbor table of a device with IEEE address - " + ieeeAddressStr);
		TransmitService transmitService = coordinatorConnection.getTransmitService();
		if (transmitService == null) {
			throw new IOException("There is no transmit service.");
		}
		NodeDiscoveryService nodeDiscoveryService = coordinatorConnection.getNodeDiscoveryService();
		if (nodeDiscoveryService == null) {
			throw new IOException("There is no node discovery service.");
		}
		ZigBeeDevice device = nodeDiscoveryService.getDeviceByIEEEAddress(ieeeAddress);
		if (device == null) {
			throw new IOException("There is no device with IEEE address - " + ieeeAddressStr);
		}
		// Logical type 2 is an end device; those and devices without a node descriptor are refused
		// before anything is sent.
		if ((device.getNodeDescriptor() == null) || (device.getNodeDescriptor().getLogicalType() == 2 /* end device */)) {
			throw new IOException("End device or no node descriptor. LQI request should not be send to end device.");
		}
		long time = System.currentTimeMillis() / 1000;
		// Rate limiting is per IEEE plus network address, so a device that changes its network
		// address can be scanned again at once.
		String key = ieeeAddressStr + ByteUtils.bytesToHexString(device.getNetworkAddress());
		Object prop = coordinatorConnection.getConnectionProperties().get(CoordinatorConnection.PROPERTY_LQI_TIME_RESTRICTION);
		// The property must hold an Integer if set, otherwise the cast fails; when missing the
		// limit is 15 minutes.
		int defaultLQITimeRestriction = prop != null ? ((Integer) prop).intValue() : DEFAULT_LQI_TIME_RESTRICTION;
		boolean isValidLQI = isValidLQI(key, time, defaultLQITimeRestriction);
		if (!isValidLQI) {
			throw new IllegalStateException("Could not get LQI of device with IEEE address - " + ieeeAddressStr
					+ ", more than once within less than " + defaultLQITimeRestriction + " minutes.");
		}
		int neighborsRead = 0;
		int neighborsTotal = 0;
		int startIndex = 0;
		NetworkManagementServices nwkManagementService = NetworkManagementServicesImpl.getInstance();
		ArrayList<NeighborTableEntry> neighbors = new ArrayList<NeighborTableEntry>();
		// The neighbor table is read in pages: each response gives the total count and a slice
		// from its start index, and the next request starts after the last entry received. For
		// example a total of 5 read 3 at a time asks from 0 and then from 3.
		do {
			// building & sending Mgmt_Lqi_req
			ZDOFrame zdoFrame = new ZDOFrameImpl(nwkManagementService.getMgmt_Lqi_Req_Payload(startIndex),
					ZigBeeUtils.getNextFrameId());
			ZigBeeMessage request = new ZigBeeMessageImpl(device.getIEEEAddress(), device.getNetworkAddress(), 0, 0, 0,
					49, zdoFrame, 1);
			ZigBeeMessage response = null;
			try {
				response = transmitService.sendZigBeeMessageBlocking(request);
			} catch (ZigBeeException zbe) {
				throw (IOException) (new IOException("Error while sending LQI reguest to device with IEEE address - "
						+ ieeeAddressStr)).initCause(zbe);
			}
			// parsing Mgmt_lqi_rsp
			ZDOFrame zdoRspFrame = (ZDOFrame) response.getFrame();
			MgmtLqiResponse mgmtLqiRsp = nwkManagementService.parse_Mgmt_lqi_rsp(zdoRspFrame.getPayloadData());
			int status = mgmtLqiRsp.getStatus();
			if (status != 0) {
				throw new IOException("Received not a successful LQI response from device with IEEE address - "
						+ ieeeAddressStr + ". Status code: " + ZDOStatusEnumeration.getString(status));
			}
			// MgmtLqiResponse holds a list with NeighboTableEntries
			neighborsTotal = mgmtLqiRsp.getNeighborTableEntries();
			NeighborTableEntry[] entries = mgmtLqiRsp.getNeighborTableList();
			// An empty page stops the loop even if fewer than the total were read, so a short
			// table is returned instead of looping forever.
			if (entries == null || entries.length == 0) {
				break;
			}
			neighborsRead += entries.length;
			neighbors.addAll(Arrays.asList(entries));
			if (neighborsRead < neighborsTotal) {
				startIndex = mgmtLqiRsp.getStartIndex() + entries.length;
			}
		} while (neighborsRead < neighborsTotal);
		if (neighbors.isEmpty()) {
			log.warning("No neighbors found after LQI request to device with IEEE address - " + ieeeAddressStr, null);
		} else {
			if (log.getDebug()) {
				log.debug("NeighborTable is successfully read for device with IEEE address - " + ieeeAddressStr, null);
			}
		}
		// The time is recorded only after a full successful scan; a failed scan throws earlier and
		// can be retried at once.
		lastLQIs.put(key, new Long(time));
		return neighbors.toArray(new NeighborTableEntry[neighbors.size()]);
	}

	/**
	 * Validates LQI scan parameters. Entries older than the time restriction are removed first.
	 * 
	 * @param key
	 *            the key built from the IEEE and network addresses of the device
	 * @param time
	 *            the current time in seconds
	 * @param defaultLQITimeRestriction
	 *            the time restriction in minutes
	 * @return <code>true</code> if is valid LQI scan, otherwise <code>false</code>
	 */
	private boolean isValidLQI(String key, long time, int defaultLQITimeRestriction) {
		// Expired entries are purged on each call so the map does not grow without bound. The
		// limit is in minutes and time in seconds, hence the factor 60: with 15 minutes an entry
		// expires after 900 seconds.
		for (Iterator<Map.Entry<String, Long>> it = lastLQIs.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Long> entry = it.next();
			long lastLQITime = entry.getValue().longValue();
			if (time - lastLQITime >= defaultLQITimeRestriction * 60) {
				it.remove();
			}
		}
		return !lastLQIs.containsKey(key);
	}

	@Override
	public void addRSSIListener(RSSIListener rssiListener) {
		synchronized (rssiLock) {
			// The worker thread is created lazily with the first listener and stopped when the
			// last one is removed, so a later add starts a new queue and thread.
			if (rssiQueue == null) {
				rssiQueue = new RSSIQueue();
				(new Thread(rssiQueue, "RSSI Queue")).start();
			}
			rssiQueue.listeners.add(rssiListener);
		}
	}

	@Override
	public boolean removeRSSIListener(RSSIListener rssiListener) {
		boolean isRemoved = false;
		synchronized (rssiLock) {
			if (rssiQueue != null) {
				isRemoved = rssiQueue.listeners.remove(rssiListener);
				if (rssiQueue.listeners.isEmpty()) {
					// Clearing isRunning and notifying wakes the worker from its wait so it exits;
					// events queued but not delivered are dropped.
					rssiQueue.isRunning = false;
					rssiQueue = null;
					rssiLock.notifyAll();
				}
			}
		}
		return isRemoved;
	}

	/**
	 * Sets the RSSI queue to <code>null</code> and stops its <code>Thread</code>. If it is <code>null</code> no action is
	 * taken.
	 */
	public void closeRSSIQueue() {
		synchronized (rssiLock) {
			if (rssiQueue != null) {
				rssiQueue.isRunning = false;
				rssiQueue = null;
				rssiLock.notifyAll();
			}
		}
	}

	/**
	 * Queues the rssi of one original message for notifying all listeners.
	 * 
	 * @param nwkAddress
	 *            the <code>short</code> address (16 bit address that is local to the <code>ZigBee</code> PAN)
	 * @param ieeeAdress
	 *            the <code>long</code> address (64 bit globally unique)
	 * @param rssi
	 *            the rssi of the messages sent between the device with the given <code>ieeeAdress</code> and the
	 *            coordinator
	 */
	public void addRSSI(byte[] nwkAddress, byte[] ieeeAdress, int rssi) {
		synchronized (rssiLock) {
			// Events are accepted only while a queue is running, so RSSI values reported with no
			// listeners are discarded.
			if (rssiQueue != null && rssiQueue.isRunning) {
				rssiQueue.queue.add(new Object[] { nwkAddress, ieeeAdress, new Integer(rssi) });
				rssiLock.notifyAll();
			}
		}
	}

	/**
	 * <code>Runnable</code> class that accept and notifies the <code>RSSIListeners</code>.
	 * 
	 */
	private class RSSIQueue implements Runnable {

		private final ArrayList<Object[]> queue = new ArrayList<Object[]>();

		private final ArrayList<RSSIListener> listeners = new ArrayList<RSSIListener>();

		private boolean isRunning;

		RSSIQueue() {
			isRunning = true;
		}

		public void run() {
			try {
				while (isRunning) {
					Object[] rssi = null;

					synchronized (rssiLock) {
						if (!queue.isEmpty()) {
							// The entry is taken under the lock but listeners are called outside
							// it, so a slow listener does not block addRSSI or listener changes.
							rssi = queue.remove(0);
						}
					}

					if (rssi != null) {
						// copy listeners as they might change during notification, which causes ConcurrentModificationException
						ArrayList<RSSIListener> listnersCopy = null;
						synchronized (rssiLock) {
							listnersCopy = new ArrayList<RSSIListener>(listeners);
						}

						for (Iterator iter = listnersCopy.iterator(); iter.hasNext();) {
							try {
								((RSSIListener) iter.next()).notifyRSSI((byte[]) rssi[0], (byte[]) rssi[1], (Integer) rssi[2]);
							} catch (RuntimeException e) {
								log.error("Error when notifing RSSI listeners.", e);
							}
						}
					}

					synchronized (rssiLock) {
						// The wait is bounded to 1 second and rechecks the flag, so the thread
						// also exits if a notify is missed.
						while (isRunning && queue.isEmpty()) {
							try {
								rssiLock.wait(1000);
							} catch (InterruptedException e) {
							}
						}
					}
				}
			} catch (Throwable th) {
				log.error("Error when notifing RSSI listeners.", th);
			}
		}
	}
}
